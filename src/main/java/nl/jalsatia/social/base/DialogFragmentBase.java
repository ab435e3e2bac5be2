/*
 * Base for form dialogs that place a given content layout inside a shared dialog frame with a
 * title and Save, Cancel and optional Delete buttons. Subclasses fill the form in onLoadData on
 * the first resume, validate and store it in onSaveData, and remove data in onDeleteData. A
 * successful save closes the dialog and reports RESULT_OK to the target fragment, if one is set.
 */
package nl.jalsatia.social.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import nl.jalsatia.social.R;

abstract public class DialogFragmentBase extends SherlockDialogFragment {
	private int contentLayout;
	private String title;
	private String positiveButtonText;
	/**
	 * Cancel shows by default; Delete stays hidden unless setHasDelete(true) is called before the
	 * dialog is created.
	 */
	private boolean hasCancel = true;
	private boolean hasDelete;
	/**
	 * Cleared after the first load so returning to the dialog does not reload and overwrite edits.
	 */
	private boolean loadOnResume = true;

	public DialogFragmentBase(int contentLayout, String title, String positiveButtonText) {
		this.contentLayout = contentLayout;
		this.title = title;
		this.positiveButtonText = positiveButtonText;
		// Back presses do not close the dialog; together with setCanceledOnTouchOutside(false)
		// below, only the buttons do.
		setCancelable(false);
	}
	
	public DialogFragmentBase(int contentLayout, String title) {
		this(contentLayout, title, "Opslaan");
	}
	
	public void setHasCancel(boolean hasCancel) {
		this.hasCancel = hasCancel;
	}
	
	public void setHasDelete(boolean hasDelete) {
		this.hasDelete = hasDelete;
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
	    TextView textViewTitle = (TextView) dialogView.findViewById(R.id.textViewTitle);
	    // title must be non-null here or toUpperCase throws.
	    textViewTitle.setText(title.toUpperCase());

	    View contentView = getActivity().getLayoutInflater().inflate(contentLayout, null);
	    LinearLayout content = (LinearLayout)dialogView.findViewById(R.id.content);
	    content.addView(contentView);
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setView(dialogView)
			// Add action buttons
			.setPositiveButton(positiveButtonText, null);
		if(hasCancel) {
			builder.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// bij negative never mind
				}
			});
		}
		if(hasDelete) {
			builder.setNeutralButton("Verwijderen", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					// The dialog closes after this returns, whatever onDeleteData does.
					onDeleteData();
				}
			});
		}
		// Create the AlertDialog
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Closes and tells the target only when onSaveData returns true; false keeps the
						// dialog open.
						if(onSaveData()) {
							dialog.dismiss();
							if(getTargetFragment() != null) {
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
							}
						}
					}
				});
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	protected abstract void onLoadData();
	
	protected abstract boolean onSaveData();
	
	protected abstract void onDeleteData();

	@Override
	public void onResume() {
		if(loadOnResume) {
			loadOnResume = false;
			onLoadData();
		}
		super.onResume();
	}
}
