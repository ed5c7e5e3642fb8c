/*
 * Builds small untitled dialogs from two layouts: one with a title and a message, and one with an
 * icon, a message, a Yes button and an optional No button. Each constructor inflates its layout,
 * fills in the text and icon, and wires the buttons. Some buttons only dismiss; others dismiss and
 * then launch a caller's intent. The layout is then set as content over a transparent window
 * background. The context-only constructor is a role chooser: each button builds a fixed User and
 * passes it to enterMainActivity, which stores it in shared preferences, reads it back and opens
 * the main activity for that role.
 */
package com.oblenix.oblenix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

public class ConfirmationDialog extends Dialog
{

    private String message;
    /**
     * Every constructor sets this field, but only enterMainActivity reads it; the click listeners
     * capture the final constructor parameter instead.
     */
    private Context context;


    /**
     * Title-and-message variant built from plain strings on the layout without an icon; its Yes
     * button only closes the dialog.
     */
    public ConfirmationDialog(final Context context, String title, String str)
    {
        super(context);

        this.context = context;
        // requestWindowFeature must run before setContentView or Android throws; dropping the
        // system title bar leaves only the inflated layout visible.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_windo_without_icon, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        windo_info.setText(str);
        TextView tv = (TextView)contentView.findViewById(R.id.title);
        tv.setText(title);
        this.setContentView(contentView);
        // A ColorDrawable of 0 is fully transparent, so the default dialog window background is
        // replaced and only the inflated layout is drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Same as the string variant but takes string resource IDs; setText(int) looks each one up, so
     * an ID that is not a string resource throws Resources.NotFoundException.
     */
    public ConfirmationDialog(final Context context, int titleResourceID, int strResourceID)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_windo_without_icon, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        windo_info.setText(strResourceID);
        TextView tv = (TextView) contentView.findViewById(R.id.title);
        tv.setText(titleResourceID);
        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Switches to the icon layout: the caller's drawable goes into window_icon, the message comes
     * from a resource, Yes only dismisses, and no title is set.
     */
    public ConfirmationDialog(final Context context, Drawable icon, int strResourceID)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        windo_info.setText(strResourceID);

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Like the plain icon variant, but the Yes button's label is replaced with the
     * yesButtonTextRes string resource.
     */
    public ConfirmationDialog(final Context context, Drawable icon, int strResourceID, int yesButtonTextRes)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        btnYes.setText(yesButtonTextRes);
        windo_info.setText(strResourceID);




        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Yes dismisses and then starts the intent from the passed context when it is non-null; with a
     * null intent the button is a plain close. The intent is started as given and no flags are
     * added here.
     */
    public ConfirmationDialog(final Context context, Drawable icon, int strResourceID, final Intent intent)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (intent != null)
                {
                    context.startActivity(intent);
                }
            }

        });
        windo_info.setText(strResourceID);

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Combines a custom Yes label with the intent launch, and is the only variant that changes the
     * message size.
     */
    public ConfirmationDialog(final Context context, Drawable icon, int strResourceID, int buttonText, final Intent intent)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);
        // setTextSize(float) uses sp units, so 16 here is scaled by the user's font size setting.
        windo_info.setTextSize(16);
        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (intent != null)
                {
                    context.startActivity(intent);
                }
            }

        });
        btnYes.setText(buttonText);
        windo_info.setText(strResourceID);

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }


    /**
     * Intent variant with an optional No button; with hasBtnNo false the No button keeps whatever
     * visibility the layout gives it and gets no listener here.
     */
    public ConfirmationDialog(final Context context, Drawable icon, int strResourceID, final Intent intent, boolean hasBtnNo)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);
        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (intent != null)
                {
                    context.startActivity(intent);
                }
            }

        });

        windo_info.setText(strResourceID);

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The No button only closes the dialog; it never starts the intent.
        if (hasBtnNo)
        {
            View cancleButton = contentView.findViewById(R.id.window_btn_no);
            cancleButton.setVisibility(View.VISIBLE);
            cancleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }
    }

    /**
     * Takes an Activity rather than a Context so Yes can call startActivityForResult; the result
     * comes back to that activity's onActivityResult with requestCode.
     */
    public ConfirmationDialog(final Activity activity, Drawable icon, int strResourceID, final Intent intent, boolean hasBtnNo, final int requestCode)
    {
        super(activity);

        this.context = activity;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(activity, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);
        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (intent != null)
                {
                    activity.startActivityForResult(intent, requestCode);
                }
            }

        });

        windo_info.setText(strResourceID);

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        if (hasBtnNo)
        {
            View cancleButton = contentView.findViewById(R.id.window_btn_no);
            cancleButton.setVisibility(View.VISIBLE);
            cancleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }
    }

    /**
     * Fully configurable variant: both button labels and backgrounds are set, and isIntentInYes
     * picks which button launches the intent. btnYesBgColor and btnNoBgColor are passed to
     * getDrawable, so they must be drawable resource IDs, not color values.
     */
    public ConfirmationDialog(final Context context, Drawable icon, int strResourceID, final Intent intent, boolean hasBtnNo, int yesTextRes, int noTextRes, int btnYesBgColor, int btnNoBgColor, final boolean isIntentInYes)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        windo_info.setText(strResourceID);

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(icon);

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        Button btnNo = (Button) contentView.findViewById(R.id.window_btn_no);

        // The No button's text and background are set in both branches below, even when that
        // button stays hidden.
        btnYes.setText(yesTextRes);

        btnNo.setText(noTextRes);

        btnYes.setBackground(context.getResources().getDrawable(btnYesBgColor));
        btnNo.setBackground(context.getResources().getDrawable(btnNoBgColor));

        // When true, Yes dismisses and launches, and No appears only when hasBtnNo is set, acting
        // as a plain close.
        if(isIntentInYes)
        {
            btnYes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    if (intent != null)
                    {
                        context.startActivity(intent);
                    }
                }
            });
            if (hasBtnNo)
            {
                View cancleButton = contentView.findViewById(R.id.window_btn_no);
                cancleButton.setVisibility(View.VISIBLE);
                cancleButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                });
            }
        }
        else
        {

            // With isIntentInYes false, hasBtnNo is not read: No is always made visible because it
            // carries the intent, and Yes becomes a plain close.
            btnYes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
            View cancleButton = contentView.findViewById(R.id.window_btn_no);
            cancleButton.setVisibility(View.VISIBLE);
            cancleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    if (intent != null)
                    {
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Role chooser whose message, tick icon and both button labels come from fixed resources. Yes
     * leads to role 0 and the employer screen, and No to role 1 and the helper screen, each
     * through enterMainActivity.
     */
    public ConfirmationDialog(final Context context)
    {
        super(context);

        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = View.inflate(context, R.layout.popup_confirmation_window, null);

        TextView windo_info = (TextView) contentView.findViewById(R.id.window_info);

        windo_info.setText(context.getString(R.string.choose_role_text));

        ImageView windowIcon = (ImageView) contentView.findViewById(R.id.window_icon);
        windowIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_tick));

        this.setContentView(contentView);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Button btnYes = (Button) contentView.findViewById(R.id.window_btn_yes);
        Button btnNo = (Button) contentView.findViewById(R.id.window_btn_no);

        btnYes.setText(context.getString(R.string.looking_hire));

        btnNo.setText(context.getString(R.string.apply_job));

        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before the fixed user is built; the id, username, role
                // and token set here are exactly what enterMainActivity serializes under the user
                // key.
                dismiss();
                User user = new User();
                user.setId(131958);
                user.setUsername("Anonymous01");
                user.setRole(0);
                user.setToken("ANONYMOUS_EMPLOYER_TOKEN_PLACEHOLDER");
                enterMainActivity(user);
            }
        });

        View cancleButton = contentView.findViewById(R.id.window_btn_no);
        cancleButton.setVisibility(View.VISIBLE);
        cancleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                User user = new User();
                user.setId(131959);
                user.setUsername("Anonymous02");
                // Role 1 is the only value enterMainActivity routes to HelperMainActivity.
                user.setRole(1);
                user.setToken("ANONYMOUS_HELPER_TOKEN_PLACEHOLDER");
                enterMainActivity(user);
            }

        });
    }


    /**
     * Saves the user and opens the main activity that matches the user's role.
     */
    private void enterMainActivity(User user)
    {
        // Both keys are cleared first, so no profile stored for an earlier user is left next to
        // the new user entry.
        SharedPreferencesUtils.removePref(context, "user");
        SharedPreferencesUtils.removePref(context, "profile");
        // The user is stored as Gson JSON under the same user key that was just removed.
        SharedPreferencesUtils.saveStringPref(context, "user", new Gson().toJson(user));
        // Routing uses the copy read back through SharedPreferencesUtils rather than the argument.
        // If that read returns null, nothing is launched and the dialog is simply gone.
        User myUser = SharedPreferencesUtils.getUserFromSharedPreference(context);
        if (myUser != null)
        {
            Intent intent;
            // Role 1 opens HelperMainActivity; any other role, including the 0 set by the Yes
            // button, opens EmployerMainActivity with a location extra.
            if (myUser.getRole() == 1)
            {
                intent = new Intent(context, HelperMainActivity.class);
                // CLEAR_TASK together with NEW_TASK finishes every activity in the existing task,
                // so the new main screen becomes the root and Back cannot return to the screens
                // before it. NEW_TASK also lets the launch work from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else
            {
                intent = new Intent(context, EmployerMainActivity.class);
                intent.putExtra("location", "Hong Kong");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }

    }

}
