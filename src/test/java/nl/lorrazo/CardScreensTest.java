/*
 * Opens the barcode, receipt and wash card screens through ScreenTestBase. It checks what each
 * shows for a logged-in customer, and that without a login each one sends the user to the login
 * screen.
 */
package nl.lorrazo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import nl.jalsatia.social.data.ViewData;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardScreensTest extends ScreenTestBase {
	/**
	 * Stores the credentials, with externalId as the number the barcode screen shows and
	 * loginRegistered true, then loads the branch.
	 */
	static void logIn(int companyId, int branchId, String user, String pwd, String externalId) {
		prefs().edit().putString("username", user).putString("password", pwd).putString("externalId", externalId)
				.putBoolean("loginRegistered", true).commit();
		loadBranch(companyId, branchId);
	}

	static String text(FragmentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The barcode screen draws the card number as black and white bars with the number under it. */
	@Test
	public void barcode() throws Exception {
		logIn(3804, 38041, "piet", "welkom", "2000987654321");
		FragmentActivity a = open(screen("barcode"));
		assertEquals("2000987654321", text(a, R.id.barcodeTextView));
		Bitmap bars = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.barcodeImageView)).getDrawable()).getBitmap();
		boolean black = false, white = false;
		// Samples the middle row only: any pure black pixel plus any pure white pixel passes.
		for (int x = 0; x < bars.getWidth(); x++) {
			black |= bars.getPixel(x, bars.getHeight() / 2) == Color.BLACK;
			white |= bars.getPixel(x, bars.getHeight() / 2) == Color.WHITE;
		}
		assertTrue(black && white);
	}

	/** Barcode, receipts and wash card need a login: without one they open the login screen and close. */
	@Test
	public void loginNeeded() throws Exception {
		loadBranch(3804, 38041);
		// No logIn call here, so these three screens find no credentials.
		for (String key : new String[] { "barcode", "receiptList", "washcard" }) {
			FragmentActivity a = open(screen(key));
			assertEquals(key, "login", shadowOf(a).getNextStartedActivity().getStringExtra("activity"));
			assertTrue(key, a.isFinishing());
		}
	}

	/** The receipts list shows date and total; a click opens the receipt with its lines and total. */
	@Test
	public void receipts() throws Exception {
		logIn(3804, 38041, "piet", "welkom", "2000987654321");
		FragmentActivity a = open(screen("receiptList"));
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		// Dates are formatted here with the same pattern and the default locale. The row with the
		// larger timestamp is expected first.
		assertEquals(Arrays.asList(format.format(new Date(1796911200000L)), format.format(new Date(1795168800000L))), rows(a));
		// Row 1 carries its total in the description field of its ViewData.
		assertEquals("€ 8,97", ((ViewData) list(a).getAdapter().getItem(1)).getViewData().get(R.id.textViewDescription));
		// Clicking row 0 gives the intent for receipt 601, which is then opened to check its
		// lines.
		Intent receipt = click(a, 0);
		assertEquals("receipt", receipt.getStringExtra("activity"));
		assertEquals(601, receipt.getIntExtra("id", 0));

		a = open(receipt);
		LinearLayout lines = (LinearLayout) a.findViewById(R.id.linesLayout);
		// Three line views; the first puts the name on one line and the quantity with unit price
		// on the next.
		assertEquals(3, lines.getChildCount());
		assertEquals("Shampoo 250 ml\n2 x € 3,95", ((TextView) lines.getChildAt(0)).getText().toString());
		assertEquals("Totaal: € 23,45", text(a, R.id.totalTextView));
	}

	/** The wash card screen shows the card number and balance of the logged-in customer. */
	@Test
	public void washCard() throws Exception {
		// A different company and customer; the card number shown differs from externalId.
		logIn(3906, 39061, "kees", "schoon", "2000555000111");
		FragmentActivity a = open(screen("washcard"));
		assertEquals("6012345678", text(a, R.id.cardNumberTextView));
		assertEquals("€ 37,50", text(a, R.id.balanceTextView));
	}
}
