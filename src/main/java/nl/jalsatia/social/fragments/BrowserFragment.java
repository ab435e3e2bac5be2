/*
 * Shows a web page in a WebView and injects a stylesheet taken from preferences after each page
 * finishes. The URL comes from setUrl or, failing that, from the hosting activity's "id" intent
 * extra. A WebViewClient keeps every navigation inside the view and uses a small state flag to
 * decide when to hide the progress bar. WebView history is saved and restored across recreation,
 * and a tinted back button in the options menu steps the WebView back.
 */
package nl.jalsatia.social.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import nl.jalsatia.social.R;

public class BrowserFragment extends SherlockFragment
{

	private WebView webView;

	/**
	 * This is set by setUrl and wins over the intent extra when it is set before the view is
	 * created.
	 */
	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.browser_fragment_layout, null );
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );

		final ProgressBar pb = (ProgressBar) v.findViewById( R.id.ProgressBar );
		// The bar stays visible until onPageFinished sees a finish that directly follows a page
		// start.
		pb.setVisibility( ProgressBar.VISIBLE );

		webView = (WebView) v.findViewById( R.id.webView );
		webView.getSettings().setSaveFormData( true );
		webView.getSettings().setJavaScriptEnabled( true );

		if ( savedInstanceState != null )
		{
			webView.restoreState( savedInstanceState );
		} else
		{
			Intent intent = getActivity().getIntent();
			// The intent's "id" extra is used only when setUrl has not already supplied a URL.
			if ( url == null )
				url = intent.getStringExtra( "id" );
			webView.loadUrl( url );
		}

		webView.setWebViewClient( new WebViewClient()
		{
			private final int PAGE_STARTED = 1;

			private final int PAGE_REDIRECTED = 2;

			// Records whether the last event was a page start or an intercepted redirect; its
			// initial 0 matches neither, so a finish before any start leaves the bar shown.
			private int webViewPreviousState;

			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Returning true after loading in the same view keeps navigation inside this
				// WebView.
				webViewPreviousState = PAGE_REDIRECTED;
				view.loadUrl( url );
				return true;
			}

			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon )
			{
				webViewPreviousState = PAGE_STARTED;
				super.onPageStarted( view, url, favicon );
			}

			@Override
			public void onPageFinished( WebView view, String url )
			{
				// Example: start(A) sets 1, then the finish of A hides the bar. But if start(A),
				// then an intercepted redirect to B sets 2 before A finishes, A's finish leaves
				// the bar visible, and the bar is hidden only after start(B) and B's finish.
				if ( webViewPreviousState == PAGE_STARTED )
				{
					pb.setVisibility( ProgressBar.INVISIBLE );
				}

				// The CSS goes inside a one-line JavaScript string literal, where a raw newline
				// would break the script, so newlines become spaces.
				String css = settings.getString( "webtabCss", "" );
				css = css.replace( '\n', ' ' );
				// escape for use inside a single-quoted JavaScript string
				css = css.replace( "\\", "\\\\" ).replace( "'", "\\'" );

				// For example, the CSS a{content:'x'} becomes a{content:\'x\'} inside the literal.
				// Because this runs on every finish, each load adds another style node with the
				// same id to the first head element.
				String cssJs = "var styleNode = document.createElement('style'); styleNode.id = 'webViewCustomCss'; " +
						"styleNode.type = 'text/css'; styleNode.innerHTML = ' "
						+ css + " '; document.getElementsByTagName('head')[0].appendChild(styleNode);";

				// A javascript: URL runs the script in the page that is currently loaded.
				view.loadUrl( "javascript:" + cssJs );

				super.onPageFinished( view, url );
			}
		} );

		return v;
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		BitmapDrawable d = (BitmapDrawable) getResources().getDrawable( R.drawable.navigation_back );
		// The icon is tinted with the header text color; an unparseable preference value makes
		// Color.parseColor throw.
		d.setColorFilter( Color.parseColor( settings.getString( "headerTextColor", "#000000" ) ),
				PorterDuff.Mode.SRC_ATOP );
		menu.add( Menu.NONE, 2, 0, "Vorige" ).setIcon( d ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		// Id 2 matches the "Vorige" item added in onCreateOptionsMenu.
		if ( item.getItemId() == 2 )
		{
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

	/**
	 * Before the view exists, the URL is only stored for onCreateView to load; a saved state
	 * restored there takes precedence over it.
	 */
	public void setUrl( String url )
	{
		this.url = url;
		if ( webView != null )
			webView.loadUrl( url );
	}
}
