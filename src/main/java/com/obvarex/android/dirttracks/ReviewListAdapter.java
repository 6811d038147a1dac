/*
 * Binds a list of ReviewBean items to rows that show the nickname, the relative make time and the
 * review text. Rows are recycled with the view-holder pattern: a freshly inflated row keeps its
 * three TextViews in its tag, so a reused row skips findViewById. The list is held by reference,
 * so counts and items reflect whatever the caller's list contains when the list view asks.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarex.android.dirttracks.bean.ReviewBean;

import java.util.List;

public class ReviewListAdapter extends BaseAdapter {

    private Context context;
    private List<ReviewBean> reviews;
    private LayoutInflater inflater;

    private String yesterdayText;

    public ReviewListAdapter(Context context, List<ReviewBean> reviews) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.reviews = reviews;
        // Read once and passed to DirtUtils.formatRelativeTime for every row.
        yesterdayText = this.context.getString(R.string.yesterday);
    }

    @Override
    public int getCount() {

        return reviews.size();
    }

    @Override
    public Object getItem(int position) {

        return  reviews.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift if items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ReviewViewHolder holder;
		if (convertView == null) {
			holder = new ReviewViewHolder();
			convertView = inflater.inflate(R.layout.review_list_row, null);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tvNickname);
			holder.makeTimeView = (TextView) convertView.findViewById(R.id.tvMaketime);
			holder.reviewView = (TextView) convertView.findViewById(R.id.tvReview);
			convertView.setTag(holder);
		} else {
			// A non-null convertView was inflated by the branch above, so its tag is always a
			// ReviewViewHolder.
			holder = (ReviewViewHolder) convertView.getTag();
		}
		ReviewBean item;
		item = reviews.get(position);
		holder.nicknameView.setText(item.getMyName());
		holder.makeTimeView.setText(DirtUtils.formatRelativeTime(item.getMakeTime(), 16, true, yesterdayText));
        holder.reviewView.setText(item.getReview());
        
        // Visibility is set in both branches because rows are reused: a row hidden for an empty
        // nickname would otherwise stay hidden when it is reused for a review that has a name.
        if (item.getMyName() == null || "".equals(item.getMyName())) {
			holder.nicknameView.setVisibility(View.GONE);
		} else {
			holder.nicknameView.setVisibility(View.VISIBLE);
			holder.nicknameView.setText(item.getMyName());
			
		}

		return convertView;
	}

	class ReviewViewHolder {
		public TextView nicknameView;
		public TextView makeTimeView;
		public TextView reviewView;
	}

    
}
