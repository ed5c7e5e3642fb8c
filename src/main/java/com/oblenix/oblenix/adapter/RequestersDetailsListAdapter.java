/*
 * Binds each Requester to an item_request_details row with the requester's name, greeting and
 * avatar, plus Accept and Decline buttons. Pressing a button starts an AnswerRequestTask for that
 * row's Requester object. When the server confirms, the task removes the object from the shared
 * list, redraws and sets Utils.REFRESH_REQUEST. A failure only shows a toast and keeps the row.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.Requester;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Every pending connect request in full (AllRequestsActivity): the helper, their greeting, and
 * Accept / Decline. An answered request leaves the list, and REFRESH_REQUEST makes the messages
 * tab reload its requests header when it shows again.
 */
public class RequestersDetailsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's own list, and AnswerRequestTask removes answered requests from it, so
     * the caller sees each removal too.
     */
    private List<Requester> mItemList;
    private Context context;

    public RequestersDetailsListAdapter(List<Requester> itemList, Context context) {
        mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_request_details, parent, false);
        return new RecyclerItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates nothing but RecyclerItemViewHolder.
        RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
        // Final so the click listeners capture this Requester object rather than the position,
        // which can shift once other rows are removed.
        final Requester item = mItemList.get(position);
        User user = item.getUser();
        // A missing user or username leaves the name empty.
        holder.mName.setText(user == null || user.getUsername() == null ? "" : user.getUsername());
        holder.mGreeting.setText(item.getGreeting_message());
        // For a missing avatar the literal "null" is loaded, and because placeholder and error are
        // both default_avatar, that image shows while loading and whenever the load fails.
        Picasso.with(context)
                .load(user == null || user.getAvatar() == null ? "null" : user.getAvatar())
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fit()
                .centerCrop()
                .into(holder.mAvatar);
        // Placeholder rows (shown when loading failed) have no request to answer.
        int buttons = item.getId() == 0 ? View.GONE : View.VISIBLE;
        holder.btnAccept.setVisibility(buttons);
        holder.btnDecline.setVisibility(buttons);
        // Listeners are set on every bind, so they replace those of the row's previous item when
        // the holder is recycled.
        holder.btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnswerRequestTask(item, true).execute();
            }
        });
        holder.btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnswerRequestTask(item, false).execute();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItemList == null ? 0 : mItemList.size();
    }

    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView mAvatar;
        TextView mName;
        TextView mGreeting;
        View btnAccept;
        View btnDecline;

        RecyclerItemViewHolder(View parent) {
            super(parent);
            mAvatar = (CircleImageView) parent.findViewById(R.id.requester_avatar);
            mName = (TextView) parent.findViewById(R.id.requester_id);
            mGreeting = (TextView) parent.findViewById(R.id.greeting_message);
            btnAccept = parent.findViewById(R.id.btn_accept);
            btnDecline = parent.findViewById(R.id.btn_decline);
        }
    }

    /**
     * Posts {data:{request_id}} to accept_request or decline_request; a non-empty "data" means done.
     */
    class AnswerRequestTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * The Requester captured at bind time, which supplies both the request_id that is sent and
         * the list entry that is removed.
         */
        private final Requester item;
        private final boolean accept;

        AnswerRequestTask(Requester item, boolean accept) {
            this.item = item;
            this.accept = accept;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject().put("request_id", item.getId());
                return HttpUtils.getJSONFromURL(context, accept ? ApiUrls.accept_request : ApiUrls.decline_request,
                        new JSONObject().put("data", data), true, "POST");
            } catch (Exception e) {
                // Any failure, whether a JSON or a network exception, yields null, and
                // onPostExecute turns that into the try-again toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // optString returns "" for a missing key, so a reply without "data" falls through to
            // the error branches.
            if (result != null && !result.optString("data").isEmpty()) {
                // Removal goes by equals, which Requester does not override, so exactly this
                // object leaves the list even if another entry has the same id.
                mItemList.remove(item);
                // Redraws every row, since the position of the removed row is not tracked.
                notifyDataSetChanged();
                Utils.REFRESH_REQUEST = 1;
                Toast.makeText(context, accept ? context.getString(R.string.request_accepted, item.getUser().getUsername())
                        : context.getString(R.string.request_declined), Toast.LENGTH_LONG).show();
            } else if (result != null && !result.optString("network_error").isEmpty()) {
                // A network_error text from HttpUtils is shown as it is, and any other reply gets
                // the generic message.
                Toast.makeText(context, result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
        }
    }
}
