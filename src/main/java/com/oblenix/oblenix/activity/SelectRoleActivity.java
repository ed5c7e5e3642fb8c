/*
 * Asks a new user whether to register as an employer looking for a helper or as a helper looking
 * for a job, then moves to the next sign-up step after a confirmation dialog. The from extra picks
 * the route: signup goes to CreateAcc_1_Activity with the role, and facebook goes to
 * CreateAcc_2_Activity with the role plus the Facebook profile fields read in onCreate. Both
 * choices start the next screen through Utils with request code 52735. onActivityResult closes
 * this screen when that screen returns result 39682 and passes the same code back. Leaving by back
 * or up logs out of Facebook.
 */
package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

public class SelectRoleActivity extends AppCompatActivity {

    private static final String TAG = "SelectRoleActivity";

    private Toolbar mToolbar;
    private TextView mTitle;
    private TextView needHelp;
    /**
     * Holds this activity so the click listeners can pass it to Utils.
     */
    private Activity activity;

    /**
     * These five fields are filled only when from is facebook; otherwise they stay null and are
     * never forwarded.
     */
    String fb_id;
    String name;
    String first_name;
    String last_name;
    String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_select_role );

        //hide keyboard
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_action_back );

        // Declared final so the anonymous click listeners below can read it.
        final String from = getIntent().getStringExtra("from");
        activity = this;

        if ("facebook".equals(from)) {
            fb_id = getIntent().getStringExtra( "fb_id" );
            name = getIntent().getStringExtra( "name" );
            first_name = getIntent().getStringExtra( "first_name" );
            last_name = getIntent().getStringExtra( "last_name" );
            email = getIntent().getStringExtra( "email" );
        }
        findViewById( R.id.layout_find_helper ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                System.out.println( "find helper, role -> 0" );
                if ( "signup".equals( from ) ) {
                    intent = new Intent( SelectRoleActivity.this, CreateAcc_1_Activity.class );
                    // Role 0 is paired with the employer confirmation text; role 1 below is paired
                    // with the helper text.
                    intent.putExtra( "role", 0 );
                } else if ( "facebook".equals( from ) ) {
                    Log.d( TAG, "from fb" );
                    intent = new Intent( SelectRoleActivity.this, CreateAcc_2_Activity.class );
                    intent.putExtra( "role", 0 );
                    intent.putExtra( "fb_id", fb_id );
                    intent.putExtra( "name", name );
                    intent.putExtra( "first_name", first_name );
                    intent.putExtra( "last_name", last_name );
                    intent.putExtra( "email", email );
                    // Tells the next screen it was reached through Facebook, in the same way this
                    // screen was told.
                    intent.putExtra( "from", "facebook" );
                }

                // Passes 52735 so the answer comes back to onActivityResult.
                Utils.showConfirmationDialogWithIntentWithNoWithResult( activity, getResources().getDrawable( R.drawable.ic_tick ), R.string.reg_as_employer, intent, 52735 );
                           }
        } );
        findViewById( R.id.layout_find_job ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                System.out.println( "find job, role -> 1" );
                if ("signup".equals( from )) {
                    intent = new Intent(SelectRoleActivity.this, CreateAcc_1_Activity.class);
                    intent.putExtra( "role", 1 );
                } else if ("facebook".equals( from )) {
                    Log.d( TAG, "from fb" );
                    intent = new Intent(SelectRoleActivity.this, CreateAcc_2_Activity.class);
                    intent.putExtra( "role", 1 );
                    intent.putExtra( "fb_id", fb_id );
                    intent.putExtra( "name", name );
                    intent.putExtra( "first_name", first_name );
                    intent.putExtra( "last_name", last_name );
                    intent.putExtra( "email", email );
                    intent.putExtra( "from", "facebook" );
                }

                // Uses the same request code as the employer choice, so either route returns
                // through the same check.
                Utils.showConfirmationDialogWithIntentWithNoWithResult( activity, getResources().getDrawable( R.drawable.ic_tick ), R.string.reg_as_helper, intent, 52735 );

            }
        } );

        needHelp = (TextView) findViewById(R.id.need_help);
        needHelp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the WhatsApp contact type, where the reset password screen uses the in-app
                // message type.
                Utils.showCustomerServiceDialog(SelectRoleActivity.this, Utils.CustomerServiceType.WhatsApp);
            }
        } );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it also triggers the Facebook logout.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Clears the Facebook session before leaving, so backing out of role selection does not
        // keep that login.
        LoginManager.getInstance().logOut();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code is ignored and this screen stays open. Example: a
        // result of 39682 for request 52735 is passed on with setResult, so the activity that
        // opened this one also sees 39682.
        if (requestCode == 52735 && resultCode == 39682) {
            setResult(resultCode);
            finish();
        }
    }
}
