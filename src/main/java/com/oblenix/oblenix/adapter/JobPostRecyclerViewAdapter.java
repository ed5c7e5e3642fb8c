/*
 * Binds job posts into item_job_post cards for a RecyclerView, and the type of the host context
 * decides what each card does. In a JobPostsActivity, tapping a card or its link opens
 * UpdateJobPostItemActivity for a result. In a HelperMainActivity or SuperSearchResultActivity, it
 * opens ViewForeignJobItemActivity instead. Each bind also picks a country flag, loads the
 * poster's avatar with Picasso and sets a publish-state button that shows only after
 * setViewMyJob(true). The constructor's clickable flag decides whether a tap on the card body
 * navigates or shows a SmileyDialog.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.JobPostsActivity;
import com.oblenix.oblenix.activity.SuperSearchResultActivity;
import com.oblenix.oblenix.activity.UpdateJobPostItemActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.model.CountryAndNationality;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.JobPost;
import com.oblenix.oblenix.view.SmileyDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONArray;

public class JobPostRecyclerViewAdapter extends RecyclerView.Adapter<JobPostRecyclerViewAdapter.RecyclerViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy; it is read on every bind and size query,
     * so changes to it show once the caller notifies the adapter.
     */
    private List<? extends JobPost> mItems;
    /**
     * Context of the host screen this adapter was built for; the host checks below all read this
     * value.
     */
    public Context context;
    /**
     * When false, a tap on the card body shows a permission dialog instead of navigating; the
     * view-more link ignores this flag.
     */
    private boolean clickable = true;
    /**
     * Read only while binding, so a change made through setViewMyJob reaches cards already on
     * screen only after they are rebound.
     */
    private boolean viewMyJob = false;

    public JobPostRecyclerViewAdapter(Context context, List<? extends JobPost> mItems, boolean clickable) {
        this.context = context;
        this.mItems = mItems;
        this.clickable = clickable;
    }

    public void setViewMyJob(boolean viewMyJob) {
        this.viewMyJob = viewMyJob;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_job_post, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(JobPostRecyclerViewAdapter.RecyclerViewHolder holder, int position) {
        final JobPost jobPost = mItems.get(position);

        // Title and description share one text view joined by " - ", e.g. title "Nanny" and
        // description "Full time" show as "Nanny - Full time".
        holder.description.setText(jobPost.getTitle() + " - " + jobPost.getJob_description());
        // Viewing hosts get the view-more label; every other host, including JobPostsActivity,
        // gets the edit label.
        if ( (context instanceof HelperMainActivity || (context instanceof SuperSearchResultActivity))) {
            holder.viewMore.setText(context.getString(R.string.view_more_arrow));
        } else {
            holder.viewMore.setText(context.getString(R.string.edit_arrow));
        }
        holder.time.setText(jobPost.getLast_online_date_time_formatted());

        // The listener captures this item's jobPost, and each rebind replaces it with a listener
        // for the item the holder now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickable) {
                    // Edits use startActivityForResult with REQUEST_UPDATE_JOB_POST so the host
                    // can react when the edit screen returns; the post, a title and type 1 go
                    // along as extras.
                    if (context instanceof JobPostsActivity) {
                        Intent intent = new Intent(context, UpdateJobPostItemActivity.class);
                        intent.putExtra("title", context.getString(R.string.update_job_post));
                        intent.putExtra("type", 1);
                        intent.putExtra("job_post", jobPost);
                        ((JobPostsActivity)context).startActivityForResult(intent, JobPostsActivity.REQUEST_UPDATE_JOB_POST);
                    } else if ( (context instanceof HelperMainActivity || (context instanceof SuperSearchResultActivity))) {
                        // Viewing hosts only display the post, so no result is requested; a host
                        // that matches neither branch makes the tap do nothing.
                        Intent intent = new Intent(context, ViewForeignJobItemActivity.class);
                        intent.putExtra("job_post", jobPost);
                        context.startActivity(new Intent(intent));
                    }
                } else {
                    // Non-clickable cards show the permission message instead of opening anything.
                    SmileyDialog dialog = new SmileyDialog(context, context.getString(R.string.permission_agency_job_post_popup_info));
                    dialog.show();
                }
            }
        });

        // Every item must be a ForeignJobPost, because this cast throws ClassCastException for any
        // other JobPost subtype.
        ForeignJobPost foreignJobPost = (ForeignJobPost) jobPost;
        Log.d("12345678", String.valueOf(foreignJobPost.getCountry()));
        // cardFlag is cleared first, so a null or unmatched country shows no flag rather than the
        // flag from the item a recycled holder showed before.
        holder.cardFlag.setImageDrawable(null);
        if (foreignJobPost.getCountry() != null) {
            // Hong Kong and Singapore are matched by substring before the table lookup and use the
            // bundled hk_flag and sg_flag drawables; lowercasing both sides makes the match
            // case-insensitive.
            if (foreignJobPost.getCountry().toLowerCase().contains("hong kong")) {
                holder.cardFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.hk_flag));
            } else if (foreignJobPost.getCountry().toLowerCase().contains("singapore")) {
                holder.cardFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.sg_flag));
            } else {
                try {
                    // The country table is parsed from CountryAndNationality.data on every bind.
                    // The first entry whose lowercased countryName occurs inside the post's
                    // country wins, so an earlier entry with a shorter name can match before a
                    // longer one.
                    JSONArray obj = new JSONArray(CountryAndNationality.data);
                    for (int i = 0; i < obj.length(); i++) {
                        if ( foreignJobPost.getCountry().toLowerCase().contains(
                                obj.getJSONObject(i).getString("countryName").toLowerCase())) {
                            // flagName is resolved to a drawable id by name at run time; if no
                            // drawable has that name, getIdentifier returns 0 and the view is left
                            // without an image.
                            holder.cardFlag.setImageResource(context.getResources().getIdentifier(
                                    "drawable/" + obj.getJSONObject(i).getString("flagName").toLowerCase(),
                                    null,
                                    context.getPackageName())
                            );
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A parse or lookup failure is only printed, so the flag stays cleared.
                    e.printStackTrace();
                }
            }
        }

        // Unlike the card body, this link opens the same screens whether or not the adapter is
        // clickable.
        holder.viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (context instanceof JobPostsActivity) {
                    Intent intent = new Intent(context, UpdateJobPostItemActivity.class);
                    intent.putExtra("title", context.getString(R.string.update_job_post));
                    intent.putExtra("type", 1);
                    intent.putExtra("job_post", jobPost);
                    ((JobPostsActivity)context).startActivityForResult(intent, JobPostsActivity.REQUEST_UPDATE_JOB_POST);
                } else if ( (context instanceof HelperMainActivity || (context instanceof SuperSearchResultActivity))) {
                    Intent intent = new Intent(context, ViewForeignJobItemActivity.class);
                    intent.putExtra("job_post", jobPost);
                    context.startActivity(new Intent(intent));
                }

            }
        });

        // A null avatar URL is replaced by the string "null" so load always gets a string; if
        // loading fails, default_avatar shows, the same drawable used as the placeholder.
        Picasso.with(context)
                .load(jobPost.getUser().getAvatar() == null? "null" : jobPost.getUser().getAvatar())
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .fit()
                .centerCrop()
                .into(holder.avatar);
        // Posts whose user has role 3 show the reference number; all others show the poster's user
        // id after "@", e.g. id 42 shows "@42".
        if (jobPost.getUser().getRole() == 3) {
            holder.userID.setText(jobPost.getReference_no());
        } else {
            holder.userID.setText("@" + jobPost.getUserID() );
        }

        if (viewMyJob) {
            holder.btn.setVisibility(View.VISIBLE);
        } else {
            holder.btn.setVisibility(View.GONE);
        }
        // Text and background are set on every bind, even while the button is hidden, so a reused
        // holder never keeps the previous post's state. An is_published value of 1 gives red
        // "published"; any other value gives grey "unpublished".
        if (jobPost.getIs_published() == 1) {
            holder.btn.setText(R.string.published);
            holder.btn.setBackground(context.getResources().getDrawable(R.drawable.appmt_btn_bg_red));
        } else {
            holder.btn.setText(R.string.unpublished);
            holder.btn.setBackground(context.getResources().getDrawable(R.drawable.appmt_btn_bg_grey));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds the views of one item_job_post card, looked up once per holder so that binds need no
     * repeated findViewById calls.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView userID;
        TextView title;
        TextView time;
        TextView description;
        TextView status;
        CircleImageView avatar;
        TextView viewMore;

        Button btn;

        ImageView cardFlag;

        private RecyclerViewHolder(View itemView) {
            super(itemView);
            userID = (TextView) itemView.findViewById(R.id.user_id);
            time = (TextView) itemView.findViewById(R.id.job_time);
            description = (TextView) itemView.findViewById(R.id.job_description);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            viewMore = (TextView) itemView.findViewById(R.id.view_detail);
            btn = (Button) itemView.findViewById(R.id.btn);
            cardFlag = (ImageView) itemView.findViewById(R.id.card_flag);
        }
    }
}
