/*
 * Shows each dialog through its static entry point, finds the visible dialog after idling the main
 * looper and answers it by button index or by cancel, then compares the callbacks NativeCalls
 * recorded, in order. views walks the dialog's view tree depth first, so button indexes follow
 * layout order. A GameActivity must be built first; without one, every entry point returns false
 * and nothing is shown or reported.
 */
package com.eltanix.bf_ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's dialogs, answered as a user would; each answer reaches native. */
public class DialogsTest extends AppTestCase {

	/**
	 * Dialogs are shown from posted work, so the looper is idled first; fails if the latest dialog
	 * is not showing.
	 */
	private static Dialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Depth-first in child order, each parent before its children; found is filled and returned.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static void press(Dialog dialog, int index) {
		// index counts buttons in tree order, so 0 is the first button found in the decor view.
		views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Dialog dialog) {
		// cancel is what a back press does to a cancelable dialog, running its cancel listener.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachDialogAnswersNativeWithTheUsersChoice() {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		// Each show returns true once the dialog is requested; the id 11 comes back in its
		// callback.
		assertTrue(PlatformDialog.showDialog("News", "Level 2 unlocked", "OK", 11));
		press(shown(), 0);
		assertTrue(PlatformDialog.showChoiceDialog("Quit?", "Progress is saved", new String[] {"Stay", "Quit", "Later"}, 21));
		// The second of three buttons reports choice 1, not cancelled.
		press(shown(), 1);

		assertTrue(TextInput.show("Ninja", "Your name", "OK", "Cancel", 50));
		AlertDialog input = (AlertDialog) shown();
		EditText field = views(input.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
		assertEquals("Ninja", field.getText().toString());
		field.setText("Kenji");
		// The positive button reports the edited text, not the initial Ninja.
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 3 is the most times the prompt may show; Yes opens the given store link.
		assertTrue(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 3, "market://details?id=com.alvador.ninjump", 40));
		press(shown(), 0);
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.alvador.ninjump", store.getDataString());
		// "rated" is remembered: the prompt never comes again.
		assertFalse(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 3, "market://details?id=com.alvador.ninjump", 41));

		assertEquals(Arrays.asList("PlatformDialog.nativeDialogDismissed(11)",
				"PlatformDialog.nativeChoiceDialogDismissed(false, 1, 21)",
				"TextInput.nativeTextInputDismissed(false, \"Kenji\", 50)",
				"RatingsDialog.nativeRatingsDialogDismissed(true, 40)"), NativeCalls.callbacks());
	}

	@Test
	public void backAndNegativeAnswersReportAsCancels() {
		Robolectric.buildActivity(GameActivity.class).setup();

		PlatformDialog.showDialog("News", "Long message", "OK", 12);
		back(shown());
		// With no buttons, only cancel closes a choice dialog.
		PlatformDialog.showChoiceDialog("Wait", "Loading", new String[0], 22);
		back(shown());
		TextInput.show("Ninja", "Your name", "OK", "Cancel", 51);
		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextInput.show("Ninja", "Your name", "OK", "Cancel", 52);
		back(shown());

		// Cancels report true, with -1 for no choice and null for no text.
		assertEquals(Arrays.asList("PlatformDialog.nativeDialogDismissed(12)",
				"PlatformDialog.nativeChoiceDialogDismissed(true, -1, 22)",
				"TextInput.nativeTextInputDismissed(true, null, 51)",
				"TextInput.nativeTextInputDismissed(true, null, 52)"), NativeCalls.callbacks());
	}

	@Test
	public void ratingsPromptStopsAfterMaxShowsWithoutRating() {
		Robolectric.buildActivity(GameActivity.class).setup();

		// A limit of 0 never shows and sends no callback.
		assertFalse(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 0, "market://x", 30));
		assertTrue(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 2, "market://x", 31));
		// No counts as not rated.
		press(shown(), 1);
		assertTrue(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 2, "market://x", 32));
		back(shown());
		// Two shows have reached the limit of 2, so the third is refused and reports nothing.
		assertFalse(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 2, "market://x", 33));

		assertEquals(Arrays.asList("RatingsDialog.nativeRatingsDialogDismissed(false, 31)",
				"RatingsDialog.nativeRatingsDialogDismissed(false, 32)"), NativeCalls.callbacks());
	}

	@Test
	public void nothingShowsWithoutAMainActivity() {
		// No activity was built in this test, so there is nothing to show on.
		assertFalse(PlatformDialog.showDialog("News", "Hello", "OK", 1));
		assertFalse(PlatformDialog.showChoiceDialog("Pick", "One", new String[] {"A"}, 2));
		assertFalse(TextInput.show("", "Your name", "OK", "Cancel", 3));
		assertFalse(RatingsDialog.show("Rate us", "Enjoying it?", "Yes", "No", 3, "market://x", 4));
		assertFalse(new EmailCompose().send(5));
		assertFalse(new VideoPlayer().show("raw/intro.mp4", 6));
		assertFalse(new WebView().show("http://127.0.0.1:8080/", null, 2, 7));
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog was created, and no call reached native.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(new ArrayList<String>(), NativeCalls.callbacks());
	}
}
