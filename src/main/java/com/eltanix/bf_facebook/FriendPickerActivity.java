/*
 * Shows the Facebook friend picker in a full-screen activity and returns the chosen friends to the
 * caller as a JSON string. onCreate reads the optional title and multi-select extras, builds the
 * picker fragment, hooks its error and Done callbacks, and places it in R.id.picker_fragment.
 * onStart then asks the fragment to load its data. Done packs the selection into the result intent
 * under FRIEND_PICKER_RESULT_KEY; an error returns RESULT_CANCELED with no intent.
 */
package com.eltanix.bf_facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.eltanix.bf_core.debug.BFSDebug;
import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendPickerActivity extends FragmentActivity
{
    public static final String FRIEND_PICKER_MULTISELECTION_KEY = "com.eltanix.bf_facebook.FriendPickerMultiSelectionKey";
    public static final String FRIEND_PICKER_TITLE_KEY = "com.eltanix.bf_facebook.FriendPickerTitleKey";
    public static final String FRIEND_PICKER_RESULT_KEY = "com.eltanix.bf_facebook.FriendPickerResultKey";
    private FriendPickerFragment m_friendPickerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.friend_picker );
        Bundle args = getIntent().getExtras();
        FragmentManager manager = getSupportFragmentManager();
        // Defaults when the extras are absent: an empty title and multi-selection on.
        String title = "";
        boolean multi_select = true;
        
        // Passed to the fragment empty; title and selection mode are applied afterwards through
        // setters instead.
        Bundle pickerArgs = new Bundle();
        
        if( args != null )
        {
        	if( args.containsKey( FRIEND_PICKER_MULTISELECTION_KEY ) )
        	{
        		multi_select = args.getBoolean( FRIEND_PICKER_MULTISELECTION_KEY );
        	}
        	
        	if( args.containsKey( FRIEND_PICKER_TITLE_KEY ) )
        	{
        		title = args.getString( FRIEND_PICKER_TITLE_KEY );
        	}
        }

        // The fragment is created only here, so onStart relies on onCreate having run first.
        m_friendPickerFragment = new FriendPickerFragment( pickerArgs );
        
        m_friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener()
        {
        	@Override
        	public void onError(PickerFragment<?> fragment, FacebookException error)
        	{
        		FriendPickerActivity.this.onError( error );
        	}
        });
        
        m_friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener()
        {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment)
			{
				FriendPickerActivity.this.finishPickingFriends();
			}
        });
        
        m_friendPickerFragment.setTitleText( title );
        m_friendPickerFragment.setMultiSelect( multi_select );
        
        manager.beginTransaction().replace( R.id.picker_fragment, m_friendPickerFragment ).commit();
    }

    /**
     * The error itself is not logged or returned; the caller only sees the cancel.
     */
    private void onError( Exception error )
    {
        this.setResult( Activity.RESULT_CANCELED, null );
        this.finish();
    }
    
    private void finishPickingFriends()
    {
    	Intent result_intent = new Intent();
    	JSONArray ja = new JSONArray();
    	
    	// Each selected user is stored as its raw Graph JSON object, in selection order.
    	for(GraphUser user : m_friendPickerFragment.getSelection())
		{
    		ja.put( user.getInnerJSONObject() );
		}

    	// The result has the shape {"data":[user, ...]}; with no selection it is {"data":[]}.
    	JSONObject jo = new JSONObject();
    	int result = Activity.RESULT_OK;
    	
    	try
		{
			jo.put( "data", ja );
		}
    	catch( JSONException json_ex )
		{
			BFSDebug.e( "Facebook: FriendPickerActivity failed with exception: ", json_ex );
			result = Activity.RESULT_CANCELED;
		}

    	result_intent.putExtra( FRIEND_PICKER_RESULT_KEY, jo.toString() );
    	this.setResult( result, result_intent );
    	this.finish();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, including a return to the activity.
        m_friendPickerFragment.loadData( false );
    }
}
