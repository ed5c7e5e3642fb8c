/*
 * Shows a list of users, each row with a username and a circular avatar loaded by Picasso, and
 * opens ScheduleAppointmentActivity for the tapped user. The RecyclerView asks getItemCount how
 * many rows there are. onCreateViewHolder inflates each row and wraps it in
 * RecyclerItemViewHolder, so the child views are looked up once per row and not on every bind.
 * onBindViewHolder then fills those views from the shared list by position.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.appointment.ScheduleAppointmentActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ConnectedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference from the constructor, not copied, so rows reflect later changes only after
     * the caller notifies the adapter; a null list simply yields no rows.
     */
    private List<User> mItemList;

    private Context context;

    public ConnectedListAdapter(List<User> itemList, Context context) {
        mItemList = itemList;
        this.context = context;
    }

    /**
     * Create ViewHolder by inflating the item view
     *
     * @param parent
     * @param viewType
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params while leaving the actual attaching to the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.item_request, parent, false);
        return new ConnectedListAdapter.RecyclerItemViewHolder(v);
    }

    /**
     * Binds each item in the ArrayList to a view
     * called when the view is scrolled
     *
     * @param viewHolder
     * @param position   int position of data in the array
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof ConnectedListAdapter.RecyclerItemViewHolder) {
            ConnectedListAdapter.RecyclerItemViewHolder holder = (ConnectedListAdapter.RecyclerItemViewHolder) viewHolder;
            // position is always below getItemCount, so a null list never reaches this get; a null
            // element is allowed and only hides its row.
            final User item = mItemList.get(position);
            User user = item;
            if (user != null) {
                holder.parentView.setVisibility(View.VISIBLE);
                String fullName;
                // The name falls back part by part: both parts null gives the username, one null
                // gives the other part, e.g. first "Ana" with last null gives "Ana".
                if (user.getFirst_name() == null && user.getLast_name() == null) {
                    fullName = user.getUsername();
                } else if (user.getFirst_name() == null) {
                    fullName = user.getLast_name();
                } else if (user.getLast_name() == null) {
                    fullName = user.getFirst_name();
                } else {
                    fullName = user.getFirst_name() + " " + user.getLast_name();
                }
                String username = user.getUsername();

                holder.mName.setText(username);
                String avatarUrl;
                // With no avatar the literal text "null" is given as the path; the placeholder
                // covers the view while loading and the error drawable replaces it if loading
                // fails.
                if (user.getAvatar() == null) {
                    avatarUrl = "null";
                } else {
                    avatarUrl = user.getAvatar();
                }
                // The image is resized to a square a quarter of the screen width and then
                // center-cropped, e.g. a 1080 px wide screen gives 270 x 270 px.
                Picasso.with(context)
                        .load(avatarUrl)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4)
                        .centerCrop()
                        .into(holder.mAvatar);
            } else {
                holder.parentView.setVisibility(View.GONE);
            }

            // The listener captures this bind's item and sends it under "request" with mode 0, so
            // User must be Serializable or Parcelable for putExtra to accept it.
            holder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ScheduleAppointmentActivity.class);
                    intent.putExtra("request", item);
                    intent.putExtra("mode", 0);
                    context.startActivity(intent);
                }
            });

        }
    }

    /**
     * Get the size of the Array list.
     * If Array list is null, return 0.
     *
     * @return Size of Array List.
     */
    @Override
    public int getItemCount() {
        return (mItemList == null) ? 0 : mItemList.size();
    }

    /**
     * ViewHolder capable of holding an item.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView mAvatar;
        TextView mName;
        View parentView;

        public RecyclerItemViewHolder(View parent) {
            super(parent);
            // The requester_id text view is the one that shows the username set during binding.
            mAvatar = (CircleImageView) parent.findViewById(R.id.requester_avatar);
            mName = (TextView) parent.findViewById(R.id.requester_id);
            parentView = parent;
        }
    }
}
