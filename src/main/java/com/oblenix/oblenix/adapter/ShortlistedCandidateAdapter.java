/*
 * Lists saved favorites in a RecyclerView; each card shows the description, time, the related
 * user's name and avatar, with actions to open the linked item or delete the favorite. Opening
 * sends type 0 favorites to a profile screen and all others to a job screen, passing the related
 * id. Deletion goes through a confirmation dialog, then removeFav, then one of two AsyncTasks
 * chosen by the stored user's role. On a response containing data, the favorite is removed from
 * the caller's list by id and the adapter is refreshed. The context has to be a
 * ShortlistedCandidatesActivity for the empty-list placeholder to be shown.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.ShortlistedCandidatesActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.Favorite;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class ShortlistedCandidateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Logs under the activity's class name rather than the adapter's.
     */
    private static String TAG = ShortlistedCandidatesActivity.class.getSimpleName();
    /**
     * Shared with the caller; the delete tasks remove entries from it directly.
     */
    private List<Favorite> mItemList;
    private Context context;

    public ShortlistedCandidateAdapter(List<Favorite> itemList, Context context) {
        this.mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_shortlisted_candidate, parent, false);
        return (new RecyclerItemViewHolder(v));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one holder type is created, so this check passes for every holder from
        // onCreateViewHolder.
        if(holder instanceof RecyclerItemViewHolder) {
            RecyclerItemViewHolder recyclerViewHolder = (RecyclerItemViewHolder) holder;
            final Favorite item = mItemList.get(position);
            recyclerViewHolder.mDescription.setText(item.getDescription());
            recyclerViewHolder.mTime.setText(item.getInserted_at());
            recyclerViewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the card does nothing when the favorite has no user, whereas View
                    // more below opens the screen regardless.
                    if (item.getUser() != null) {
                        Intent intent;
                        // Type 0 opens a profile and allows viewing one that is not published; any
                        // other type opens a job item. Both take the related id, not the
                        // favorite's own id.
                        if (item.getType() == 0) {
                            intent = new Intent(context, ViewForeignProfileActivity.class);
                            intent.putExtra("can_view_even_not_publish", true);
                        } else {
                            intent = new Intent(context, ViewForeignJobItemActivity.class);
                        }
                        intent.putExtra("id", item.getRelated_id());
                        context.startActivity(intent);
                    }
                }
            });
            recyclerViewHolder.viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    if(item.getType() == 0) {
                        intent = new Intent(context, ViewForeignProfileActivity.class);
                        intent.putExtra("can_view_even_not_publish", true);
                    } else {
                        intent = new Intent(context, ViewForeignJobItemActivity.class);
                    }
                    intent.putExtra("id", item.getRelated_id());
                    context.startActivity(intent);
                }
            });


            recyclerViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until the user confirms; No just closes the dialog.
                    new AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.want_to_delete_fav))
                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "delete");
                                    // The position is captured at bind time, but onPostExecute
                                    // looks the favorite up by id when the deletion finishes.
                                    removeFav(position, item.getId());
                                }
                            })
                            .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });

            // Defaults to the literal string "null" so Picasso always gets a non-null path. With
            // no loadable image, the default avatar from error() is shown.
            String avatarUrl = "null";
            if (item.getUser() == null) {
                recyclerViewHolder.userID.setText(R.string.user_not_exist);
            } else {
                recyclerViewHolder.userID.setText(item.getUser().getUsername());
                avatarUrl = item.getUser().getAvatar() == null ? "null" : item.getUser().getAvatar();
            }

            // Resized to a square a quarter of the screen width on each side, e.g. 270x270 on a
            // 1080-pixel-wide screen, then center-cropped to fill it.
            Picasso.with(context).load(avatarUrl)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4)
                    .centerCrop()
                    .into(recyclerViewHolder.mAvatar);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Linear search by favorite id, returning -1 when absent; for ids [5, 9, 12] and favID 9 it
     * returns 1. Searching by id keeps removal correct even if the list shifted after the row was
     * bound.
     */
    private int indexOfFav(int favID) {
        for (int i = 0; i < mItemList.size(); i++) {
            if (mItemList.get(i).getId() == favID) {
                return i;
            }
        }
        return -1;
    }



    /**
     * Caches the row's views. parentView holds the card_view child, not the row root, so card
     * clicks come from that child.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        View parentView;
        TextView mDescription;
        TextView mTime;
        TextView userID;
        CircleImageView mAvatar;
        TextView viewMore;
        TextView delete;

        public RecyclerItemViewHolder(View parentView) {
            super(parentView);
            this.parentView = parentView.findViewById(R.id.card_view);
            this.mDescription = (TextView) parentView.findViewById(R.id.desc_text);
            this.mTime = (TextView) parentView.findViewById(R.id.date_time);
            this.userID = (TextView) parentView.findViewById(R.id.user_id);
            this.mAvatar = (CircleImageView) parentView.findViewById(R.id.user_avatar);
            this.viewMore = (TextView) parentView.findViewById(R.id.view_more);
            this.delete = (TextView) parentView.findViewById(R.id.delete);
        }
    }

    /**
     * Reads the current user from shared preferences on each call. Role 0 uses the
     * profile-favorite task and any other role the job-post task; both send the same request, so
     * only the task class differs.
     */
    void removeFav(int position, int favID) {
        User my = SharedPreferencesUtils.getUserFromSharedPreference(this.context);
        if(my.getRole() == 0) {
            new DeleteProfileFavouriteTask(my, favID, position).execute();
        } else {
            new DeleteJobPostFavouriteTask(my, favID, position).execute();
        }
    }

    /**
     * Runs the delete request off the main thread and changes the list only in onPostExecute,
     * which runs on the UI thread.
     */
    class DeleteProfileFavouriteTask extends AsyncTask<Void, Void, JSONObject> {
        private User user;
        private int favorite;
        private int position;

        public DeleteProfileFavouriteTask(final User user, int favorite, int position) {
            this.user = user;
            this.favorite = favorite;
            this.position = position;
        }

        @Override
        protected JSONObject doInBackground(Void... param) {
            JSONObject response = null;

            try {
                // The body is {"data": {"token": ...}}, POSTed to the URL built from the user and
                // favorite id. Any exception leaves response null.
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());
                response = HttpUtils.getJSONFromURL(context, ApiUrls.delete_my_favorites(user, favorite), new JSONObject().put("data", data), false, "POST");
            } catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // A null result, or one without a data key, counts as failure: a toast is shown and
            // the list stays unchanged.
            if (result == null || !result.has("data")) {
                Toast.makeText(context, "Error. Please try it later", Toast.LENGTH_SHORT).show();
                return;
            }
            // Looked up by id because the list may have changed since the dialog opened. If the
            // entry is already gone, nothing is removed, but the adapter still refreshes.
            int index = indexOfFav(favorite);
            if (index >= 0) {
                mItemList.remove(index);
            }
            ShortlistedCandidateAdapter.this.notifyDataSetChanged();
            // Shows the activity's placeholder once the last favorite is removed. This cast
            // requires the adapter's context to be a ShortlistedCandidatesActivity.
            if(mItemList.size() == 0) {
                ((ShortlistedCandidatesActivity)context).placeholder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same request and result handling as DeleteProfileFavouriteTask, used when the user's role is
     * not 0.
     */
    class DeleteJobPostFavouriteTask extends AsyncTask<Void, Void, JSONObject> {
        private User user;
        private int favorite;
        private int position;

        public DeleteJobPostFavouriteTask(final User user, int favorite, int position) {
            this.user = user;
            this.favorite = favorite;
            this.position = position;
        }

        @Override
        protected JSONObject doInBackground(Void... param) {
            JSONObject response = null;

            try {
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());
                response = HttpUtils.getJSONFromURL(context, ApiUrls.delete_my_favorites(user, favorite), new JSONObject().put("data", data), false, "POST");
            } catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // Failure leaves the list untouched, as in the profile task.
            if (result == null || !result.has("data")) {
                Toast.makeText(context, "Error. Please try it later", Toast.LENGTH_SHORT).show();
                return;
            }
            int index = indexOfFav(favorite);
            if (index >= 0) {
                mItemList.remove(index);
            }
            ShortlistedCandidateAdapter.this.notifyDataSetChanged();
            if(mItemList.size() == 0) {
                ((ShortlistedCandidatesActivity)context).placeholder.setVisibility(View.VISIBLE);
            }
        }
    }
}
