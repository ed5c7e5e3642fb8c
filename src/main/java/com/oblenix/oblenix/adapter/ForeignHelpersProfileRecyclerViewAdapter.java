/*
 * Shows a list of foreign helper profiles as cards, with an optional "load more" footer row after
 * the last profile. The footer is counted in getItemCount only while hasFooter is set, and
 * getItemViewType marks the last position as the footer. onCreateViewHolder then inflates the
 * matching layout. onBindViewHolder fills each card from the user and profile of a
 * ForeignUserWithProfile and resets every view it may have set before, because holders are reused.
 * Rows slide in through setAnimation, and onViewDetachedFromWindow stops the animation when a row
 * leaves.
 */
package com.oblenix.oblenix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.model.CountryAndNationality;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONArray;

public class ForeignHelpersProfileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These two values are the only ones getItemViewType returns and the only ones
     * onCreateViewHolder accepts.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;
    /**
     * Highest position animated so far. It starts at -1 so that position 0 counts as new.
     */
    private int lastPosition = -1;
    /**
     * getItemCount and getItemViewType read this on every call, so changing it at once adds or
     * removes the extra footer slot at the end.
     */
    private boolean hasFooter = true;

    private List<ForeignUserWithProfile> mItemList;
    private Context context;
    /**
     * Loaded once in the constructor and indexed by the profile's contract status when
     * cardContractStatus is bound.
     */
    private String[] card_contract_status_strings;
    /**
     * Keeps the footer slot in the count but binds it as GONE, unlike setHasFooter(false), which
     * removes the slot.
     */
    private boolean hiddenFooter = false;

    public ForeignHelpersProfileRecyclerViewAdapter(List<ForeignUserWithProfile> itemList, Context context) {
        this.mItemList = itemList;
        this.context = context;
        card_contract_status_strings = context.getResources().getStringArray(R.array.contract_status_options);

    }

    public boolean isHasFooter() {
        return hasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void hideFooter(boolean hideFooter) {
        this.hiddenFooter = hideFooter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any type other than TYPE_ITEM or TYPE_FOOTER throws. getItemViewType never produces one.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_helper_profile, parent, false);
            holder = new RecyclerItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.footer_load_more, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof RecyclerItemViewHolder) {
            final RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;
            final ForeignUserWithProfile item = mItemList.get(position);

            User user = item.getUser();
            ForeignProfile profile = item.getProfile();

            String avatarUrl;
            // With no user, or a user of role 3, the card shows the profile's reference number and
            // profile photo and hides the "@" view. Otherwise it shows the username and avatar.
            if (user == null || user.getRole() == 3) {
                holder.mName.setText(profile.getReference_no());
                holder.atView.setVisibility(View.GONE);
                // A missing photo becomes the literal text "null". This is not a loadable address,
                // so the request ends on the error drawable, which is the same image as the
                // placeholder.
                if (item.getProfile().getPhoto_1() == null) {
                    avatarUrl = "null";
                }else {
                    avatarUrl = item.getProfile().getPhoto_1();
                }
            } else {
                String name = user.getUsername();
                holder.mName.setText(name);
                holder.atView.setVisibility(View.VISIBLE);
                if (user.getAvatar() == null) {
                    avatarUrl = "null";
                }else {
                    avatarUrl = user.getAvatar();
                }
            }

            // The image is decoded at one fifth of the screen width on both sides and then
            // centre-cropped. On a 1080-pixel-wide screen that is 216 by 216 pixels.
            Picasso.with(context)
                    .load(avatarUrl)
                    .placeholder(R.mipmap.place_holder)
                    .error(R.mipmap.place_holder)
                    .resize(Utils.getScreenWidth() / 5, Utils.getScreenWidth() / 5)
                    .centerCrop()
                    .into(holder.mAvatar);

            // The flag is cleared first so that a reused holder whose nationality matches nothing
            // does not keep the previous profile's flag.
            holder.flag.setImageDrawable(null);
            if (profile.getNationality()!=null) {
                if (profile.getNationality().toLowerCase().contains("filipino")) {
                    holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_flag));

                } else if (profile.getNationality().toLowerCase().contains("indonesian")) {
                    holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.id_flag));

                }else {
                    // For other nationalities the code parses the CountryAndNationality table and
                    // picks the first entry whose "nationality" appears, ignoring case, inside the
                    // profile's nationality. A parse or lookup error is printed and leaves the
                    // flag empty.
                    try {
                        JSONArray obj = new JSONArray(CountryAndNationality.data);
                        for (int i = 0; i < obj.length(); i++) {
                            if (profile.getNationality().toLowerCase().contains(obj.getJSONObject(i).getString("nationality").toLowerCase())) {
                                // The drawable is found by name from the entry's lower-cased
                                // flagName. getIdentifier returns 0 when no such drawable exists,
                                // and setImageResource(0) leaves the flag blank.
                                holder.flag.setImageResource(context.getResources().getIdentifier("drawable/" + obj.getJSONObject(i).getString("flagName").toLowerCase(), null, context.getPackageName()));
                                break;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //Video button
            if (profile.getVideo_url() != null && !profile.getVideo_url().isEmpty()) {
                holder.videoBtn.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the card
                // layout does not shift between rows with and without a video.
                holder.videoBtn.setVisibility(View.INVISIBLE);
            }


            // When the value is null the text is cleared, so a recycled holder does not keep the
            // previous item's time. The same applies to mTime below.
            if(profile.getLast_online_date_time_formatted()!=null){
                holder.activeTime.setText(profile.getLast_online_date_time_formatted());
            } else {
                holder.activeTime.setText("");
            }

            try {
                // The contract status is used as an index into the options array, so a status of 1
                // shows the second entry. A status outside the array, or an exception from the
                // getter, falls back to the "not provided" text.
                holder.mContractStatus.setText(context.getResources().getStringArray(R.array.contract_status_options)[profile.getContract_status()]);
            }catch (Exception e){
                holder.mContractStatus.setText(context.getString(R.string.main_not_provided));
            }

            //Time
            if(profile.getLast_online_date_time_formatted()!=null){
                holder.mTime.setText(profile.getLast_online_date_time_formatted());
            } else {
                holder.mTime.setText("");
            }

            //Gender
            if (profile.getGender()!=null) {
                // The icon is shown only for the FEMALE and MALE constants. A null gender hides
                // it.
                if (profile.getGender() == ForeignProfile.FEMALE) {
                    holder.mSex.setVisibility(View.VISIBLE);
                    holder.mSex.setImageResource(R.drawable.female_icon);
                } else if (profile.getGender() == ForeignProfile.MALE) {
                    holder.mSex.setVisibility(View.VISIBLE);
                    holder.mSex.setImageResource(R.drawable.male_icon);
                }
            }  else {
                holder.mSex.setVisibility(View.GONE);
            }


            //Age & Nationality
            int age = Utils.calculateHelperAge(profile);
            // An age below 10 is treated as unknown. For example, age 28 with nationality
            // "Filipino" gives "28" plus the yo_comma string plus "Filipino". Age 5 with that
            // nationality gives only "Filipino", and age 5 with no nationality gives "not
            // provided".
            if(age>=10 && profile.getNationality() != null){
                holder.mAgeNationality.setText(age+context.getString(R.string.yo_comma)+profile.getNationality());
            }else if(age<10 && profile.getNationality() != null){
                holder.mAgeNationality.setText(profile.getNationality());
            }else if(age>=10){
                holder.mAgeNationality.setText(age+context.getString(R.string.yo));
            }else{
                holder.mAgeNationality.setText(context.getString(R.string.main_not_provided));
            }


           try {
               // When getUser() is null this call throws, and the catch hides the agency badge,
               // the same as for any role other than 3.
               if(item.getUser().getRole() == 3){
                   holder.agencyAvatar.setVisibility(View.VISIBLE);

               }else {
                   holder.agencyAvatar.setVisibility(View.GONE);
               }
           }catch (Exception e){
               holder.agencyAvatar.setVisibility(View.GONE);
           }



            holder.mAge.setText(""+age);
            // An age of 0 is shown as "-". Ages from 1 to 9 still show their number here, even
            // though the line above treats them as unknown.
            if (age==0) {
                holder.mAge.setText("-");
            }

            holder.mCurrentLocation.setText(item.getProfile().getCurrent_location() == null ? context.getString(R.string.main_not_provided) : item.getProfile().getCurrent_location());

            try {
                // Uses the array cached in the constructor, with the same fallback for a status
                // that is out of range or fails.
                holder.cardContractStatus.setText(card_contract_status_strings[item.getProfile().getContract_status()]);
            } catch (Exception e) {
                holder.cardContractStatus.setText(context.getString(R.string.main_not_provided));
            }

            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The logged-in user is read from shared preferences when the tap happens, not
                    // when the row is bound. Role 1 does nothing. Any other viewer, including one
                    // with no stored user, opens ViewForeignProfileActivity with the whole item as
                    // the "profile" extra. Both branches do the same thing, and the cast requires
                    // the adapter's context to be an Activity.
                    User user = SharedPreferencesUtils.getUserFromSharedPreference(context);
                    if (user != null && user.getRole() == 1) {
                        // Users with role 1 do not open profiles
                    } else {
                        if (item.getUser() != null && item.getUser().getRole() == 3) {
                            Intent intent = new Intent(context, ViewForeignProfileActivity.class);
                            intent.putExtra("profile", item);
                            Log.e("item","item id = "+item.getProfile().getId());
                            ((Activity) context).startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, ViewForeignProfileActivity.class);
                            intent.putExtra("profile", item);
                            Log.e("item","item id = "+item.getProfile().getId());
                            ((Activity) context).startActivity(intent);
                        }
                    }
                }
            });

            // Only rows past position 5 animate. The first six rows appear without the slide-in,
            // and setAnimation further limits it to positions not animated before.
            if (position > 5) {
                setAnimation(holder.itemView, position);
            }
        }else {
            // The footer is stretched to the full screen width. It is hidden when there are no
            // items, so an empty list shows no "load more" row, and also while hideFooter(true) is
            // in effect.
            viewHolder.itemView.getLayoutParams().width = Utils.getScreenWidth();
            if (mItemList.size() == 0) {
                viewHolder.itemView.setVisibility(View.GONE);
            } else {
                if (hiddenFooter){
                    viewHolder.itemView.setVisibility(View.GONE);
                } else {
                    viewHolder.itemView.setVisibility(View.VISIBLE);
                    setAnimation(viewHolder.itemView, position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // With a footer and 10 items the count is 11, and position 10 is the footer. A null list
        // gives 0 in both cases, so no footer is shown.
        int count = 0;
        if (hasFooter) {
            count = (mItemList == null) ? 0 : (mItemList.size() + 1);
        } else {
            count = (mItemList == null) ? 0 : (mItemList.size());
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last position, getItemCount() - 1. Every other position maps to
        // an item in mItemList.
        if (hasFooter && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        CircleImageView mAvatar;
        TextView mName;
        ImageView mSex;
        TextView mAge;
        TextView mCurrentLocation;
        TextView mAgeNationality;
        TextView mContractStatus;
        TextView mTime;
        ImageView flag;
        View mCardView;
        TextView cardContractStatus;
        ImageView videoBtn;
        TextView atView;
        ImageView agencyAvatar;
        TextView activeTime;

        public RecyclerItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            mCardView = itemView.findViewById(R.id.card_view);
            mName = (TextView) itemView.findViewById(R.id.expected_born_year_month);
            mAgeNationality = (TextView) itemView.findViewById(R.id.age_nationality);
            mContractStatus = (TextView) itemView.findViewById(R.id.contract_status);
            mAvatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            mSex = (ImageView) itemView.findViewById(R.id.sex);
            mTime = (TextView) itemView.findViewById(R.id.time);
            mCurrentLocation = (TextView) itemView.findViewById(R.id.current_location);
            mAge = (TextView) itemView.findViewById(R.id.age);
            flag = (ImageView) itemView.findViewById(R.id.flag);
            cardContractStatus = (TextView) itemView.findViewById(R.id.card_contract_status);
            videoBtn = (ImageView) itemView.findViewById(R.id.btn_play_video);
            atView = itemView.findViewById(R.id.at);
            agencyAvatar = itemView.findViewById(R.id.agency_avatar);
            activeTime = itemView.findViewById(R.id.active_time);

        }

        /**
         * Stops a running slide-in on this card so a reused view does not keep animating.
         */
        public void clearAnimation() {
            itemView.clearAnimation();
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void clearAnimation() {
            itemView.clearAnimation();
        }
    }

    /**
     * Animates a view only when its position is beyond lastPosition. For example, after position 7
     * has animated, binding 7 again or scrolling back to 4 does nothing, while binding 8 animates
     * and raises lastPosition to 8.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // onCreateViewHolder creates only these two holder types, so any holder that is not an
        // item holder is the footer holder.
        if (holder instanceof RecyclerItemViewHolder) {
            ((RecyclerItemViewHolder) holder).clearAnimation();
        } else {
            ((FooterViewHolder) holder).clearAnimation();
        }
    }

}
