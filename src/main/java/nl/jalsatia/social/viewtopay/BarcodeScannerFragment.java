package nl.jalsatia.social.viewtopay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;

/**
 * Hands the scan to a barcode scanner app. A scanned web address opens in the browser screen,
 * any other text is shown.
 */
public class BarcodeScannerFragment extends SherlockFragment {
	/**
	 * Must fit in the lower 16 bits, as the support library requires for fragment requests. It
	 * comes back unchanged to onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN = 1;

	private TextView scanTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scanner_fragment_layout, null);
		scanTextView = (TextView) view.findViewById(R.id.scanTextView);

		// Not again when the screen is recreated, the scan started before still answers.
		if (savedInstanceState == null) {
			try {
				// Throws ActivityNotFoundException when no installed app handles the SCAN action;
				// the text view then shows the message instead.
				startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE_SCAN);
			} catch (ActivityNotFoundException e) {
				scanTextView.setText("Geen barcodescanner gevonden");
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled reply or one without data changes nothing.
		if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK && data != null) {
			String text = data.getStringExtra("SCAN_RESULT");
			if (text != null && (text.startsWith("http://") || text.startsWith("https://"))) {
				FragmentHelper.startActivity("browser", getActivity(), text);
			} else {
				// A null SCAN_RESULT also ends up here.
				scanTextView.setText(text);
			}
		}
	}
}
