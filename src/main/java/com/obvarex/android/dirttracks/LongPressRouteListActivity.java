/*
 * Shows a menu of actions for a route or map marker and reports the user's choice back to the
 * calling activity through a result code plus extras. onCreate reads the mode, name and share time
 * from the launching intent, binds the views and wires every option row. Each row either finishes
 * at once with its own result code or hides the other rows, reveals the content panel and records
 * a pendingAction string. The confirm button later reads that string to build the result. Route
 * details and adjustment values are read from MyApplication.currentRoute, and export and
 * adjustment choices are written back to app preferences through DirtUtils.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * The activity is itself the click listener for the three navigation-mode icons and the two route
 * date fields, all handled in onClick below; every other view gets its own anonymous listener.
 */
public class LongPressRouteListActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Empty until an option panel opens, so pressing confirm before then matches no branch and the
	 * activity stays open. Panels set it to "delete", "editRoute", "editMarker", "newMarkerName",
	 * "navigate", "export" or "adjust".
	 */
	private String pendingAction = "";
	private Context context;
	private Resources resources;

	/**
	 * The caller's mode: "action_longpress_routelist", "action_click_infowindow" or
	 * "action_new_markername". A missing extra becomes "", which matches none of them, so every
	 * option row stays visible.
	 */
	private String action;
	private String nickname;
	/**
	 * Starts as the intent's name and fills the hint and name input. In route edit mode
	 * loadRouteInfo replaces it with the current route's name.
	 */
	private String routeName;
	private LinearLayout shareLayout, followLayout, editLayout, speedChartLayout, navigateLayout, deleteLayout, outputLayout;
	private LinearLayout adjustLayout, navigationModeLayout, exportInfoLayout;
	private TextView shareLabel, editLabel, deleteLabel, outputLabel, navigateLabel, hintText;
	private TextView shareHint1, shareHint2, adjustLabel;
	private LinearLayout markerColorLayout;
	private LinearLayout contentLayout;
	private EditText nameInput;
	private Button confirmButton;
	private CheckBox shareCheckBox;
	private ImageView driveIcon, bikeIcon, walkIcon;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// This must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_longpress_routelist);
		Log.d("DirtTracks","LongPressRouteList:onCreate---");

		context = this;
		resources = getResources();
		final Intent intent=getIntent();

		analytics = FirebaseAnalytics.getInstance(this);

		action = intent.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_action");
		if(action == null) action = "";
		routeName = intent.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_routeName");
		if(routeName == null) routeName = "";
		// Defaults to 0 when the caller sends no share time. In the code shown it is only logged.
		shareTime = intent.getLongExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", 0);
		Log.d("DirtTracks", "-share time=" + shareTime);

		shareLayout = (LinearLayout)findViewById(R.id.llShare);
		followLayout= (LinearLayout)findViewById(R.id.llFollow);
		editLayout = (LinearLayout)findViewById(R.id.llEdit);
		speedChartLayout = (LinearLayout)findViewById(R.id.llSpeedChart);
		outputLayout = (LinearLayout)findViewById(R.id.llOutput);
		deleteLayout = (LinearLayout)findViewById(R.id.llDelete);
		markerColorLayout = (LinearLayout)findViewById(R.id.llMarkerColor);
		adjustLayout = (LinearLayout)findViewById(R.id.llAdjust);
		navigateLayout = (LinearLayout)findViewById(R.id.llNavigate);
		navigationModeLayout =(LinearLayout)findViewById(R.id.llNavigationMode);
		driveIcon = (ImageView)findViewById(R.id.ivDrive);
		bikeIcon = (ImageView)findViewById(R.id.ivBike);
		walkIcon = (ImageView)findViewById(R.id.ivWalk);
		shareLabel = (TextView)findViewById(R.id.tvShare);
		editLabel = (TextView)findViewById(R.id.tvEdit);
		outputLabel = (TextView)findViewById(R.id.tvOutput);
		deleteLabel = (TextView)findViewById(R.id.tvDelete);
		navigateLabel = (TextView)findViewById(R.id.tvNavigate);
		contentLayout = (LinearLayout)findViewById(R.id.llContent);
		hintText = (TextView)findViewById(R.id.tvHint);
		nameInput = (EditText)findViewById(R.id.etName);
		confirmButton = (Button)findViewById(R.id.btnConfirm);
		shareCheckBox = (CheckBox)findViewById(R.id.cbxShare);
		shareHint1 = (TextView)findViewById(R.id.tvInAppShareHint1);
		shareHint2 = (TextView)findViewById(R.id.tvInAppShareHint2);
		adjustLabel = (TextView)findViewById(R.id.tvAdjust);
		exportInfoLayout =(LinearLayout)findViewById(R.id.llExportInfo);

		routeNameInput = (EditText)findViewById(R.id.etRouteName);
		routeDescInput = (EditText)findViewById(R.id.etRouteDesc);
		routeTypeText = (TextView)findViewById(R.id.tvRouteType);
		routeStartInput = (EditText)findViewById(R.id.etRouteStart);
		routeEndInput = (EditText)findViewById(R.id.etRouteEnd);
		routeStartInput.setOnClickListener(this);
		routeEndInput.setOnClickListener(this);
		// Spinner positions line up with this array, and the stored route type code is 1000 plus
		// the position.
		routeTypes = getResources().getStringArray(R.array.route_type_arrays);
		routeTypeSpinner = (Spinner)findViewById(R.id.spRouteType);
		routeTypeSpinner.setAdapter(new RouteTypeAdapter(this));
		// For example, picking position 2 sets routeTypeCode to 1002 and shows routeTypes[2] as
		// the label.
		routeTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				Log.d("DirtTracks", "route type selected---");
				routeTypeCode = 1000 + position;
				routeTypeText.setText(routeTypes[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The code and label are also set directly, so they hold the first type even before any
		// selection callback arrives.
		routeTypeSpinner.setSelection(0);
		routeTypeText.setText(routeTypes[0]);
		routeTypeCode = 1000;

		speedThresholdInput = (EditText)findViewById(R.id.etSpeedThreshold);
		arrowFrequencySpinner = (Spinner)findViewById(R.id.spArrowFrequency);
		// The spinner shows display labels only, and the result carries the chosen position, not a
		// frequency value. loadAdjustSettings maps a stored frequency back to a position through a
		// second integer array, so the two arrays must match entry for entry.
		String[] freqArr = getResources().getStringArray(R.array.arrow_display_frequency_arrays);
		ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, freqArr);
		freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		arrowFrequencySpinner.setAdapter(freqAdapter);
		arrowFrequencySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				arrowFrequencyIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// -1 marks "no selection" and is passed through as is in the adjust result.
				arrowFrequencyIndex = -1;
			}
		});
		// Position 3 is the default until loadAdjustSettings finds the route's own value. It uses
		// the same fallback when the stored value is not in the list.
		arrowFrequencyIndex = 3;
		arrowFrequencySpinner.setSelection(arrowFrequencyIndex);
		stopSecondsInput = (EditText)findViewById(R.id.etStopSeconds);
		speedExceedInput = (EditText)findViewById(R.id.etSpeedExceed);
		altitudeExceedInput = (EditText)findViewById(R.id.etAltitudeExceed);

		// Starting state: only the option rows show, and every panel stays hidden until an option
		// is chosen or a mode below opens one directly.
		contentLayout.setVisibility(View.GONE);
		findViewById(R.id.tvNavigationHint).setVisibility(View.GONE);
		shareCheckBox.setVisibility(View.GONE);
		shareHint1.setVisibility(View.GONE);
		shareHint2.setVisibility(View.GONE);
		exportInfoLayout.setVisibility(View.GONE);
		hintText.setText(routeName);
		nameInput.setText(routeName);
		nickname = DirtUtils.getDefaultString(this, "pref_nickname_by_aid", "");

		// The second in-app share hint is shown only while the share box is checked.
		shareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				shareHint2.setVisibility(isChecked?View.VISIBLE:View.GONE);
			}
		});

		// Turns the dialog into a delete confirmation. The row is highlighted, the label becomes a
		// route or marker warning depending on the mode, and every other row is hidden. Confirm
		// then returns result code 3.
		deleteLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				trackEvent("DeleteRoute");
				findViewById(R.id.lineDelete).setBackgroundResource(R.color.dialog_title_color);
				deleteLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
				if("action_longpress_routelist".equals(action)) {
					deleteLabel.setText(R.string.deleteRouteHint);
				}else if("action_click_infowindow".equals(action)){
					deleteLabel.setText(R.string.deleteMarkerHint);
				}
				shareLayout.setVisibility(View.GONE);
				followLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				speedChartLayout.setVisibility(View.GONE);
				outputLayout.setVisibility(View.GONE);
				navigateLayout.setVisibility(View.GONE);
				navigationModeLayout.setVisibility(View.GONE);
				adjustLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				nameInput.setVisibility(View.GONE);
				confirmButton.setText(R.string.delete);
				pendingAction = "delete";
			}
		});

		// Opens the edit panel, which differs by mode. In route-list mode it shows the route info
		// table filled from the current route. In info-window mode it shows the name input and the
		// colour picker, preselected from the intent's colour extra, which defaults to 0. Both
		// modes save through confirm with result code 4.
		editLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				trackEvent("EditRoute");
				findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
				editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
				deleteLayout.setVisibility(View.GONE);
				navigateLayout.setVisibility(View.GONE);
				navigationModeLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				followLayout.setVisibility(View.GONE);
				speedChartLayout.setVisibility(View.GONE);
				outputLayout.setVisibility(View.GONE);
				adjustLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
				if("action_longpress_routelist".equals(action)) {
					pendingAction = "editRoute";
					nameInput.setVisibility(View.GONE);
					findViewById(R.id.tlRouteInfo).setVisibility(View.VISIBLE);
					loadRouteInfo();
				}else if("action_click_infowindow".equals(action)){
					pendingAction = "editMarker";
					nameInput.setVisibility(View.VISIBLE);
					nameInput.requestFocus();
					// This places the cursor after the existing name so typing appends to it. An
					// empty name needs no move.
					if(routeName.length() > 0) nameInput.setSelection(routeName.length());
					findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
					int colorId = getIntent().getIntExtra("com.obvarex.android.dirttracks.intentExtraName_markerColorId", 0);
					setMarkerColor(colorId);
				}
				confirmButton.setText(R.string.save);
			}
		});

		// Share needs no panel: the caller gets result code 5 and handles the rest.
		shareLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				setResult(5);
				finish();
			}
		});

		// An own route may always be followed. Any other route needs a feature permission. With
		// none, the reward screen opens and this dialog stays open, so the user can try again on
		// return. With one, a permission is consumed before result code 12 is returned.
		followLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				if(intent.getBooleanExtra("com.obvarex.android.dirttracks.isMyOwnRoute", false)) {
					setResult(12);
					finish();
				}else if(!DirtUtils.hasAnyPermission(context)) {
					// This local intent shadows the launching intent captured above and is used
					// only to start the reward screen.
					Intent intent = new Intent(context, RewardActivity.class);
					startActivity(intent);
				}
				else {
					DirtUtils.consumeFeaturePermission(context);
					setResult(12);
					finish();
				}
			}
		});

		// The speed chart also opens directly and returns result code 6.
		speedChartLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				setResult(6);
				finish();
			}
		});

		// Export is gated by the same permission check as follow. Opening the panel costs nothing
		// here; the permission is consumed only when the export is confirmed.
		outputLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				if(!DirtUtils.hasAnyPermission(context)) {
					Intent intent = new Intent(context, RewardActivity.class);
					startActivity(intent);
				}
				else {
					findViewById(R.id.lineOutput).setBackgroundResource(R.color.dialog_title_color);
					outputLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
					shareLayout.setVisibility(View.GONE);
					followLayout.setVisibility(View.GONE);
					editLayout.setVisibility(View.GONE);
					speedChartLayout.setVisibility(View.GONE);
					deleteLayout.setVisibility(View.GONE);
					navigateLayout.setVisibility(View.GONE);
					navigationModeLayout.setVisibility(View.GONE);
					adjustLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					exportInfoLayout.setVisibility(View.VISIBLE);
					nameInput.setVisibility(View.GONE);
					hintText.setVisibility(View.GONE);
					confirmButton.setText(R.string.export);
					pendingAction = "export";
					// The last saved export type is restored, with GPX as the default. Any saved
					// value other than GPX or KML checks the KMZ button.
					String exportType = DirtUtils.getAppString(context, "pref_export_type", "GPX");
					if(exportType.equals("GPX")) {
						((RadioButton)findViewById(R.id.rbGpx)).setChecked(true);
					}else if(exportType.equals("KML")) {
						((RadioButton)findViewById(R.id.rbKml)).setChecked(true);
					}else{
						((RadioButton)findViewById(R.id.rbKmz)).setChecked(true);
					}
					// The destination defaults to the phone. Any saved value other than PHONE
					// selects Google Drive.
					if(DirtUtils.getAppString(context, "pref_export_to", "PHONE").equals("PHONE")) {
						((RadioButton)findViewById(R.id.rbPhone)).setChecked(true);
					}else{
						((RadioButton)findViewById(R.id.rbGoogleDrive)).setChecked(true);
					}
				}
			}
		});

		// Opens the navigation panel. The navigation-mode row is not hidden here, so the mode
		// icons stay visible. Confirm returns result code 7 with the chosen mode.
		navigateLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				findViewById(R.id.lineNavigate).setBackgroundResource(R.color.dialog_title_color);
				navigateLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
				deleteLayout.setVisibility(View.GONE);
				followLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				speedChartLayout.setVisibility(View.GONE);
				outputLayout.setVisibility(View.GONE);
				adjustLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
				nameInput.setVisibility(View.GONE);
				confirmButton.setText(R.string.confirm);
				pendingAction = "navigate";
				// Clicking the drive icon through onClick starts navigationMode at "driving" and
				// highlights it. Without this, the mode would be unset if the user confirmed
				// without tapping an icon.
				driveIcon.performClick();
			}
		});

		// Opens the adjustment panel. loadAdjustSettings fills the fields from the current route
		// and preferences, and updateDistanceLabels puts the units the user has chosen into the
		// field labels. Confirm returns result code 9.
		adjustLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				trackEvent("AdjustRoute");
				findViewById(R.id.lineAdjust).setBackgroundResource(R.color.dialog_title_color);
				adjustLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
				editLayout.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);
				navigateLayout.setVisibility(View.GONE);
				navigationModeLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				followLayout.setVisibility(View.GONE);
				speedChartLayout.setVisibility(View.GONE);
				outputLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
				nameInput.setVisibility(View.GONE);
				findViewById(R.id.llAdjust2).setVisibility(View.VISIBLE);
				loadAdjustSettings();
				updateDistanceLabels();
				confirmButton.setText(R.string.confirm);
				pendingAction = "adjust";
			}
		});

		findViewById(R.id.ivDrive).setOnClickListener(this);
		findViewById(R.id.ivBike).setOnClickListener(this);
		findViewById(R.id.ivWalk).setOnClickListener(this);

		// Cancel always ends with RESULT_CANCELED, whatever panel is open.
		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Dispatches on the panel that was last opened. Each branch builds its own result code and
		// extras before finishing.
		findViewById(R.id.btnConfirm).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				if("delete".equals(pendingAction)) {
					setResult(3);
					finish();
				}else if("editRoute".equals(pendingAction)) {
					// Equal or reversed times are rejected, for example a begin and end of the
					// same instant. A toast is shown and the dialog stays open for correction.
					if(beginTime >= endTime) {
						ToastUtils.showToastResId(context, R.string.error_date_time, Toast.LENGTH_SHORT);
					}else {
						Intent result = new Intent();
						// Route edits and marker edits both return code 4, so the caller tells
						// them apart by which extras are present. The route type is sent both as
						// its numeric code and as its display label.
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", DirtUtils.sanitizeText(routeNameInput.getText().toString()));
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc", DirtUtils.sanitizeText(routeDescInput.getText().toString()));
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1", routeTypeCode);
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType2", DirtUtils.sanitizeText(routeTypeText.getText().toString()));
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeBegin", beginTime);
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeEnd", endTime);
						// In route edit mode setMarkerColor never runs, so this carries the
						// initial -1.
						result.putExtra("com.obvarex.android.dirttracks.intentExtraName_markerColorId", markerColorId);
						setResult(4, result);
						finish();
					}
				}else if("newMarkerName".equals(pendingAction) || "editMarker".equals(pendingAction)){
					Intent result = new Intent();
					result.putExtra("com.obvarex.android.dirttracks.intentExtraName_markerName", DirtUtils.sanitizeText(nameInput.getText().toString()));
					result.putExtra("com.obvarex.android.dirttracks.intentExtraName_markerColorId", markerColorId);
					setResult(4, result);
					finish();
				}else if("navigate".equals(pendingAction)) {
					Intent result = new Intent();
					result.putExtra("com.obvarex.android.dirttracks.navigationMode", navigationMode);
					setResult(7, result);
					finish();
				}else if("share".equals(pendingAction)) {
				}else if("export".equals(pendingAction)) {
					// KML is the fallback when neither GPX nor KMZ is checked. Both choices are
					// saved so the next export panel opens with them preselected.
					String type = "KML";
					if(((RadioButton)findViewById(R.id.rbGpx)).isChecked()) type = "GPX";
					else if(((RadioButton)findViewById(R.id.rbKmz)).isChecked()) type = "KMZ";
					String to = "PHONE";
					if(((RadioButton)findViewById(R.id.rbGoogleDrive)).isChecked()) to = "GOOGLEDRIVE";
					DirtUtils.setAppString(context, "pref_export_type", type);
					DirtUtils.setAppString(context, "pref_export_to", to);
					// The feature permission is consumed here, on confirmation, not when the
					// export panel was opened.
					DirtUtils.consumeFeaturePermission(context);
					Intent result = new Intent();
					result.putExtra("com.obvarex.android.dirttracks.exportType", type);
					result.putExtra("com.obvarex.android.dirttracks.exportTo", to);
					setResult(8, result);
					finish();
				}else if("adjust".equals(pendingAction)) {
					// Blank or non-numeric fields fall back to 0, for example "" or "abc" both
					// give 0. The speed threshold is only returned to the caller, while stop
					// seconds, speed exceed and altitude exceed are also saved as app-wide
					// preferences.
					int threshold = 0;
					try{threshold = Integer.parseInt(speedThresholdInput.getText().toString());}catch(Exception e) {}
					int seconds = 0;
					try{seconds = Integer.parseInt(stopSecondsInput.getText().toString());}catch(Exception e) {}
					int speed = 0;
					try{speed = Integer.parseInt(speedExceedInput.getText().toString());}catch(Exception e) {}
					int altitude = 0;
					try{altitude = Integer.parseInt(altitudeExceedInput.getText().toString());}catch(Exception e) {}
					DirtUtils.setAppInt(context, "pref_stop_seconds", seconds);
					DirtUtils.setAppInt(context, "pref_speed_exceed", speed);
					DirtUtils.setAppInt(context, "pref_altitude_exceed", altitude);
					Intent result = new Intent();
					result.putExtra("com.obvarex.android.dirttracks.arrowFrequency", arrowFrequencyIndex);
					result.putExtra("com.obvarex.android.dirttracks.speedThreshold", threshold);
					result.putExtra("com.obvarex.android.dirttracks.stopSeconds", seconds);
					result.putExtra("com.obvarex.android.dirttracks.speedExceed", speed);
					result.putExtra("com.obvarex.android.dirttracks.altitudeExceed", altitude);
					setResult(9, result);
					finish();
				}
			}
		});

		// Applies the caller's mode once all listeners exist, because the simulated clicks below
		// rely on them. Navigation is never offered for a route opened from the list.
		if("action_longpress_routelist".equals(action)) {
			navigateLayout.setVisibility(View.GONE);
			String actionType = intent.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_action_type");
			// An action_type extra jumps straight into one option by simulating its click.
			// "shareAndDelete" leaves only the share and delete rows, and
			// "shareAndFollowAndDelete" also keeps follow.
			if("share".equals(actionType)) {
				shareLayout.performClick();
			}else if("follow".equals(actionType)) {
				followLayout.performClick();
			}else if("edit".equals(actionType)){
				editLayout.performClick();
			}else if("delete".equals(actionType)) {
				deleteLayout.performClick();
			}else if("export".equals(actionType)) {
				outputLayout.performClick();
			}else if("adjust".equals(actionType)) {
				adjustLayout.performClick();
			}else if("shareAndDelete".equals(actionType)) {
				followLayout.setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				adjustLayout.setVisibility(View.GONE);
				speedChartLayout.setVisibility(View.GONE);
				outputLayout.setVisibility(View.GONE);
				navigateLayout.setVisibility(View.GONE);
			}else if("shareAndFollowAndDelete".equals(actionType)) {
				editLayout.setVisibility(View.GONE);
				adjustLayout.setVisibility(View.GONE);
				speedChartLayout.setVisibility(View.GONE);
				outputLayout.setVisibility(View.GONE);
				navigateLayout.setVisibility(View.GONE);
			}
		}else if("action_click_infowindow".equals(action)) {
			shareLayout.setVisibility(View.GONE);
			followLayout.setVisibility(View.GONE);
			speedChartLayout.setVisibility(View.GONE);
			outputLayout.setVisibility(View.GONE);
			adjustLayout.setVisibility(View.GONE);
			editLabel.setText(R.string.edit);
		}else if("action_new_markername".equals(action)) {
			findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
			editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
			editLabel.setText(R.string.marker_name);
			nameInput.requestFocus();
			// The input already holds routeName from above, so this puts the cursor at its end.
			nameInput.setSelection(routeName.length());
			findViewById(R.id.tvNavigationHint).setVisibility(View.VISIBLE);
			findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
			setMarkerColor(0);
			shareLayout.setVisibility(View.GONE);
			followLayout.setVisibility(View.GONE);
			speedChartLayout.setVisibility(View.GONE);
			outputLayout.setVisibility(View.GONE);
			navigateLayout.setVisibility(View.GONE);
			deleteLayout.setVisibility(View.GONE);
			adjustLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			navigationModeLayout.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
			confirmButton.setText(R.string.save);
			pendingAction = "newMarkerName";
		}
	}

	/**
	 * Each mode icon sets navigationMode and swaps the icons so only the chosen one is drawn black
	 * and the other two grey. The date fields open a picker seeded with the current begin or end
	 * time, and a cancelled picker leaves the time unchanged.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ivDrive:
				navigationMode = "driving";
				driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_black_24dp));
				bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
				walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
				break;
			case R.id.ivBike:
				navigationMode = "bicycling";
				driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
				bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_black_24dp));
				walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
				break;
			case R.id.ivWalk:
				navigationMode = "walking";
				driveIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
				bikeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
				walkIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_directions_walk_black_24dp));
				break;
			case R.id.etRouteStart:
				new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						// The picked time replaces beginTime, which the confirm check later
						// compares against endTime.
						beginTime = date.getTime();
						routeStartInput.setText(DirtUtils.formatTimestamp(beginTime, 19));
					}
					@Override
					public void onDateTimeCancel() {}
				}).setInitialDate(new Date(beginTime)).build().show();
				break;
			case R.id.etRouteEnd:
				new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						// The picked time replaces endTime, the other side of the confirm check.
						endTime = date.getTime();
						routeEndInput.setText(DirtUtils.formatTimestamp(endTime, 19));
					}
					@Override
					public void onDateTimeCancel() {}
				}).setInitialDate(new Date(endTime)).build().show();
				break;
		}
	}

	private String[] routeTypes;
	private EditText routeNameInput, routeDescInput, routeStartInput, routeEndInput;
	private TextView routeTypeText;
	private Spinner routeTypeSpinner;
	private long shareTime, beginTime, endTime;
	/**
	 * markerColorId and arrowFrequencyIndex start at -1, meaning nothing has been chosen yet.
	 */
	private int routeTypeCode, markerColorId = -1, arrowFrequencyIndex = -1;
	private String navigationMode;
	private EditText speedThresholdInput, stopSecondsInput, speedExceedInput, altitudeExceedInput;
	private Spinner arrowFrequencySpinner;

	/**
	 * Copies the current route into the edit table, so MyApplication.currentRoute must be set
	 * before the edit row is used. The begin and end times loaded here also seed the date pickers.
	 */
	private void loadRouteInfo() {
		routeName = MyApplication.currentRoute.getRouteName();
		String routeDesc = MyApplication.currentRoute.getRouteDesc();
		routeNameInput.setText(routeName);
		routeNameInput.requestFocus();
		routeDescInput.setText(routeDesc);
		// The spinner starts on the route's own type, so saving other edits keeps it.
		int typeIndex = MyApplication.currentRoute.getRouteType() - 1000;
		// A stored type of 1003 gives index 3. A value below 1000, or one past the end of the type
		// array, is ignored, so the spinner keeps its default of code 1000.
		if(typeIndex >= 0 && typeIndex < routeTypes.length) {
			routeTypeSpinner.setSelection(typeIndex);
			routeTypeCode = 1000 + typeIndex;
			routeTypeText.setText(routeTypes[typeIndex]);
		}
		Log.d("DirtTracks", "route type set...");
		beginTime = MyApplication.currentRoute.getBeginTime();
		endTime = MyApplication.currentRoute.getEndTime();
		routeStartInput.setText(DirtUtils.formatTimestamp(beginTime, 19));
		routeEndInput.setText(DirtUtils.formatTimestamp(endTime, 19));
	}

	private void loadAdjustSettings() {
		// The route stores an actual frequency value, not a spinner position. A linear search
		// finds its position, for example a value equal to the second entry of the integer array
		// gives position 1. Position 3 is used when nothing matches.
		int speedThreshold = MyApplication.currentRoute.getArrowFrequency();
		int[] arrowFrequencies = getResources().getIntArray(R.array.arrow_display_frequency2_arrays);
		int arrowPosition = 3;
		for(int i = 0; i < arrowFrequencies.length; i++) {
			if(speedThreshold == arrowFrequencies[i]) {
				arrowPosition = i;
				break;
			}
		}
		arrowFrequencySpinner.setSelection(arrowPosition);

		speedThreshold = MyApplication.currentRoute.getSpeedThreshold();
		// A threshold of zero or below shows as blank, and a blank field parses back to 0 on
		// confirm, so unset values survive the round trip.
		speedThresholdInput.setText(speedThreshold > 0 ? "" + speedThreshold : "");

		// These three values are app-wide preferences, not per-route ones. A stored 0 is shown as
		// an empty field.
		int stopSeconds = DirtUtils.getAppInt(context, "pref_stop_seconds", 0);
		speedThreshold = DirtUtils.getAppInt(context, "pref_speed_exceed", 0);
		int altitudeExceed = DirtUtils.getAppInt(context, "pref_altitude_exceed", 0);
		stopSecondsInput.setText(stopSeconds == 0 ? "" : "" + stopSeconds);
		speedExceedInput.setText(speedThreshold == 0 ? "" : "" + speedThreshold);
		altitudeExceedInput.setText(altitudeExceed == 0 ? "" : "" + altitudeExceed);
	}

	private void updateDistanceLabels() {
		// The unit preference defaults to "1", which gives km/h and metres. Any other value gives
		// mph and feet.
		if("1".equals(DirtUtils.getDefaultString(this, "pref_distance_unit", "1"))) {
			((TextView)findViewById(R.id.tvSpeedThreshold)).setText(String.format(getString(R.string.speed_threshold), "km/h"));
			((TextView)findViewById(R.id.tvSpeedExceed)).setText(String.format(getString(R.string.speed_exceed_hint), "km/h"));
			((TextView)findViewById(R.id.tvAltitudeExceed)).setText(String.format(getString(R.string.altitude_exceed_hint), "m"));
		}else{
			((TextView)findViewById(R.id.tvSpeedThreshold)).setText(String.format(getString(R.string.speed_threshold), "mph"));
			((TextView)findViewById(R.id.tvSpeedExceed)).setText(String.format(getString(R.string.speed_exceed_hint), "mph"));
			((TextView)findViewById(R.id.tvAltitudeExceed)).setText(String.format(getString(R.string.altitude_exceed_hint), "ft"));
		}
	}

	/**
	 * Rebuilds the five colour circles from scratch on every call, and draws the selected index
	 * with its highlighted "2" drawable. One LayoutParams object with weight 1 is shared by all
	 * five so they split the row evenly. An id outside 0 to 4 highlights none of them, but it is
	 * still stored as markerColorId.
	 */
	private void setMarkerColor(int colorId) {
		int bg=R.drawable.red_circle;
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		para.gravity = Gravity.CENTER;
		para.weight = 1;
		markerColorId = colorId;
		markerColorLayout.removeAllViews();
		// For example, colorId 2 draws blue_circle2 at position 2 and the plain drawables at the
		// other four positions.
		for(int i=0;i<5;i++) {
			ImageView image = new ImageView(context);
			image.setLayoutParams(para);
			switch(i) {
				case 0:
					bg = (colorId == i) ? R.drawable.red_circle2 : R.drawable.red_circle;
					break;
				case 1:
					bg = (1  == colorId) ? R.drawable.green_circle2 : R.drawable.green_circle;
					break;
				case 2:
					bg = (2  == colorId) ? R.drawable.blue_circle2 : R.drawable.blue_circle;
					break;
				case 3:
					bg = (3  == colorId) ? R.drawable.redblue_circle2 : R.drawable.redblue_circle;
					break;
				case 4:
					bg = (4  == colorId) ? R.drawable.greenblue_circle2 : R.drawable.greenblue_circle;
					break;
			}
			image.setImageResource(bg);
			markerColorLayout.addView(image);
			final int index = i;
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a different circle calls this method again, rebuilding the row with
					// the new highlight and updating markerColorId. Tapping the selected circle
					// does nothing.
					if(index != markerColorId) {
						setMarkerColor(index);
					}
				}
			});
		}
	}

	private float[] markerHues = {
			BitmapDescriptorFactory.HUE_AZURE,
			BitmapDescriptorFactory.HUE_BLUE,
			BitmapDescriptorFactory.HUE_CYAN,
			BitmapDescriptorFactory.HUE_GREEN,
			BitmapDescriptorFactory.HUE_MAGENTA,
			BitmapDescriptorFactory.HUE_ORANGE,
			BitmapDescriptorFactory.HUE_RED,
			BitmapDescriptorFactory.HUE_ROSE,
			BitmapDescriptorFactory.HUE_VIOLET,
			BitmapDescriptorFactory.HUE_YELLOW
	};
	private float[] legendHues = {
			BitmapDescriptorFactory.HUE_AZURE,
			BitmapDescriptorFactory.HUE_BLUE,
			BitmapDescriptorFactory.HUE_CYAN,
			BitmapDescriptorFactory.HUE_GREEN,
			BitmapDescriptorFactory.HUE_MAGENTA,
			BitmapDescriptorFactory.HUE_ORANGE,
			BitmapDescriptorFactory.HUE_RED,
			BitmapDescriptorFactory.HUE_ROSE,
			BitmapDescriptorFactory.HUE_VIOLET,
			BitmapDescriptorFactory.HUE_YELLOW
	};

	/**
	 * Logs a Firebase event under the given name with the device id and the current time in
	 * milliseconds. It is called when the delete, edit and adjust panels open.
	 */
	private void trackEvent(String name) {
		Bundle bundle = new Bundle();
		bundle.putString("aid", DirtUtils.getDeviceId(context));
		bundle.putLong("time", System.currentTimeMillis());
		analytics.logEvent(name, bundle);
	}
}
