/*
 * Fills a RecyclerView with profile cards, framed by an optional filter and banner header at
 * adapter position 0 and an optional load-more footer after the last row. The header does not add
 * a slot: index 0 of mItemList is reserved for it, so the list must start with a placeholder entry
 * whenever isDiscount is false. The footer, by contrast, adds one slot to the count. Tapping a
 * header chip updates the owning AgencyListFragment's addedTags, then FilterAgencyHelperTask posts
 * the tags to the server and rebuilds mItemList from the reply. The bound header holder is kept in
 * hvh so clearFilters and updateChipCloud can later resync the chips without rebinding.
 */
package com.oblenix.oblenix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.AgencyDiscountListActivity;
import com.oblenix.oblenix.activity.for_employer.AgencyListFragment;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.model.CountryAndNationality;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.PromotConfig;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;
import fisk.chipcloud.ChipDeletedListener;
import fisk.chipcloud.ChipListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgencyHelperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = AgencyHelperAdapter.class.getSimpleName();
    private Context context;
    // ensures we don't replay the animation
    private int lastPosition = -1;

    /**
     * Adds one slot to getItemCount for the footer; when false, no footer position exists at all.
     */
    private boolean hasFooter = true;
    /**
     * Keeps the footer slot counted but binds it as GONE; the filter task sets it when a page
     * comes back shorter than Utils.LOAD_MORE_NUMBER.
     */
    private boolean hiddenFooter = false;

    /**
     * When true, position 0 is bound as an ordinary item instead of the header.
     */
    private boolean isDiscount = false;
    private boolean isRefresh = false;

    /**
     * Shared with the caller: the constructor stores the reference, so the filter task's clear and
     * refill change the caller's list too.
     */
    private List<ForeignUserWithProfile> mItemList;

    /**
     * Last header holder bound; null until the header is first shown, which makes clearFilters and
     * updateChipCloud do nothing until then.
     */
    private HeaderViewHolder hvh;

    /**
     * Chip handling casts this to AgencyListFragment to read and edit addedTags.
     */
    private Fragment myFragment;
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public final static int TYPE_ITEM = 1;
    public final static int TYPE_FOOTER = 2;
    public final static int TYPE_HEADER = 3;

    public AgencyHelperAdapter(List<ForeignUserWithProfile> mItemList, Context context, boolean isDiscount) {
        this.mItemList = mItemList;
        this.context = context;
        this.isDiscount = isDiscount;
    }

    /**
     * Must be given the owning AgencyListFragment before a header chip is toggled or
     * updateChipCloud runs, since both reach addedTags through a cast of this field.
     */
    public void setFragment(Fragment frag){
        this.myFragment = frag;
    }

    public boolean isHasFooter() {
        return hasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    /**
     * Only changes the flag; the footer's visibility is applied on its next bind, such as after
     * notifyDataSetChanged.
     */
    public void hideFooter(boolean hide){
        this.hiddenFooter = hide;
    }

    /**
     * Inflates the layout for one of the three view types; any other value throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.item_agency_helper, parent, false);
            holder = new RecyclerItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(context).inflate(R.layout.footer_load_more, parent, false);
            holder = new FooterViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(context).inflate(R.layout.item_agency_profile_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    /**
     * Binds by holder class rather than view type: item cards, the footer's visibility, or the
     * header banner and its click handlers.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof RecyclerItemViewHolder) {
            RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
            // Uses the adapter position directly as the list index, so when the header is shown
            // the entry at index 0 is its placeholder and never reaches this branch.
            final ForeignUserWithProfile item = (ForeignUserWithProfile) mItemList.get(position);

            final User user = item.getUser();
            final ForeignProfile profile = item.getProfile();

            String avatarUrl;


            // A missing user or role 3 shows the profile's reference number and first photo and
            // hides the agency badge; otherwise the username and user avatar are shown with the
            // badge.
            if (user == null || user.getRole() == 3) {
                holder.mName.setText(profile.getReference_no());
                if (item.getProfile().getPhoto_1() == null)
                    avatarUrl = "null";
                else
                    avatarUrl = item.getProfile().getPhoto_1();
                holder.agencyAvatar.setVisibility(View.GONE);
            } else {
                holder.mName.setText(user.getUsername());
                holder.agencyAvatar.setVisibility(View.VISIBLE);
                if (user.getAvatar() == null)
                    avatarUrl = "null";
                else
                    avatarUrl = user.getAvatar();
            }

            // Resized to a square one fifth of the screen width, e.g. 1080 px wide gives 216 x
            // 216, then center-cropped; placeholder and error use one image, so a missing photo
            // and a failed load look the same.
            Picasso.with(context)
                    .load(avatarUrl)
                    .placeholder(R.mipmap.place_holder)
                    .error(R.mipmap.place_holder)
                    .resize(Utils.getScreenWidth() / 5, Utils.getScreenWidth() / 5)
                    .centerCrop()
                    .into(holder.mAvatar);

            // Explicitly cleared when absent because holders are reused and would otherwise keep
            // the previous card's text.
            if (profile.getLast_online_date_time_formatted() != null)
                holder.lastOnline.setText(profile.getLast_online_date_time_formatted());
            else
                holder.lastOnline.setText("");

            // load video icon
            if (profile.getVideo_url() != null && !profile.getVideo_url().isEmpty()) {
                holder.videoBtn.setVisibility(View.VISIBLE);
            } else {
                holder.videoBtn.setVisibility(View.INVISIBLE);
            }

            // contract_status is used as an index into contract_status_options; an index outside
            // the array throws and is caught, falling back to the not-provided text.
            try {
                holder.mContractType.setText(context.getString(R.string.contract_type_colon) + context.getResources().getStringArray(R.array.contract_status_options)[(profile.getContract_status())]);
            } catch (Exception E) {
                holder.mContractType.setText(context.getString(R.string.contract_type_colon) + context.getString(R.string.main_not_provided));
            }
            if (profile.getCurrent_location() != null)
                holder.mCurrentLocation.setText(profile.getCurrent_location());
            else
                holder.mCurrentLocation.setText(context.getString(R.string.main_not_provided));

            //load price
            if (profile.getA_service_price() >= 0) {
                // Zero is shown as a price; only negative values show N/A.
                holder.mPrice.setText(context.getString(R.string.full_premium_colon) + profile.getA_service_price() + " " + profile.getA_price_currency());
            } else {
                holder.mPrice.setText(context.getString(R.string.full_premium_colon) + "N/A");
            }

            holder.mJobDesc.setText(profile.getSelf_introduction());

            // Cleared first so a recycled card does not keep the previous profile's flag when
            // nothing below matches.
            holder.card_flag.setImageDrawable(null);
            if (profile.getNationality() != null) {
                if (profile.getNationality().toLowerCase().contains("filipino")) {
                    holder.card_flag.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_flag));
                } else if (profile.getNationality().toLowerCase().contains("indonesian")) {
                    holder.card_flag.setImageDrawable(context.getResources().getDrawable(R.drawable.id_flag));
                } else {
                    try {
                        // For other nationalities, each entry of CountryAndNationality.data is
                        // tested in order and the first whose nationality appears,
                        // case-insensitively, inside the profile's nationality text wins.
                        JSONArray countries = new JSONArray(CountryAndNationality.data);
                        for (int i = 0; i < countries.length(); i++) {

                            if (profile.getNationality().toLowerCase().contains(countries.getJSONObject(i).getString("nationality").toLowerCase())) {
                                // The flag is found by resource name at runtime, so the lowercased
                                // flagName must match a drawable's file name.
                                holder.card_flag.setImageResource(context.getResources().getIdentifier("drawable/" + countries.getJSONObject(i).getString("flagName").toLowerCase(), null, context.getPackageName()));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Opens the full profile with the whole item as an extra; context is cast to Activity
            // here, so the adapter needs an Activity context for the click to work.
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Users with role 1 get no detail screen, while a null current user still
                    // does; the two branches below launch the same activity with the same extra.
                    User current_user = SharedPreferencesUtils.getUserFromSharedPreference(context);

                    //do not show detailed view for helper user.
                    if (current_user == null || current_user.getRole() != 1) {

                        // if it's from agency list.
                        if (item.getUser() != null && item.getUser().getRole() == 3) {
                            // user is agency
                            Intent intent = new Intent(context, ViewForeignProfileActivity.class);
                            intent.putExtra("profile", item);
                            Log.e("item", "item id = " + item.getProfile().getId());
                            ((Activity) context).startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, ViewForeignProfileActivity.class);
                            intent.putExtra("profile", item);
                            Log.e("item", "item id = " + item.getProfile().getId());
                            ((Activity) context).startActivity(intent);
                        }
                    }
                }
            });

            // Here you apply the animation when the view is bound
            if(position > 5) {
                // The first six positions are never animated, so the cards visible on first load
                // appear without sliding.
                setAnimation(holder.itemView, position);
            }

        } else if (viewHolder instanceof FooterViewHolder) {
            // Forces the footer to full screen width regardless of the inflated layout params.
            viewHolder.itemView.getLayoutParams().width = Utils.getScreenWidth();

            // An empty list or the hidden flag collapses the footer; only a visible footer slides
            // in.
            if (mItemList.size() == 0) {
                viewHolder.itemView.setVisibility(View.GONE);
            } else if (hiddenFooter) {
                viewHolder.itemView.setVisibility(View.GONE);
            } else {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                setAnimation(viewHolder.itemView, position);
            }

        } else if (viewHolder instanceof HeaderViewHolder) {
            // Remembered so later chip sync calls reach this header.
            hvh = (HeaderViewHolder) viewHolder;
            updateBanner(hvh);

            ((HeaderViewHolder) viewHolder).image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the banner image and its card open the discount list.
                    Intent intent = new Intent(context, AgencyDiscountListActivity.class);
                    context.startActivity(intent);
                }
            });
            ((HeaderViewHolder) viewHolder).cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AgencyDiscountListActivity.class);
                    context.startActivity(intent);
                }
            });
            ((HeaderViewHolder) viewHolder).more_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast sits in a try so a fragment of another type only logs instead of
                    // crashing.
                    if (myFragment != null) {
                        try {
                            ((AgencyListFragment) myFragment).toggleFilterView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } else if (viewHolder instanceof HeaderDiscountViewHolder) {

        }
    }

    /**
     * Shows the promotion banner described by the JSON stored under "promot_config"; with nothing
     * stored the header keeps its current image and text.
     */
    private void updateBanner(HeaderViewHolder headerViewHolder){
        if (SharedPreferencesUtils.getStringPref(context, "promot_config") != null) {
            PromotConfig config = new Gson().fromJson(SharedPreferencesUtils.getStringPref(context, "promot_config"), PromotConfig.class);
            String currentLang = Locale.getDefault().getLanguage();
            boolean showChinese = false;
            // Any default language code containing "zh" picks the Chinese banner and text; every
            // other language gets the English ones.
            if (currentLang.contains("zh")) {   // chinese
                showChinese = true;
            }
            if (showChinese) {
                // Banner height is screen width divided by 1.7 and truncated, e.g. 1080 px wide
                // gives 635 px high.
                Picasso.with(context)
                        .load(config.e_banner_url_zh == null ? "null" : config.e_banner_url_zh)
                        .placeholder(R.mipmap.header_place_holder)
                        .error(R.mipmap.header_place_holder)
                        .resize(Utils.getScreenWidth(), (int) (Utils.getScreenWidth() / 1.7))
                        .centerCrop()
                        .into(headerViewHolder.image);
                headerViewHolder.text.setText(config.e_banner_text_zh);
            } else {    // english
                Picasso.with(context)
                        .load(config.e_banner_url_en == null ? "null" : config.e_banner_url_en)
                        .placeholder(R.mipmap.header_place_holder)
                        .error(R.mipmap.header_place_holder)
                        .resize(Utils.getScreenWidth(), (int) (Utils.getScreenWidth() / 1.7))
                        .centerCrop()
                        .into(headerViewHolder.image);
                headerViewHolder.text.setText(config.e_banner_text_en);
            }
        }
    }

    /**
     * The footer, when enabled, is one slot past the list; a null list yields zero even with a
     * footer.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (hasFooter) {
            // Add extra view to show the footer view
            count = (mItemList != null ? mItemList.size() + 1 : 0);
        } else {
            count = (mItemList != null ? mItemList.size() : 0);
        }
        return count;
    }

    /**
     * Footer is checked before header, so with a footer and an empty list the only position, 0, is
     * the footer. Example: 3 list entries with a footer give 4 positions: 0 header, 1 and 2 items,
     * 3 footer.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if (hasFooter) {
            // Add extra view to show the footer view
            if (position == getItemCount() - 1) {
                type = TYPE_FOOTER;
            } else if (position == 0 && !isDiscount) {
                type = TYPE_HEADER;
            }
        } else {
            if (position == 0 && !isDiscount) {
                type = TYPE_HEADER;
            }
        }

        return type;
    }

    /**
     * lastPosition is never lowered in this class, so scrolling back up never replays the
     * slide-in, even after the list is refilled.
     */
    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Stops a still-running slide-in when a card or footer leaves the screen, so the recycled view
     * starts without it.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        if (holder instanceof RecyclerItemViewHolder) {
            ((RecyclerItemViewHolder) holder).clearAnimation();
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).clearAnimation();
        }
    }

    /**
     * Unchecks every chip in the header cloud and hides the extra-filter indicator without
     * starting a filter request.
     */
    public void clearFilters() {
        if (hvh != null) {
            try {
                // Detaching the listener keeps each deselect from firing chipCheckedChange, which
                // would edit addedTags and start one filter task per chip; the listener is
                // reattached afterwards.
                hvh.cloud.setListener(null);
                int size = hvh.tags.size();
                for (int i = 0; i < size; i++) {
                    hvh.cloud.deselectIndex(i);
                }
                hvh.more_filter_enabled.setVisibility(View.GONE);
                hvh.cloud.setListener(hvh.chipListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a filter request using the current time as the last-online value; the chip listener
     * builds the same tags parameter as labels each followed by "; ".
     */
    public void runFilterTask(String tags) {
        FilterAgencyHelperTask filterAgencyHelperTask = new FilterAgencyHelperTask(null, tags);
        filterAgencyHelperTask.execute();
    }

    /**
     * Holds the banner, its text and a chip cloud of default filter tags; the listener defined
     * here turns chip taps into a filter request.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        CardView cardView;

        FlexboxLayout flexboxLayout;

        /**
         * Number of leading chips updateChipCloud treats as the header's own tags.
         */
        public static final int FILTER_TAGS_NUM = 3;
        public ChipCloud cloud;
        /**
         * Labels of the chips in this cloud, in chip order; a deleted chip's label is removed at
         * the same index.
         */
        private ArrayList<String> tags;
        ChipCloudConfig config;

        View more_filter;

        /**
         * Shown when addedTags holds any tag that is not one of this header's chips.
         */
        ImageView more_filter_enabled;

        /**
         * Kept as a field so clearFilters and updateChipCloud can detach it and put it back.
         */
        public ChipListener chipListener;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            text = (TextView) itemView.findViewById(R.id.text);
            cardView = (CardView) itemView.findViewById(R.id.card_view);

            flexboxLayout = (FlexboxLayout) itemView.findViewById(R.id.flex_layout);

            more_filter = itemView.findViewById(R.id.more_filter);
            more_filter_enabled = (ImageView) itemView.findViewById(R.id.more_filter_enabled);

            config = new ChipCloudConfig()
                    .checkedChipColor(context.getResources().getColor(R.color.darkThemeColor))
                    .checkedTextColor(context.getResources().getColor(R.color.colorPrimary))
                    .uncheckedChipColor(context.getResources().getColor(R.color.gray))
                    .uncheckedTextColor(Color.BLACK)
                    .useInsetPadding(true);
            cloud = new ChipCloud(context, flexboxLayout, config);

            tags = new ArrayList<>();
            cloud.setDeleteListener(new ChipDeletedListener() {
                @Override
                public void chipDeleted(int i, String s) {
                    tags.remove(i);
                }
            });

            // On each check change, the label is added to or removed from the fragment's
            // addedTags, the fragment's bar is refreshed, and a filter request is sent with all
            // non-empty tags joined, e.g. addedTags [x, y] sends "x; y; ".
            chipListener = new ChipListener() {
                @Override
                public void chipCheckedChange(int index, boolean checked, boolean userClick) {
                    int tagIdx[] = {1, 7, 16};
                    if (checked) {
                        ((AgencyListFragment) myFragment).addedTags.add(cloud.getLabel(index));
                    } else {
                        ((AgencyListFragment) myFragment).addedTags.remove(cloud.getLabel(index));
                    }

                    // addedTags above and below is reached through the same cast, so setFragment
                    // must already have supplied an AgencyListFragment.
                    if (myFragment != null) {
                        try {
                            ((AgencyListFragment) myFragment).updateChipCloudInBar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    StringBuilder sb = new StringBuilder();
                    for (String str : ((AgencyListFragment) myFragment).addedTags) {
                        if (!str.equals("")) {
                            sb.append(str);
                            sb.append("; ");
                        }
                    }
                    String tags = sb.toString();
                    ((AgencyListFragment) myFragment).isFilter = true;
                    // With no tags left the request still sends "; " and the fragment's isFilter
                    // flag goes back to false.
                    if (tags.length() == 0) {
                        tags = "; ";
                        if (myFragment != null) {
                            ((AgencyListFragment) myFragment).isFilter = false;
                        }
                    }
                    FilterAgencyHelperTask filterAgencyHelperTask = new FilterAgencyHelperTask(null, tags);
                    filterAgencyHelperTask.execute();
                }
            };
            cloud.setListener(chipListener);

            // Default chips come from default_filter_tags; tags is filled from the same list so
            // its indices match the chips'.
            ArrayList<String> defaultString = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.default_filter_tags)));

            tags.addAll(defaultString);
            cloud.addChips(defaultString);
        }
    }

    /**
     * Makes the header chips mirror the fragment's addedTags: the first FILTER_TAGS_NUM chips are
     * unchecked, those whose label is in addedTags are checked again, and the indicator shows if
     * any added tag is not a header chip. Example: addedTags [chip 0's label, other] checks chip 0
     * and, since "other" remains after removing header labels, shows the indicator.
     */
    public void updateChipCloud() {
        if (hvh != null) {
            try {
                // Listener detached so these programmatic changes do not send filter requests.
                hvh.cloud.setListener(null);

                for (int i = 0; i < HeaderViewHolder.FILTER_TAGS_NUM; i++) {
                    hvh.cloud.deselectIndex(i);
                }

                for (String tagLabel : ((AgencyListFragment) myFragment).addedTags) {
                    for (int i = 0; i < HeaderViewHolder.FILTER_TAGS_NUM; i++) {
                        if (hvh.cloud.getLabel(i).equals(tagLabel)) {
                            hvh.cloud.setChecked(i);
                            break;
                        }
                    }
                }

                // Works on a copy so removing the header labels leaves addedTags untouched.
                ArrayList<String> tempTags = new ArrayList<>();
                tempTags.addAll(((AgencyListFragment) myFragment).addedTags);
                tempTags.removeAll(hvh.tags);

                if (tempTags.size() > 0) {
                    hvh.more_filter_enabled.setVisibility(View.VISIBLE);
                } else {
                    hvh.more_filter_enabled.setVisibility(View.GONE);
                }

                hvh.cloud.setListener(hvh.chipListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class HeaderDiscountViewHolder extends RecyclerView.ViewHolder {

        public HeaderDiscountViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Footer holder for the load-more row; keeps its view so the adapter can cancel its animation.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void clearAnimation() {
            this.itemView.clearAnimation();
        }
    }

    /**
     * Looks up the card's views once per holder so binding only sets values.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        View mCardView;
        CircleImageView mAvatar;
        TextView mName;
        TextView mContractType;
        TextView mCurrentLocation;
        TextView mJobDesc;
        TextView mPrice;
        TextView lastOnline;
        ImageView card_flag;
        ImageView videoBtn;
        ImageView agencyAvatar;

        public RecyclerItemViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;

            mCardView = itemView.findViewById(R.id.card_view);
            mAvatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            mName = itemView.findViewById(R.id.user_id);
            mContractType = itemView.findViewById(R.id.contract_type);
            mCurrentLocation = itemView.findViewById(R.id.current_location);
            mJobDesc = itemView.findViewById(R.id.job_description);
            mPrice = itemView.findViewById(R.id.price_text);
            lastOnline = itemView.findViewById(R.id.job_time);
            card_flag = itemView.findViewById(R.id.card_flag);
            videoBtn = itemView.findViewById(R.id.btn_play_video);
            agencyAvatar = itemView.findViewById(R.id.agency_avatar);
        }

        public void clearAnimation()
        {
            this.itemView.clearAnimation();
        }
    }

    /**
     * Posts the filter tags and a last-online value to the server, then on the main thread either
     * replaces the list with the result or shows a toast.
     */
    class FilterAgencyHelperTask extends AsyncTask<Integer, Void, JSONObject> {
        private String lastOnline, filterTags;

        public FilterAgencyHelperTask(String lastOnline, String filterTags){
            // A null lastOnline becomes the current time in milliseconds as a decimal string.
            this.lastOnline = lastOnline == null ? Calendar.getInstance().getTimeInMillis() + "" : lastOnline;
            this.filterTags = filterTags;
        }

        @Override
        protected JSONObject doInBackground(Integer... integers) {
            JSONObject response = null;
            try {
                // Request body is {"data": {"last_online_date_time": ..., "skills": tags}}.
                JSONObject params = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("last_online_date_time", this.lastOnline);
                data.put("skills", this.filterTags);
                params.put("data", data);

                String url = "https://api.service.example/api/filter_agency_profiles_by_tags";
                // Any failure while building or sending leaves response null, which onPostExecute
                // reports as try-again-later.
                response = HttpUtils.getJSONFromURL(context, url, params, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Checks in order: no reply, a non-empty "error", a "data" array, a non-empty
         * "network_error", then a generic failure; only the "data" case changes the list.
         */
        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            try {
                if (jsonObject == null) {
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                    }
                } else if (!jsonObject.optString("error").isEmpty()){
                    if (context != null) {
                        Toast.makeText(context, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                    }
                } else if (jsonObject != null && jsonObject.optJSONArray("data") != null) {
                    List<ForeignUserWithProfile> dataModel = new ArrayList<ForeignUserWithProfile>();
                    JSONArray arr = jsonObject.optJSONArray("data");
                    Log.d(TAG, arr.length() + "");

                    for (int i=0; i<arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        ForeignProfile item = new Gson().fromJson(obj.toString(), ForeignProfile.class);
                        User user = null;
                        // For a profile with no user object, a non-null photo_1 is replaced by the
                        // text "null", so no photo URL from the reply is loaded for that card.
                        if (obj.optJSONObject("user") == null) {
                            if (item.getPhoto_1() != null) {
                                item.setPhoto_1("null");
                            }
                        } else {
                            user = new Gson().fromJson(obj.optJSONObject("user").toString(), User.class);
                        }
                        dataModel.add(new ForeignUserWithProfile(item, user));
                    }

                    // The list is cleared and refilled rather than replaced, keeping the caller's
                    // reference valid; index 0 gets an empty entry that the header binds in place
                    // of.
                    mItemList.clear();
                    mItemList.add(new ForeignUserWithProfile()); // add header
                    // Fewer results than Utils.LOAD_MORE_NUMBER hide the footer; a count equal to
                    // or above it shows it.
                    if (dataModel.size() < Utils.LOAD_MORE_NUMBER) { // hide footer
                        hideFooter(true);
                    } else { // show footer
                        hideFooter(false);
                    }
                    mItemList.addAll(dataModel);

                    // Full refresh, since the header, items and footer visibility may all have
                    // changed.
                    notifyDataSetChanged();

                } else if (jsonObject != null && !jsonObject.optString("network_error").isEmpty()) {
                    if (context != null) {
                        Toast.makeText(context, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (context != null) {
                        Toast.makeText(context, "Fetching data failed", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught here; other exceptions thrown while
                // handling the reply propagate.
                e.printStackTrace();
            }
        }
    }
}
