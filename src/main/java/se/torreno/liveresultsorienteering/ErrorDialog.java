package se.torreno.liveresultsorienteering;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells the user that something failed.
 */
public class ErrorDialog {

	/** Shows message in a dialog with an OK button that closes it. */
	public static void showErrorDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
