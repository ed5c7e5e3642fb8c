/*
 * Binds each Requester of the list to an item_request cell that shows only the requester's avatar
 * and username, with no click handling of its own. The list is the caller's own and is read on
 * every bind.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.Requester;
import com.oblenix.oblenix.model.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * The grid of the latest connect requests above the employer's conversations: each requester's
 * avatar and username. Answering them is done in AllRequestsActivity, which "See all" opens.
 */
public class RequestersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports no cells.
     */
    private List<Requester> mItemList;
    private Context context;

    public RequestersListAdapter(List<Requester> itemList, Context context) {
        mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the cell takes the grid's layout
        // params and RecyclerView adds it.
        View v = LayoutInflater.from(context).inflate(R.layout.item_request, parent, false);
        return new RecyclerItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only RecyclerItemViewHolder.
        RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
        User user = mItemList.get(position).getUser();
        // Placeholder requests carry a user with no username or avatar: an empty cell shows.
        holder.mName.setText(user == null || user.getUsername() == null ? "" : user.getUsername());
        // For a missing avatar the literal "null" is loaded, and with placeholder and error both
        // set to default_avatar, the cell shows that image while loading and when the load fails.
        Picasso.with(context)
                .load(user == null || user.getAvatar() == null ? "null" : user.getAvatar())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fit()
                .centerCrop()
                .into(holder.mAvatar);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView mAvatar;
        TextView mName;

        /**
         * Finds the two views once per cell so they can be reused on every bind.
         */
        RecyclerItemViewHolder(View parent) {
            super(parent);
            mAvatar = (CircleImageView) parent.findViewById(R.id.requester_avatar);
            mName = (TextView) parent.findViewById(R.id.requester_id);
        }
    }
}
