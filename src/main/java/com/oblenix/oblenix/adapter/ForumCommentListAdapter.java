/*
 * Binds a forum post and its comments into a RecyclerView list. When hasHeader is true, position 0
 * shows the post as a header card and other positions show comment rows. Binding fills in text,
 * the avatar and the like state, then attaches click handlers that open the reply screen, a
 * report/share popup or the report screen; most of them first check Utils.checkNeedsLogin. Likes
 * are toggled by two AsyncTasks: HeaderSupportTask works on mHeader through the headerHolder saved
 * during header binding, and SupportTask works on the comment and holder that a click stores in
 * curItem and curHolder just before creating the task. When the response has a non-empty "data"
 * field, each task flips is_liked between 0 and 1, moves the count by one and redraws its row
 * directly, without notifying the adapter.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ContentReportActivity;
import com.oblenix.oblenix.activity.NewForumPostActivity;
import com.oblenix.oblenix.model.ForumComment;
import com.oblenix.oblenix.model.ForumItem;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class ForumCommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ForumCommentListAdapter.class.getSimpleName();

    /**
     * Comment rows are read from this list by adapter position; a null list makes getItemCount
     * return 0.
     */
    private List<ForumComment> mItemList;
    private Context context;
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; only TYPE_ITEM
     * is checked explicitly there.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_HEADER = 2;
    /**
     * While true, position 0 is treated as the header row.
     */
    private boolean hasHeader = true;
    private boolean hiddenHeader = false;
    /**
     * The post shown in the header; HeaderSupportTask reads and changes its like fields in place.
     */
    public ForumItem mHeader;
    /**
     * Written by a comment like click just before a SupportTask is built; each task copies it into
     * its own final field when constructed.
     */
    private RecyclerItemViewHolder curHolder;
    private ForumComment curItem;
    /**
     * Header holder from the latest header bind; HeaderSupportTask redraws the count and icon
     * through it.
     */
    private HeaderViewHolder headerHolder;

    /**
     * Keeps the caller's list and header objects themselves, so the like tasks' changes to a
     * comment or the header are changes to those same objects.
     */
    public ForumCommentListAdapter(List<ForumComment> itemList, Context context, ForumItem header) {
        this.mItemList = itemList;
        this.context = context;
        this.mHeader = header;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView;
        RecyclerView.ViewHolder holder;
        if(viewType == TYPE_ITEM) {
            rootView = LayoutInflater.from(context).inflate(R.layout.item_forum_comment, parent, false);
            holder = new RecyclerItemViewHolder(rootView);
        } else {//viewType == TYPE_HEADER
            rootView  = LayoutInflater.from(context).inflate(R.layout.item_forum_comment_header, parent, false);
            holder = new HeaderViewHolder(rootView);
        }
        return holder;
    }


    @Override
    public int getItemViewType(int position) {
        return hasHeader && position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof RecyclerItemViewHolder) {
            final RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;

            final ForumComment item = mItemList.get(position);
            User user = item.getUser();

            // A comment without a user hides its whole row view instead of showing empty fields;
            // the else branch sets it back to VISIBLE for recycled rows.
            if (user != null) {
                holder.parentView.setVisibility(View.VISIBLE);
                String userName;
                // Builds a display name: the username when both name parts are null, otherwise
                // whichever parts are present, joined by a space when there are two.
                if (user.getFirst_name() == null && user.getLast_name() == null) {
                    userName = user.getUsername();
                } else if (user.getFirst_name() == null) {
                    userName = user.getLast_name();
                } else if (user.getLast_name() == null) {
                    userName = user.getFirst_name();
                } else {
                    userName = user.getFirst_name() + " " + user.getLast_name();
                }
                // The username is assigned last, so it is the text the label ends up showing.
                userName = user.getUsername();
              holder.userID.setText(userName);

                // Both placeholder and error are default_avatar, so the avatar stays the default
                // image unless loading the URL succeeds.
                String url = "null";
                if (user.getAvatar() == null) {
                    url = "null";
                } else {
                    url = user.getAvatar();
                }
                // Loads a square image of a fifth of the screen width, center-cropped; on a 1080
                // px wide screen that is 216 by 216 px.
                Picasso.with(context)
                        .load(url)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .resize(Utils.getScreenWidth()/5, Utils.getScreenWidth()/5)
                        .centerCrop()
                        .into(holder.mAvatar);
                // Any nonzero is_admin shows the admin badge; zero hides it with GONE, so it takes
                // no space.
                if (user.getIs_admin() != 0) {
                    holder.adminIc.setVisibility(View.VISIBLE);
                } else {
                    holder.adminIc.setVisibility(View.GONE);
                }

            } else {
                holder.parentView.setVisibility(View.GONE);
            }

            holder.dateText.setText(item.getCreated_at());
            holder.contentText.setText(item.getContent());

            // Builds the label as the count, a space and the support string; a like_count of 5
            // gives "5 " followed by that string.
            holder.supportText.setText(item.getLike_count() + " " + context.getResources().getString(R.string.support));
            // is_liked 0 shows the empty icon and any other value shows the liked icon, but
            // SupportTask only sends a request for 0 or 1.
            if (item.getIs_liked() == 0) {
                holder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_not_like));
            } else {
                holder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_liked));
            }

            // For a reply, the quoted block shows "@name: parent content", and the comment text is
            // rewritten as the reply string, " @name: " and the comment's own content.
            if (item.getParent_comment() != null) {
                holder.replyView.setVisibility(View.VISIBLE);
                holder.replyContentText.setText("@" + item.getParent_comment().getUsername() + ": " + item.getParent_comment().getContent());
                holder.contentText.setText(context.getResources().getString(R.string.reply) + " @" + item.getParent_comment().getUsername() + ": " + item.getContent());
                // The span does nothing when tapped; the super call keeps the link styling, and
                // only the underline is turned off, so the "@name:" prefix looks like a link
                // without one.
                ClickableSpan replyTo = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                // Any exception from makeLinks is logged, and both texts keep the plain content
                // set above. The same span object is applied to both views.
                try {
                    makeLinks(holder.replyContentText, new String[] { "@" + item.getParent_comment().getUsername() + ":" }, new ClickableSpan[] {
                            replyTo
                    });
                    makeLinks(holder.contentText, new String[] { "@" + item.getParent_comment().getUsername() + ":" }, new ClickableSpan[] {
                            replyTo
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Rows without a parent comment hide the quoted block, so a recycled holder does
                // not keep an earlier reply's text visible.
                holder.replyView.setVisibility(View.GONE);
            }

            // Support icon and support text share one handler: after the login check, they store
            // this row's holder and comment in the shared fields, then start a task.
            holder.supportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }
                    // The like task takes no arguments. It keeps the holder and comment stored
                    // here at the moment it is created.
                    curHolder = holder;
                    curItem = item;
                    new SupportTask().execute();
                }
            });

            holder.supportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }
                    curHolder = holder;
                    curItem = item;
                    new SupportTask().execute();
                }
            });

            // The report button opens a popup built from the comment_report_option array. Option 0
            // checks login and opens the report screen; any other option shares the comment text
            // and needs no login.
            holder.btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title area is hidden, so the popup shows only the option list.
                    final PopupDialog popupDialog = new PopupDialog(context,true);
                    popupDialog.layoutTitle.setVisibility(View.GONE);
                    String[] selectOptionArray = context.getResources().getStringArray(R.array.comment_report_option);

                    for (String selectOption : selectOptionArray) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(selectOption));
                    }

                    popupDialog.selectList
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                    // The popup is dismissed before any branch runs, including
                                    // when the login check returns early.
                                    popupDialog.dismiss();
                                    if (pos == 0) {
                                        if(Utils.checkNeedsLogin(context)) {
                                            return;
                                        }

                                        String optionTitle = popupDialog.selectAdapter.getItem(pos).getTitle();
                                        Intent goToReportActivity = new Intent(context, ContentReportActivity.class);
                                        // The report screen gets the comment author's username as
                                        // "key", the comment content type and the comment id as
                                        // "related_res_id".
                                        goToReportActivity.putExtra("key", item.getUser().getUsername());
                                        goToReportActivity.putExtra("content_type", ContentReportActivity.REPORT_FORUM_POST_COMMENT);
                                        goToReportActivity.putExtra("related_res_id", item.getId());
                                        context.startActivity(goToReportActivity);
                                    } else {
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        String shareBody = "I found a amazing helper on ObleNix! Download ObleNix: https://play.google.com/store/apps/details?id=com.oblenix.oblenix";
                                        // The generic share text is replaced with one quoting the
                                        // comment's content when the comment author has a
                                        // username.
                                        if (item.getUser().getUsername() != null) {
                                            shareBody = "I found Forum Comment \""+item.getContent() + "\" on ObleNix!\n" +
                                                    "View more: https://site.example/download/";
                                        }
                                        // Exceptions from building or starting the chooser are
                                        // logged, and the tap has no other effect.
                                        try {
                                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    popupDialog.show();
                }
            });

            // Unlike btnReport, every option in this popup leads to the report screen, and it
            // targets the parent comment's username and id rather than this comment's.
            holder.btnReportReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final PopupDialog popupDialog = new PopupDialog(context,true);
                    popupDialog.layoutTitle.setVisibility(View.GONE);
                    String[] selectOptionArray = context.getResources().getStringArray(R.array.comment_report_option);

                    for (String selectOption : selectOptionArray) {
                        popupDialog.selectAdapter.add(new PopupDialogItem(selectOption));
                    }

                    popupDialog.selectList
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                    popupDialog.dismiss();
                                        // Here the login check runs after the dismiss and covers
                                        // every option.
                                        if(Utils.checkNeedsLogin(context)) {
                                            return;
                                        }

                                        String optionTitle = popupDialog.selectAdapter.getItem(pos).getTitle();
                                        Intent goToReportActivity = new Intent(context, ContentReportActivity.class);
                                        goToReportActivity.putExtra("key", item.getParent_comment().getUsername());
                                        goToReportActivity.putExtra("content_type", ContentReportActivity.REPORT_FORUM_POST_COMMENT);
                                        goToReportActivity.putExtra("related_res_id", item.getParent_comment().getId());
                                        context.startActivity(goToReportActivity);
                                }
                            });
                    popupDialog.show();
                }
            });

            // Opens the post composer with the post id, this comment's id and its author's
            // username, so the new post is a reply to this comment.
            holder.replyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }

                    Intent intent = new Intent(context, NewForumPostActivity.class);
                    intent.putExtra("postID",item.getForum_post_id());
                    intent.putExtra("commentID",item.getId());
                    intent.putExtra("username",item.getUser().getUsername());
                    context.startActivity(intent);
                }
            });

            // Same extras as the reply text handler, so the reply icon and the reply text open the
            // same reply screen.
            holder.commentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }

                    Intent intent = new Intent(context, NewForumPostActivity.class);
                    intent.putExtra("postID",item.getForum_post_id());
                    intent.putExtra("commentID",item.getId());
                    intent.putExtra("username",item.getUser().getUsername());
                    context.startActivity(intent);
                }
            });
        } else {//viewType == TYPE_HEADER
            // This branch reads the post's user without a null check, so mHeader and its user must
            // be non-null when position 0 is bound.
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            final ForumItem item = mHeader;
            final User user = item.getUser();
            // Saved so HeaderSupportTask can redraw the header after its request finishes.
            headerHolder = holder;
            // The header prefixes "@" to the author's username, unlike comment rows, which show
            // the bare username.
            holder.userID.setText("@" + item.getUser().getUsername());

            String url = "null";
            if (item.getUser().getAvatar() == null) {
                url = "null";
            } else {
                url = item.getUser().getAvatar();
            }
            // Same avatar loading as the comment rows, but a quarter of the screen width: 270 px
            // square on a 1080 px screen.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(Utils.getScreenWidth()/4, Utils.getScreenWidth()/4)
                    .centerCrop()
                    .into(holder.mAvatar);
            holder.dateText.setText(item.getCreated_at());
            holder.contentText.setText(item.getContent());
            // The support and comment counts use getNoSupport and getNoComments, followed by their
            // resource strings.
            holder.supportText.setText(item.getNoSupport() + " " + context.getResources().getString(R.string.support));
            holder.commentsText.setText(item.getNoComments() + " " + context.getResources().getString(R.string.comments));

            if (user.getIs_admin() != 0) {
                holder.adminIc.setVisibility(View.VISIBLE);
            } else {
                holder.adminIc.setVisibility(View.GONE);
            }

            // Passes only the post id and author username, with no commentID, so the composer
            // opens a reply to the post itself rather than to a comment.
            holder.commentsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }

                    Intent intent = new Intent(context, NewForumPostActivity.class);
                    intent.putExtra("postID",mHeader.getId());
                    intent.putExtra("username",mHeader.getUser().getUsername());
                    context.startActivity(intent);

                }
            });

            holder.commentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }

                    Intent intent = new Intent(context, NewForumPostActivity.class);
                    intent.putExtra("postID",mHeader.getId());
                    intent.putExtra("username",mHeader.getUser().getUsername());
                    context.startActivity(intent);
                }
            });

            if (item.getIs_liked() == 0) {
                holder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_not_like));
            } else {
                holder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_liked));
            }

            // Header likes need no shared fields, because HeaderSupportTask always works on
            // mHeader and headerHolder.
            holder.supportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }

                    new HeaderSupportTask().execute();
                }
            });

            holder.supportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkNeedsLogin(context)) {
                        return;
                    }

                    new HeaderSupportTask().execute();
                }
            });

            // Share needs no login; it sends the post content as plain text when the author has a
            // username, or the generic message otherwise.
            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "I found a amazing helper on ObleNix! Download ObleNix: https://play.google.com/store/apps/details?id=com.oblenix.oblenix";
                    if (item.getUser().getUsername() != null) {
                        shareBody = "I found Forum Post \""+item.getContent() + "\" on ObleNix!\n" + "View more: https://site.example/download/";
                    }
                    try {
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }


    @Override
    public int getItemCount() {
        // The count is the list size alone; no extra row is counted for the header.
        return (null != mItemList ? mItemList.size() : 0);
    }

    /**
     * Caches the views of one comment row; parentView is the row's root, hidden for comments
     * without a user.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        CircleImageView mAvatar;
        TextView userID;
        TextView dateText;
        ImageView btnReport;
        TextView contentText;
        TextView supportText;
        TextView replyText;
        LinearLayout replyView;
        TextView replyContentText;
        ImageView btnReportReply;
        ImageView supportIcon;
        ImageView commentsIcon;
        private ImageView adminIc;
        View parentView;

        public RecyclerItemViewHolder(View parent) {
            super(parent);
            mAvatar = (CircleImageView) parent.findViewById(R.id.user_avatar);
            userID = (TextView) parent.findViewById(R.id.user_id);
            dateText = (TextView) parent.findViewById(R.id.date_text);
            btnReport = (ImageView) parent.findViewById(R.id.btn_report);
            contentText = (TextView) parent.findViewById(R.id.content_text);
            supportText = (TextView) parent.findViewById(R.id.support_text);
            replyText = (TextView) parent.findViewById(R.id.reply_text);
            replyView = (LinearLayout) parent.findViewById(R.id.reply_in_reply_layout);
            replyContentText = (TextView) parent.findViewById(R.id.reply_content_text);
            btnReportReply = (ImageView) parent.findViewById(R.id.btn_report_reply);
            supportIcon = (ImageView) parent.findViewById(R.id.support_icon);
            commentsIcon = (ImageView) parent.findViewById(R.id.reply_icon);
            adminIc = (ImageView) parent.findViewById(R.id.admin_ic);
            parentView = parent;
        }

    }

    /**
     * Caches the header card's views; its date view uses the app_date id, where the comment row
     * uses date_text.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView mAvatar;
        private TextView userID;
        private TextView dateText;
        private ImageView btnShare;
        private TextView contentText;
        private TextView supportText;
        private TextView commentsText;
        private ImageView supportIcon;
        private ImageView commentsIcon;
        private ImageView adminIc;

        public HeaderViewHolder(View parent) {
            super(parent);
            mAvatar = (CircleImageView) parent.findViewById(R.id.user_avatar);
            userID           = (TextView) parent.findViewById(R.id.user_id);
            dateText = (TextView) parent.findViewById(R.id.app_date);
            btnShare = (ImageView) parent.findViewById(R.id.btn_share);
            contentText = (TextView) parent.findViewById(R.id.content_text);
            supportText = (TextView) parent.findViewById(R.id.support_text);
            commentsText = (TextView) parent.findViewById(R.id.comments_text);
            supportIcon = (ImageView) parent.findViewById(R.id.support_icon);
            commentsIcon = (ImageView) parent.findViewById(R.id.reply_icon);
            adminIc = (ImageView) parent.findViewById(R.id.admin_ic);
        }
    }

    /**
     * Shows a popup menu anchored to the given view, with a listener that holds the row position.
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_forum_comment_post, popup.getMenu());
        popup.setOnMenuItemClickListener(new CommentPostOnClickListener(position));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class CommentPostOnClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;
        public CommentPostOnClickListener(int positon) {
            this.position = positon;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.temp01:
                    Toast.makeText(context, "Testing 01", Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.temp02:
                    Toast.makeText(context, "Testing 02", Toast.LENGTH_SHORT).show();
                    return true;
                default:
            }
            return false;
        }
    }

    /**
     * Sends like or unlike for the header post, depending on mHeader's is_liked: 0 calls the like
     * endpoint and 1 calls the remove endpoint. Any other value, or any exception, returns null,
     * which shows the try-again toast.
     */
    class HeaderSupportTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The request body carries the stored token and the post id.
                jsonObject.put("token", SharedPreferencesUtils.getToken(context));
                jsonObject.put("forum_post_id", mHeader.getId());
                if (mHeader.getIs_liked() == 0) {
                    return HttpUtils.getJSONFromURL(context, "https://api.example/api/like_forum_post", jsonObject, false, "POST");
                } else if (mHeader.getIs_liked() == 1) {
                    return HttpUtils.getJSONFromURL(context, "https://api.example/api/remove_like_forum_post", jsonObject, false, "POST");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null result means no request was made or it threw, and the user is asked to try
            // again.
            if (jsonObject == null) {
                Toast.makeText(context, context.getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!jsonObject.optString("data").isEmpty()) {//like success || remove like success
                // 1 minus the value flips 0 and 1: with is_liked 0 and a count of 4, a success
                // gives is_liked 1 and a count of 5.
                mHeader.setIs_liked(1 - mHeader.getIs_liked());
                if (mHeader.getIs_liked() == 0) {
                    // The new count is based on getNoSupport and stored with setLike_count; the
                    // label below reads getNoSupport again.
                    mHeader.setLike_count(mHeader.getNoSupport() - 1);
                } else {
                    mHeader.setLike_count(mHeader.getNoSupport() + 1);
                }
                headerHolder.supportText.setText(mHeader.getNoSupport() + " " + context.getResources().getString(R.string.support));
                // Sets the static Utils.RESUME_STATUS to Utils.FORUM_POST after a successful
                // header toggle; comment toggles do not set it.
                Utils.RESUME_STATUS = Utils.FORUM_POST;
                if (mHeader.getIs_liked() == 0) {
                    headerHolder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_not_like));
                } else {
                    headerHolder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_liked));
                }
            } else if (!jsonObject.optString("network_error").isEmpty()) {
                Toast.makeText(context, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Toggles the like on the tapped comment, copied from the shared curItem and curHolder fields
     * when the task is created.
     */
    class SupportTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Each task has its own final copies, so two quick taps on different rows each update
         * their own comment and holder.
         */
        private final ForumComment curItem = ForumCommentListAdapter.this.curItem;
        private final RecyclerItemViewHolder curHolder = ForumCommentListAdapter.this.curHolder;
        @Override
        protected JSONObject doInBackground(Void... params) {
            // The body sends the token and the comment id; the endpoint is chosen the same way as
            // for the header, and values other than 0 or 1 return null.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", SharedPreferencesUtils.getToken(context));
                jsonObject.put("forum_post_comment_id", curItem.getId());
                if (curItem != null && curItem.getIs_liked() == 0) {
                    return HttpUtils.getJSONFromURL(context, "https://api.example/api/like_forum_comment", jsonObject, false, "POST");
                } else if (curItem != null && curItem.getIs_liked() == 1) {
                    return HttpUtils.getJSONFromURL(context, "https://api.example/api/remove_like_forum_comment", jsonObject, false, "POST");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject == null) {
                Toast.makeText(context, context.getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!jsonObject.optString("data").isEmpty()) {//like success || remove like success

                // The like state and count change only when the task captured both a comment and a
                // holder.
                if (curItem != null && curHolder != null) {
                    // The flip works as in the header task: is_liked 1 and a count of 3 become
                    // is_liked 0 and a count of 2.
                    curItem.setIs_liked(1 - curItem.getIs_liked());
                    if (curItem.getIs_liked() == 0) {
                        curItem.setLike_count(curItem.getLike_count() - 1);
                    } else {
                        curItem.setLike_count(curItem.getLike_count() + 1);
                    }
                    // The label is written straight to the captured holder, without notifying the
                    // adapter.
                    curHolder.supportText.setText(curItem.getLike_count() + " " + context.getResources().getString(R.string.support));
                    if (curItem.getIs_liked() == 0) {
                        curHolder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_not_like));
                    } else {
                        curHolder.supportIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_forum_liked));
                    }
                }



            } else if (!jsonObject.optString("network_error").isEmpty()) {
                Toast.makeText(context, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }



    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            // indexOf returns -1 when the link text is absent; setSpan then throws
            // IndexOutOfBoundsException, which the caller catches and logs.
            int startIndexOfLink = textView.getText().toString().indexOf(link);

            // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either end
            // of it.
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod, taps never reach a ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The span-carrying copy replaces the text, stored as SPANNABLE so the spans stay
        // attached.
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
}
