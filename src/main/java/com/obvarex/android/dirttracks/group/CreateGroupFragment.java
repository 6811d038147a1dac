/*
 * Lets the user create a group. onCreateView fills the form with the saved nickname and a default
 * password built from the device id. onClick checks the fields and hands a GroupBean to the
 * activity's network client, and the handler routes the server's reply to handleResponse. The
 * group built in onClick is kept in a field so handleResponse can add the server's time and sgid
 * before storing it in the activity's open database. After a new group is stored, this page's list
 * and the join page's list are reloaded and MyApplication.groupListChanged is raised.
 */
package com.obvarex.android.dirttracks.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;

import java.util.ArrayList;

public class CreateGroupFragment extends Fragment implements View.OnClickListener{
    private GroupActivity activity;
    private Context context;
    private TextInputEditText groupNameInput;
    private TextInputEditText groupNoInput;
    private TextInputEditText passwordInput;
    private TextInputEditText nicknameInput;
    private ListView groupList;
    private String aid;
    private Intent shareIntent;
    private GroupBean group;
    /**
     * Runs on the looper that was current when the fragment was built, and gets messages once
     * onClick has set it on the network client. Codes other than 74, 199 and 198 are only logged.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 74: // upload group response
                    handleResponse(msg);
                    break;
                case 199: // network error
                    activity.showSnackbar(R.string.network_error);
                    break;
                case 198: // response could not be parsed
                    activity.showSnackbar(R.string.parse_response_error);
                    break;
                default:
                    Log.v("DirtTracks", "Unhandled message: " + msg.what);
            }
        }
    };

    public static CreateGroupFragment newInstance() {
        return new CreateGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step uses the host as a GroupActivity for its database, network client,
        // connectivity manager and snackbars; any other host makes this cast throw.
        activity = (GroupActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_build_group, container, false);
        context = getActivity();
        // The device id seeds the default password and filters the list in refreshGroupList; the
        // substring below needs it to have at least 15 characters.
        aid = DirtUtils.getDeviceId(context);
        // Keeps the soft keyboard hidden when this page opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        rootView.findViewById(R.id.btnConfirm).setOnClickListener(this);
        groupNameInput = (TextInputEditText) rootView.findViewById(R.id.etGroupName);
        groupNoInput = (TextInputEditText) rootView.findViewById(R.id.etGroupNo);
        passwordInput = (TextInputEditText) rootView.findViewById(R.id.etGroupPassword);
        nicknameInput = (TextInputEditText) rootView.findViewById(R.id.etMyName);
        // Uses the same preference key as the join page, so a nickname saved on either page
        // prefills both.
        nicknameInput.setText(DirtUtils.getDefaultString(context, "pref_nickname_by_aid", ""));
        // default password: part of the device id with hex letters turned into digits
        passwordInput.setText(replaceHexLetters(aid.substring(9, 15)));
        groupList = (ListView) rootView.findViewById(R.id.lvGroup);
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        String testJson="{\"aid\":\"0123456789ABCDEF\",\"gnm\":\"test group\",\"gno\":\"10000000000\",\"mkt\":0,\"mnm\":\"Sample Member\",\"pwd\":\"901234\",\"sgid\":0}";
        GroupBean testGroup= JSON.parseObject(testJson,GroupBean.class);
        Log.d("DirtTracks","===GroupName:"+testGroup.getGroupName());
        // Reloads on every resume, so the list matches the database as it is now.
        refreshGroupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops queued network-error and upload replies, so none of them shows a snackbar or
        // touches the database after the page stops.
        handler.removeMessages(199);
        handler.removeMessages(74);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {
            // Name and nickname pass through DirtUtils.sanitizeText after trimming, while group
            // number and password are only trimmed; the group number may be empty.
            String groupName = DirtUtils.sanitizeText(groupNameInput.getText().toString().trim());
            String groupNo = groupNoInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String nickname= DirtUtils.sanitizeText(nicknameInput.getText().toString().trim());
            // Checks stop at the first failure, in this order: empty name, a password under 4
            // characters (so "123" fails), then an empty nickname.
            if ("".equals(groupName)) {
                activity.showSnackbar(R.string.cannot_be_empty);
                groupNameInput.setFocusable(true);
            } else if (password.length() < 4) {
                activity.showSnackbar(R.string.atleast_4_numbers);
                passwordInput.setFocusable(true);
            } else if ("".equals(nickname)) {
                activity.showSnackbar(R.string.cannot_be_empty);
                nicknameInput.setFocusable(true);
            } else {
                // The nickname is saved before the connection check, so it is kept even when no
                // request goes out.
                DirtUtils.setDefaultString(context, "pref_nickname_by_aid", nickname);
                if (DirtUtils.isNetworkConnected(activity.connectivityManager)) {
                    // Kept in the field; handleResponse later sets its make time and sgid from the
                    // reply before storing it.
                    group = new GroupBean(groupName, groupNo, password, nickname, aid, 0, 0);
                    // The activity's single network client is shared with the join page, so its
                    // handler is reset here to route the reply, code 74, back to this page.
                    activity.networkClient.setHandler(handler);
                    activity.networkClient.uploadGroup(group);
                } else {
                    activity.showSnackbar(R.string.connect_to_interent);
                }
            }
        }
    }

    /**
     * Expects msg.obj to be a ResponseBean. With error code 0, records number 0 means the group
     * already exists and 1 means it was created; other numbers only set the preference. Error code
     * 10 maps 0 or 1 to the exists message and -1 to failure; any other code logs the server
     * message and shows a generic error.
     */
    private void handleResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            // Set for every success code, including when the group already existed.
            DirtUtils.setDefaultBoolean(context, "pref_group_tracks_allowed", true);
            switch (responseBean.getRecordsNumber()) {
                case 0:
                    activity.showSnackbar(R.string.build_group_existed);
                    break;
                case 1:
                    // new group: the server's message holds the sgid
                    if (activity.groupDb != null && activity.groupDb.isOpen()) {
                        // Relies on the group field set by the onClick that sent this request.
                        group.setMakeTime(responseBean.getLatestTime());
                        try {
                            // Parsing and insert share one try, so a non-numeric message leaves
                            // the row unstored, while the snackbar and event below still follow.
                            long sgid = Long.valueOf(responseBean.getMessage());
                            group.setSgid(sgid);
                            activity.groupDb.insertGroup(group);
                        } catch (Exception e) {
                            Log.e("DirtTracks", "responseBean.getMessage() should be a LONG", e);
                        }
                        activity.showSnackbar(R.string.build_group_success);
                        activity.logEvent("Group_create");
                    }
                    // Clearing the form and reloading both lists run even when the database was
                    // closed; the reloads then do nothing.
                    clearInputs();
                    refreshGroupList();
                    activity.joinGroupFragment.refreshGroupList();
                    MyApplication.groupListChanged=true;
                    break;
            }
        } else if (responseBean.getErrorCode() == 10) {
            switch (responseBean.getRecordsNumber()) {
                case 0:
                case 1:
                    activity.showSnackbar(R.string.build_group_existed);
                    break;
                case -1:
                    activity.showSnackbar(R.string.build_group_fail);
                    break;
            }
        } else {
            Log.e("DirtTracks", "Upload Error:" + responseBean.getMessage());
            activity.showSnackbar(R.string.build_group_error);
        }
    }

    /**
     * The nickname is left in place for the next group.
     */
    private void clearInputs() {
        groupNameInput.setText("");
        groupNoInput.setText("");
        passwordInput.setText("");
    }

    /**
     * Maps each hex letter to a digit by its offset from A or a, so A to F and a to f become 0 to
     * 5; for example "9A3f01" becomes "903501". String.replace changes every copy of a letter at
     * once, so a copy met later in the loop is already a digit and is passed over.
     */
    private String replaceHexLetters(String pwd) {
        final int length = pwd.length();
        char n;
        for (int i = 0; i < length; i++) {
            n = pwd.charAt(i);
            if (n >= 'A' && n <= 'F')
                pwd = pwd.replace(n, (char) (n - 'A' + '0'));
            else if (n >= 'a' && n <= 'f')
                pwd = pwd.replace(n, (char) (n - 'a' + '0'));
        }
        return pwd;
    }

    /**
     * Rebuilds the adapter from the database, using the device id and flag true, with no listener,
     * so rows show no overflow icon. Does nothing while the database is missing or closed. The
     * join page also calls this after a leave.
     */
    public void refreshGroupList() {
        if (activity.groupDb != null && activity.groupDb.isOpen()) {
            ArrayList<GroupBean> groups = activity.groupDb.listGroups(aid,true);
            groupList.setAdapter(new GroupListAdapter(context, groups, null));
        }
    }
}
