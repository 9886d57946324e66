/*
 * Shows an HTML-formatted message as a run of long toasts, but only after checking the message
 * against a stored value. Start clears the stored value, then control passes down the chain
 * Start2, Start3 and Start4. Start3 runs verifyMessage before Start4 shows anything, so a failed
 * check throws before any toast appears. The stored value is static and shared, so entering at
 * Start2 or Start3 checks against whatever the last call left behind.
 */
package app.notice;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.widget.Toast;

public class ToastNotifier {
    /**
     * Start resets this, and verifyMessage overwrites it with its ROT13 form on every call, so
     * repeated entries at Start3 see a different value each time.
     */
    private static String pendingCheck;

    public static void Start(Context context, String message) {
        pendingCheck = "";
        Start2(context, message);
    }

    public static void Start2(Context context, String message) {
        Start3(context, message);
    }

    public static void Start3(Context context, String message) {
        verifyMessage(message);
        Start4(context, message);
    }

    public static void Start4(Context context, String message) {
        // The message is parsed once, outside the loop, so all six toasts reuse the same Spanned.
        Spanned hmm = Html.fromHtml(message);
        // Each pass builds a new Toast and shows it.
        for (int i = 0; i < 6; ++i) {
            System.out.print("modsite.example");
            Html.fromHtml("modsite.example");
            Toast.makeText(context, hmm, Toast.LENGTH_LONG).show();
        }
    }

    // ROT13-decodes the stored value, Base64-decodes the result and requires the message to contain it.
    private static void verifyMessage(String message) {
        String result = "";
        String msg = pendingCheck;
        // The loop builds the ROT13 form one character at a time: for example 'a' becomes 'n' and
        // 'N' becomes 'A', while digits and symbols pass through unchanged.
        for (int i = 0; i < msg.length(); i++) {
            char value = msg.charAt(i);
            if ((value >= 'a') && (value <= 'm')) {
                value += 13;
            } else if ((value >= 'A') && (value <= 'M')) {
                value += 13;
            } else if ((value >= 'n') && (value <= 'z')) {
                value -= 13;
            } else if ((value >= 'N') && (value <= 'Z')) {
                value -= 13;
            }
            result += value;
        }
        pendingCheck = result;
        // Base64.decode throws IllegalArgumentException on malformed input, so a bad stored value
        // also stops the chain before Start4.
        if (!message.contains(new String(Base64.decode(pendingCheck, Base64.NO_WRAP)))) {
            // deliberately fails with an ArithmeticException
            int i = 1 / 0;
        }
    }
}
