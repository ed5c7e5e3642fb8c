/*
 * Shows tutorials as image cards that open their web page in WebViewActivity. Each bind picks the
 * English or Chinese title, image and URL. The Chinese fields are used only when the default
 * locale's language contains "zh" and the stored user is either absent or has a role other than 1.
 * The same test runs for the title, the image and the click target, so all three stay in one
 * language per card.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.WebViewActivity;
import com.oblenix.oblenix.model.Tutorial;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class TutorialListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = TutorialListAdapter.class.getSimpleName();
    private List<Tutorial> mItemList;
    private Context context;
    private RecyclerItemViewHolder curHolder;

    public TutorialListAdapter(List<Tutorial> itemList, Context context) {
        this.mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_tutorial, parent, false);
        return (new RecyclerItemViewHolder(v));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof RecyclerItemViewHolder) {
            RecyclerItemViewHolder recyclerViewHolder = (RecyclerItemViewHolder) holder;
            final Tutorial item = mItemList.get(position);
            // The locale and the stored user are read on every bind, so a change in either shows
            // on the next rebind without rebuilding the adapter.
            String lang = Locale.getDefault().getLanguage();
            String langPostfix = "";
            if(lang.contains("zh")) {
                langPostfix = "_zh";
            }
            User user = SharedPreferencesUtils.getUserFromSharedPreference(context);

            // Role 1 always sees the default fields; e.g. a zh-locale user with role 0 gets
            // getTitle_zh, while one with role 1 gets getTitle.
            if (langPostfix.isEmpty() || (user != null && user.getRole() == 1)) {
                recyclerViewHolder.title.setText(item.getTitle());
            } else {
                recyclerViewHolder.title.setText(item.getTitle_zh());
            }

            String imgUrl = "";
            if (langPostfix.isEmpty() || (user != null && user.getRole() == 1)) {
                imgUrl = item.getImage();
            } else {
                imgUrl = item.getImage_zh();
            }


            // Scaled to the full screen width and half that height, a 2:1 banner such as 1080x540.
            // The placeholder is also used on load errors.
            Picasso.with(context).load(imgUrl)
                .placeholder(R.mipmap.header_place_holder)
                .error(R.mipmap.header_place_holder)
                .resize(Utils.getScreenWidth(), Utils.getScreenWidth() / 2)
                .centerCrop()
                .into(recyclerViewHolder.image);

            // Copied into a final local so the click listener can capture it.
            final String s = langPostfix;

            recyclerViewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    if (s.isEmpty() || (user != null && user.getRole() == 1)) {
                        intent.putExtra("title", item.getTitle());
                        intent.putExtra("url", item.getWeb_url());
                    } else {
                        intent.putExtra("title", item.getTitle_zh());
                        intent.putExtra("url", item.getWeb_url_zh());
                    }

                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Replaces the list reference only; the caller has to call notifyDataSetChanged for the
     * RecyclerView to show it.
     */
    public void setmItems(List<Tutorial> mItems) {
        this.mItemList = mItems;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }



    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        View parentView;

        public RecyclerItemViewHolder(View parentView) {
            super(parentView);

            this.image = (ImageView) parentView.findViewById(R.id.image_view);
            this.title = (TextView) parentView.findViewById(R.id.desc_text);

            // The whole row is the click target here, unlike the title and image fields, which are
            // children.
            this.parentView = parentView;
        }
    }
}
