/*
 * Lets the user join a group by number and password, and leave a joined group. onClick checks the
 * form and sends a join request, and a tapped overflow icon asks for confirmation before
 * leaveGroup sends a leave request. Replies reach a handler that holds the fragment only weakly
 * and passes them to dispatchMessage, which stores the joined group or deletes the left one in the
 * activity's database. The groups field holds the list last loaded, and it backs both the adapter
 * and the leave listener, so they index the same rows. After a leave, the create page's list is
 * reloaded too.
 */
package com.obvarex.android.dirttracks.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.ServerApi;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JoinGroupFragment extends Fragment implements View.OnClickListener {
    private GroupActivity activity;
    private Context context;
    private TextInputEditText groupNoInput;
    private TextInputEditText passwordInput;
    private TextInputEditText nicknameInput;
    private ListView groupList;
    private String aid;
    private GroupBean group;
    private ArrayList<GroupBean> groups;
    /**
     * A static nested class holding a weak reference, so queued messages do not keep this fragment
     * alive.
     */
    private Handler handler=new JoinGroupHandler(this);
    /**
     * Set on each row's overflow icon by refreshGroupList; the icon's tag is the row's position in
     * groups.
     */
    private View.OnClickListener leaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView ivOverflow = (ImageView) v;
            int groupIndex = (int) ivOverflow.getTag();
            final GroupBean group2delete = groups.get(groupIndex);
            if (group2delete == null)
                return;
            // Only the Yes button sends the leave request; Cancel just dismisses the dialog.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.title_leave)
                    .setMessage(getString(R.string.hint_leave_group, group2delete.getGroupName()))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            leaveGroup(group2delete);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
        }
    };

    /**
     * Called on the handler's thread by JoinGroupHandler. Code 75 carries a join reply and 95 a
     * leave reply, 199 and 198 show network or parse errors, and anything else is logged.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 75: // join group response
                handleJoinResponse(msg);
                break;
            case 199: // network error
                activity.showSnackbar(R.string.network_error);
                break;
            case 198: // response could not be parsed
                activity.showSnackbar(R.string.parse_response_error);
                break;
            case 95: // leave group response
                handleLeaveResponse(msg);
                break;
            default:
                Log.v("DirtTracks", "Unhandled message: " + msg.what);
        }
    }

    public static JoinGroupFragment newInstance() {
        return new JoinGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step uses the host as a GroupActivity; any other host makes this cast throw.
        activity = (GroupActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_join_group, container, false);
        context = getActivity();
        // The device id goes into each join request and filters the list in refreshGroupList.
        aid = DirtUtils.getDeviceId(context);
        rootView.findViewById(R.id.btnConfirm).setOnClickListener(this);
        groupNoInput = (TextInputEditText) rootView.findViewById(R.id.etGroupNo);
        passwordInput = (TextInputEditText) rootView.findViewById(R.id.etGroupPassword);
        nicknameInput = (TextInputEditText) rootView.findViewById(R.id.etMyName);
        // Shares the nickname preference key with the create page.
        nicknameInput.setText(DirtUtils.getDefaultString(context, "pref_nickname_by_aid", ""));
        groupList = (ListView) rootView.findViewById(R.id.lvGroup);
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
        Log.d("DirtTracks", "JoinGroupFragment-----");
        // Reloads on every resume, so the list matches the database.
        refreshGroupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops pending network-error and join replies when the page stops; leave replies, code
        // 95, are not removed here.
        handler.removeMessages(199);
        handler.removeMessages(75);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {
            // Unlike the create page, the nickname is only trimmed. Checks stop at the first empty
            // field, in the order number, password, nickname.
            String groupNo = groupNoInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String nickname = nicknameInput.getText().toString().trim();
            if ("".equals(groupNo)) {
                activity.showSnackbar(R.string.cannot_be_empty);
                groupNoInput.setFocusable(true);
            } else if ("".equals(password)) {
                activity.showSnackbar(R.string.cannot_be_empty);
                passwordInput.setFocusable(true);
            } else if ("".equals(nickname)) {
                activity.showSnackbar(R.string.cannot_be_empty);
                nicknameInput.setFocusable(true);
            } else {
                DirtUtils.setDefaultString(context, "pref_nickname_by_aid", nickname);
                if (DirtUtils.isNetworkConnected(activity.connectivityManager)) {
                    // The name is left empty; handleJoinResponse fills it and the sgid from the
                    // server's reply.
                    group = new GroupBean("", groupNo, password, nickname, aid, 0, 0);
                    // The network client is shared with the create page, so the handler is reset
                    // before each request.
                    activity.networkClient.setHandler(handler);
                    activity.networkClient.joinGroup(group);
                } else {
                    activity.showSnackbar(R.string.connect_to_interent);
                }
            }
        }
    }

    /**
     * Expects msg.obj to be a ResponseBean, and uses the group field set by the onClick that sent
     * the request. With error code 0, records number 1 stores the joined group, 0 reports an
     * earlier join and then stores it too, and 10 reports that no group matched. Any nonzero error
     * code shows the server's message.
     */
    private void handleJoinResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            DirtUtils.setDefaultBoolean(context, "pref_group_tracks_allowed", true);
            switch (responseBean.getRecordsNumber()) {
                case 0:
                    activity.showSnackbar(R.string.join_group_joined);
                    // no break: a member whose local row is missing gets it back; the unique sgid
                    // index ignores the insert when the row is there.
                case 1:
                    if (activity.groupDb != null && activity.groupDb.isOpen()) {
                        try {
                            // The message is JSON for a GroupBean. Only its sgid and name are
                            // copied into the form's group, which keeps the entered number,
                            // password and nickname.
                            GroupBean bean = JSON.parseObject(responseBean.getMessage(), GroupBean.class);
                            group.setSgid(bean.getSgid());
                            group.setGroupName(bean.getGroupName());
                            long result = activity.groupDb.insertGroupMember(group);
                            // A result of 0 or less shows no snackbar, but the form is still
                            // cleared and the list reloaded.
                            if (result > 0) {
                                activity.showSnackbar(R.string.join_group_success);
                                activity.logEvent("Group_join");
                                MyApplication.groupListChanged = true;
                            } else
                                Log.d("DirtTracks", "=====result:" + result);
                            clearInputs();
                            refreshGroupList();
                        } catch (JSONException e) {
                            activity.showSnackbarText("JSONException");
                            Log.e("DirtTracks", "JSONException:" + responseBean.getMessage(), e);
                        }
                    }
                    break;
                case 10:
                    // group not found
                    activity.showSnackbar(R.string.join_no_group);
            }
        } else {
            Log.e("DirtTracks", "Joining Group Error:" + responseBean.getMessage());
            activity.showSnackbarText("Joining Group Error:" + responseBean.getMessage());
        }
    }

    private void clearInputs() {
        groupNoInput.setText("");
        passwordInput.setText("");
    }

    /**
     * Loads with flag false and keeps the result in groups, which the leave listener indexes by
     * the row tag. While the database is missing or closed, nothing changes and groups keeps its
     * old list.
     */
    protected void refreshGroupList() {
        if (activity.groupDb != null && activity.groupDb.isOpen()) {
            groups = activity.groupDb.listGroups(aid,false);
            groupList.setAdapter(new GroupListAdapter(context, groups, leaveClickListener));
        }
    }

    /**
     * Sends the listed group itself with reply code 95, which dispatchMessage routes to
     * handleLeaveResponse.
     */
    private void leaveGroup(GroupBean group2delete) {
        if (DirtUtils.isNetworkConnected(activity.connectivityManager)) {
            activity.logEvent("Action_leave_group");
            activity.networkClient.setHandler(handler);
            activity.networkClient.sendRequest(ServerApi.getLeaveGroupUrl(), group2delete, 95);
        } else {
            activity.showSnackbar(R.string.connect_to_interent);
        }
    }

    /**
     * With error code 0, records numbers 1 and -10 give the member-left message, 2 the message
     * that the group was also removed, and -5 the failure message; other numbers do nothing. Only
     * the first three delete the local row.
     */
    private void handleLeaveResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            switch (responseBean.getRecordsNumber()) {
                case 1:
                case -10:
                    deleteLocalGroup(responseBean.getMessage(), R.string.leaveResult_SUCCESS_LEAVE_MEMBER);
                    break;
                case 2:
                    deleteLocalGroup(responseBean.getMessage(), R.string.leaveResult_SUCCESS_LEAVE_MEMBER_REMOVE_GROUP);
                    break;
                case -5:
                    activity.showSnackbar(R.string.leaveResult_FAILED_LEAVE_MEMBER);
                    break;
            }
        } else {
            Log.e("DirtTracks", "Leave Group Error:" + responseBean.getMessage());
            activity.showSnackbarText("Leave Group Error:" + responseBean.getMessage());
        }
    }

    /**
     * The message is JSON for a GroupBean whose sgid picks the local row to delete. The snackbar,
     * both list reloads and the groupListChanged flag follow only when a row was deleted; the
     * create page is reached through the activity's field.
     */
    private void deleteLocalGroup(String message, int resId) {
        if (activity.groupDb != null && activity.groupDb.isOpen()) {
            try {
                GroupBean bean = JSON.parseObject(message, GroupBean.class);
                long result = activity.groupDb.deleteGroup(bean.getSgid());
                if (result > 0) {
                    Log.d("DirtTracks", "Succeed to delete local group.");
                    activity.showSnackbar(resId);
                    refreshGroupList();
                    activity.createGroupFragment.refreshGroupList();
                    MyApplication.groupListChanged = true;
                } else {
                    Log.e("DirtTracks", "Error when delete local group.");
                }
            } catch (JSONException e) {
                activity.showSnackbarText("JSONException");
                Log.e("DirtTracks", "JSONException:" + message, e);
            }
        }
    }

    private static class JoinGroupHandler extends Handler{
        private final WeakReference fragmentRef;

        public JoinGroupHandler(JoinGroupFragment fragment) {
            // A raw WeakReference, so handleMessage casts the referent back to the fragment.
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment was collected are only logged.
            JoinGroupFragment frag = (JoinGroupFragment)fragmentRef.get();
            if (frag!=null)
                frag.dispatchMessage(msg);
            else
                Log.e("DirtTracks","JoinGroupFragment: WeakReference is GCed====");
        }
    }
}
