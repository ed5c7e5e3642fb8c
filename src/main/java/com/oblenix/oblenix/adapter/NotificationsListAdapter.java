/*
 * Shows Notification records as cards and turns a tap on a card into navigation. onBindViewHolder
 * builds a title from the sender's username plus a suffix chosen by the action and type, then
 * fills the description, time, avatar and admin badge, and attaches a click handler. Favorite taps
 * start an activity directly with the sender id. Forum, appointment and agency-paperwork taps read
 * the stored user and run one of three AsyncTasks. Each task sends the user's token to an endpoint
 * keyed by the notification's related id, then parses the reply on the UI thread and starts the
 * matching activity.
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

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ForumCommentActivity;
import com.oblenix.oblenix.activity.appointment.ViewAppointmentActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.activity.for_paperwork.ConfirmOrderActivity;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.model.ForumItem;
import com.oblenix.oblenix.model.Notification;
import com.oblenix.oblenix.model.Paperwork;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class NotificationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = NotificationsListAdapter.class.getSimpleName();
    /**
     * The caller's list, stored as given; a null list is reported as zero rows by getItemCount.
     */
    private List<Notification> mItemList;
    /**
     * Used to inflate cards, resolve title strings, load avatars and start activities, including
     * from the tasks' onPostExecute.
     */
    private Context context;
    /**
     * Action names are compared case-insensitively with Notification.getAction() both when binding
     * and when handling a click; the applicant-paperwork action gets no title suffix and opens
     * nothing.
     */
    private static final String favorite = "Favorite";
    private static final String forum = "Forum";
    private static final String appointment = "Appointment";
    private static final String agencyPaperworkString = "Paperwork_Sent_by_Agency";
    private static final String applicantPaperworkString = "Paperwork_Sent_by_Applicant";


    public NotificationsListAdapter(List<Notification> itemList, Context context) {

        this.mItemList = itemList;
        this.context = context;

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView adds the card itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_notification_card, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if(viewHolder instanceof RecyclerItemViewHolder){

            RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;

            // Captured as final so the click listener below acts on the notification bound here,
            // not on whatever the holder shows later.
            final Notification item = mItemList.get(position);

            // setText replaces any suffix from an earlier binding of this recycled holder, and the
            // branches below append to this text. For example, sender user1 with action Forum and
            // type 1 reads "@user1" followed by the forum comment string.
            holder.mUsername.setText("@"+item.getSender().getUsername());
            // Only favorite and forum actions get a suffix; an appointment only sets the refresh
            // flag, and paperwork actions keep the bare username.
            if(item.getAction().equalsIgnoreCase(favorite) ||item.getAction().equalsIgnoreCase(forum) ){

                if(item.getAction().equalsIgnoreCase(favorite) ){
                    // Favorite type 0 appends the profile title and type 2 the job title; any
                    // other type leaves just the username.
                    switch (item.getType()){
                        case 0:

                            holder.mUsername.setText(holder.mUsername.getText()+context.getString(R.string.notification_title_fav_profile));
                            break;
                        case 2:
                            holder.mUsername.setText(holder.mUsername.getText()+context.getString(R.string.notification_title_fav_job));
                            break;
                    }

                } else {
                    // Forum types 0 to 3 append like-post, comment, like-comment and reply titles
                    // in that order; any other type leaves the bare username.
                    switch (item.getType()){
                        case 0:

                            holder.mUsername.setText(holder.mUsername.getText()+context.getString(R.string.notification_title_forum_like_post));
                            break;
                        case 1:
                            holder.mUsername.setText(holder.mUsername.getText()+context.getString(R.string.notification_title_forum_comment));
                            break;
                        case 2:

                            holder.mUsername.setText(holder.mUsername.getText()+context.getString(R.string.notification_title_forum_like_comment));
                            break;
                        case 3:
                            holder.mUsername.setText(holder.mUsername.getText()+context.getString(R.string.notification_title_forum_reply));
                            break;

                    }

                }
            }else if(item.getAction().equalsIgnoreCase(appointment)){
                //set refresh flag so appointments are reloaded.
                Utils.REFRESH_APPOINTMENT = 1;


            }

            // Description and inserted_at are shown exactly as received, with no time formatting.
            holder.mDesc.setText(item.getDescription());
            holder.mTime.setText(item.getInserted_at());


            // Loads the sender's avatar resized to the view and center-cropped; the default avatar
            // shows while loading and if the load fails.
            Picasso.with(context)
                    .load(item.getSender().getAvatar())
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .fit()
                    .centerCrop()
                    .into(holder.mAvatar);

            // Any non-zero is_admin counts as admin. Both branches set visibility because holders
            // are recycled and would otherwise keep the badge state of an earlier row.
            User user = item.getSender();
            //if sender is admin, show admin icon.
            if (user.getIs_admin() != 0) {
                holder.adminIc.setVisibility(View.VISIBLE);
            } else {
                holder.adminIc.setVisibility(View.GONE);
            }

            // add a click listener to the button
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Favorite taps pass the sender id as user_id; favorite types other than 0 and
                    // 2 do nothing on tap.
                    if(item.getAction().equalsIgnoreCase(favorite) ){
                        if(item.getType() == 0){
                            //open the sender's job post
                            Intent intent = new Intent(context, ViewForeignJobItemActivity.class);
                            intent.putExtra("user_id", item.getSender().getId());
                            context.startActivity(intent);

                        }else  if(item.getType() == 2){
                            //open the sender's profile
                            Intent intent = new Intent(context, ViewForeignProfileActivity.class);
                            intent.putExtra("user_id", item.getSender().getId());
                            context.startActivity(intent);

                        }
                    }else if(item.getAction().equalsIgnoreCase(forum)){

                        // The logged-in user is read at click time, so the task sends the token
                        // stored at that moment; related_id names the forum post to fetch.
                        User mUser = SharedPreferencesUtils.getUserFromSharedPreference(context);
                        new GetForumPostTask(item.getRelated_id()).execute(mUser);

                    }else if(item.getAction().equalsIgnoreCase(appointment)){
                        User mUser = SharedPreferencesUtils.getUserFromSharedPreference(context);
                        // related_id is the appointment id; the task opens ViewAppointmentActivity
                        // once the reply arrives.
                        new GetAppointmentTask(item.getRelated_id()).execute(mUser);

                    }else if(item.getAction().equalsIgnoreCase(applicantPaperworkString)){
                        //nothing is opened for paperwork sent by an applicant
                    }else if(item.getAction().equalsIgnoreCase(agencyPaperworkString)){
                        // related_id is the paperwork application id; the task opens
                        // ConfirmOrderActivity with the parsed Paperwork.
                        User user = SharedPreferencesUtils.getUserFromSharedPreference(context);
                        new GetPaperworkTask(item.getRelated_id())
                                .execute(user);
                    }
                }
            });
        }

    }
    @Override
    public int getItemCount() {

        // Null-safe count, so a null list shows an empty view instead of failing.
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Looks up the card's six child views once per inflated card so binding does not repeat
     * findViewById.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder{

        CircleImageView mAvatar;
        TextView mUsername;
        TextView mTime;
        TextView mDesc;
        private ImageView adminIc;
        CardView mBtn;

        public RecyclerItemViewHolder(View parent){
            super(parent);
            // The whole card is the click target that onBindViewHolder wires up.
            mBtn = (CardView) parent.findViewById(R.id.btn_click);
            mDesc = (TextView) parent.findViewById(R.id.desc_text);
            mUsername = (TextView)parent.findViewById(R.id.user_id);
            mAvatar = (CircleImageView)parent.findViewById(R.id.user_avatar);
            mTime = (TextView)parent.findViewById(R.id.date_time);
            this.adminIc = (ImageView) parent.findViewById(R.id.admin_ic);

        }
    }

    /**
     * Fetches one forum post off the UI thread and opens ForumCommentActivity with it. A failed
     * request or a reply without a data key opens nothing and leaves only a log entry.
     */
    class  GetForumPostTask extends AsyncTask<User, Void, JSONObject> {

        /**
         * The forum post id, appended to the endpoint path, so id 42 requests forum_posts/42.
         */
        int post;
        public GetForumPostTask(int id){
            this.post = id;
        };

        @Override
        protected JSONObject doInBackground(User... params) {
            Log.d(TAG,"GetForumPostTask");
            JSONObject data = null;
            try {
                JSONObject param = new JSONObject();
                // The token is the only body field; params[0] is the user passed to execute.
                param.put("token", params[0].getToken());

                String request_url = "https://api.service-host.example/api/forum_posts/" + post;
                // Any exception, including one from a null user, is logged and leaves data null,
                // which onPostExecute treats as nothing to show.
                data = HttpUtils.getJSONFromURL(context,request_url, param,false,"POST");

            } catch (Exception e) {
                Log.e(TAG, "GetForumPostTask request failed", e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONObject data) {

            // Runs on the UI thread, so starting the activity from here is allowed; it proceeds
            // only when the reply has a data member.
            if(data != null && data.has("data")){
                Log.d(TAG,"got notification: "+data.toString());

                try{
                    JSONObject itemObj = data.optJSONObject("data");

                    Log.d(TAG,"data:"+itemObj.toString());

                    Intent intent = new Intent(context, ForumCommentActivity.class);
                    // Every field is read with getInt or getString, which throw on a missing key.
                    // The catch then logs it and the activity is never started, rather than
                    // starting with partial extras.
                    intent.putExtra("postID", itemObj.getInt("id"));
                    intent.putExtra("user_name", itemObj.getJSONObject("user").getString("username"));
                    intent.putExtra("user_avatar", itemObj.getJSONObject("user").getString("avatar"));
                    intent.putExtra("created_at", itemObj.getString("created_at"));
                    intent.putExtra("content", itemObj.getString("content"));
                    intent.putExtra("no_support", itemObj.getInt("like_count"));
                    intent.putExtra("no_comments", itemObj.getInt("comment_count"));
                    intent.putExtra("is_liked", itemObj.getInt("is_liked"));
                    intent.putExtra("user_id", itemObj.getJSONObject("user").getInt("id"));

                    // The same post is also passed as a ForumItem, with a User holding only id,
                    // avatar and username, alongside the separate extras above.
                    ForumItem item = new ForumItem();
                    item.setComment_count(itemObj.getInt("comment_count"));
                    item.setLike_count(itemObj.getInt("like_count"));
                    item.setIs_liked(itemObj.getInt("is_liked"));
                    item.setContent(itemObj.getString("content"));
                    item.setCreated_at(itemObj.getString("created_at"));
                    item.setId(itemObj.getInt("id"));

                    User u = new User();
                    u.setId(itemObj.getJSONObject("user").getInt("id"));
                    u.setAvatar(itemObj.getJSONObject("user").getString("avatar"));
                    u.setUsername(itemObj.getJSONObject("user").getString("username"));

                    item.setUser(u);

                    intent.putExtra("item", item);
                    Log.d(TAG,"Start Activity");

                    context.startActivity(intent);

                } catch (Exception e){
                    Log.e(TAG, "GetForumPostTask parse failed", e);
                }

                }


        }

    }
    /**
     * Uses the same token-in-POST request as the forum task, for an appointment id, and opens
     * ViewAppointmentActivity with the result.
     */
    class  GetAppointmentTask extends AsyncTask<User, Void, JSONObject> {

        int id;
        public GetAppointmentTask(int id){
            this.id = id;
        };

        @Override
        protected JSONObject doInBackground(User... params) {
            Log.d(TAG,"GetForumPostTask");
            JSONObject data = null;
            try {
                JSONObject param = new JSONObject();
                param.put("token", params[0].getToken());

                String request_url = "https://api.service-host.example/api/appointments/" + id;
                data = HttpUtils.getJSONFromURL(context,request_url, param,false,"POST");

            } catch (Exception e) {
                Log.e(TAG, "GetAppointmentTask request failed", e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONObject data) {

            if(data != null && data.has("data")){
                Log.d(TAG,"got notification: "+data.toString());

                try{
                    // itemObj is used only for logging. If data is not an object, optJSONObject
                    // returns null and the toString call throws into the catch below.
                    JSONObject itemObj = data.optJSONObject("data");

                    Log.d(TAG,"data:"+itemObj.toString());


                    // The data member is turned back into a JSON string and mapped onto
                    // AppointmentData by Gson field names. Any exception here ends in the catch,
                    // and no activity opens.
                    AppointmentData curAppointment = new Gson().fromJson(data.optString("data").toString(), AppointmentData.class);

                    Intent newIntent = new Intent(context, ViewAppointmentActivity.class);
                    newIntent.putExtra("appointment", curAppointment);
                    context.startActivity(newIntent);

                } catch (Exception e){

                }


            }


        }

    }
    /**
     * Uses the same token-in-POST request for a paperwork application id and opens
     * ConfirmOrderActivity with the reply parsed into Paperwork.
     */
    class  GetPaperworkTask extends AsyncTask<User, Void, JSONObject> {

        int id;
        public GetPaperworkTask(int id){
            this.id = id;
        };

        @Override
        protected JSONObject doInBackground(User... params) {
            Log.d(TAG,"GetPaperworkTask");
            JSONObject data = null;
            try {
                JSONObject param = new JSONObject();
                param.put("token", params[0].getToken());
                Log.d(TAG,"id: "+id);
                String request_url = "https://api.service-host.example/api/paperwork_applications/" + id;
                // Exceptions are not logged here; data stays null and onPostExecute logs "null".
                data = HttpUtils.getJSONFromURL(context,request_url, param,false,"POST");

            } catch (Exception e) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONObject data) {

            // Logs the raw reply, or the word null, before checking it, so a failed fetch is
            // visible in the log.
            if(data != null){
                Log.d(TAG,data.toString());
            }else {
                Log.d(TAG,"null");
            }
            if(data != null && data.has("data")){
                Log.d(TAG,"got paperwork: "+data.toString());

                try{
                    JSONObject itemObj = data.optJSONObject("data");

                    Log.d(TAG,"data:"+itemObj.toString());


                    // Gson maps the data member onto Paperwork by field names; any parse error
                    // ends in the catch without opening the activity.
                    Paperwork curPaperwork = new Gson().fromJson(data.optString("data").toString(), Paperwork.class);

                    Intent newIntent = new Intent(context, ConfirmOrderActivity.class);
                    newIntent.putExtra("paperwork", curPaperwork);
                    context.startActivity(newIntent);

                } catch (Exception e){

                }


            }


        }

    }

}
