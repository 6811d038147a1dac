/*
 * Collects a name, contact and feedback text from a form, sends them as query parameters of one
 * HTTP GET, and reports the outcome in a dialog. A tap on the send button goes through
 * submitFeedback, which checks the text, disables the button and hands off to uploadFeedback. The
 * OkHttp callback passes the raw reply to showResult, which reads a JSON total and switches to the
 * UI thread to show success or failure. When the contact field gains focus while empty, an account
 * chooser opens, and onActivityResult fills the field with the chosen account.
 */
package com.obvarex.android.libcommonsv7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.util.ServerAddress;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * One static client is shared by every instance of the fragment, so all uploads reuse its
     * connection pool and threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private EditText nameEdit, contactEdit, feedbackEdit;
    private CheckBox shareCheckBox;
    private Button sendButton;

    private String paramOne;
    private String paramTwo;

    private View rootView;
    /**
     * Set in onAttach and used later for toasts, strings, dialogs and finish, including from the
     * network callback.
     */
    private Activity activity;
    /**
     * Built once in onCreateView; shareFeedback only adds the text before opening the chooser.
     */
    private Intent shareIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        nameEdit = rootView.findViewById(R.id.etName);
        contactEdit = rootView.findViewById(R.id.etContact);
        feedbackEdit = rootView.findViewById(R.id.etFeedback);
        shareCheckBox = rootView.findViewById(R.id.cbxShare);
        sendButton = rootView.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        // Hiding the check box keeps it in the layout, so submitFeedback can still read its
        // checked state.
        shareCheckBox.setVisibility(View.GONE);

        // When the empty contact field gains focus, offer to pick a Google account
        contactEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText editTextView = (EditText) v;
                    String text = editTextView.getText().toString();
                    // The chooser opens only when the field is empty, so text the user typed is
                    // never replaced.
                    if (text.length() == 0) {
                        // If no activity can handle the chooser intent, the exception is swallowed
                        // and the user types the contact by hand.
                        try {
                            Intent intent = AccountPicker
                                    .newChooseAccountIntent(null, null, new String[]{
                                            "com.google"
                                    }, false, null, null, null, null);
                            // Request code 11 must match the check in onActivityResult.
                            startActivityForResult(intent, 11);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }
            }
        });

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen account name arrives in the "authAccount" extra; a cancelled chooser
                // leaves the field unchanged.
                contactEdit.setText(data.getStringExtra("authAccount"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            submitFeedback();
        }
    }

    private void submitFeedback() {
        String name = DirtUtils.sanitizeText(nameEdit.getText().toString());
        String contact = DirtUtils.sanitizeText(contactEdit.getText().toString());
        String feedback = DirtUtils.sanitizeText(feedbackEdit.getText().toString());
        // The check runs on the sanitized text, so input that sanitizes to empty shows a toast,
        // moves focus back and sends nothing.
        if ("".equals(feedback)) {
            Toast.makeText(activity, R.string.emptyFeedback, Toast.LENGTH_SHORT).show();
            feedbackEdit.requestFocus();
        } else {
            // Disabling the button first stops repeated taps from sending twice while the request
            // is in flight; only the failure dialog enables it again.
            sendButton.setEnabled(false);
            uploadFeedback(name, contact, feedback);
            if (shareCheckBox.isChecked()) {
                shareFeedback(feedback);
            }
        }
    }

    private void uploadFeedback(String name, String contact, String feedback) {
        StringBuilder urlSb = new StringBuilder(1000);
        // App name, version, device id and build fingerprint are appended as they are, while the
        // three user fields below are URL-encoded.
        urlSb.append(ServerAddress.url("http://feedback.example/z3/jsp2/androidFeedback.jsp"));
        urlSb.append("?ap=");
        urlSb.append(getString(R.string.app_name_en));
        urlSb.append("&v=");
        urlSb.append(getString(R.string.app_version));
        urlSb.append("&im=");
        urlSb.append(DirtUtils.getDeviceId(activity));
        urlSb.append("&fp=");
        urlSb.append(Build.FINGERPRINT);
        // Java requires UTF-8 support, so the catch is not expected to run; if it did, the method
        // returns without sending.
        try {
            urlSb.append("&nm=");
            urlSb.append(URLEncoder.encode(name, "UTF-8"));
            urlSb.append("&p=");
            urlSb.append(URLEncoder.encode(contact, "UTF-8"));
            urlSb.append("&fb=");
            urlSb.append(URLEncoder.encode(feedback, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("libCommonsv7", "UnsupportedEncodingException", e);
            return;
        }
        Log.d("libCommonsv7", urlSb.toString());

        Request request = new Request.Builder().url(urlSb.toString()).build();
        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is why
        // showResult posts its dialogs to the UI thread.
        FeedbackFragment.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                Log.e("libCommonsv7", "Failed to upload the feedback", exception);
                // An empty message has no braces, so showResult reports it as a failure.
                showResult("");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response outside the 2xx range is closed without reading its body and counts
                // as a failure; string() reads and closes a successful body.
                if (!response.isSuccessful()) {
                    response.close();
                    showResult("");
                } else {
                    String reply = response.body().string();
                    Log.d("libCommonsv7", "Succeed to receive reply from feedback:" + reply);
                    showResult(reply);
                }
            }
        });
    }

    private void shareFeedback(String feedback) {
        String title = activity.getString(R.string.share);
        // The app name goes in square brackets before the text, for example "[Name]text".
        String message = "[" + activity.getString(R.string.app_name) + "]" + feedback;
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Parses the text from the first "{" through the first "}" as JSON. For "ok{"total":1}" start
     * is 2 and end is 13, so the object parses and total becomes 1. For an empty message start is
     * -1 and end is 0, so substring throws and total stays -1.
     */
    private void showResult(String message) {
        int start = message.indexOf("{");
        int end = message.indexOf("}") + 1;
        int total = -1;
        try {
            JSONObject json = new JSONObject(message.substring(start, end));
            // The cast needs "total" to be a JSON integer.
            total = (Integer) json.get("total");
        } catch (IndexOutOfBoundsException | JSONException e) {
            // An unparsable reply leaves total at -1 and is shown as a failure
        }
        final int totalFinal = total;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return; // the screen was left before the reply came
                }
                // Only a total of exactly 1 counts as success; -1, 0 or any other value shows the
                // failure dialog.
                if (totalFinal == 1) {
                    new AlertDialog.Builder(activity).setTitle(getString(R.string.feedback))
                            .setMessage(R.string.feedbackSuccess).setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Success closes the host activity, leaving the feedback
                                    // screen.
                                    activity.finish();
                                }
                            }).create().show();
                } else {
                    new AlertDialog.Builder(activity).setTitle(getString(R.string.feedback))
                            .setMessage(R.string.feedbackFail).setCancelable(false)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On failure the form is made usable again with an empty
                                    // feedback field, while name and contact are kept.
                                    sendButton.setEnabled(true);
                                    feedbackEdit.setText("");
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }
}
