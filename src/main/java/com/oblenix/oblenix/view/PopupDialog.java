/*
 * Bottom-docked dialog holding a title, a list backed by PopupListViewAdapter and a cancel button.
 * The constructor inflates popup_dialog and passes it to the overridden setContentView, which
 * looks up the views, binds a fresh adapter to the list and pins the window to the bottom of the
 * screen. Callers fill selectAdapter through the public fields and can then cap the visible rows
 * with setListHeight.
 */
package com.oblenix.oblenix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.PopupListViewAdapter;

public class PopupDialog extends Dialog
{
    private Context context;
    public TextView title;
    public View layoutTitle;
    public PopupListViewAdapter selectAdapter;
    public ListView selectList;
    private boolean textCenter;

    public PopupDialog(Context context, boolean textCenter)
    {
        // The context is cast to Activity for its inflater, so any other Context throws
        // ClassCastException. context and textCenter must be assigned before setContentView,
        // because findViews reads both to build the adapter.
        super(context, R.style.PopupDialog);
        this.context = context;
        this.textCenter = textCenter;
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.popup_dialog, null);
        setContentView(view);
    }

    /**
     * Every call rebinds the public fields and replaces selectAdapter with a new one, so items
     * added before a later call are no longer shown.
     */
    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);

        findViews(view);

        setLayoutToBottom();
    }

    private void findViews(View view)
    {
        title = (TextView) view.findViewById(R.id.title);
        layoutTitle = view.findViewById(R.id.layout_title);

        selectList = (ListView) view.findViewById(R.id.choose_list);

        selectAdapter = new PopupListViewAdapter(context, R.layout.popup_dialog_listview_item,textCenter);

        selectList.setAdapter(selectAdapter);

        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PopupDialog.this.dismiss();
            }
        });

    }

    private void setLayoutToBottom()
    {
        Window window = this.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Full width, content height and bottom gravity dock the dialog along the lower edge, and
        // the PopupDialogAnimation style is used for its window animations.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.windowAnimations = R.style.PopupDialogAnimation;
        window.setAttributes(wlp);

    }

    /**
     * Caps the list at numberToDisplay plus half a row, but only when numberToDisplay is at least
     * 5 and the adapter holds more items than that; otherwise the height is left alone. Call it
     * after the adapter is filled. Example: 5 rows whose first row measures 48 px gives 5.5 × 48 =
     * 264 px, leaving the sixth row partly visible.
     */
    public void setListHeight(int numberToDisplay){
        if(numberToDisplay>=5&&selectAdapter.getCount()>numberToDisplay){
            View tempView = selectAdapter.getView(0, null, selectList);
            // measure(0, 0) passes UNSPECIFIED specs, so the first row reports its natural height,
            // which is then used for every row.
            tempView.measure(0,0);
            int height= (int)((numberToDisplay+0.5)* tempView.getMeasuredHeight());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
            selectList.setLayoutParams(layoutParams);
        }

    }
}
