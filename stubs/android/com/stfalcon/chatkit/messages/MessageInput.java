// Stand-in for ChatKit's MessageInput (com.stfalcon.chatkit), which is not served for this build:
// a row with an attachment button, a text field and a send button.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The message input. Send hands the text to the InputListener and clears the field when the
 * listener returns true; "+" asks the AttachmentsListener for attachments. Subclasses may show or
 * hide {@link #attachmentButton}.
 */
public class MessageInput extends LinearLayout implements View.OnClickListener {

    protected EditText messageInput;
    protected Button messageSendButton;
    protected Button attachmentButton;

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        attachmentButton = new Button(context);
        attachmentButton.setText("+");
        attachmentButton.setOnClickListener(this);
        // Hidden until shown, as ChatKit's input starts without its attachment button.
        attachmentButton.setVisibility(GONE);
        messageInput = new EditText(context);
        messageSendButton = new Button(context);
        messageSendButton.setText("Send");
        messageSendButton.setOnClickListener(this);
        addView(attachmentButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(messageSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View view) {
        if (view == messageSendButton) {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText().toString())) {
                messageInput.setText("");
            }
        } else if (view == attachmentButton && attachmentsListener != null) {
            attachmentsListener.onAddAttachments();
        }
    }

    public EditText getInputEditText() {
        return messageInput;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    /**
     * Gets the typed text when Send is pressed; returning true clears the field.
     */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    /**
     * Called when the attachment button is pressed.
     */
    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
