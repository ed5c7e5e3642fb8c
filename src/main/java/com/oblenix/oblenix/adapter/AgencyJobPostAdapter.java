/*
 * Feeds a RecyclerView with a header, a run of foreign job post cards and an optional load-more
 * footer. getItemViewType makes position 0 the header and, while hasFooter is true, the last
 * position the footer, and onBindViewHolder fills each kind by its holder class. The header holds
 * a six-column grid of agency logos from agencyList and a banner read from the stored
 * "promot_config" preference. Tapping the header card runs GetUserToConversationTask, which
 * fetches a user off the main thread and then opens ConversationActivity with it. Item cards open
 * ViewForeignJobItemActivity, or show a SmileyDialog instead when clickable is false.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.AgencyLogo;
import com.oblenix.oblenix.model.CountryAndNationality;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.JobPost;
import com.oblenix.oblenix.model.PromotConfig;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.SmileyDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgencyJobPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AgencyJobPostAdapter.class.getSimpleName();
    /**
     * Every element that reaches an item row is cast to ForeignJobPost in onBindViewHolder, so any
     * other JobPost subtype at those positions throws ClassCastException.
     */
    private List<? extends JobPost> mItems;
    /**
     * When false, tapping an item card shows the permission popup instead of opening the job post.
     */
    private boolean clickable = true;

    private int lastPosition = -1;

    /**
     * The Context passed to the constructor; the inner holders and tasks read it from here.
     */
    public Context context;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_HEADER = 3;
    /**
     * hasFooter changes the count (one extra slot), while hiddenFooter only hides the footer view
     * and keeps its slot counted.
     */
    private boolean hasFooter = true;
    private boolean hiddenFooter = false;

    /**
     * Replaced by the constructor argument, so this empty list is only seen if the field is read
     * before construction finishes.
     */
    private List<AgencyLogo> agencyList = new ArrayList<>();
    private AgencyLogoAdapter agencyLogoAdapter;

    public AgencyJobPostAdapter(Context context, List<? extends JobPost> items, boolean clickable , List<AgencyLogo> agencyList) {
        this.context = context;
        this.mItems = items;
        this.agencyList = agencyList;
        // This instance serves only until the header is first bound, since each header bind builds
        // a fresh one from agencyList.
        agencyLogoAdapter = new AgencyLogoAdapter(agencyList, context);
        this.clickable = clickable;
    }

    public boolean isHasFooter() {
        return hasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    /**
     * Takes effect the next time the footer is bound; nothing here notifies the RecyclerView.
     */
    public void hideFooter(boolean b) {
        hiddenFooter = b;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_agency_job_post, parent, false);
            holder = new RecyclerViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.footer_load_more, parent, false);
            holder = new FooterViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_agency_job_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            // getItemViewType returns only the three constants, so this is reached only if that
            // method and this switch fall out of step.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof RecyclerViewHolder) {
            final RecyclerViewHolder holder = (RecyclerViewHolder) viewHolder;
            // The position is used directly as the index into mItems: position 0 is the header, over
            // the placeholder that AgencyListFragment keeps at mItems.get(0), and the footer sits at
            // mItems.size().
            final JobPost jobPost = mItems.get(position);
            holder.description.setText(jobPost.getTitle() + " - " + jobPost.getJob_description());
            holder.time.setText(jobPost.getLast_online_date_time_formatted());

            ForeignJobPost foreignJobPost = (ForeignJobPost) jobPost;

            // Hidden on every bind, so a recycled holder never keeps a visible training fee line.
            holder.trainingFeeText.setVisibility(View.GONE);

            // Hong Kong and Singapore use bundled flags. Any other country is matched by substring
            // against the countryName entries in CountryAndNationality.data, and the first match
            // supplies a drawable name from its flagName. A country with no match shows no flag.
            holder.cardFlag.setImageDrawable(null);
            if (foreignJobPost.getCountry() != null) {
                if (foreignJobPost.getCountry().toLowerCase().contains("hong kong")) {
                    // "hong kong" and "singapore" are tested before the JSON list, so a country
                    // string such as "Hong Kong SAR" always gets the bundled flag.
                    holder.cardFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.hk_flag));
                } else if (foreignJobPost.getCountry().toLowerCase().contains("singapore")) {
                    holder.cardFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.sg_flag));
                } else {
                    try {
                        // The JSON is parsed again on every bind; a parse error or a missing key
                        // is caught below and leaves the flag cleared.
                        JSONArray jsonArray = new JSONArray(CountryAndNationality.data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (foreignJobPost.getCountry().toLowerCase().contains(jsonArray.getJSONObject(i).getString("countryName").toLowerCase())) {
                                // getIdentifier yields 0 when no drawable has that name, so an
                                // entry whose flagName has no matching drawable sets resource 0.
                                int resId = context.getResources().getIdentifier("drawable/" + jsonArray.getJSONObject(i).getString("flagName").toLowerCase(), null, context.getPackageName());
                                holder.cardFlag.setImageResource(resId);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The listener is set again on each bind and captures the final jobPost, so a recycled
            // holder opens the post it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (clickable) {
                        Intent mIntent = new Intent(context, ViewForeignJobItemActivity.class);
                        mIntent.putExtra("job_post", jobPost);
                        // Starts a copy of mIntent, which carries the same component and the
                        // job_post extra.
                        context.startActivity(new Intent(mIntent));
                    } else {
                        SmileyDialog smileyDialog = new SmileyDialog(context, context.getString(R.string.permission_agency_job_post_popup_info));
                        smileyDialog.show();
                    }
                }
            });

            // A null avatar is passed as the literal string "null"; default_avatar serves as both
            // placeholder and error image.
            Picasso.with(context)
                    .load(jobPost.getUser().getAvatar() == null ? "null" : jobPost.getUser().getAvatar())
                    .error(R.drawable.default_avatar)
                    .placeholder(R.drawable.default_avatar)
                    .fit()
                    .centerCrop()
                    .into(holder.avatar);

            if (((ForeignJobPost) jobPost).getCountry() != null) {
                if (((ForeignJobPost) jobPost).getCountry().toLowerCase().contains("hong kong")) {
                    holder.cardFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.hk_flag));
                } else if (((ForeignJobPost) jobPost).getCountry().toLowerCase().contains("singapore")) {
                    holder.cardFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.sg_flag));
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(CountryAndNationality.data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (((ForeignJobPost) jobPost).getCountry().toLowerCase().contains(jsonArray.getJSONObject(i).getString("countryName").toLowerCase())) {
                                int resId = context.getResources().getIdentifier("drawable/" + jsonArray.getJSONObject(i).getString("flagName").toLowerCase(), null, context.getPackageName());
                                holder.cardFlag.setImageResource(resId);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (((ForeignJobPost) jobPost).getName() != null) {
                holder.userID.setText(((ForeignJobPost) jobPost).getName());
            } else {
                holder.userID.setText(jobPost.getUser().getFirst_name() + " " + jobPost.getUser().getLast_name());
            }

            holder.userID.setText(jobPost.getReference_no());

            if (((ForeignJobPost) jobPost).getLocation() != null) {
                // A null location shows "-" so the recycled TextView never keeps the previous
                // card's text.
                holder.location.setText(((ForeignJobPost) jobPost).getLocation());
            } else {
                holder.location.setText("-");
            }

            if (((ForeignJobPost) jobPost).getLicence_no() != null) {
                // The license line always starts with the license_num string; a missing number
                // leaves " - " after it.
                holder.license.setText(context.getString(R.string.license_num) + " " +((ForeignJobPost) jobPost).getLicence_no());
            } else {
                holder.license.setText(context.getString(R.string.license_num) + " - ");
            }

        } else if (viewHolder instanceof FooterViewHolder) {
            // The footer is stretched to the full screen width on every bind, whatever width its
            // layout gave it.
            viewHolder.itemView.getLayoutParams().width = Utils.getScreenWidth();
            // An empty list hides the footer whatever hideFooter set.
            if (mItems.size() == 0) {
                viewHolder.itemView.setVisibility(View.GONE);
            } else {
                if (hiddenFooter) {
                    viewHolder.itemView.setVisibility(View.GONE);
                } else {
                    viewHolder.itemView.setVisibility(View.VISIBLE);
                }
            }
        } else {

            // Rebuilt on each header bind so the logo grid reflects the current contents of
            // agencyList.
            agencyLogoAdapter = new AgencyLogoAdapter(agencyList, context);
            agencyLogoAdapter.notifyDataSetChanged();

            ((HeaderViewHolder) viewHolder).recyclerView.setAdapter(agencyLogoAdapter);
            Log.d(TAG, "size: " + agencyList.size());

            ((HeaderViewHolder) viewHolder).cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When Utils.checkNeedsLogin reports true the tap stops here and no request is
                    // made.
                    if (Utils.checkNeedsLogin(context)) {
                        return;
                    }
                    new GetUserToConversationTask(10).execute();
                }
            });

            // Refreshes the banner image and text on every header bind.
            updateBanner((HeaderViewHolder) viewHolder);

        }
    }

    private void updateBanner(HeaderViewHolder headerViewHolder) {
        // With no stored config nothing is changed, so the header keeps what its layout or an
        // earlier bind left in it.
        if (SharedPreferencesUtils.getStringPref(context, "promot_config") != null) {
            PromotConfig promotConfig = new Gson().fromJson(SharedPreferencesUtils.getStringPref(context, "promot_config"), PromotConfig.class);
            // The language code is matched by substring, so any code containing "in" selects the
            // _in banner fields, otherwise the _en ones are used.
            boolean isLangIndo = Locale.getDefault().getLanguage().contains("in");
            if (isLangIndo) {
                Picasso.with(context)
                        .load(promotConfig.h_banner_url_in == null ? "null" : promotConfig.h_banner_url_in)
                        .placeholder(R.mipmap.header_place_holder)
                        .error(R.mipmap.header_place_holder)
                        .resize(Utils.getScreenWidth(), (int) (Utils.getScreenWidth() / 1.70))
                        .centerCrop()
                        .into(headerViewHolder.image);
                headerViewHolder.text.setText(promotConfig.h_banner_text_in);
            } else {
                Picasso.with(context)
                        .load(promotConfig.h_banner_url_en == null ? "null" : promotConfig.h_banner_url_en)
                        .placeholder(R.mipmap.header_place_holder)
                        .error(R.mipmap.header_place_holder)
                        .resize(Utils.getScreenWidth(), (int) (Utils.getScreenWidth() / 1.70))
                        .centerCrop()
                        .into(headerViewHolder.image);
                headerViewHolder.text.setText(promotConfig.h_banner_text_en);
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 even when hasFooter is true; otherwise the footer adds one, so 5
        // posts give a count of 6.
        int count = 0;
        if (hasFooter) {
            count = mItems == null ? 0 : mItems.size() + 1;
        } else {
            count = mItems == null ? 0 : mItems.size();
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = TYPE_ITEM;

        // With 6 rows and a footer, position 0 is the header, 5 the footer and 1 to 4 items;
        // position 0 is tested first, so with a single row it is the header, never the footer.
        if (hasFooter) {
            if (position == 0) viewType = TYPE_HEADER;
            else if (position == getItemCount() - 1) viewType = TYPE_FOOTER;
        } else {
            if (position == 0) viewType = TYPE_HEADER;
        }
        return viewType;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView userID, time, description, viewMore, title, status, location, license, trainingFeeText;
        CircleImageView avatar;
        ImageView cardFlag;

        private RecyclerViewHolder(View view) {
            super(view);

            userID = (TextView) view.findViewById(R.id.user_id);
            time = (TextView) view.findViewById(R.id.job_time);
            description = (TextView) view.findViewById(R.id.job_description);
            avatar = (CircleImageView) view.findViewById(R.id.avatar);
            viewMore = (TextView) view.findViewById(R.id.view_detail);
            location = (TextView) view.findViewById(R.id.location);
            license = (TextView) view.findViewById(R.id.license_no);
            cardFlag = (ImageView) view.findViewById(R.id.card_flag);
            trainingFeeText = (TextView) view.findViewById(R.id.training_fee_text);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public FooterViewHolder(View view) {
            super(view);
            itemView = view;
        }

        public void clearAnimation() {
            itemView.clearAnimation();
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        ImageView image;
        CardView cardView;
        TextView text;

        public HeaderViewHolder(View view) {
            super(view);

            cardView = (CardView) view.findViewById(R.id.card_view);
            image = (ImageView) view.findViewById(R.id.image);
            text = (TextView) view.findViewById(R.id.text);

            this.recyclerView = (RecyclerView) view.findViewById(R.id.agency_recycler_view);

            // Six columns, matching the spanCount handed to the spacing decoration below.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 6));

            int spanCount = 6;
            float spacingDp = 6; // for both horizontal and vertical
            // Converts 6 dp to pixels for the current density; at density 3.0 that is 18.0, and
            // the int cast below truncates any fraction.
            float spacingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics());
            int spacing = (int) spacingPixels;

            boolean includeEdge = true;

            // Added once per holder in its constructor, so rebinding the header does not stack
            // extra decorations.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        }
    }

    /**
     * Runs the fetch in doInBackground and handles the reply in onPostExecute on the main thread,
     * where showing a Toast or starting an activity is allowed.
     */
    class GetUserToConversationTask extends AsyncTask<Integer, Void, JSONObject> {

        private int uid;

        public GetUserToConversationTask(int uid) {
            this.uid = uid;
        }

        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject response = null;
            Log.d("Utils", "fetch user");
            try {
                String token = SharedPreferencesUtils.getToken(context);
                // The stored token is sent as the POST body under "token".
                response = HttpUtils.getJSONFromURL(context, ApiUrls.fetch_user(uid), new JSONObject().put("token", token), false, "POST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                // optString returns "" for an absent key, so the checks run in order: a non-empty
                // "error" wins, then a "data" object, then a non-empty "network_error"; a reply
                // with none of these is ignored.
                if (!jsonObject.optString("error").isEmpty()) {

                    Toast.makeText(context, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data") != null) {
                    Log.d(TAG, "get user success");
                    // The "data" object is turned into a User with Gson and handed to
                    // ConversationActivity as the "receiver" extra.
                    User user = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), User.class);

                    Intent intent = new Intent(context, ConversationActivity.class);
                    intent.putExtra("receiver", user);
                    context.startActivity(intent);
                } else if (!jsonObject.optString("network_error").isEmpty()) {

                    Toast.makeText(context, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();

                }
            }
        }
    }

}
