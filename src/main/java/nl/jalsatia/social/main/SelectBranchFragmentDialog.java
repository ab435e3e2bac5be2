/*
 * Shows a dialog listing the current company's branches and stores the tapped one as branchId in
 * the default shared preferences. onCreateDialog builds the list around a JSONAdapter and starts a
 * RequestJsonAsyncTask for the stored companyId with that adapter; the adapter's update fills the
 * rows from the response's branches array and flags the stored branch, which getView draws in
 * bold. A tap saves the choice, calls the listener's positive callback and dismisses; the cancel
 * button or a tap outside reaches onCancel, which calls the negative callback.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.DialogListener;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBranchFragmentDialog extends DialogFragment {
	/**
	 * Optional; set through setListener before the dialog is shown, and when null both callbacks
	 * are skipped.
	 */
	private DialogListener dialogListener;

	private ListView listView;
	/**
	 * Recreated on each onCreateDialog and handed to the request task, which fills it later.
	 */
	private JSONAdapter jsonAdapter;
	
	public void setListener(DialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Create the view and set listeners for clicking on an item. Make sure to set the view below.
        View view = inflater.inflate(R.layout.activity_select_branch, null);
        builder.setView(view);

        // setup the adapter
        jsonAdapter = new JSONAdapter(getActivity(), R.layout.listitem_branch);
		listView = (ListView) view.findViewById(R.id.listViewBranches);
        listView.setAdapter(jsonAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            	// The adapter's long row id is narrowed to int, so a value beyond int range would
            	// wrap.
            	int branchId = (int)id;
            	
	            // save preferences
	            SharedPreferences.Editor editor = settings.edit();  
	            editor.putInt("branchId", branchId);
	            // commit is synchronous, so the listener called next already finds the new
	            // branchId in preferences.
	            editor.commit();
	            
				if (dialogListener != null)	// the listener may not be set
					dialogListener.onDialogPositive(SelectBranchFragmentDialog.this);
				
				// dismiss does not trigger onCancel, so a chosen branch never also produces a
				// negative callback.
				SelectBranchFragmentDialog.this.dismiss();
            }
          });
        
        // get companyId
      	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// With no stored company the request is sent with id 0.
		int companyId = prefs.getInt("companyId", 0);

		// create task
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, this.getActivity());
		task.setRequest("servlet/companyinfo?action=get&id=" + companyId);
	    // The request runs asynchronously; the list stays empty until the adapter's update
	    // receives the data.
	    task.execute();

		// Set the dialog title
        builder.setTitle(getResources().getString(R.string.selectbranch));
        // Add the buttons
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancelling rather than dismissing routes through onCancel, so the listener gets
            // onDialogNegative.
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// User cancelled the dialog
            	SelectBranchFragmentDialog.this.getDialog().cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
    
	/** when we press outside the dialog the listener must be called */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialogListener != null)	// the listener may not be set
			dialogListener.onDialogNegative(this);
		
		super.onCancel(dialog);
	}
	
    /**
     * A non-static inner class, so update can reach getActivity for the stored branch.
     */
    public class JSONAdapter extends DataViewAdapter {
       public JSONAdapter(Activity activity, int listViewItemId) {
           super(activity, listViewItemId);
       }

       @Override
       public void update(Object data) {
           // A null response keeps the previous rows but still notifies the list.
           JSONObject json = (JSONObject) data;
           if (json != null) {
               items.clear();

               // add all branches
               if (json.has("branches")) {
				try {
                       JSONArray jsonBranchList = json.getJSONArray("branches");
            	            // currently selected branch
            	            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            	    		// Defaults to 0 when no branch has been stored.
            	    		int selectedBranch = settings.getInt("branchId", 0);
            	            
                       // A JSONException part way, such as a branch without an id, is caught below
                       // and leaves the rows added so far in the list.
                       for (int i = 0; i < jsonBranchList.length(); i++) {
                          JSONObject jsonBranch = jsonBranchList.getJSONObject(i);
                          ViewData viewData = ViewDataHelper.createForBranch(jsonBranch);
                          
                          // Only the branch whose id equals the stored branchId is flagged;
                          // getView reads the flag to draw it bold.
                          if (jsonBranch.getInt("id") == selectedBranch)
                          	viewData.setMetaData("selected", true);
                          
                          items.add(viewData);
                       }
                   } catch (JSONException e) {
                      L.e("JSONAdapter.update", e);
                   }
               }
           }
           notifyDataSetChanged();
       }
       
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View ret = super.getView(position, convertView, parent);
			
			// Rows without the selected flag default to false and keep the layout's own typeface.
			if (((ViewData)getItem(position)).getMetaDataBoolean("selected", false)) {
	    		TextView text = (TextView) ret.findViewById(R.id.BranchName);
	    		text.setTypeface(null, Typeface.BOLD);
	    	}

			return ret;
		}

    }
}
