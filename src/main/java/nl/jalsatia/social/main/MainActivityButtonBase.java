/*
 * Builds a home screen of up to six text-view buttons and a photo slideshow. onCreate stores this
 * class name under "mainclass", attaches one click listener to every button, and uses the stored
 * companyId to give each button an icon, label, colour and an action tag that the listener turns
 * into a screen to open. When a branch is selected, onBranchSelected relabels catalog buttons,
 * sets a background colour or downloads a background image, and requests the branch's media list,
 * which arrives in update. update refills mediaIdList, and a Timer task started by onResume or
 * update calls nextPhoto every 3000 ms to fetch the next image and cross-fade it into imageView.
 * The Timer thread and the other callers share timerTask, mediaIdList and photoIndex only inside
 * synchronized methods of this activity.
 */
package nl.jalsatia.social.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.fragments.AppointmentFragment;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestDataHandler itself so that the JSON media-list request made in
 * onBranchSelected, which passes this as its handler, delivers its response to update below.
 */
public class MainActivityButtonBase extends MainActivitySuperBase implements RequestDataHandler {
	
	/**
	 * The slideshow task that is currently scheduled, or null when none is. startTimer checks for
	 * null to avoid scheduling a second task, and stopTimer sets it back to null so a new task can
	 * be created on the next resume.
	 */
	private TimerTask timerTask;
	/**
	 * Media ids for the slideshow. Each list response replaces them, and nextPhoto reads them on
	 * the Timer thread; both hold this activity's lock while they do.
	 */
	private List<Integer> mediaIdList = new ArrayList<Integer>();
	/**
	 * One Timer is created per activity in onCreate and kept through pause and resume cycles. Only
	 * the TimerTask is replaced each time, and onDestroy cancels the Timer itself.
	 */
	private Timer timer;
	/**
	 * True from onResume to onPause; only then may a list response start the slideshow.
	 */
	private boolean resumed;
	/**
	 * Position in mediaIdList of the next photo to show. nextPhoto resets it to 0 whenever it is
	 * at or past the end, so it also recovers when a new, shorter list replaces the old one.
	 */
	private int photoIndex;
	/**
	 * Slideshow target. onCreate looks it up, and nextPhoto's callback reads its current drawable
	 * as the start of each cross-fade.
	 */
	private ImageView imageView;
	/**
	 * The six button positions, left to right in row 1 and then row 2. onCreate uses the array to
	 * attach the shared click listener, and updateButtons uses it to find catalog buttons. Ids
	 * missing from the layout are skipped in both places.
	 */
	private int[] buttonIdList =  {R.id.textViewLeftRow1, R.id.textViewMiddleRow1, R.id.textViewRightRow1, R.id.textViewLeftRow2, R.id.textViewMiddleRow2, R.id.textViewRightRow2};

	/**
	 * setContentView and all button setup happen before super.onCreate, which is called last, so
	 * the configured views exist by the time the base class's onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_buttons);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Set last used mainclass
		SharedPreferences.Editor editor = settings.edit();
		// getClass returns the runtime class, so a subclass records its own name here rather than
		// this class's name.
		editor.putString("mainclass", this.getClass().getName());
		editor.putBoolean("helpShowed", true);
		// commit writes the two values to storage synchronously on the calling thread before
		// onCreate continues.
		editor.commit();
		
		// Listeners for buttons
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			
			// The action tag set per company decides what a tap opens. Views without a tag fall
			// back to a fixed mapping by view id for the four corner positions, and an untagged
			// middle button does nothing.
			@Override
			public void onClick(View view) {
				// Tags are set with int constants from ButtonActions, which autobox to Integer, so
				// this cast holds for every tag set in this class. A view that was never tagged
				// yields null.
				Integer action = (Integer) view.getTag(R.string.TAG_BUTTON_ACTION);
				
				if (action != null) {
					// The Integer is unboxed for the switch. A tag value that has no case here
					// falls through and nothing happens.
					switch (action) {
					case ButtonActions.NEWS:
						// NEWS and INFO open the same "informationlist" screen and differ only in
						// the type string passed with it.
						FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "news");
						break;
					case ButtonActions.INFO:
						FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "information");
						break;
					case ButtonActions.CATALOG:
						FragmentHelper.startActivity("catalog", MainActivityButtonBase.this);
						break;
					case ButtonActions.QUESTION:
						FragmentHelper.startActivity("questionlist", MainActivityButtonBase.this);
						break;
					case ButtonActions.CONTACT:
						FragmentHelper.startActivity("contact", MainActivityButtonBase.this);
						break;
					case ButtonActions.LOYALTY:
						FragmentHelper.startActivity("loyalty", MainActivityButtonBase.this);
						break;					
					case ButtonActions.BRANCH:
						// BRANCH opens the branch selection dialog and nothing else. This listener
						// does not handle the choice made there.
						BranchManager.getInstance().showBranchSelectDialog();
						break;
					case ButtonActions.WEB:
						// The web address is read from preferences at tap time, so a value stored
						// after onCreate is used. When none is stored, an empty string is passed.
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						FragmentHelper.startActivity("browser", MainActivityButtonBase.this, settings.getString("webtabUrl", ""));
						break;
					case ButtonActions.TIMER:
						FragmentHelper.startActivity("timer", MainActivityButtonBase.this);
						break;
					case ButtonActions.WASHCARD:
						FragmentHelper.startActivity("washcard", MainActivityButtonBase.this);
						break;
					case ButtonActions.BARCODE:
						FragmentHelper.startActivity("barcode", MainActivityButtonBase.this);
						break;
					case ButtonActions.RECEIPTS:
						FragmentHelper.startActivity("receiptList", MainActivityButtonBase.this);
						break;
					case ButtonActions.MAPS:
						FragmentHelper.startActivity("catalogmap", MainActivityButtonBase.this);
						break;
					case ButtonActions.TOP50:
						FragmentHelper.startActivity("top50", MainActivityButtonBase.this);
						break;
					case ButtonActions.VIEWTOPAY:
						FragmentHelper.startActivity("scanner", MainActivityButtonBase.this);
						break;
					case ButtonActions.LOCALINFO:
						FragmentHelper.startActivity("localinfo", MainActivityButtonBase.this);
						break;
					}						
				} else if (view.getId() == R.id.textViewRightRow1) {
					FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "news");
				} else if (view.getId() == R.id.textViewLeftRow2) {
					FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "information");
				} else if (view.getId() == R.id.textViewLeftRow1) {
					FragmentHelper.startActivity("catalog", MainActivityButtonBase.this);
				} else if (view.getId() == R.id.textViewRightRow2) {
					FragmentHelper.startActivity("contact", MainActivityButtonBase.this);
				}
			}
		};
		
		// Hide the image view
		imageView = (ImageView) findViewById(R.id.imageView);
		// Starting with a transparent drawable gives nextPhoto's first cross-fade a drawable to
		// fade from, and leaves the area empty until the first photo arrives.
		imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Setup button listeners
		for(int buttonId: buttonIdList) {
			// The null check lets a layout leave out any of the six positions without failing
			// here.
			TextView textView = (TextView) findViewById(buttonId);
			if (textView != null) {
				textView.setOnClickListener(buttonOnClickListener);
			}
		}
		
		// onResume runs after onCreate, so the Timer always exists before startTimer first
		// schedules on it.
		timer = new Timer();
		
		// These lookups are used directly by the company cases below, so any layout that reaches
		// one of those cases must contain all six text views and the middle-row layout.
		TextView textViewLeftRow1 = (TextView) findViewById(R.id.textViewLeftRow1);
		TextView textViewMiddleRow1 = (TextView) findViewById(R.id.textViewMiddleRow1);
		TextView textViewRightRow1 = (TextView) findViewById(R.id.textViewRightRow1);
		TextView textViewLeftRow2 = (TextView) findViewById(R.id.textViewLeftRow2);
		TextView textViewMiddleRow2 = (TextView) findViewById(R.id.textViewMiddleRow2);
		TextView textViewRightRow2 = (TextView) findViewById(R.id.textViewRightRow2);
		LinearLayout layoutMiddleRow = (LinearLayout) findViewById(R.id.layoutMiddleRow);
		// Stays false unless a case sets it, so a companyId with no case gets the two-by-two
		// layout with the middle column hidden.
		boolean show6buttons = false;
		
		// Company specific button layout
		int companyId = settings.getInt("companyId", 2);
		switch (companyId) {
		// Each case follows the same pattern for each button: an icon placed above the text (the
		// top compound drawable), an action tag read by onClick, a label and a text colour.
		case 2004:
			show6buttons = true;
			// The switch body is one scope, so color, declared here, is reused by later cases
			// without being redeclared. colorLetters, colorBackground and drawable, declared in
			// case 3891, are shared in the same way. Removing these declaring cases would stop
			// later cases from compiling.
			int color = Color.parseColor("#b47f3a");
			
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow1.setText("Nieuws");
			textViewLeftRow1.setTextColor(color);
			
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewMiddleRow1.setText("Informatie");
			textViewMiddleRow1.setTextColor(color);
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow1.setText("Adres");
			textViewRightRow1.setTextColor(color);
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_timer, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.TIMER);
			textViewLeftRow2.setText("Timer");
			textViewLeftRow2.setTextColor(color);
			
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_question, 0, 0);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.QUESTION);
			textViewMiddleRow2.setText("Contact");
			textViewMiddleRow2.setTextColor(color);
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_branch, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BRANCH);
			textViewRightRow2.setText("Kies filiaal");
			textViewRightRow2.setTextColor(color);

			break;
		case 3798:
			show6buttons = true;
			color = Color.parseColor("#FFFFFF");

			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow1.setText("Nieuws");
			textViewLeftRow1.setTextColor(color);
			
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewMiddleRow1.setText("Informatie");
			textViewMiddleRow1.setTextColor(color);
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_loyalty, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewRightRow1.setText("Sparen");
			textViewRightRow1.setTextColor(color);
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_viewtopay, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.VIEWTOPAY);
			textViewLeftRow2.setText("Scanner");
			textViewLeftRow2.setTextColor(color);			
			
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_beacon, 0, 0);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOCALINFO);
			textViewMiddleRow2.setText("Vlakbij");
			textViewMiddleRow2.setTextColor(color);
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow2.setText("Contact");
			textViewRightRow2.setTextColor(color);
			
			break;
		// show6buttons stays false here, so only the four corner buttons stay visible. Their
		// labels come from string resources rather than literals.
		case 3800:
			color = Color.parseColor("#FFFFFF");
			
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText(R.string.information);
			textViewLeftRow1.setTextColor(color);
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_loyalty, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewRightRow1.setText(R.string.loyalty);
			textViewRightRow1.setTextColor(color);
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow2.setText(R.string.news);
			textViewLeftRow2.setTextColor(color);			
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow2.setText(R.string.contact);
			textViewRightRow2.setTextColor(color);

			break;
		case 3804:
			show6buttons = true;
			color = Color.parseColor("#000000");

			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow1.setText("aanbieding");
			textViewLeftRow1.setTextColor(color);
			
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewMiddleRow1.setText("informatie");
			textViewMiddleRow1.setTextColor(color);
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_loyalty, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewRightRow1.setText("sparen");
			textViewRightRow1.setTextColor(color);
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_barcode, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BARCODE);
			textViewLeftRow2.setText("scannen");
			textViewLeftRow2.setTextColor(color);			
			
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_receipt, 0, 0);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.RECEIPTS);
			textViewMiddleRow2.setText("kassabon");
			textViewMiddleRow2.setTextColor(color);
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow2.setText("contact");
			textViewRightRow2.setTextColor(color);
			
			break;
		case 3881:
			show6buttons = true;
			color = Color.parseColor("#FFFFFF");

			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText("informatie");
			textViewLeftRow1.setTextColor(color);
			
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_loyalty, 0, 0);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewMiddleRow1.setText("sparen");
			textViewMiddleRow1.setTextColor(color);
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_web, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.WEB);
			textViewRightRow1.setText("reserveren");
			textViewRightRow1.setTextColor(color);
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow2.setText("nieuws");
			textViewLeftRow2.setTextColor(color);			
			
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewMiddleRow2.setText("contact");
			textViewMiddleRow2.setTextColor(color);
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_branch, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BRANCH);
			textViewRightRow2.setText("vestiging");
			textViewRightRow2.setTextColor(color);
			
			break;			
		// Four corner buttons only. No text colour is set, so the layout's own text colour
		// remains.
		case 6147:
			color = Color.parseColor("#FFFFFF");

			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText("Informatie");
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewRightRow1.setText("Nieuws");
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewLeftRow2.setText("Contact");
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_branch, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BRANCH);
			textViewRightRow2.setText("Kies park");

			break;
		// Icons are loaded as Drawables so they can be tinted. SRC_ATOP paints colorLetters over
		// the icon's opaque pixels and keeps its shape, while the text uses colorBackground.
		case 3891:
			show6buttons = true;
			int colorLetters = Color.parseColor("#0ab4e2");
			int colorBackground = Color.parseColor("#a7ae27");

			Drawable drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText("informatie");
			textViewLeftRow1.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_loyalty);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewMiddleRow1.setText("sparen");
			textViewMiddleRow1.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_question);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.QUESTION);
			textViewRightRow1.setText("uw vragen");
			textViewRightRow1.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_news);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow2.setText("acties");
			textViewLeftRow2.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_contact);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewMiddleRow2.setText("contact");
			textViewMiddleRow2.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_branch);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BRANCH);
			textViewRightRow2.setText("winkel");
			textViewRightRow2.setTextColor(colorBackground);			
			
			break;
		case 9139:
			// Explicitly false: only the four corner buttons are tagged and shown.
			show6buttons = false;
			colorLetters = Color.parseColor("#FFFFFF");
			colorBackground = Color.parseColor("#f5a724");
			
			drawable = getResources().getDrawable(R.drawable.home_play);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.TOP50);
			textViewLeftRow1.setText("Top 50");
			textViewLeftRow1.setTextColor(colorBackground);		
			
			drawable = getResources().getDrawable(R.drawable.home_news);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewRightRow1.setText("Nieuws");
			textViewRightRow1.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow2.setText("Informatie");
			textViewLeftRow2.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_question);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.QUESTION);
			textViewRightRow2.setText("Contact");
			textViewRightRow2.setTextColor(colorBackground);
			
			break;
		case 3906:
			show6buttons = true;
			colorLetters = Color.parseColor("#FFFFFF");
			colorBackground = Color.parseColor("#FFFFFF");

			drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText("informatie");
			textViewLeftRow1.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_loyalty);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewMiddleRow1.setText("sparen");
			textViewMiddleRow1.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_washcard);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.WASHCARD);
			textViewRightRow1.setText("waspas");
			textViewRightRow1.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_news);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow2.setText("acties");
			textViewLeftRow2.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_catalog);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CATALOG);
			textViewMiddleRow2.setText("programma");
			textViewMiddleRow2.setTextColor(colorBackground);
			
			drawable = getResources().getDrawable(R.drawable.home_contact);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow2.setText("contact");
			textViewRightRow2.setTextColor(colorBackground);	
			
			break;			
		case 7154:
			show6buttons = true;
			color = Color.parseColor("#FFFFFF");

			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_info, 0, 0);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText("informatie");
			textViewLeftRow1.setTextColor(color);
			
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_loyalty, 0, 0);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOYALTY);
			textViewMiddleRow1.setText("sparen");
			textViewMiddleRow1.setTextColor(color);
			
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_washcard, 0, 0);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.WASHCARD);
			textViewRightRow1.setText("waspas");
			textViewRightRow1.setTextColor(color);
			
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_news, 0, 0);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow2.setText("acties");
			textViewLeftRow2.setTextColor(color);
			
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_contact, 0, 0);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewMiddleRow2.setText("contact");
			textViewMiddleRow2.setTextColor(color);
			
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_branch, 0, 0);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BRANCH);
			textViewRightRow2.setText("vestiging");
			textViewRightRow2.setTextColor(color);
			
			break;
		// Icons are tinted with color and the text uses colorLetters, which is the reverse of the
		// naming in other cases.
		case 10835:
			show6buttons = true;
			color = Color.parseColor("#000000");
			colorLetters = Color.parseColor("#FF0000");
			
			drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewLeftRow1.setText(getResources().getString(R.string.information));
			textViewLeftRow1.setTextColor(colorLetters);

			drawable = getResources().getDrawable(R.drawable.home_beacon);
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOCALINFO);
			textViewMiddleRow1.setText(getResources().getString(R.string.localinfo));
			textViewMiddleRow1.setTextColor(colorLetters);
			
			drawable = getResources().getDrawable(R.drawable.home_map);
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.WEB);
			textViewRightRow1.setText(getResources().getString(R.string.search));
			textViewRightRow1.setTextColor(colorLetters);
			
			// Hiding all of row 2 while show6buttons is true leaves three buttons, all in row 1.
			textViewLeftRow2.setVisibility(View.GONE);
			textViewMiddleRow2.setVisibility(View.GONE);
			textViewRightRow2.setVisibility(View.GONE);
			
			break;
		case 8362:
			show6buttons = true;
			colorLetters = Color.parseColor("#f29100");
			colorBackground = Color.parseColor("#009ee2");
			
			drawable = getResources().getDrawable(R.drawable.home_news);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow1.setText("Nieuws");
			textViewLeftRow1.setTextColor(colorBackground);		
			
			drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewMiddleRow1.setText("Informatie");
			textViewMiddleRow1.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_catalog);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CATALOG);
			textViewRightRow1.setText("Foto's");
			textViewRightRow1.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_map);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.MAPS);
			textViewLeftRow2.setText("Hotspots");
			textViewLeftRow2.setTextColor(colorBackground);		

			drawable = getResources().getDrawable(R.drawable.home_question);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.QUESTION);
			textViewMiddleRow2.setText("Logeren?");
			textViewMiddleRow2.setTextColor(colorBackground);

			drawable = getResources().getDrawable(R.drawable.home_contact);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow2.setText("Contact");
			textViewRightRow2.setTextColor(colorBackground);
			
			break;			
		case 11285:
			show6buttons = true;
			color = Color.parseColor("#000000");
			
			// Unlike the other drawable-based cases, this one applies no colour filter, so the
			// icons keep their own colours.
			drawable = getResources().getDrawable(R.drawable.home_news);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow1.setText(getResources().getString(R.string.events));
			textViewLeftRow1.setTextColor(color);
			
			drawable = getResources().getDrawable(R.drawable.home_info);
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewMiddleRow1.setText(getResources().getString(R.string.information));
			textViewMiddleRow1.setTextColor(color);
			
			drawable = getResources().getDrawable(R.drawable.home_catalog);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CATALOG);
			textViewRightRow1.setText(getResources().getString(R.string.shops));
			textViewRightRow1.setTextColor(color);			

			drawable = getResources().getDrawable(R.drawable.home_map);
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.MAPS);
			textViewLeftRow2.setText(getResources().getString(R.string.map));
			textViewLeftRow2.setTextColor(color);			
			
			drawable = getResources().getDrawable(R.drawable.home_beacon);
			textViewMiddleRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOCALINFO);
			textViewMiddleRow2.setText(getResources().getString(R.string.localinfo));
			textViewMiddleRow2.setTextColor(color);			
			
			drawable = getResources().getDrawable(R.drawable.home_branch);
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.BRANCH);
			// The language label is only text. The button still carries the BRANCH action and
			// opens the branch dialog.
			textViewRightRow2.setText(getResources().getString(R.string.language));
			textViewRightRow2.setTextColor(color);		
			
			break;
		case 11497:
			show6buttons = false;
			colorLetters = Color.parseColor("#998520");
			colorBackground = Color.parseColor("#aaacae");
			
			drawable = getResources().getDrawable(R.drawable.home_news);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.NEWS);
			textViewLeftRow1.setText(getResources().getString(R.string.news));
			textViewLeftRow1.setTextColor(colorBackground);		
			
			drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewRightRow1.setText(getResources().getString(R.string.information));
			textViewRightRow1.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_question);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.QUESTION);
			textViewLeftRow2.setText(getResources().getString(R.string.question));
			textViewLeftRow2.setTextColor(colorBackground);		

			drawable = getResources().getDrawable(R.drawable.home_contact);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow2.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.CONTACT);
			textViewRightRow2.setText(getResources().getString(R.string.contact));
			textViewRightRow2.setTextColor(colorBackground);

			break;
		// Same shape as case 10835: three row-1 buttons, with row 2 hidden below.
		case 12317:
			show6buttons = true;
			colorLetters = Color.parseColor("#000000");
			colorBackground = Color.parseColor("#000000");
			
			drawable = getResources().getDrawable(R.drawable.home_web);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewLeftRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewLeftRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.WEB);
			textViewLeftRow1.setText(getResources().getString(R.string.home));
			textViewLeftRow1.setTextColor(colorBackground);		
			
			drawable = getResources().getDrawable(R.drawable.home_info);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewMiddleRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewMiddleRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.INFO);
			textViewMiddleRow1.setText(getResources().getString(R.string.information));
			textViewMiddleRow1.setTextColor(colorBackground);			
			
			drawable = getResources().getDrawable(R.drawable.home_beacon);
			drawable.setColorFilter(colorLetters, PorterDuff.Mode.SRC_ATOP);
			textViewRightRow1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			textViewRightRow1.setTag(R.string.TAG_BUTTON_ACTION, ButtonActions.LOCALINFO);
			textViewRightRow1.setText(getResources().getString(R.string.localinfo));
			textViewRightRow1.setTextColor(colorBackground);			
			
			textViewLeftRow2.setVisibility(View.GONE);
			textViewMiddleRow2.setVisibility(View.GONE);
			textViewRightRow2.setVisibility(View.GONE);
			
			break;
		}
		// Hides the middle-row layout and both middle buttons whenever show6buttons is false. This
		// overrides any middle-button tag a case might have set.
		if (!show6buttons) {
			layoutMiddleRow.setVisibility(View.GONE);
			textViewMiddleRow1.setVisibility(View.GONE);
			textViewMiddleRow2.setVisibility(View.GONE);
		}
		
		// The base class's onCreate runs only after every view above has been set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * resumed is set before startTimer, so a list response that arrives after this point may also
	 * call startTimer. startTimer's null check keeps that from scheduling a second task. With an
	 * empty list, each tick resets photoIndex to 0 and requests nothing until update adds ids.
	 */
	@Override
	protected void onResume() {
		// Start timer
		resumed = true;
		startTimer();

		super.onResume();
	}

	/**
	 * Clearing resumed first stops a later list response from restarting the slideshow while the
	 * activity is paused. stopTimer then drops the scheduled task.
	 */
	@Override
	protected void onPause() {
		// Stop timer
		resumed = false;
		stopTimer();

		super.onPause();
	}

	/** The Timer's thread ends with the activity. */
	@Override
	protected void onDestroy() {
		// A cancelled Timer throws IllegalStateException on any further schedule call, so
		// startTimer must never run after this point.
		timer.cancel();

		super.onDestroy();
	}

	/**
	 * The lens timer extra is removed once read, so handling the same Intent object again does not
	 * reopen the appointment screen. The Intent is passed on to the base class whether or not the
	 * extra was present.
	 */
	@Override
	protected void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("lensTimerNotification", false)) {
			intent.removeExtra("lensTimerNotification");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (settings.getBoolean("appointmentModule", false)) {
				// Opens the appointment screen only when the appointmentModule preference is true.
				// Otherwise the notification extra is consumed without opening anything.
				FragmentHelper.startActivity(AppointmentFragment.class, this);
			}
		}

		super.handleIntent(intent);
	}

	/**
	 * Runs the base class's handling first, then relabels buttons, sets the background, and
	 * requests the slideshow list for the branchId read from preferences afterwards.
	 */
	@Override
	public void onBranchSelected(JSONObject branchJson) {
		super.onBranchSelected(branchJson);
		
		// Update the buttons when a branch is chosen
		updateButtons();
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// These five companyIds get a solid background from tabbarTintColor, with a fallback
		// colour when it is unset. Every other company loads a background image by media id
		// instead.
		if (settings.getInt("companyId", 2) == 3800 || settings.getInt("companyId", 2) == 2004 || settings.getInt("companyId", 2) == 8362 || settings.getInt("companyId", 2) == 3798 || settings.getInt("companyId", 2) == 11497) {
			// Use a color for the background for these companies
			if (findViewById(R.id.buttonHomeLayout) != null) {
				// Both checks skip the background update when the current layout has no
				// buttonHomeLayout.
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonHomeLayout);
				if (linearLayout != null) {
					linearLayout.setBackgroundColor(Color.parseColor(settings.getString("tabbarTintColor", "#000000")));
				}
			}
		} else {
			// Update the backgroundimage when a branch is chosen
			int mediaId = settings.getInt("backgroundImageId", 0);
			// A backgroundImageId of 0, including the unset default, means no background image, so
			// no request is made and the current background stays.
			if (mediaId != 0) {
				RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler() {
					
					@Override
					public void update(Object data) {
						if (findViewById(R.id.buttonHomeLayout) != null) {
							LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonHomeLayout);
							if (linearLayout != null) {
								// The response object is cast to Bitmap and wrapped with this
								// activity's Resources, so the drawable is scaled for the screen
								// density.
								BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), (Bitmap)data);
								linearLayout.setBackgroundDrawable(bitmapDrawable);
							}
						}
					}
				}, this);
				requestImageAsyncTask.setRequest(mediaId, 600);
				requestImageAsyncTask.execute();
			}
		}
		
		// New slideshow
		RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(this, this);
		int branchId = settings.getInt("branchId", 0);
		// The selected branch id is sent both as nativeId and as id. When branchId is unset, the
		// default 0 is sent in both places.
		requestJsonAsyncTask.setRequest("servlet/mediarelation?action=list&nativeType=home&nativeId="+branchId+"&id="+branchId);
		requestJsonAsyncTask.execute();
	}

	/**
	 * Only buttons tagged CATALOG are relabelled, and only when catalogTitle differs from the
	 * default "Producten". For example, a stored "Menu" replaces the label, while a missing value
	 * or "Producten" keeps the label set in onCreate.
	 */
	private void updateButtons() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		for(int buttonId: buttonIdList) {
			TextView textView = (TextView) findViewById(buttonId);
			if (textView != null) {
				Integer action = (Integer) textView.getTag(R.string.TAG_BUTTON_ACTION);
				if (action != null && action.equals(ButtonActions.CATALOG)) {
					if (!"Producten".equals(settings.getString("catalogTitle", "Producten"))) {
						textView.setText(settings.getString("catalogTitle", "Producten"));
					}
				}
			}
		}
	}
	
	/**
	 * Ignores a null response and keeps the old ids and image. For a non-null response, ids are
	 * cleared first and then added item by item, so a JSONException partway through keeps the ids
	 * read so far. For example, with items [{mediaId:5},{}], the list ends as [5].
	 */
	@Override
	public synchronized void update(Object data) {
		Log.d("Social", "update");
		JSONObject jsonObject = (JSONObject) data;
		
		if (jsonObject != null) {
			// Clear, and drop the previous branch's photo
			mediaIdList.clear();
			// Resetting to transparent makes the next cross-fade start from blank rather than from
			// the previous branch's last photo.
			imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			try {
				// Add for each id
				JSONArray itemJsonArray = jsonObject.getJSONArray("items");
				for (int i = 0; i < itemJsonArray.length(); i++) {
					JSONObject jsonItem = itemJsonArray.getJSONObject(i);
					mediaIdList.add(jsonItem.getInt("mediaId"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// This does nothing while a task is already scheduled. The running task picks up the
			// new ids on its next tick. While paused, onResume starts it instead.
			if (resumed)
				startTimer();
		}
	}
	
	/**
	 * synchronized makes the null check and the assignment of timerTask atomic, so stopTimer and a
	 * concurrent call to startTimer cannot interleave between them.
	 */
	private synchronized void startTimer() {
		// Only schedule when no task is running
		if (timerTask == null) {
			timerTask = new TimerTask() {
				
				@Override
				public void run() {
					nextPhoto();
				}
			};
			
			// A delay of 0 runs the first nextPhoto at once. Timer.schedule with a period is
			// fixed-delay, so each later run follows the start of the previous run by about 3000
			// ms.
			timer.schedule(timerTask, 0, 3000);
		}
	}
	
	/**
	 * Cancelling the task stops its future runs, but a run already in progress finishes. The field
	 * is cleared because a cancelled TimerTask cannot be scheduled again, and startTimer needs
	 * null to create a fresh task.
	 */
	private synchronized void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	/**
	 * Runs on the Timer thread while holding the activity lock, so update cannot change
	 * mediaIdList between the bounds check and the get. For example, with size 3 and photoIndex 3,
	 * the index wraps to 0, the id at index 0 is requested, and the index becomes 1.
	 */
	private synchronized void nextPhoto() {
		if (photoIndex >= mediaIdList.size()) {
			photoIndex = 0;
		}
		if (mediaIdList.size() > 0) {
			RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler() {
				
				@Override
				public void update(final Object data) {
					// The image arrives through the request's callback, and the view is changed
					// only inside a Runnable posted with runOnUiThread.
					if (imageView != null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Update SRC
								Drawable currentDrawable = imageView.getDrawable();
								// When the current drawable is a previous transition, only its
								// second layer, the bitmap last faded in, is kept. Without this,
								// each tick would wrap the previous TransitionDrawable inside the
								// new one, and the chain would keep growing.
								if (currentDrawable instanceof TransitionDrawable) {
									currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
								}
								
								// A two-layer drawable that fades from the current image to the
								// new bitmap. startTransition(1000) fades over 1000 ms, which
								// finishes well before the next 3000 ms tick.
								TransitionDrawable td = new TransitionDrawable(new Drawable[] {currentDrawable, new BitmapDrawable(getResources(), (Bitmap)data)});
								
								imageView.setImageDrawable(td);
								td.startTransition(1000);
							}
						});
					}
				}
			}, this);
			// The media id is read here, under the lock. The image callback never touches
			// mediaIdList, so it needs no lock.
			requestImageAsyncTask.setRequest(mediaIdList.get(photoIndex), ViewHelper.scaleDPtoPixel(this, 150));

			requestImageAsyncTask.execute();
		}
		
		// The index advances even when no request was made, for example with an empty list. The
		// wrap check at the start of the next call brings it back to 0.
		photoIndex = photoIndex + 1;
	}
		
	/**
	 * Integer codes stored as view tags in onCreate and matched in the onClick switch. Each value
	 * must stay unique, because duplicate case labels do not compile. A new code also needs a case
	 * in that switch before its button does anything.
	 */
	public class ButtonActions {
		public static final int NEWS = 1;
		public static final int INFO = 2;
		public static final int CATALOG = 3;
		public static final int QUESTION = 4;
		public static final int CONTACT = 5;
		public static final int LOYALTY = 6;
		public static final int BRANCH = 7;
		public static final int WEB = 8;
		public static final int TIMER = 9;
		public static final int WASHCARD = 10;
		public static final int BARCODE = 11;
		public static final int RECEIPTS = 12;
		public static final int MAPS = 13;
		public static final int TOP50 = 14;
		public static final int VIEWTOPAY = 15;
		public static final int LOCALINFO = 16;
	}
}
