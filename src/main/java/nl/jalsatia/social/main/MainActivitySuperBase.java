/*
 * Serves as a base activity that, on creation, stores a persistent random device id, restyles the
 * action bar, and registers itself with the BranchManager and RadioStreamManager singletons,
 * removing all three registrations in onDestroy. Company and branch callbacks from BranchManager
 * drive later restyling, beacon service startup and pruning of the options menu, while radio state
 * callbacks keep the play item's icon current. Intents seen at resume or through onNewIntent go
 * through handleIntent, which shows a message dialog or opens an information page. The menu fields
 * are filled by onCreateOptionsMenu and stay null until then, so the callbacks that use them check
 * for null first.
 */
package nl.jalsatia.social.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.UUID;

import nl.jalsatia.social.GCMHelper;
import nl.jalsatia.social.R;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyHandler;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONObject;

public class MainActivitySuperBase extends SherlockFragmentActivity implements BranchManager.CompanyListener,
        BranchManager.BranchListener, RadioStreamManager.RadioStreamStateListener {
	private static final int REQUEST_ENABLE_BT = 12345;
	/**
	 * Kept from onCreateOptionsMenu so onCompanySelected can later remove the settings item with
	 * id 1; null until the menu is first created.
	 */
	private Menu menu;
	/**
	 * The stream toggle item with id 2; stays null when no RadioStream preference exists, and icon
	 * refreshes are then skipped.
	 */
	private MenuItem playMenuItem;

	@Override
	@SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = settings.getString("deviceId", null);
        // A random UUID is stored under deviceId only when none exists yet, so later launches keep
        // the same value; commit writes synchronously before setup continues.
        if (deviceId == null) {
            SharedPreferences.Editor editor = settings.edit();  
        	editor.putString("deviceId", UUID.randomUUID().toString());
            editor.commit();
        }
        L.setContext(this);
        
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
			ThemeHelper.styleActionBar(this, ab);
	        ab.setLogo(null);
	        
	        // hack to hide the old icon
	        int iconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.id.home : R.id.abs__home;
	        // From Honeycomb on the platform home view id is used, before that the library's
	        // abs__home id; both the view and its parent are hidden so no gap is left.
	        View icon = findViewById(iconId);
	        if (icon != null) {
	        	((View)icon.getParent()).setVisibility(View.GONE);
	        	icon.setVisibility(View.GONE);
	        }
        }

        // set up the branch manager and load the company / branch
        BranchManager.getInstance().setContext(this.getApplicationContext()); // setApplicationContext
		// Listeners are added before refresh, so any company or branch callback the refresh
		// produces reaches this activity.
		BranchManager.getInstance().setActivity(this);
		BranchManager.getInstance().addCompanyListener(this);
		BranchManager.getInstance().addBranchListener(this);
		BranchManager.getInstance().refresh();
		
		// set up radio stream manager
		RadioStreamManager.getInstance().setContext(this.getApplicationContext());
		RadioStreamManager.getInstance().addStateChangeListener(this);
    }
	
	@Override
	protected void onDestroy()
	{	
		// Removes each listener added in onCreate before the superclass teardown runs.
		BranchManager.getInstance().removeCompanyListener(this);
		BranchManager.getInstance().removeBranchListener(this);
		BranchManager.getInstance().destroy();
		RadioStreamManager.getInstance().removeStateChangeListener(this);
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any exception from intent handling or the loyalty upload is caught and handed to L.e, so
		// a failure here does not abort the resume.
		try {
			// check for resume with intent
			Intent intent = getIntent();
			if (intent != null) {
				// getIntent returns the launching intent on every resume; handleIntent strips its
				// id extra after the first display, so the same message or page is not shown again
				// on later resumes.
				handleIntent(intent);      
			}
				
			// send loyalty data to server on start
	        boolean loyaltyModule = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loyalty", false);
	        // The loyalty preference defaults to false, so nothing is sent unless it was stored as
	        // true.
	        if (loyaltyModule)
	        	LoyaltyHandler.sendLoyaltyToServer(this);
		} catch (Exception e) {
			L.e("MainActivitySuperBase.onResume", e);
		}
	}
    
	/** note this is called if the activity is present in the stack - if not onCreate is called (the activity is started with a new intent)*/ 
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	protected void handleIntent(Intent intent) {
		// Intents flagged lensTimerNotification are ignored, as are those with no action; actions
		// are matched by prefix, so an action such as ShowMessage42 is handled as ShowMessage.
		if (intent == null || intent.getBooleanExtra("lensTimerNotification", false))
			return;

		if (intent.getAction() == null)
			return;

		if (intent.getAction().startsWith("ShowMessage")) {
			// show message - only once
			int id = intent.getIntExtra("id", 0);
			// An id of 0, the default when the extra is absent, means nothing to show; removing
			// the extra first makes any repeated call with the same intent stop here.
			if (id > 0) {
				intent.removeExtra("id");
	
				// show alert
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(intent.getStringExtra("title"));
				alertDialogBuilder.setMessage(intent.getStringExtra("message"));
				alertDialogBuilder.setPositiveButton("Sluiten", null);
				// The dialog cannot be cancelled, so only its positive button, which has no
				// listener, closes it.
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.create().show();
			}
		} else if (intent.getAction().startsWith("ShowInformation")) {
			// show information - only once
			int id = intent.getIntExtra("id", 0);
			if (id > 0) {
				intent.removeExtra("id");
	
				// switch to information page
		        Intent newIntent = new Intent(this, BasePortraitActivity.class);
		        // The target activity is told to show the information page for the id that was
		        // just removed from the incoming intent.
		        newIntent.putExtra("activity", "information");
		        newIntent.putExtra("id", id);
		        startActivity(newIntent);
			}
		}
	}

	/** called when the company is selected */
	@Override
	public void onCompanySelected(JSONObject json) {
		// hide settings menu if we only have one branch to pick from (in our app)
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("oneBranchOnly", true)) {
			// Hide menu
			if (menu != null && menu.size() > 0)
				menu.removeItem(1);
		}
	}
	
	/** restyle the action bar and check services for the selected branch */
	@Override
	public void onBranchSelected(JSONObject json) {
		
		// refresh
		ThemeHelper.styleActionBar(this, this.getSupportActionBar());

		// make sure we are registered with Google
		GCMHelper.checkGoogleRegistration(this);

        // hack to hide the old icon
        int iconId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? android.R.id.home : R.id.abs__home;
        View icon = findViewById(iconId);
        if (icon != null) {
        	((View)icon.getParent()).setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
		}
        
		// refresh play menu icon
        if (playMenuItem != null) {
        	// Re-applies the current stream state to the play icon after the action bar has been
        	// restyled.
        	RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
        }
        
        checkBluetooth(json);
	}

    @SuppressLint("NewApi")
	private void checkBluetooth(JSONObject jsonBranch) {
    	try {
            // BeaconService starts only when the branch JSON enables beaconModule, the device
            // reports Bluetooth LE, and an adapter exists and is switched on; otherwise nothing
            // happens and the user is not prompted.
            if (jsonBranch.has("beaconModule") && jsonBranch.getBoolean("beaconModule")) {
	    		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	                final BluetoothManager bluetoothManager =
	                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
	    			
		            // start bluetooth service
		            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
		            	
		        		Intent intent = new Intent(this, BeaconService.class);
    		            if (jsonBranch.has("beacons"))
    		            	intent.putExtra("beacons", jsonBranch.getJSONArray("beacons").toString());
    		            startService(intent);
		            }
	    		}
    		}
    	} catch (Exception e) {
    		// JSON errors and system service failures are caught here, so a bad branch object
    		// never breaks onBranchSelected.
    		L.e("checkBluetooth error", e, "Beacon");
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// The settings item is added only if this companyId is none of the six listed ids and
		// oneBranchOnly is stored as false; as that flag defaults to true, a company with no
		// stored flag gets no settings item.
		int companyId = settings.getInt("companyId", 0);	// no default company

		// no settings menu for these companies or if the company has only one branch
		if (companyId != 3881 && companyId != 6147 && companyId != 2004 && companyId != 7154 && companyId != 3891 && companyId != 11285 && settings.getBoolean("oneBranchOnly", true) == false) {
			// create menu only if we have multiple branches
			BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.action_settings);
			// The settings icon is tinted with headerTextColor, black when unset, so it matches
			// the action bar title.
			d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
			
			// Ids 1 and 2 are the values onOptionsItemSelected switches on and onCompanySelected
			// removes by.
			MenuItem menuItem = menu.add(Menu.NONE, 1, 1, "Instellingen");
			menuItem.setIcon(d);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// add play stream button?
		String stream = settings.getString("RadioStream", null);
		if (stream != null) {
			// The play item exists only when a RadioStream value is stored.
			playMenuItem = menu.add(Menu.NONE, 2, 1, "Play");
			playMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case 1:
				BranchManager.getInstance().showBranchSelectDialog();
				ret = true;
				break;
			case 2:
				// toggle the radio stream
				String stream = PreferenceManager.getDefaultSharedPreferences(this).getString("RadioStream", null);
				// The stream value is read from preferences on each tap, so a stream changed since
				// the menu was built is used.
				RadioStreamManager.getInstance().playPause(stream, stream);
				ret = true;
				break;
		}
		
		// Unhandled ids return false so the framework can keep processing the selection.
		return ret;
	}
	
	/** update menu icon on state change */
	@Override
	public void streamStateChanged() {
    	if (playMenuItem != null)
    		RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
	}
}
