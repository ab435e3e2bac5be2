/*
 * Reads the login flag and the stored card number from the default shared preferences, then either
 * sends the user to the login screen or draws the number as a CODE_128 barcode with the number as
 * text under it. createBarcode turns the ZXing bit matrix into a black-and-white bitmap. onResume
 * restyles the background each time the fragment comes back.
 */
package nl.jalsatia.social.custom.retailvista;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;

/**
 * Shows the customer's card number (externalId, stored at login) as a CODE_128 barcode with the
 * number under it. Without a login it opens the login screen instead.
 */
public class BarcodeFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.barcode_fragment_layout, null);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String externalId = settings.getString("externalId", null);

		// The barcode is drawn only when the login flag is set and externalId is non-empty.
		// Otherwise the login screen replaces this activity, and the bare layout is returned so
		// onCreateView still yields a view.
		if (!settings.getBoolean("loginRegistered", false) || externalId == null || externalId.length() == 0) {
			FragmentHelper.startActivity("login", getActivity());
			getActivity().finish();
			return view;
		}

		TextView barcodeTextView = (TextView) view.findViewById(R.id.barcodeTextView);
		barcodeTextView.setText(externalId);
		ImageView barcodeImageView = (ImageView) view.findViewById(R.id.barcodeImageView);
		try {
			// The requested size is 300 by 100 dp in pixels; at density 1.5 that is (int)(450 +
			// 0.5) = 450 by 150. On a WriterException the image stays empty, but the number text
			// is still shown.
			barcodeImageView.setImageBitmap(createBarcode(externalId,
					ViewHelper.scaleDPtoPixel(getActivity(), 300), ViewHelper.scaleDPtoPixel(getActivity(), 100)));
		} catch (WriterException e) {
			L.e("BarcodeFragment.createBarcode", e);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}

	private Bitmap createBarcode(String text, int width, int height) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width, height);
		// The bitmap takes the matrix's own width and height rather than the requested ones, so
		// the pixel array always fits what was encoded.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels are stored row by row: with w = 450, the module at x = 3, y = 2 lands at
				// 2 * 450 + 3 = 903.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
