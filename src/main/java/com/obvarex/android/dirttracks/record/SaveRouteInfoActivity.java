/*
 * Shows a form that asks for a route's name, description and type, and whether to save
 * automatically next time, then hands the answers back to the activity that started it. onCreate
 * wires the views: the begin-time extra becomes a hint for the name, the spinner keeps routeType
 * and a text label in step, and three buttons finish with result code 1 (save, with the values as
 * extras), -1 (back) or -2 (discard). Only the save button writes the auto-save preference.
 */
package com.obvarex.android.dirttracks.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RouteTypeAdapter;

public class SaveRouteInfoActivity extends Activity {
	private EditText routeNameEdit;
	private EditText routeDescEdit;
	private Spinner routeTypeSpinner;
	private TextView routeTypeText;
	/**
	 * Numeric type code: 1000 plus the spinner position, so the first entry gives 1000 and the
	 * third 1002.
	 */
	private int routeType;
	private CheckBox autoSaveCheckBox;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_route_name);

		Log.d("DirtTracks", "SaveRouteName:onCreate---");

		context = this;
		routeNameEdit = (EditText) findViewById(R.id.etRouteName);

		// the recorded time when the route begins, to fill in as a hint
		Intent intent = getIntent();
		long routeBeginTime = intent.getLongExtra(
				"com.obvarex.android.dirttracks.intentExtraName_routeBegin", 0L);
		// A missing extra defaults to 0, so no hint is set when the caller passed no begin time.
		if (routeBeginTime > 0) {
			String yesterdayString = this.getString(R.string.yesterday);
			String beginFromString = this.getString(R.string.routeNameBeginFrom)
					+ " "
					+ DirtUtils.formatRelativeTime(routeBeginTime, 16, false, yesterdayString);
			routeNameEdit.setHint(beginFromString);
		}

		routeDescEdit = (EditText) findViewById(R.id.etRouteDesc);

		routeTypeText = (TextView) findViewById(R.id.tvRouteType);
		final String[] routeTypes = getResources().getStringArray(
				R.array.route_type_arrays);
		routeTypeSpinner = (Spinner) findViewById(R.id.spRouteType);
		routeTypeSpinner.setAdapter(new RouteTypeAdapter(this));
		routeTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The label is taken from route_type_arrays at the same position as the
						// code, so position 2 gives code 1002 and the third array entry.
						routeType = 1000 + position;
						routeTypeText.setText(routeTypes[position]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// The first entry is also applied directly, so routeType and the label are valid even if
		// the listener is not called for this selection.
		routeTypeSpinner.setSelection(0);
		routeTypeText.setText(routeTypes[0]);
		routeType = 1000;

		autoSaveCheckBox = (CheckBox) findViewById(R.id.cbxAutoSaveNextTime);

		View discardButton = findViewById(R.id.btnDiscard);
		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discard and back both finish without data; the caller can tell them apart only
				// by the result code.
				setResult(-2, null);
				finish();
			}
		});

		View backButton = findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(-1, null);
				finish();
			}
		});

		View confirmButton = findViewById(R.id.btnSave);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checkbox is stored as a preference only here; back and discard leave the
				// saved value unchanged.
				DirtUtils.setDefaultBoolean(
						context,
						"pref_auto_save_route_when_stopped",
						autoSaveCheckBox.isChecked());

				Intent result = new Intent();

				Log.d("DirtTracks",
						"route type4:"
								+ DirtUtils.sanitizeText(routeTypeText.getText()
										.toString().trim()));

				// Each text value is trimmed and then passed through DirtUtils.sanitizeText before
				// it goes into the result.
				result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName",
						DirtUtils.sanitizeText(routeNameEdit.getText()
								.toString().trim()));
				result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc",
						DirtUtils.sanitizeText(routeDescEdit.getText()
								.toString().trim()));
				result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1",
						routeType);
				// routeType1 carries the numeric code and routeType2 the visible label text.
				result.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType2",
						DirtUtils.sanitizeText(routeTypeText.getText()
								.toString().trim()));

				setResult(1, result);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus returns to the name field on every resume, not only on first display.
		routeNameEdit.requestFocus();
	}
}
