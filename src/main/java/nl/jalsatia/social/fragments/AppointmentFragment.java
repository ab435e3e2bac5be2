/*
 * Shows a customer-portal login page inside a WebView by loading a small local HTML wrapper whose
 * iframe points at the portal, with a script that fills in the stored customer number.
 * onCreateView reads its values from the default shared preferences and only sets up and loads the
 * WebView when the portal customer number is positive. WebView history is written out in
 * onSaveInstanceState and restored on recreation instead of reloading the wrapper. The options
 * menu adds a tinted back button that steps the WebView back.
 */
package nl.jalsatia.social.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import nl.jalsatia.social.R;

public class AppointmentFragment extends SherlockFragment
{

	private WebView webView;

	@SuppressLint(
	{ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.appointment_fragment_layout, null );
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );

		setHasOptionsMenu( true );

		// With a zero or missing number nothing is loaded and webView stays null, which is why the
		// back and save handlers test it.
		int optifileCustomerNumber = settings.getInt( "optifileCustomerNumber", 0 );
		String referer = settings.getString( "referer", null );

		if ( optifileCustomerNumber > 0 )
		{
			ProgressBar pb = (ProgressBar) v.findViewById( R.id.ProgressBar );
			pb.setVisibility( ProgressBar.INVISIBLE );

			webView = (WebView) v.findViewById( R.id.webView );
			webView.getSettings().setSaveFormData( true );
			webView.getSettings().setJavaScriptEnabled( true );
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				// Remote debugging of page contents is enabled only for debuggable builds, and
				// only from KitKat on, where this static method exists.
				if ( 0 != ( getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
					WebView.setWebContentsDebuggingEnabled( true );
			}

			// Restoring keeps the user's current page and history instead of reloading the wrapper
			// over it.
			if ( savedInstanceState != null )
			{
				webView.restoreState( savedInstanceState );
			} else
			{
				// The host is built from the customer number; for example, 1234 gives a host
				// starting with "1234.".
				String url = "http://" + optifileCustomerNumber + ".optifile.net/CustomerPortal/CustomerLogin.aspx";

				// The wrapper stretches the iframe to fill the view, and on every iframe load it
				// writes the stored customer number (0 if none) into the element with id
				// MainContent_CustomerID.
				String html = "<head><style>"
						+ "	html, body, iframe { height: 100%; width: 100%; margin: 0px; }  iframe { padding: 5px; }"
						+ " </style>"
						+ "<script>"
						+ "	function init() {  "
						+ "	document.getElementById('MainContent_CustomerID').value = '"
						+ settings.getLong( "customernumber", 0 ) + "'; "
						+ "	}"
						+ "</script></head>"
						+ "<body><iframe onload='init()' "
						+ "		frameborder='0' scrolling='no' seamless "
						+ "		src='" + url
						+ "'></iframe></body>";

				// This fixed mobile browser user-agent string applies to every later request from
				// this WebView.
				String userAgent = "Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LRX21O) AppleWebKit/537.36 (KHTML, "
						+ "like Gecko) Chrome/39.0.2171.93 Mobile Safari/537.36";
				webView.getSettings().setUserAgentString( userAgent );
				// The referer preference serves as the wrapper's base URL; a null MIME type is
				// treated as HTML by WebView.
				webView.loadDataWithBaseURL( referer, html, null, "UTF-8", null );
			}
		}

		return v;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		// The back icon is tinted with the headerTextColor preference so it matches the header
		// text; Color.parseColor throws on a string it can't parse.
		BitmapDrawable d = (BitmapDrawable) getResources().getDrawable( R.drawable.navigation_back );
		d.setColorFilter( Color.parseColor( settings.getString( "headerTextColor", "#000000" ) ),
				PorterDuff.Mode.SRC_ATOP );
		// Item id 2 ties this button to the branch in onOptionsItemSelected.
		menu.add( Menu.NONE, 2, 0, "Vorige" ).setIcon( d ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		// Id 2 is reported as handled even when there is no WebView, so the event is not passed
		// on.
		if ( item.getItemId() == 2 )
		{
			if ( webView != null )
				webView.goBack();
			handled = true;
		} else if ( item.getItemId() == 3 )
		{
			webView.goForward();
			handled = true;
		}
		if ( !handled )
			handled = super.onOptionsItemSelected( item );
		return handled;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		if ( webView != null )
			webView.saveState( outState );
	}
}
