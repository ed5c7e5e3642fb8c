// Stand-in for ChatKit's MessagesList (com.stfalcon.chatkit), which is not served for this build:
// a RecyclerView that shows a MessagesListAdapter newest-at-the-bottom.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.stfalcon.chatkit.commons.models.IMessage;

/**
 * The message list view. Item 0 of the adapter is the newest message; the reversed layout puts it
 * at the bottom, so addToStart adds below the others.
 */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <M extends IMessage> void setAdapter(MessagesListAdapter<M> adapter) {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
        super.setAdapter(adapter);
    }
}
