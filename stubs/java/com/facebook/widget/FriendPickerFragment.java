// Stand-in for com.facebook.widget.FriendPickerFragment (Facebook Android SDK 3.x): lists the
// friends the Graph gives for me/friends (all pages, by paging.next) in a ListView with single or
// multiple choice, under the title and a Done button (tags "title", "done", "friends").
// getSelection returns the checked users; Done calls the done listener, a failed load the error one.
package com.facebook.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Loads every page of me/friends into a choice list and reports the checked friends. Unlike the
 * SDK's fragment, it has only the Bundle constructor and no constructor without arguments.
 */
public class FriendPickerFragment extends PickerFragment<GraphUser>
{
	private final List<GraphUser> m_friends = new ArrayList<GraphUser>();
	private boolean m_multiSelect = true;
	private ListView m_list;

	public FriendPickerFragment(Bundle args)
	{
		setArguments(args);
	}

	public void setMultiSelect(boolean multiSelect)
	{
		m_multiSelect = multiSelect;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getActivity());
		title.setText(m_titleText);
		title.setTag("title");
		root.addView(title);
		Button done = new Button(getActivity());
		done.setText("Done");
		done.setTag("done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_doneListener != null) {
					m_doneListener.onDoneButtonClicked(FriendPickerFragment.this);
				}
			}
		});
		root.addView(done);
		m_list = new ListView(getActivity());
		m_list.setTag("friends");
		m_list.setChoiceMode(m_multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		root.addView(m_list);
		showFriends();
		return root;
	}

	/**
	 * forceReload is ignored, so every call fetches me/friends again. The SDK skips the reload
	 * when data is already shown and forceReload is false.
	 */
	@Override
	public void loadData(boolean forceReload)
	{
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			onError(new FacebookException("Friend picker: no open session"));
			return;
		}
		final List<GraphUser> loaded = new ArrayList<GraphUser>();
		new Request(session, "me/friends", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					onError(new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				GraphObject page = response.getGraphObject();
				JSONArray data = page == null ? null : page.getInnerJSONObject().optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					loaded.add(GraphObject.Factory.create(data.optJSONObject(i), GraphUser.class));
				}
				Request next = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
				if (next != null) {
					next.setCallback(this);
					next.executeAsync();
				} else {
					m_friends.clear();
					m_friends.addAll(loaded);
					showFriends();
				}
			}
		}).executeAsync();
	}

	public List<GraphUser> getSelection()
	{
		List<GraphUser> selection = new ArrayList<GraphUser>();
		for (int i = 0; m_list != null && i < m_friends.size(); i++) {
			if (m_list.isItemChecked(i)) {
				selection.add(m_friends.get(i));
			}
		}
		return selection;
	}

	private void showFriends()
	{
		if (m_list == null || getActivity() == null) {
			return;
		}
		List<String> names = new ArrayList<String>();
		for (GraphUser friend : m_friends) {
			names.add(friend.getName());
		}
		m_list.clearChoices();
		m_list.setAdapter(new ArrayAdapter<String>(getActivity(), m_multiSelect
			? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, names));
	}

	private void onError(FacebookException error)
	{
		if (m_errorListener != null) {
			m_errorListener.onError(this, error);
		}
	}
}
