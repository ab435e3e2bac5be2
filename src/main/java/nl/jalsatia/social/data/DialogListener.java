package nl.jalsatia.social.data;

import android.support.v4.app.DialogFragment;

/**
 * Told how a dialog was closed.
 */
public interface DialogListener {
	public void onDialogPositive(DialogFragment dialog);
	public void onDialogNegative(DialogFragment dialog);
}
