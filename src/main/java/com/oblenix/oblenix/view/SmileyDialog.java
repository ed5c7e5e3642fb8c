/*
 * Shows a message in the popup_smiley layout on an untitled window with a transparent background,
 * closed by tapping the layout's dismiss view. The second constructor also appends a caller's view
 * to the layout's linearLayout.
 */
package com.oblenix.oblenix.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.oblenix.R;

public class SmileyDialog extends Dialog
{
    private String message;
    private Context context;


    public SmileyDialog(final Context context,String str)
    {
        super(context);

        this.context=context;
        this.message=str;
        // This must come before setContentView; the framework throws if a window feature is
        // requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_smiley,null);

        TextView textView = (TextView) contentView.findViewById(R.id.textView);

        View dismiss = contentView.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        textView.setText(str);

        this.setContentView(contentView);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }


    /**
     * The passed view is added to linearLayout, so it must not already have a parent; addView
     * throws IllegalStateException if it does.
     */
    public SmileyDialog(final Context context,String str, View view)
    {
        super(context);

        this.context=context;
        this.message=str;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_smiley,null);

        TextView textView = (TextView) contentView.findViewById(R.id.textView);

        View dismiss = contentView.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        textView.setText(str);

        LinearLayout linearLayout = (LinearLayout)contentView.findViewById(R.id.linearLayout);
        linearLayout.addView(view);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

}
