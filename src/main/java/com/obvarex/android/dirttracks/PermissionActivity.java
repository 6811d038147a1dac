/*
 * Gates entry to MainActivity4 on fine location and external storage write permissions. onCreate
 * checks both, and when both are granted it forwards at once and finishes without showing
 * anything. Otherwise one button first moves from the privacy panel to the permission explanation,
 * then requests whichever permissions are missing. The result handler either shows progress and
 * forwards, or explains the denial in a dialog whose dismissal finishes the activity. Below
 * Android M both permissions count as granted, so that path always forwards directly.
 */
package com.obvarex.android.dirttracks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obvarex.android.dirttracks.record.MainActivity4;

public class PermissionActivity extends AppCompatActivity {
    private static final String TAG = "DirtTracks";
    private Context activityContext;
    private final int legacyRequestCode = 22;
    private final int permissionRequestCode = 23;
    /**
     * Set from checkSelfPermission in onCreate and then updated by the permission results; both
     * must be true before MainActivity4 starts.
     */
    private boolean locationGranted, storageGranted;
    /**
     * 0 means the privacy text is shown, 1 the permission explanation, and 2 that the request was
     * sent; at 2 further button taps do nothing.
     */
    private int privacyStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Permission: onCreate()---");
        super.onCreate(savedInstanceState);
        activityContext = this;

        checkPermissionStatus();
        // Finishing right after starting MainActivity4 keeps this screen out of the back stack.
        if (locationGranted && storageGranted){
            startActivity(new Intent(activityContext, MainActivity4.class));
            finish();
            Log.d(TAG, "PermissionActivity will finish---");
            return;
        }

        setContentView(R.layout.activity_permission);

        findViewById(R.id.llPrivacy).setVisibility(View.VISIBLE);
        findViewById(R.id.llPermission).setVisibility(View.GONE);
        findViewById(R.id.llProgress).setVisibility(View.GONE);
        privacyStep = 0;

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (privacyStep) {
                    case 0:
                        privacyStep = 1;
                        findViewById(R.id.llPrivacy).setVisibility(View.GONE);
                        findViewById(R.id.llPermission).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.btnOk)).setText(R.string.button_understand);
                        ((TextView)findViewById(R.id.btnOk)).setTextColor(getResources().getColor(R.color.statusbar_background));
                        break;
                    case 1:
                        privacyStep = 2;
                        requestMissingPermissions();
                        break;
                }
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(TAG, "Permission:onPause---");
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d(TAG, "Permission:onStop---");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Permission:onDestroy---");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission:onRequestPermissionsResult---");
        // Empty results, as delivered when the request is interrupted, return with no UI change,
        // and the button stays at step 2.
        if(grantResults == null || grantResults.length == 0) return;//cancelled

        switch (requestCode) {
            case legacyRequestCode:
                // This code looks only at the first result and can only set storage to granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) storageGranted = true;
                break;
            case permissionRequestCode: {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Location follows the latest answer either way, while storage can only
                        // become true here, so a grant found in onCreate is kept.
                        if (grantResults[i] !=  PackageManager.PERMISSION_GRANTED) locationGranted = false;
                        else locationGranted = true;
                    } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] ==  PackageManager.PERMISSION_GRANTED) storageGranted = true;
                    }
                }
            }
        }

        // Permissions not requested keep the true value from checkPermissionStatus, so granting
        // only the missing one is enough to continue.
        if (storageGranted && locationGranted){
            findViewById(R.id.flHint).setVisibility(View.GONE);
            findViewById(R.id.btnOk).setVisibility(View.GONE);
            findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
            startActivity(new Intent(activityContext, MainActivity4.class));
            finish();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                    .setTitle(R.string.app_name).setMessage(getString(R.string.location_permission_denied_hint) + "\n\n"
                            + getString(R.string.storage_permission_denied_hint) + "\n")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing to do
                        }}).create();
            // The activity finishes on any dismissal, whether by the OK button or by back, so a
            // denied user leaves instead of being asked again.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.e(TAG, "storage permission or location permission is not granted ---");
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    private void checkPermissionStatus() {
        locationGranted = false;
        storageGranted = false;
        // From M onward permissions are granted at runtime, so each is checked separately; both
        // start false so a denial is never carried over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
            }
            if (checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
            }

        } else { //below-M has granted permissions in manifest during installation
            locationGranted = true;
            storageGranted = true;
        }
    }

    private void requestMissingPermissions() {
        // Only missing permissions are requested under one request code; for example, with
        // location already granted and storage missing, only WRITE_EXTERNAL_STORAGE is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (locationGranted) {
                if (!storageGranted) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            } else {
                requestPermissions(storageGranted ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
    }
}
