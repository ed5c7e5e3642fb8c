/*
 * Shows a profile's work experiences as card rows. Each row shows country, job type, start and end
 * dates, reference letter and reason for quitting, and the stored index fields are turned into
 * text through string-array resources. The list is taken from the profile once, at construction,
 * and read by position in onBindViewHolder and getItemCount. The isEditable flag chooses what a
 * tap does: editable rows open an edit/delete popup, and read-only rows open
 * WorkExperienceActivity for that entry.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.WorkExperienceActivity;
import com.oblenix.oblenix.activity.WorkExperiencesActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperWorkExpActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.WorkExperience;
import com.oblenix.oblenix.view.PopupDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkExperiencesRecyclerViewAdapter extends RecyclerView.Adapter<WorkExperiencesRecyclerViewAdapter.RecyclerViewHolder> {
    private Context context;
    /**
     * Starts as an empty list, so a null profile or a null list gives zero rows. Otherwise it
     * holds the profile's own list object, so changes to that list show here after a notify call.
     */
    List<WorkExperience> experiences = new ArrayList<>();
    private ForeignProfile profile;
    private final int REQUEST_ACTION = 0;
    private boolean isEditable;

    public WorkExperiencesRecyclerViewAdapter(Context context, ForeignProfile profile, boolean isEditable) {
        this.context = context;
        // Both checks are needed: with a null profile there is nothing to read, and with a null
        // list the empty default is kept.
        if (profile != null && profile.getWork_experiences() != null) {
            this.experiences = profile.getWork_experiences();
        }
        this.profile = profile;
        this.isEditable = isEditable;
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView mCountry;
        TextView mTypeOfJob;
        TextView mStartDate;
        TextView mEndDate;
        TextView mNumTakenCare;
        TextView mHasRefLetter;
        TextView mReasonToQuit;
        ImageView mEdit;
        TextView mExpId;
        CardView mContainer;
        TextView mViewDetail;

        private RecyclerViewHolder(final View itemView) {
            super(itemView);
            // The view ids are the layout's own names and do not match the field names; for
            // example, mCountry reads from expected_born_year_month.
            mCountry = (TextView) itemView.findViewById(R.id.expected_born_year_month);
            mTypeOfJob = (TextView) itemView.findViewById(R.id.hk_id_no);
            mStartDate = (TextView) itemView.findViewById(R.id.from);
            mEndDate = (TextView) itemView.findViewById(R.id.to);
            mNumTakenCare = (TextView) itemView.findViewById(R.id.number_people_taking_care_of);
            mHasRefLetter = (TextView) itemView.findViewById(R.id.reference);
            mReasonToQuit = (TextView) itemView.findViewById(R.id.quitReason);
            mEdit = (ImageView) itemView.findViewById(R.id.edit);
            mExpId = (TextView) itemView.findViewById(R.id.work_exp_id);
            mContainer = (CardView) itemView.findViewById(R.id.container);
            mViewDetail = (TextView) itemView.findViewById(R.id.view_detail);
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_work_experiences, parent, false);
        RecyclerViewHolder pvh = new RecyclerViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        final WorkExperience exp = experiences.get(position);
        // A null field shows "-", the layout default, so a recycled holder does not keep the
        // previous row's value.
        holder.mCountry.setText(exp.getCountry() == null ? "-" : exp.getCountry());
        // The job type is stored as an index into type_of_jobs_for_foreign_options, so it must be
        // within that array's bounds; for example, 2 shows the array's third entry.
        holder.mTypeOfJob.setText(exp.getType_of_jobs() == null ? "-" : context.getResources().getStringArray(R.array.type_of_jobs_for_foreign_options)[exp.getType_of_jobs()]);
        holder.mStartDate.setText(exp.getStart_date() == null ? "-" : exp.getStart_date());
        holder.mEndDate.setText(exp.getEnd_date() == null ? "-" : exp.getEnd_date());
        // This overwrites the raw text set above with a normalized "dd MMM yyyy" form; for
        // example, "5 Mar 2019" parses and is shown as "05 Mar 2019". If both patterns fail,
        // strDate keeps its initial value, the current time, and today's date is shown.
        if (exp.getStart_date() != null) {
            //format start date
            Date strDate = new Date();
            try {
                strDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(exp.getStart_date());
            } catch (Exception e) {
                try {
                    strDate = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(exp.getStart_date());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            String dateString = sdf.format(strDate);
            holder.mStartDate.setText(dateString);
        }
        // Uses the same two-pattern parse and the same current-time fallback as the start date.
        if (exp.getEnd_date() != null) {
            //format end date
            Date eDate = new Date();
            try {
                eDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(exp.getEnd_date());
            } catch (Exception e) {
                try {
                    eDate = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(exp.getEnd_date());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            SimpleDateFormat sdff = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            String dateStringg = sdff.format(eDate);
            holder.mEndDate.setText(dateStringg);
        }
        // The reference-letter and quit-reason values are also array indices, and each must be
        // valid for its own string array.
        holder.mHasRefLetter.setText(exp.getHas_ref_letter() == null ? "-" : context.getResources().getStringArray(R.array.has_ref_letter_options)[exp.getHas_ref_letter()]);
        holder.mReasonToQuit.setText(exp.getReason_to_quit() == null ? "-" : context.getResources().getStringArray(R.array.quit_reason_options)[exp.getReason_to_quit()]);
        // Set work experience id
        holder.mExpId.setText("" + (position + 1));

        // Every bind sets a new listener on the container, so a recycled holder always acts on the
        // experience and position bound last.
        if (isEditable) {
            holder.mViewDetail.setText(context.getString(R.string.edit_arrow));
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup has no title and lists two choices, edit and delete, in that
                    // order.
                    final PopupDialog popupDialog = new PopupDialog(context, false);
                    popupDialog.layoutTitle.setVisibility(View.GONE);
                    String[] types = {
                            context.getString(R.string.edit),
                            context.getString(R.string.delete)
                    };
                    for (String type : types) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(type));
                    }
                    popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                            // The tapped entry is found by comparing its title with the same
                            // string resources used to build the list, so the match holds in any
                            // locale.
                            String value = popupDialog.selectAdapter.getItem(index).getTitle();
                            if (value.equals(context.getString(R.string.edit))) {
                                Intent i = new Intent(context, HelperWorkExpActivity.class);
                                // The position extra is one-based, to match the number shown on
                                // the row.
                                i.putExtra("position", position + 1);
                                i.putExtra("profile", profile);
                                i.putExtra("exp", exp);
                                context.startActivity(i);
                            } else if (value.equals(context.getString(R.string.delete))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(context.getString(R.string.confirm_delete));
                                // Confirming casts context to WorkExperiencesActivity, so in
                                // editable mode the adapter must be created with that activity as
                                // its context. It passes the zero-based position captured when
                                // this row was bound.
                                builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((WorkExperiencesActivity) context).onDeleteItem(position);
                                            }
                                        }
                                ).setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // just close the dialog
                                    }
                                }).show();
                            }
                            // The popup closes after any choice, and the delete confirmation stays
                            // up as a dialog of its own.
                            popupDialog.dismiss();
                        }
                    });
                    popupDialog.show();
                }
            });

        } else {
            // Read-only rows hide the edit icon but keep its space, because INVISIBLE still takes
            // part in layout.
            holder.mEdit.setVisibility(View.INVISIBLE);
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WorkExperienceActivity.class);
                    i.putExtra("position", position + 1);
                    i.putExtra("exp", exp);
                    // The profile must be non-null here, even though the constructor accepts null,
                    // because its id is read for the "pid" extra.
                    i.putExtra("pid", profile.getId());
                    context.startActivity(i);
                }
            });

        }
    }


    @Override
    public int getItemCount() {
        // The count comes straight from the current list, so it reflects any changes made to the
        // profile's list.
        return experiences.size();
    }
}
