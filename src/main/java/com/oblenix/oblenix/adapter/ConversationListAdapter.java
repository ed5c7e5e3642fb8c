/*
 * Shows the signed-in user's conversations in a RecyclerView, optionally topped by a header row
 * holding a five-column grid of requesters and ended by an empty footer row. getItemCount and
 * getItemViewType together define the row layout: with a header, row 0 is the header and
 * conversation rows shift down by one, and with a footer the last row is a blank View. Tapping a
 * conversation opens ConversationActivity. Long-pressing one opens a PopupDialog whose single
 * entry starts the ArchiveConversation task. That task posts to the server in the background and,
 * on any reply, removes the conversation from the shared list and redraws the adapter.
 */
package com.oblenix.oblenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.captain_miao.optroundcardview.OptRoundCardView;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.AllRequestsActivity;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ConversationDetail;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.Requester;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These three values must agree between getItemViewType, which returns them, and
     * onCreateViewHolder, which branches on them.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_HEADER = 3;
    /**
     * Read on every getItemCount and getItemViewType call, so a change takes effect the next time
     * the RecyclerView re-queries the adapter.
     */
    private boolean hasFooter = true;
    private boolean hiddenFooter = false;
    private boolean hasHeader = true;
    private List<ConversationDetail> mItemList;
    /**
     * Starts empty and is replaced wholesale by updateRequester; it is read only when the header
     * row binds.
     */
    private List<Requester> requestersList = new ArrayList<>();
    private Context context;
    private User myUser;
    private String from;
    /**
     * Rebuilt on every header bind from the current requestersList, so the instance made in the
     * constructor is only a starting value.
     */
    private RequestersListAdapter mRequestersAdapter;

    /**
     * has_header and hasFooter fix the row layout from the start, and the conversation list is
     * held by reference, so removals made here are seen by the caller too.
     */
    public ConversationListAdapter(List<ConversationDetail> itemList, Context context, User user, String from, boolean has_header, boolean hasFooter) {
        mItemList = itemList;
        this.context = context;
        myUser = user;
        this.from = from;
        hasHeader = has_header;
        this.hasFooter = hasFooter;
        mRequestersAdapter = new RequestersListAdapter(requestersList, context);
    }

    public boolean isHasFooter() {
        return hasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void hideFooter(boolean hide) {
        hiddenFooter = hide;
    }

    /**
     * Only swaps the reference; the header shows the new requesters once it is bound again, for
     * example after the caller calls notifyDataSetChanged.
     */
    public void updateRequester(List<Requester> requestersList) {
        this.requestersList = requestersList;
    }

    /**
     * Create ViewHolder by inflating different views
     *
     * @param parent
     * @param viewType
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_conversation_list, parent, false);
            holder = new ConversationListAdapter.RecyclerItemViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            // The footer is a bare View with no content; onBindViewHolder matches neither holder
            // class for it and leaves it untouched.
            holder = new RecyclerView.ViewHolder(new View(context)) {};
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_conversation_list_header, parent, false);
            holder = new ConversationListAdapter.RequestHeaderViewHolder(v);
        } else {
            // Any type other than the three constants is rejected, which can only happen if
            // getItemViewType and these branches disagree.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    /**
     * Binds each item in the ArrayList to a view
     * called when the view is scrolled
     *
     * @param viewHolder
     * @param position   int position of data in the array
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof ConversationListAdapter.RecyclerItemViewHolder) {
            ConversationListAdapter.RecyclerItemViewHolder holder = (ConversationListAdapter.RecyclerItemViewHolder) viewHolder;
            final ConversationDetail item;
            // With a header, row 1 maps to list index 0; e.g. with header, footer and 3
            // conversations, rows 1 to 3 read indexes 0 to 2.
            item = mItemList.get(hasHeader ? position - 1 : position);


            holder.adminIc.setVisibility(View.GONE);

            User otherUser;
            // Whichever of u1 and u2 is not the signed-in user is shown, while the badge counts
            // the signed-in user's own unread messages: when u1 is someone else the signed-in user
            // is u2, so u2_unread applies. A zero count uses INVISIBLE, which hides the badge but
            // keeps its layout space.
            if (item.getU1().getId() != myUser.getId()) {   //u1 is the other user
                holder.mUnread.setText(item.getU2_unread() + "");
                if (item.getU2_unread() == 0) {
                    holder.mUnread.setVisibility(View.INVISIBLE);
                } else {
                    holder.mUnread.setVisibility(View.VISIBLE);
                }
                otherUser = item.getU1();
            } else {
                holder.mUnread.setText(item.getU1_unread() + "");
                otherUser = item.getU2();
                if (item.getU1_unread() == 0) {
                    holder.mUnread.setVisibility(View.INVISIBLE);
                } else {
                    holder.mUnread.setVisibility(View.VISIBLE);
                }


                // Only when the signed-in user is u1 and has id 1 is the badge background chosen
                // by u2's role: role 0 gets one drawable, any other role the other.
                if (myUser.getId() == 1) {
                    //change color for helpers
                    if (item.getU2().getRole() == 0) {
                        holder.mUnread.setBackgroundResource(R.drawable.unread_badge_circle_helper);
                    } else {
                        holder.mUnread.setBackgroundResource(R.drawable.unread_badge_circle);
                    }
                }
            }

            // The admin icon shows only when the other participant's is_admin equals 1; every
            // other value hides it.
            if (otherUser.getIs_admin() == 1) {
                //highlight admin
                holder.adminIc.setVisibility(View.VISIBLE);
            } else {
                holder.adminIc.setVisibility(View.GONE);
            }

            holder.mUsername.setText(otherUser.getUsername());
            holder.mContent.setText(item.getLatest_message_content());
            holder.time.setText(item.getLatest_message_date_time());
            // fit() makes Picasso wait until the avatar view is measured and then scale the image
            // to that size before cropping.
            Picasso.with(context)
                    .load(otherUser.getAvatar())
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .fit()
                    .centerCrop()
                    .into(holder.mAvatar);
            // Copied into a final local so both anonymous listeners below can capture the other
            // participant.
            final User user = otherUser;
            // A tap opens the conversation, passing its id and the other participant as extras.
            holder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ConversationActivity.class);
                    intent.putExtra("conversationID", item.getId());
                    intent.putExtra("otherUser", user);
                    context.startActivity(intent);
                }
            });

            // The index is captured at bind time. If the list changes before a long press, it can
            // point at a different item. The removal in onPostExecute finds the conversation by
            // its id instead.
            final int arrayIndex = hasHeader ? position - 1 : position;
            ((RecyclerItemViewHolder) viewHolder).parentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {


                    // Archiving is offered only when the other user is not an admin. The label
                    // depends on the screen that built the adapter: "message_list" gives Archive,
                    // "archived_list" gives Unarchive, and any other value shows nothing.
                    // Returning true consumes the press either way, so the normal click does not
                    // also fire.
                    if (user.getIs_admin() == 0) {
                        if ("message_list".equals(from)) {
                            showPopupDialog("Archive", arrayIndex, item.getId());
                        } else if ("archived_list".equals(from)) {
                            showPopupDialog("Unarchive", arrayIndex, item.getId());
                        }
                    }
                    return true;
                }
            });


        } else if (viewHolder instanceof ConversationListAdapter.RequestHeaderViewHolder) {
            ConversationListAdapter.RequestHeaderViewHolder holder = (ConversationListAdapter.RequestHeaderViewHolder) viewHolder;

            // A fresh adapter on each bind picks up whatever list updateRequester last set, since
            // the previous adapter still holds the old reference.
            mRequestersAdapter = new RequestersListAdapter(requestersList, context);
            mRequestersAdapter.notifyDataSetChanged();
            holder.requestersRecyclerView.setAdapter(mRequestersAdapter);

            //click all requests to show all the requests
            holder.more_requesters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full request list for the signed-in user, who is passed along as
                    // the "user" extra.
                    Intent intent = new Intent(context, AllRequestsActivity.class);
                    intent.putExtra("user", myUser);
                    context.startActivity(intent);
                }
            });

            // An empty requester list shows the empty-state layout and hides both the grid and the
            // more link; one or more requesters show the grid and the link.
            if (requestersList.size() <= 0) {
                holder.no_requesters_layout.setVisibility(View.VISIBLE);
                holder.has_requesters_layout.setVisibility(View.GONE);
            } else {
                holder.no_requesters_layout.setVisibility(View.GONE);
                holder.has_requesters_layout.setVisibility(View.VISIBLE);
            }
            if (requestersList.size() >= 1) {
                holder.more_requesters.setVisibility(View.VISIBLE);
            } else {
                holder.more_requesters.setVisibility(View.GONE);
            }



        }
    }

    /**
     * Get the size of the Array list.
     * If Array list is null, return 0.
     *
     * @return Size of Array List.
     */
    @Override
    public int getItemCount() {
        // Count trace: header and footer with 3 conversations gives 3 + 1 + 1 = 5 rows; a null
        // list gives 0 whatever the flags, so no header or footer appears until a list exists.
        int requestNumber = 0;
        if (hasHeader) { //to add one more row
            if (mItemList == null) {
                requestNumber = 0;
            } else {
                requestNumber = mItemList.size()+1;
            }
        } else {
            if (mItemList == null) {
                requestNumber = 0;
            } else {
                requestNumber = mItemList.size();
            }
        }
        if (hasFooter && mItemList != null) {
            requestNumber++;
        }

        return requestNumber;
    }

    @Override
    public int getItemViewType(int position) {

        // The footer is always the last row and the header always row 0, and everything between is
        // a conversation; with both on and an empty list the count is 2, so row 0 is the header
        // and row 1 the footer.
        if (hasFooter) {
            if (hasHeader) {
                if (position == 0) {
                    return TYPE_HEADER;
                }
                if (position == getItemCount() - 1) {
                    return TYPE_FOOTER;
                } else {
                    return TYPE_ITEM;
                }
            } else {
                if (position == getItemCount() - 1) {
                    return TYPE_FOOTER;
                } else {
                    return TYPE_ITEM;
                }
            }
        } else {
            if (hasHeader) {
                if (position == 0) {
                    return TYPE_HEADER;
                }
                return TYPE_ITEM;

            } else {
                return TYPE_ITEM;
            }
        }
    }

    //dialog to archive or unarchive this conversation
    private void showPopupDialog(String action, int pos, int id) {
        // Builds a one-entry dialog with its title hidden; choosing the entry starts
        // ArchiveConversation for the conversation id and closes the dialog at once, before the
        // server replies.
        PopupDialog popupDialog = new PopupDialog(context, false);
        popupDialog.layoutTitle.setVisibility(View.GONE);

        popupDialog.selectAdapter.add(new PopupDialogItem(action));

        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The anonymous listener reads the method's parameters directly, which requires
                // them to be effectively final.
                new ArchiveConversation(action, id, pos).execute();
                popupDialog.dismiss();
            }
        });
        popupDialog.show();
    }

    /**
     * ViewHolder capable of holding an item.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        TextView mContent;
        CircleImageView mAvatar;
        TextView mUsername;
        View parentView;
        TextView mUnread;
        TextView time;
        ImageView adminIc;

        public RecyclerItemViewHolder(View parent) {
            super(parent);
            // parentView is the child with id parent_view, not the row root, so clicks and long
            // presses attach to that inner view.
            parentView = parent.findViewById(R.id.parent_view);
            mContent = (TextView) parent.findViewById(R.id.description);
            mAvatar = (CircleImageView) parent.findViewById(R.id.avatar);
            mUsername = (TextView) parent.findViewById(R.id.username);
            mUnread = (TextView) parent.findViewById(R.id.unread_badge);
            time = (TextView) parent.findViewById(R.id.time);
            adminIc = (ImageView) parent.findViewById(R.id.admin_ic);
        }


    }

    /**
     * ViewHolder capable of holding the requesters header.
     */
    class RequestHeaderViewHolder extends RecyclerView.ViewHolder {
        View no_requesters_layout;
        View has_requesters_layout;
        OptRoundCardView request_list;
        RecyclerView requestersRecyclerView;
        TextView more_requesters;


        public RequestHeaderViewHolder(View parent) {
            super(parent);
            request_list = (OptRoundCardView) parent.findViewById(R.id.request_list);
            no_requesters_layout = parent.findViewById(R.id.no_requesters_layout);
            has_requesters_layout = parent.findViewById(R.id.has_requesters_layout);
            requestersRecyclerView = (RecyclerView) parent.findViewById(R.id.requestersRecyclerView);
            more_requesters = (TextView) parent.findViewById(R.id.more_requesters);
            // Requesters are laid out five per row, and the 6 dp spacing is converted to pixels
            // for the current screen, e.g. 12 px at density 2.0.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(context, 5);
            requestersRecyclerView.setLayoutManager(mLayoutManager);

            int spanCount = 5; // 5 columns
            float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    6, context.getResources().getDisplayMetrics());

            requestersRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) spacing, true));
        }
    }

    /**
     * Runs the archive or unarchive request off the main thread and applies the result back on it.
     * The constructor lowercases the label, so "Archive" becomes "archive", the value both sent to
     * the server and compared in onPostExecute.
     */
    class ArchiveConversation extends AsyncTask<Integer, Void, JSONObject> {
        private String action;
        private int id;
        private int pos;

        public ArchiveConversation(String action, int id, int pos) {
            this.action = action.toLowerCase();
            this.id = id;
            this.pos = pos;
        }


        @Override
        protected JSONObject doInBackground(Integer... params) {
            // Any failure while building or sending the request is printed and leaves null, which
            // onPostExecute treats as no reply, so nothing is removed and no toast appears.
            JSONObject jsonObject = null;
            try {
                /** Create JSON to POST to server **/
                JSONObject data = new JSONObject();
                // The posted body has the form {"data":{"action":"archive"}}, sent to the URL
                // built from the conversation id.
                data.put("action", action);

                JSONObject json = new JSONObject();
                json.put("data", data);
                jsonObject = HttpUtils.getJSONFromURL(context, ApiUrls.getArchiveConversationURL(id), json, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Any non-null reply counts as success; its content is not inspected.
            if (jsonObject != null) {
                try {
                    // The row is found by conversation id, since earlier removals can shift
                    // mItemList indexes.
                    for (int i = 0; i < mItemList.size(); i++) {
                        if (mItemList.get(i).getId() == id) {
                            // Because the match is by id, a conversation already gone from the
                            // list leaves it unchanged, while the list is still redrawn below.
                            mItemList.remove(i);
                            break;
                        }
                    }
                    // notifyDataSetChanged rebinds every row, which also refreshes the indexes
                    // captured by the long-press listeners.
                    ConversationListAdapter.this.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // Sets the static Utils.REFRESH_CONVERSATION flag to 1, where other code can read
                // it.
                Utils.REFRESH_CONVERSATION = 1;
                // The toast follows the lowercased action: "archive" gives Archived, and any other
                // action gives Unarchived.
                if ("archive".equals(action)) {
                    Toast.makeText(context, "Archived", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Unarchived", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
