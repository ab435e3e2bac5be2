/*
 * Launches the shared button-based main screen for one company, fixing its company id in
 * preferences.
 */
package nl.lorrazo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import nl.jalsatia.social.main.MainActivityButtonBase;

public class MainActivity extends MainActivityButtonBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("companyId", 7577);
    	editor.commit();
    	
		// The id is committed before super.onCreate so the base setup can read it.
		super.onCreate(savedInstanceState);
	}
}
