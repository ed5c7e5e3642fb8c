/*
 * Lists paperwork applications as rows. Each row shows the application number, a colored letter
 * badge chosen by that number's first character, submitted and paid times converted to local time,
 * and a contract type line. Tapping a row opens ConfirmOrderActivity with that Paperwork as a
 * Serializable extra. setArray replaces the backing list.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_paperwork.ConfirmOrderActivity;
import com.oblenix.oblenix.model.Paperwork;
import com.oblenix.oblenix.util.TimeUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaperworkAdapter extends RecyclerView.Adapter<PaperworkAdapter.RecyclerViewHolder>{

    private List<Paperwork> mItems;
    public Context context;

    public PaperworkAdapter(Context context, List<Paperwork> jobPosts) {
        this.context = context;
        mItems = jobPosts;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_paperwork, viewGroup, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        Paperwork paperwork = mItems.get(position);

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConfirmOrderActivity.class);
                // The bound position is read from mItems at click time, and the cast requires each
                // Paperwork to be Serializable.
                intent.putExtra("paperwork", (Serializable) mItems.get(position));
                context.startActivity(intent);
            }
        });

        holder.applicationID.setText(paperwork.getApplication_no() + "");
        String application_id = paperwork.getApplication_no();
        // The first character picks the badge: P, F, O, R and T each set a color and show that
        // letter. For example, R0123 gives the renewal color and "R". Any other first character
        // hides the badge and clears the letter.
        char firstChar = application_id.charAt(0);
        // Reset to visible before the switch because a recycled holder may have been hidden by the
        // default case.
        holder.avatar.setVisibility(View.VISIBLE);
        switch (firstChar) {
            case 'P': {
                holder.avatar.setImageResource(R.color.premium);
                holder.typeText.setText("P");
            } break;

            case 'F': {
                holder.avatar.setImageResource(R.color.finished);
                holder.typeText.setText("F");
            } break;

            case 'O': {
                holder.avatar.setImageResource(R.color.overseas);
                holder.typeText.setText("O");
            } break;

            case 'R': {
                holder.avatar.setImageResource(R.color.renewal);
                holder.typeText.setText("R");
            } break;

            case 'T': {
                holder.avatar.setImageResource(R.color.terminated);
                holder.typeText.setText("T");
            } break;

            default: {
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.typeText.setText("");
            } break;
        }
        // A null timestamp shows "-"; otherwise TimeUtils.changeTTimeToLocalTime formats it after
        // the localized label.
        holder.submittedAt.setText(context.getResources().getString(R.string.submitted_at) + (paperwork.getSubmitted_at() == null ? "-" : TimeUtils.changeTTimeToLocalTime(paperwork.getSubmitted_at())));
        holder.paidAt.setText(context.getResources().getString(R.string.paid_at) + (paperwork.getPaid_at() == null ? "-" : TimeUtils.changeTTimeToLocalTime(paperwork.getPaid_at())));
        // The contract type prefers the core service's parent title and falls back to its title; a
        // core service with a null title shows "-".
        if (paperwork.getCore_service() != null && paperwork.getCore_service().getTitle() != null) {
            if (paperwork.getCore_service().getParent_title() != null) {
                holder.contractType.setText(context.getResources().getString(R.string.contract_type) + paperwork.getCore_service().getParent_title());
            } else {
                holder.contractType.setText(context.getResources().getString(R.string.contract_type) + paperwork.getCore_service().getTitle());
            }

        } else {
            holder.contractType.setText(context.getResources().getString(R.string.contract_type) + "-");
        }

        // A null core service replaces the "-" set just above with the premium service label, so
        // "-" appears only when a core service exists without a title.
        if (paperwork.getCore_service() == null) {
            holder.contractType.setText(context.getResources().getString(R.string.contract_type) + context.getResources().getString(R.string.premium_service));
        }
    }

    /**
     * Swaps only the list reference; getItemCount and later binds read the new list.
     */
    public void setArray(ArrayList<Paperwork> mItems) {
        this.mItems = mItems;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        /**
         * The row's root view, kept so the whole row can take the click listener.
         */
        View parent;

        TextView applicationID;
        CircleImageView avatar;
        TextView typeText;
        TextView contractType;
        TextView submittedAt;
        TextView paidAt;

        private RecyclerViewHolder(View itemView) {
            super(itemView);
            parent = itemView;
            applicationID = (TextView) itemView.findViewById(R.id.application_id);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            typeText = (TextView) itemView.findViewById(R.id.type_text) ;
            contractType = (TextView) itemView.findViewById(R.id.contract_type);
            submittedAt = (TextView) itemView.findViewById(R.id.submitted_at);
            paidAt = (TextView) itemView.findViewById(R.id.paid_at);
        }
    }
}
