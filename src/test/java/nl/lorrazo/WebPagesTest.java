/*
 * Tests web screens through ShadowWebView. It checks the url the browser screen loads and the
 * script it loads when a page finishes. It also checks the HTML and base URL the appointment page
 * loads.
 */
package nl.lorrazo;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import nl.jalsatia.social.fragments.AppointmentFragment;
import nl.jalsatia.social.main.GenericFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends ScreenTestBase {
	/** The browser loads the url of "id" and injects the web tab CSS, quotes escaped, when the page is finished. */
	@Test
	public void browserInjectsCss() throws Exception {
		// The CSS holds single quotes and a newline, so the check can see each quote escaped with
		// a backslash and the newline turned into a space.
		prefs().edit().putString("webtabCss", "body { font-family: 'Lorrazo Sans'; }\nh1 { color: red; }").commit();
		FragmentActivity browser = open(screen("browser").putExtra("id", "http://www.lorrazo.example/"));
		WebView webView = (WebView) browser.findViewById(R.id.webView);
		assertEquals("http://www.lorrazo.example/", shadowOf(webView).getLastLoadedUrl());
		// The test calls the client's onPageFinished itself; the script injected there then shows
		// up as the last loaded url.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://www.lorrazo.example/");
		String script = shadowOf(webView).getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:"));
		assertTrue(script, script.contains("innerHTML = ' body { font-family: \\'Lorrazo Sans\\'; } h1 { color: red; } ';"));
	}

	/** The appointment page opens the branch's optifile portal with the branch's link as base URL. */
	@Test
	public void appointmentLoadsOptifilePortal() throws Exception {
		loadBranch(7577, 75771);
		FragmentActivity page = open(new Intent(context(), GenericFragmentActivity.class).putExtra("class", AppointmentFragment.class.getName()));
		// The page is loaded as data with a base URL, so the check reads the last
		// loadDataWithBaseURL call.
		ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		assertEquals("http://www.lorrazo.example/afspraak", load.baseUrl);
		assertTrue(load.data, load.data.contains("src='http://4711.optifile.net/CustomerPortal/CustomerLogin.aspx'"));
	}
}
