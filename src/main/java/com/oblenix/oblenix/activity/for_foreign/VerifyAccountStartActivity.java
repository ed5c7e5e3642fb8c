/*
 * Shows the stored profile's account verification progress and lets the user open each
 * verification step screen. onResume reloads the profile from shared preferences each time and
 * rebuilds the screen in initUI, so changes made on a step screen appear when the user comes back.
 * The profile's verification status number sets which of the four step cards are enabled, their
 * icons and text colours, the progress image and the status text. Five document icons show whether
 * each document is absent, waiting or verified. The toolbar is set up once in onCreate, and the
 * menu offers a customer service dialog.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

public class VerifyAccountStartActivity extends AppCompatActivity {

    private static final String TAG = VerifyAccountStartActivity.class.getSimpleName();

    /**
     * Set in onResume and read only by initUI, which runs only after a null check, so it is
     * non-null there.
     */
    private ForeignProfile profile;

    private ImageView btnV1Ic;
    private ImageView btnV2Ic;
    private ImageView btnV3Ic;
    private ImageView btnV4Ic;

    private TextView btnV1Text;
    private TextView btnV2Text;
    private TextView btnV3Text;
    private TextView btnV4Text;

    private CardView btnV1;
    private CardView btnV2;
    private CardView btnV3;
    private CardView btnV4;

    private TextView verifyStatus;
    private TextView basicV;
    private TextView premV;
    private TextView noV;

    /**
     * Progress image, swapped for the two-step or three-step drawable as the status rises;
     * otherwise it keeps its layout image.
     */
    private ImageView threeSteps;


    /**
     * Per-document icons, each set to a "no", "wait" or "verified" drawable from the matching
     * document on the profile.
     */
    private ImageView eduCert;
    private ImageView nurseCert;
    private ImageView passportCert;
    private ImageView trainingCert;
    private ImageView drivingCert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account_start);

        // The toolbar carries its own title TextView, so the action bar's default title is hidden
        // below to avoid showing two titles.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.title);
        title.setText(R.string.verify_acc);
        // setSupportActionBar has just run, so the action bar returned here is the toolbar.
        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);




    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read in onResume rather than onCreate so a status changed on a step screen shows up on
        // return.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);

        // Without a stored profile there is nothing to show; the return keeps initUI from
        // dereferencing null.
        if (profile == null) {
            finish();
            return;
        }


        initUI();

    }

    private void initUI() {

        // Views are looked up and listeners reattached on every resume; the listeners replace the
        // ones set on earlier passes.
        btnV1 = (CardView)findViewById(R.id.btn_v1);
        btnV2 = (CardView)findViewById(R.id.btn_v2);
        btnV3 = (CardView)findViewById(R.id.btn_v3);
        btnV4 = (CardView)findViewById(R.id.btn_v4);

        btnV1Ic = (ImageView)findViewById(R.id.btn_v1_ic);
        btnV2Ic = (ImageView)findViewById(R.id.btn_v2_ic);
        btnV3Ic = (ImageView)findViewById(R.id.btn_v3_ic);
        btnV4Ic = (ImageView)findViewById(R.id.btn_v4_ic);

        btnV1Text = (TextView)findViewById(R.id.btn_v1_text);
        btnV2Text = (TextView)findViewById(R.id.btn_v2_text);
        btnV3Text = (TextView)findViewById(R.id.btn_v3_text);
        btnV4Text = (TextView)findViewById(R.id.btn_v4_text);

        verifyStatus = (TextView)findViewById(R.id.verify_status);
        threeSteps = (ImageView)findViewById(R.id.three_steps);

        noV = (TextView)findViewById(R.id.no_v);
        basicV = (TextView)findViewById(R.id.basic_v);
        premV = (TextView)findViewById(R.id.prem_v);

        // Only card 1 is never disabled. Status values outside 1 to 6, such as 0, match no case
        // below, which leaves cards 2 to 4 disabled and the layout's default icons in place.
        btnV2.setEnabled(false);
        btnV3.setEnabled(false);
        btnV4.setEnabled(false);

        // Example: status 3 ticks cards 1 and 2, puts a circle on card 3, enables cards 2 and 3,
        // and shows the two-step image. The check below then sets the verified text, and card 4
        // stays disabled.
        switch (profile.getVerification_status()) {
            // Cases 1 and 2 do the same thing: card 1 is ticked and card 2 is marked as the next
            // step and enabled.
            case 1: {

                btnV1Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked_circle));
                btnV2Text.setTextColor(getResources().getColor(R.color.black));

                btnV2.setEnabled(true);

                break;
            }
            case 2: {

                btnV1Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked_circle));
                btnV2Text.setTextColor(getResources().getColor(R.color.black));

                btnV2.setEnabled(true);


                break;
            }
            // Only status 3 sets the two-step image here. Statuses above 3 get the three-step
            // image from the check after the switch instead.
            case 3: {

                threeSteps.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_steps_two));
                basicV.setTextColor(getResources().getColor(R.color.themeColor));

                btnV1Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Text.setTextColor(getResources().getColor(R.color.black));

                btnV3Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked_circle));
                btnV3Text.setTextColor(getResources().getColor(R.color.black));

                btnV2.setEnabled(true);
                btnV3.setEnabled(true);

                break;
            }
            // Cases 4 and 5 are identical, with card 4 marked as the next step. Case 6 differs
            // only by giving card 4 a tick instead of a circle.
            case 4: {


                btnV1Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Text.setTextColor(getResources().getColor(R.color.black));

                btnV3Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV3Text.setTextColor(getResources().getColor(R.color.black));

                btnV4Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked_circle));
                btnV4Text.setTextColor(getResources().getColor(R.color.black));

                btnV2.setEnabled(true);
                btnV3.setEnabled(true);
                btnV4.setEnabled(true);

                break;
            }
            case 5: {

                btnV1Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Text.setTextColor(getResources().getColor(R.color.black));

                btnV3Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV3Text.setTextColor(getResources().getColor(R.color.black));

                btnV4Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked_circle));
                btnV4Text.setTextColor(getResources().getColor(R.color.black));

                btnV2.setEnabled(true);
                btnV3.setEnabled(true);
                btnV4.setEnabled(true);
                break;
            }
            case 6: {

                btnV1Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV2Text.setTextColor(getResources().getColor(R.color.black));

                btnV3Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV3Text.setTextColor(getResources().getColor(R.color.black));

                btnV4Ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_cert_tick));
                btnV4Text.setTextColor(getResources().getColor(R.color.black));

                btnV2.setEnabled(true);
                btnV3.setEnabled(true);
                btnV4.setEnabled(true);
                break;
            }
        }

        // Statuses 1 and 2 keep the layout's status text; 3 and above show the verified message.
        if (profile.getVerification_status() > 2) {
            verifyStatus.setText(R.string.account_is_verified);
        }

        // For statuses 4 to 6 this sets the three-step image and colours both the basic and
        // premium labels. The switch itself never touches these for those statuses, so nothing is
        // overwritten.
        if (profile.getVerification_status() > 3) {
            threeSteps.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_steps_three));
            basicV.setTextColor(getResources().getColor(R.color.themeColor));
            premV.setTextColor(getResources().getColor(R.color.themeColor));
        }

        // Card 1 always responds. Cards 2 to 4 only react when the switch above enabled them,
        // because a disabled view does not deliver clicks.
        btnV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(VerifyAccountStartActivity.this, VerifiyAccountBasicActivity.class);
                startActivity(i);
            }
        });

        btnV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(VerifyAccountStartActivity.this, VerifyAccountUploadPassportActivity.class);
                startActivity(i);

            }
        });

        btnV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(VerifyAccountStartActivity.this, VerifyAccountMoreCertActivity.class);
                startActivity(i);

            }
        });

        btnV4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(VerifyAccountStartActivity.this, VerifyAccountPreviousWorkActivity.class);
                startActivity(i);

            }
        });








        // Each document icon has three states. A null document gets the "no" drawable, a document
        // status of exactly 1 gets "verified", and any other status gets "wait".
        eduCert = (ImageView)findViewById(R.id.ic_edu);
        nurseCert = (ImageView)findViewById(R.id.ic_nurse);
        passportCert = (ImageView)findViewById(R.id.ic_passport);
        trainingCert = (ImageView)findViewById(R.id.ic_training);
        drivingCert = (ImageView)findViewById(R.id.ic_driving);

        // Example: an academic certificate document with status 0 or 2 shows the "wait" education
        // icon; only status 1 shows the verified one.
        if (profile.getAcademic_cert_doc() != null) {
            if (profile.getAcademic_cert_doc().getVerification_status() == 1) {
                eduCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_verified));
            } else {
                eduCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_wait));
            }
        } else {
            eduCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_no));
        }

        if (profile.getNursing_cert_doc() != null) {
            if (profile.getNursing_cert_doc().getVerification_status() == 1) {
                nurseCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_verified));
            } else {
                nurseCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_wait));
            }
        } else {
            nurseCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_no));
        }

        if (profile.getPassport_doc() != null) {
            if (profile.getPassport_doc().getVerification_status() == 1) {
                passportCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_verified));
            } else {
                passportCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_wait));
            }
        } else {
            passportCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_no));
        }

        if (profile.getTraining_cert_doc() != null) {
            if (profile.getTraining_cert_doc().getVerification_status() == 1) {
                trainingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_verified));
            } else {
                trainingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_wait));
            }
        } else {
            trainingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_no));
        }

        if (profile.getDriving_license_doc() != null) {
            if (profile.getDriving_license_doc().getVerification_status() == 1) {
                drivingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_verified));
            } else {
                drivingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_wait));
            }
        } else {
            drivingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_no));
        }


    }

    /**
     * Returning true makes the inflated help menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; any other item defers to the superclass result.
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow in the toolbar comes through as the home item and behaves like the back
            // key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_need_help:
                // Opens the customer service dialog in its in-app message mode.
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Mirrors the home-item case so up navigation also goes back, then returns the superclass
     * result.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
