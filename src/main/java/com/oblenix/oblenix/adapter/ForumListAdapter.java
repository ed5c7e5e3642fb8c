/*
 * Binds forum posts into cards that show the author, date, content, support and comment counts,
 * and whether the viewer has liked the post. Tapping the support icon or text stores the row's
 * holder and item in the shared curHolder and curItem fields and starts a SupportTask. The task
 * copies those fields, posts a like or remove-like request off the main thread, and then flips the
 * local liked state and refreshes that row. Tapping the card or the comment count opens
 * ForumCommentActivity with the post's fields. The share button sends the post text through the
 * system chooser.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ForumCommentActivity;
import com.oblenix.oblenix.model.ForumItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class ForumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ForumListAdapter.class.getSimpleName();
    private List<ForumItem> mItemList;
    private Context context;
    /**
     * Shared by every row and set on each like tap; each SupportTask copies them when created.
     */
    private RecyclerItemViewHolder curHolder;
    private ForumItem curItem;

    public ForumListAdapter(List<ForumItem> itemList, Context context) {
        this.mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // There is a single row type, so the viewType argument is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.item_forum, parent, false);
        holder = new RecyclerItemViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof RecyclerItemViewHolder) {
            final RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
            final ForumItem item = mItemList.get(position);

            String avatarUrl;
            // User
            User user = item.getUser();
            // A post with a user makes the row visible again, which matters when a reused holder
            // had been hidden by the else branch.
            if (user != null) {
                holder.parentView.setVisibility(View.VISIBLE);
                String fullName;
                if (user.getFirst_name() == null && user.getLast_name() == null) {
                    fullName = user.getUsername();
                } else if (user.getFirst_name() == null) {
                    fullName = user.getLast_name();
                } else if (user.getLast_name() == null) {
                    fullName = user.getFirst_name();
                } else {
                    fullName = user.getFirst_name() + " " + user.getLast_name();
                }

                String name = user.getUsername();
                // The handle shown is "@" followed by the username.
                holder.userID.setText("@" + name);

                if (user.getAvatar() == null) {
                    // A missing avatar becomes the literal "null", which cannot load, so the
                    // default avatar error drawable is shown.
                    avatarUrl = "null";
                } else {
                    avatarUrl = user.getAvatar();
                }
                Picasso.with(context)
                        .load(avatarUrl)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .resize(Utils.getScreenWidth() / 5, Utils.getScreenWidth() / 5)
                        .centerCrop()
                        .into(holder.mAvatar);
            } else {
                // A post without a user is hidden; the branch above shows a reused holder again.
                holder.parentView.setVisibility(View.GONE);
            }

            // Update time
            holder.dateText.setText(item.getUpdated_at());

            //Content
            holder.contentText.setText(item.getContent());

            holder.supportText.setText(item.getNoSupport() + " " + context.getResources().getString(R.string.support));
            holder.commentsText.setText(item.getNoComments() + " " + context.getResources().getString(R.string.comments));

            // An is_liked of 0 shows the not-liked icon. Any other value shows the liked icon.
            if (item.getIs_liked() == 0)
                holder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_not_like));
            else
                holder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_liked));

            // The admin badge needs both an author and a non-zero is_admin. It is hidden otherwise
            // so a reused holder drops it.
            if(user != null && user.getIs_admin()!=0){
                holder.adminIc.setVisibility(View.VISIBLE);
            }else {
                holder.adminIc.setVisibility(View.GONE);
            }

            holder.btbShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "";
                    // The share text quotes the post content when the author has a username, and
                    // falls back to a generic invitation when the username is null. Any exception
                    // from starting the chooser is only printed.
                    if (item.getUser().getUsername() != null) {
                        shareBody = "I found Forum Post \"" + item.getContent() + "\" on CareLink!\nView more: https://app.example/download/";

                    } else {
                        shareBody = "I found a amazing helper on CareLink! Download CareLink: https://play.google.com/store/apps/details?id=com.oblenix.oblenix";
                    }
                    try {
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // When Utils.checkNeedsLogin reports true, the tap stops there. Otherwise the row is
            // stored in the shared fields, and a new SupportTask reads them when it is
            // constructed.
            holder.supportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.checkNeedsLogin(context)) return;
                    curHolder = holder;
                    curItem = item;
                    new SupportTask().execute();
                }
            });

            holder.supportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.checkNeedsLogin(context)) return;
                    curHolder = holder;
                    curItem = item;
                    new SupportTask().execute();
                }
            });

            // The post is passed both as separate extras and as the whole "item". The card tap
            // below sends the same extras.
            holder.commentsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ForumCommentActivity.class);
                    intent.putExtra("user_name", item.getUser().getUsername());
                    intent.putExtra("user_avatar", item.getUser().getAvatar());
                    intent.putExtra("created_at", item.getCreated_at());
                    intent.putExtra("content", item.getContent());
                    intent.putExtra("no_support", item.getNoSupport());
                    intent.putExtra("no_comments", item.getNoComments());
                    intent.putExtra("is_liked", item.getIs_liked());
                    intent.putExtra("postID", item.getId());
                    intent.putExtra("user_id", item.getUser().getId());
                    intent.putExtra("item", item);
                    context.startActivity(intent);
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, ForumCommentActivity.class);
                    intent.putExtra("user_name", item.getUser().getUsername());
                    intent.putExtra("user_avatar", item.getUser().getAvatar());
                    intent.putExtra("created_at", item.getCreated_at());
                    intent.putExtra("content", item.getContent());
                    intent.putExtra("no_support", item.getNoSupport());
                    intent.putExtra("no_comments", item.getNoComments());
                    intent.putExtra("is_liked", item.getIs_liked());
                    intent.putExtra("postID", item.getId());
                    intent.putExtra("user_id", item.getUser().getId());
                    intent.putExtra("item", item);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Only the list reference is replaced. The RecyclerView redraws rows only after the caller
     * sends a notify call.
     */
    public void setmItems(List<ForumItem> mItems) {
        this.mItemList = mItems;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return mItemList == null ? 0 : mItemList.size();
    }

    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView mAvatar;
        ImageView btbShare;
        TextView userID;
        TextView contentText;
        TextView supportText;
        TextView commentsText;
        TextView dateText;
        ImageView supportIcon;
        ImageView adminIc;
        CardView cardView;
        View parentView;

        public RecyclerItemViewHolder(View itemView) {
            super(itemView);

            mAvatar = (CircleImageView) itemView.findViewById(R.id.user_avatar);
            userID = (TextView) itemView.findViewById(R.id.user_id);
            dateText = (TextView) itemView.findViewById(R.id.app_date);
            btbShare = itemView.findViewById(R.id.btn_share);
            contentText = (TextView) itemView.findViewById(R.id.content_text);
            supportText = (TextView) itemView.findViewById(R.id.support_text);
            commentsText = (TextView) itemView.findViewById(R.id.comments_text);
            supportIcon = (ImageView) itemView.findViewById(R.id.support_icon);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            parentView = itemView;
            adminIc = itemView.findViewById(R.id.admin_ic);
        }
    }

    /**
     * The field initializers run when the task is constructed, so each task keeps the item and
     * holder of the tap that created it, even if another tap changes the adapter's fields before
     * this task finishes.
     */
    class SupportTask extends AsyncTask<Void, Void, JSONObject> {
        private final ForumItem curItem = ForumListAdapter.this.curItem;
        private final RecyclerItemViewHolder curHolder = ForumListAdapter.this.curHolder;
        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                JSONObject data = new JSONObject();
                // The request body carries the stored token and the post id.
                data.put("token", SharedPreferencesUtils.getToken(context));
                data.put("forum_post_id", curItem.getId());
                Log.d(TAG, data.toString());
                // The endpoint depends on the state before the tap: is_liked 0 sends a like, and 1
                // removes it. Any other value, or an exception, returns null.
                if (curItem != null && curItem.getIs_liked() == 0) {
                    return HttpUtils.getJSONFromURL(context, "https://prod-v2.app.example/api/like_forum_post", data, false, "POST");
                } else if (curItem != null && curItem.getIs_liked() == 1) {
                    return HttpUtils.getJSONFromURL(context, "https://prod-v2.app.example/api/remove_like_forum_post", data, false, "POST");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null result, whether from a failed request or no matching state, shows the "try
            // again later" toast and leaves the row unchanged.
            if (jsonObject == null) {
                Toast.makeText(context, context.getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!jsonObject.optString("data").isEmpty()) {
                if (curItem != null && curHolder != null) {
                    // A non-empty "data" field counts as success, and optString gives an empty
                    // string when the key is missing. For example, is_liked 0 with 4 supports
                    // becomes is_liked 1 with 5. The text and icon are then redrawn on the holder
                    // captured by this task.
                    curItem.setIs_liked(1 - curItem.getIs_liked());

                    if (curItem.getIs_liked() == 0) {
                        curItem.setLike_count(curItem.getNoSupport() - 1);
                    } else {
                        curItem.setLike_count(curItem.getNoSupport() + 1);
                    }
                    curHolder.supportText.setText(curItem.getNoSupport() + " " + context.getResources().getString(R.string.support));
                    if (curItem.getIs_liked() == 0)
                        curHolder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_not_like));
                    else
                        curHolder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_liked));
                }
            } else if (!jsonObject.optString("network_error").isEmpty()) {
                Toast.makeText(context, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
