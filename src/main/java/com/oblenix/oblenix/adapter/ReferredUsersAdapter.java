/*
 * Turns each ReferredItem of the list it is given into an item_referred_user row: the user's
 * username after an "@", the inserted_at text exactly as received, and the avatar fetched by
 * Picasso into a circular image view. The adapter keeps the caller's list itself rather than a
 * copy, so whoever changes that list must also notify the adapter.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.ReferredItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * The users who entered my referral code, one row each: avatar, username and when they entered it.
 */
public class ReferredUsersAdapter extends RecyclerView.Adapter<ReferredUsersAdapter.RecyclerItemViewHolder> {
    /**
     * Must not be null, because getItemCount calls size() on it directly.
     */
    private List<ReferredItem> mItemList;
    private Context context;

    public ReferredUsersAdapter(List<ReferredItem> itemList, Context context) {
        mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching it to RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.item_referred_user, parent, false);
        return new RecyclerItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, int position) {
        ReferredItem item = mItemList.get(position);
        // For example, a username of "helper01" shows as "@helper01".
        holder.mUsername.setText("@" + item.user.getUsername());
        holder.mTime.setText(item.inserted_at);
        // The default avatar shows while loading and when the user has none.
        Picasso.with(context)
                .load(item.user.getAvatar())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fit()
                .centerCrop()
                .into(holder.mAvatar);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Looks up the three views once per row, so rebinding while scrolling does not search the
     * layout again.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView mAvatar;
        TextView mUsername;
        TextView mTime;

        RecyclerItemViewHolder(View parent) {
            super(parent);
            mAvatar = (CircleImageView) parent.findViewById(R.id.user_avatar);
            mUsername = (TextView) parent.findViewById(R.id.user_id);
            mTime = (TextView) parent.findViewById(R.id.date_time);
        }
    }
}
