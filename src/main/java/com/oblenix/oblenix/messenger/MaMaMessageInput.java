package com.oblenix.oblenix.messenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.stfalcon.chatkit.messages.MessageInput;

/**
 * The chat's message input, with the attachment button shown or hidden by who may send photos
 * in the conversation.
 */
public class MaMaMessageInput extends MessageInput {

    public MaMaMessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttachmentButtonVisibility(boolean visible) {
        attachmentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
