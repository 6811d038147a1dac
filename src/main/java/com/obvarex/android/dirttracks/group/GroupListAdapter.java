/*
 * Shows a list of groups, one row each with name, number, password and creation time. Rows are
 * recycled through a ViewHolder stored as the row's tag. With a click listener, each row's
 * overflow icon gets that listener and carries its position as its tag, so the listener can find
 * the group; with no listener, the icon is hidden.
 */
package com.obvarex.android.dirttracks.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.bean.GroupBean;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {
    private View.OnClickListener clickListener;
    private ArrayList<GroupBean> groups;
    private GroupBean currentGroup;
    private LayoutInflater inflater;
    private Context context;

    public GroupListAdapter(Context context, ArrayList<GroupBean> groups, View.OnClickListener clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Keeps the caller's list object itself; the leave listener in JoinGroupFragment indexes
        // that same list by row position.
        this.groups = groups;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Inflates and finds child views only for a new row; a recycled row brings its holder in
        // its tag.
        if (row == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.group_list_row, null);
            holder.nameView = (TextView) row.findViewById(R.id.tvGroupName);
            holder.timeView = (TextView) row.findViewById(R.id.tvMakeTime);
            holder.numberView = (TextView) row.findViewById(R.id.tvGroupNo);
            holder.passwordView = (TextView) row.findViewById(R.id.tvPwd);
            holder.overflowView = (ImageView) row.findViewById(R.id.ivOverflow);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // The field only holds the group of the row being bound.
        currentGroup = groups.get(position);
        holder.nameView.setText(currentGroup.getGroupName());
        holder.numberView.setText(currentGroup.getGroupNo());
        holder.passwordView.setText(currentGroup.getPassword());
        // Timestamp.toString gives date, time and fractional seconds after a dot; keeping the
        // first 19 characters keeps whole seconds and drops the fraction.
        holder.timeView.setText(new Timestamp(currentGroup.getMakeTime()).toString().substring(0, 19));

        // One adapter has the same listener for every row, so a recycled row never needs its icon
        // visibility restored.
        if (clickListener == null) {
            holder.overflowView.setVisibility(View.GONE);
        } else {
            holder.overflowView.setOnClickListener(clickListener);
            holder.overflowView.setTag(position);
        }
        return row;
    }

    class ViewHolder {
        public TextView nameView, timeView, numberView, passwordView;
        public ImageView overflowView;
    }
}
