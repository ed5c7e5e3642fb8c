/*
 * Binds a list of appointments to cards that show the other party, the date and time, the location
 * and a status button. The signed-in user is read once from shared preferences in the constructor,
 * and its role decides whose details a card shows (the employer for role 1, the helper otherwise)
 * and which activity a card tap opens. Appointment times are read as UTC and displayed through
 * formatters that use the device's default time zone and locale.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.appointment.ScheduleAppointmentActivity;
import com.oblenix.oblenix.activity.appointment.ViewAppointmentActivity;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppointmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AppointmentListAdapter.class.getSimpleName();

    private List<AppointmentData> mItemList;
    private Context context;
    /**
     * Read once here, so its role is fixed for this adapter's life; it must be non-null because
     * every bind and tap calls getRole.
     */
    private User thisUser;

    public AppointmentListAdapter(List<AppointmentData> items, Context context) {
        this.mItemList = items;
        this.context = context;
        thisUser = SharedPreferencesUtils.getUserFromSharedPreference(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same layout, so each holder this adapter creates is a
        // RecyclerItemViewHolder and the instanceof check in onBindViewHolder always holds for
        // them.
        View view = LayoutInflater.from(context).inflate(R.layout.item_appointment, parent, false);
        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecyclerItemViewHolder) {

            RecyclerItemViewHolder viewHolder = (RecyclerItemViewHolder) holder;
            final AppointmentData item = mItemList.get(position);
            User person = null;
            // Role 1 sees the employer on each card; any other role sees the helper.
            if (thisUser.getRole() == 1) {
                person = item.getEmployer();
            } else {
                person = item.getHelper();
            }
            String name = null;
            String avatarUrl = null;
            if (person != null) {
                if (person.getFirst_name() == null && person.getLast_name() == null) {
                    name = person.getUsername();
                } else {
                    if (person.getFirst_name() == null){
                        name = person.getLast_name();
                    } else if(person.getLast_name() == null) {
                        name = person.getFirst_name();
                    } else {
                        name = person.getFirst_name() + " " + person.getLast_name();
                    }
                }
                name = person.getUsername();
                viewHolder.helperID.setText(name);
                viewHolder.parentView.setVisibility(View.VISIBLE);
                // A null avatar is passed as the literal string "null"; default_avatar covers both
                // the placeholder and the error case.
                avatarUrl = person.getAvatar() == null ? "null" : person.getAvatar();
                Picasso.with(context).load(avatarUrl)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4)
                        .centerCrop()
                        .into(viewHolder.mAvatar);

            } else {
                // The holder is hidden when the other party is missing, and shown again above
                // when a recycled holder is bound to an appointment that has one.
                viewHolder.parentView.setVisibility(View.GONE);
            }

            String appt_date_time = item.getDate_time();



            // The pattern has no zone field, so the setTimeZone call makes the parsed text count
            // as UTC.
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Starts at the time of binding, so a null or unparsable date string shows the current
            // date and time instead of failing.
            Date objDate= new Date();
            try {
                objDate = sdFormat.parse(appt_date_time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String strDateFormat = "dd MMMM yyyy";
            // No time zone is set on this formatter, so it uses the device default; 14:00 UTC
            // shows as 09:00 PM on a device at UTC+7.
            String dateFormatted = new SimpleDateFormat(strDateFormat).format(objDate);

            // Twelve-hour clock with an AM/PM marker.
            strDateFormat = "hh:mm aaa";
            String timeFormatted = new SimpleDateFormat(strDateFormat).format(objDate);

            viewHolder.dateText.setText(dateFormatted);
            viewHolder.timeText.setText(timeFormatted);
            viewHolder.locationText.setText(item.getLocation());
            String status = "";
            // Status 0 is upcoming (green) unless its time has passed, when it shows as ended
            // (red); 1 is cancelled (grey); any other value shows as waiting (red).
            switch (item.getStatus()) {
                case 0:
                    status = context.getString(R.string.upcoming);
                    viewHolder.btn.setBackground(context.getResources().getDrawable(R.drawable.appmt_btn_bg_green));
                    Date currentDate = new Date();
                    // Compares against the moment of binding, so an appointment only turns to
                    // ended when its row is bound again after its time.
                    if (currentDate.after(objDate)) {
                        //ends
                        status = context.getString(R.string.end);
                        viewHolder.btn.setBackground(context.getResources().getDrawable(R.drawable.appmt_btn_bg_red));
                    }
                    break;
                case 1:
                    status = context.getString(R.string.cancelled);
                    viewHolder.btn.setBackground(context.getResources().getDrawable(R.drawable.appmt_btn_bg_grey));
                    break;
                default:
                    status = context.getString(R.string.waiting);
                    viewHolder.btn.setBackground(context.getResources().getDrawable(R.drawable.appmt_btn_bg_red));
            }
            viewHolder.btn.setText("" + status);
            viewHolder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Role 1 always opens the read-only view; other roles open
                    // ScheduleAppointmentActivity with mode 1 only for status 0 and the view
                    // screen otherwise.
                    if (thisUser.getRole() == 1) {
                        intent = new Intent(context, ViewAppointmentActivity.class);
                        intent.putExtra("appointment", item);
                        context.startActivity(intent);
                    } else {
                        if (item.getStatus() == 0) {
                            intent = new Intent(context, ScheduleAppointmentActivity.class);
                            intent.putExtra("appointment", item);
                            intent.putExtra("mode", 1);
                            context.startActivity(intent);
                        } else {
                            intent = new Intent(context, ViewAppointmentActivity.class);
                            intent.putExtra("appointment", item);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows instead of a NullPointerException.
        return mItemList == null ? 0 : mItemList.size();
    }

    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {

        CircleImageView mAvatar;
        TextView helperID, timeText, dateText, locationText, viewMore;
        Button btn;
        View parentView;
        CardView cardView;

        public RecyclerItemViewHolder(View itemView) {
            super(itemView);

            mAvatar = (CircleImageView) itemView.findViewById(R.id.helper_avatar);
            helperID = (TextView) itemView.findViewById(R.id.user_id);
            timeText = (TextView) itemView.findViewById(R.id.app_time);
            dateText = (TextView) itemView.findViewById(R.id.app_date);
            locationText = (TextView) itemView.findViewById(R.id.app_location);
            viewMore = (TextView) itemView.findViewById(R.id.view_more);
            btn = (Button) itemView.findViewById(R.id.btn);
            // The whole row view, so hiding it in onBindViewHolder hides the entire card.
            parentView = itemView;
            cardView = (CardView) itemView.findViewById(R.id.card_view);

        }
    }
}
