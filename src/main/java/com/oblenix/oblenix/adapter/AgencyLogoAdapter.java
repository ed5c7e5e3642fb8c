package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.AgencyLogo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The partner agencies' logos, one small cell each, in the grid above the agency lists (the
 * agency helpers of employers and the agency job posts of helpers). The cells only show; tapping
 * them does nothing.
 */
public class AgencyLogoAdapter extends RecyclerView.Adapter<AgencyLogoAdapter.LogoViewHolder> {
    private List<AgencyLogo> mItemList;
    private Context context;

    public AgencyLogoAdapter(List<AgencyLogo> itemList, Context context) {
        this.mItemList = itemList;
        this.context = context;
    }

    public void updateList(List<AgencyLogo> itemList) {
        this.mItemList = itemList;
    }

    @Override
    public LogoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LogoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_agency_logo, parent, false));
    }

    @Override
    public void onBindViewHolder(LogoViewHolder holder, int position) {
        String avatar = mItemList.get(position).getAvatar();
        // "null" never loads, so the placeholder stays for an agency without a logo.
        Picasso.with(context)
                .load(avatar == null || avatar.isEmpty() ? "null" : avatar)
                .placeholder(R.mipmap.place_holder)
                .error(R.mipmap.place_holder)
                .fit()
                .centerInside()
                .into(holder.logo);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    class LogoViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;

        LogoViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }
}
