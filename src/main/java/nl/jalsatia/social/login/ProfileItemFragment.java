/*
 * Edits one profile item (name, date, optional category and photo), passed in as a JSON string in
 * the id extra of the launching intent, and hands the edited JSON back as the activity result.
 * onCreateView binds the views and parses the input, and update copies the JSON into the widgets.
 * onBackPressed copies the widgets back and sets the result. onActivityResult saves a captured or
 * picked photo as a JPEG in the cache directory and puts its path into the JSON. The json field is
 * the state they all share and is set in onCreateView before update runs.
 */
package nl.jalsatia.social.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileItemFragment extends SherlockFragment implements GenericFragmentActivity.BackPressedListener {
	/**
	 * These codes let onActivityResult tell a camera capture from a library pick.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_LIBRARY = 2;

	private JSONObject json;
	private EditText nameEditText;
	private DatePicker datePicker;
	private Spinner chooseSpinner;
	/**
	 * Parallel arrays: a spinner label and its stored value share an index; both stay null unless
	 * the company id matches, which turns off category handling in update and onBackPressed.
	 */
	private String[] chooseNames;
	private String[] chooseValues;
	private TextView fotoTextView;
	private ImageView fotoImageView;
	private RelativeLayout fotoLayout;
	private Button fotoButton;
	private Button deleteButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profileitem_fragment_layout, null);
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

			nameEditText       = (EditText) view.findViewById(R.id.nameEditText);
			datePicker         = (DatePicker) view.findViewById(R.id.datePicker);
			fotoTextView    = (TextView) view.findViewById(R.id.fotoTextView);
			fotoLayout         = (RelativeLayout) view.findViewById(R.id.fotoLayout);
			fotoImageView    = (ImageView) view.findViewById(R.id.fotoImageView);
			fotoButton       = (Button) view.findViewById(R.id.fotoButton);
			chooseSpinner      = (Spinner) view.findViewById(R.id.chooseSpinner);
			deleteButton       = (Button) view.findViewById(R.id.deleteButton);

			// Only this company id gives the spinner any entries.
			if(settings.getInt("companyId", 0) == 3891){
				chooseNames = new String[]{ "Hond", "Kat", "Cavia", "Hamster", "Konijn", "Vis", "Reptiel", "Vogel", "Kip", "Overig" };
				chooseValues = new String[]{ "hond", "kat", "cavia", "hamster", "konijn", "vis", "reptiel", "vogel", "kip", "overig" };
				ArrayAdapter<String> chooseAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, chooseNames);
				chooseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				chooseSpinner.setAdapter(chooseAdapter);
				chooseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
			}
			
			fotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectImage();
				}
			});

			// A missing extra starts an empty object, so new and existing items follow the same
			// path.
			String jsonString = getActivity().getIntent().getStringExtra("id");
			if(jsonString != null){
				json = new JSONObject(jsonString);
			} else {
				json = new JSONObject();
			}
		
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete returns an empty object and finishes at once, so the caller receives
					// {} in place of the edited data.
					json = new JSONObject();
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("result", json.toString()));
					getActivity().finish();
				}
			});

			// Must run after json is assigned, because update reads it.
			update();
		} catch (JSONException e) {
			L.e("", e);
		}
		return view;
	}
	
	public void update() {
		try {
			if(json != null) {
				L.d(json);
				nameEditText.setText(json.has("name") ? json.getString("name") : "");
				// choose is applied only when its value is found in chooseValues, e.g. "kat" is
				// index 1 and selects "Kat"; an unknown value leaves the spinner's current
				// selection.
				if( !json.isNull("choose") && chooseValues != null ){
					String value = json.getString("choose");
					int position = -1;
					for(int i = 0; i < chooseValues.length; i++){
						if( value.equals(chooseValues[i]) ){
							position = i;
							break;
						}
					}
					if(position != -1 && chooseNames != null && position < chooseNames.length){
						chooseSpinner.setSelection(position);
					}
				}
				// A temp file from a photo taken in this session wins over the server image id, so
				// the new, unsaved photo is shown.
				if( !json.isNull("imageTempFile") ){
					String filename = json.getString("imageTempFile");
					Bitmap bm = BitmapFactory.decodeFile(filename);
					fotoImageView.setImageBitmap(bm);
				}
				else if( !json.isNull("imageId") ){
					RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler() {
						@Override
						public void update(Object data) {
							if(data != null && data instanceof Bitmap){
								fotoImageView.setImageBitmap((Bitmap)data);
							}
						}
					}, getActivity());
					// The image is requested at 44 dp converted to pixels for this screen.
					imageTask.setRequest( json.getInt("imageId"), ViewHelper.scaleDPtoPixel(getActivity(), 44) );
					imageTask.execute();
				}
				// The date is epoch milliseconds; only year, month and day reach the picker.
				if(json.has("date")){
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis( json.getLong("date") );
					datePicker.updateDate( date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) );
				}
			}
		} catch(JSONException e) {
			L.e("Request account error", "Social");			
		}
	}

	@Override
	public boolean onBackPressed() {
		try {
			// Copies every widget back into json and sets it as a RESULT_OK result; returns false
			// in every case, even when an exception stops the result from being set.
			String name = nameEditText.getText().toString();

			Calendar date = Calendar.getInstance();
			// Calendar.getInstance keeps the current time of day, so the stored milliseconds
			// combine the picked date with the time of the back press.
			date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			
			json.put("name", name);
			json.put("date", date.getTimeInMillis());

			if(chooseSpinner != null){
				int choosePosition = chooseSpinner.getSelectedItemPosition();
				// getSelectedItemPosition returns -1 when the spinner has no entries; this check
				// and the null check leave choose unchanged for other companies.
				if(choosePosition != -1 && chooseValues != null && choosePosition < chooseValues.length){
					json.put("choose", chooseValues[choosePosition]);
				}
			}
			
			Intent intent = new Intent();
			intent.putExtra("result", json.toString());
			L.d("Sending: ", json);
			getActivity().setResult(Activity.RESULT_OK, intent);
		} catch (Exception e) {
			L.e("ProfileItemFragment.onBackPressed", e);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}

	private void selectImage() {
		final CharSequence[] items = { "Camera", "Kies foto" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The choice is found by comparing item labels, so these strings must match the
				// items array.
				if (items[item].equals("Camera")) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_CODE_CAMERA);
				} else if (items[item].equals("Kies foto")) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Kies foto"),
							REQUEST_CODE_LIBRARY);
				}
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		L.d("Request code " + requestCode);
		try {
			// A cancelled capture or pick is ignored; any other request code reaches the default
			// branch with bm still null and is only logged.
			if (resultCode == Activity.RESULT_OK) {
				switch(requestCode) {
					default:
						Bitmap bm = null;
						if (requestCode == REQUEST_CODE_CAMERA) {
							L.d("REQUEST_CODE_CAMERA");
							// Without an output URI the camera returns only a small bitmap in the
							// data extra.
							bm = (Bitmap) data.getExtras().get("data");
						} else if (requestCode == REQUEST_CODE_LIBRARY) {
							L.d("REQUEST_CODE_LIBRARY");
							Uri selectedImageUri = data.getData();

							String selectedImagePath = null;
							// The content URI is resolved to a file path through the DATA column;
							// the path stays null when the cursor has no row.
							String[] proj = { MediaStore.Images.Media.DATA };
							Cursor cursor = getActivity().getContentResolver().query(
									selectedImageUri, proj, null, null, null);
							if (cursor.moveToFirst()) {
								int column_index = cursor
										.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								selectedImagePath = cursor.getString(column_index);
							}
							cursor.close();

							// Sampled down while decoding, but never below the size that it is
							// scaled to below.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(selectedImagePath, options);
							// The bounds pass reads only the size; the truncated sample size never
							// decodes below 1600x1200, e.g. a 4000x3000 image gives max(2.5, 2.5)
							// cast to 2 and decodes at 2000x1500.
							options.inSampleSize = Math.max(1, (int) Math.max(options.outWidth / 1600f, options.outHeight / 1200f));
							options.inJustDecodeBounds = false;
							bm = BitmapFactory.decodeFile(selectedImagePath, options);
						}

						if (bm != null) {
							// Scale down so the image fits within MAX_WIDTH x MAX_HEIGHT
							final float MAX_WIDTH = 1600;
							final float MAX_HEIGHT = 1200;
							float widthFactor = bm.getWidth() / MAX_WIDTH;
							float heightFactor = bm.getHeight() / MAX_HEIGHT;
							// The larger ratio makes both sides fit, e.g. 2000x1500 gives 1.25 and
							// scales to 1600x1200; images already inside the bounds keep their
							// size.
							float factor = Math.max(widthFactor, heightFactor);
							if(factor > 1){
								bm = Bitmap.createScaledBitmap(bm, (int)Math.floor(bm.getWidth()/factor), (int)Math.floor(bm.getHeight()/factor), true);
							}
									

							fotoImageView.setImageBitmap(bm);

							File outputDir = getActivity().getCacheDir();
							String filename = "" + Calendar.getInstance().getTimeInMillis();
							// createTempFile adds random characters after the timestamp prefix and
							// appends the suffix as given, with no dot.
							File outputFile = File.createTempFile(filename, "jpg", outputDir);

							FileOutputStream outstream = new FileOutputStream(outputFile);
							bm.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
							outstream.close();
							
							// Only the path is stored, and it reaches the caller only when
							// onBackPressed later sets the result.
							json.put("imageTempFile", outputFile.getAbsolutePath());
						} else {
							L.d("ProfileItemFragment.onActivityResult: Bitmap is null");
						}
						break;
				}
			}
		} catch (Exception e) {
			L.e("ProfileItemFragment.onActivityResult", e);
		}
	}
}
