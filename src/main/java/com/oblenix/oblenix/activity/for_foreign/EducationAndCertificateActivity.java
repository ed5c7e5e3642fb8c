/*
 * Shows, read-only, the names of the certificate documents attached to a foreign profile passed in
 * the launching intent. initUI starts with the education and skill sections hidden, then inflates
 * one name row per document present. The academic certificate goes into the education section. The
 * training, driving licence and nursing documents, plus each entry of the other-certificates
 * array, go into the skill section. A section becomes visible once it gets a row, and the
 * no-certificate text is hidden only when at least one section is visible. The up arrow acts like
 * back, and the menu offers only the help dialog.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.Utils;

public class EducationAndCertificateActivity extends AppCompatActivity {

    private static final String TAG = EducationAndCertificateActivity.class.getSimpleName();
    private LinearLayout layoutEdu, layoutSkill, eduContainer, skillContainer;
    private TextView noCert;
    private User user;
    private ForeignProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_education_and_certificate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView)toolbar.findViewById(R.id.title);
        mTitle.setText(R.string.education_and_cert_title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        user = (User) getIntent().getSerializableExtra("user");
        initUI();
    }

    private void initUI() {
        layoutEdu = (LinearLayout) findViewById(R.id.layout_edu);
        layoutSkill = (LinearLayout) findViewById(R.id.layout_skill);
        skillContainer = (LinearLayout) findViewById(R.id.skill_container);
        eduContainer = (LinearLayout) findViewById(R.id.edu_container);
        noCert = (TextView) findViewById(R.id.no_cert);

        // Both sections start hidden and are shown only when a row is added to them. Their
        // visibility is read again at the end to decide whether the no-certificate text stays.
        layoutSkill.setVisibility(View.GONE);
        layoutEdu.setVisibility(View.GONE);

        if(profile != null) {
            if(profile.getAcademic_cert_doc() != null) {
                layoutEdu.setVisibility(View.VISIBLE);
                // Each document gets its own row from the same layout, inflated with a null parent
                // and then attached to the container with addView.
                View v = LayoutInflater.from(this).inflate(R.layout.item_edu_and_cert_name, null);
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(profile.getAcademic_cert_doc().getName());
                eduContainer.addView(v);
            }
            // Training, driving licence and nursing documents share the skill section; each one
            // present adds a row, so all three together give three rows there.
            if(profile.getTraining_cert_doc() != null) {
                layoutSkill.setVisibility(View.VISIBLE);
                View v = LayoutInflater.from(this).inflate(R.layout.item_edu_and_cert_name, null);
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(profile.getTraining_cert_doc().getName());
                skillContainer.addView(v);
            }
            if(profile.getDriving_license_doc() != null) {
                layoutSkill.setVisibility(View.VISIBLE);
                View v = LayoutInflater.from(this).inflate(R.layout.item_edu_and_cert_name, null);
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(profile.getDriving_license_doc().getName());
                skillContainer.addView(v);
            }
            if(profile.getNursing_cert_doc() != null) {
                layoutSkill.setVisibility(View.VISIBLE);
                View v = LayoutInflater.from(this).inflate(R.layout.item_edu_and_cert_name, null);
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(profile.getNursing_cert_doc().getName());
                skillContainer.addView(v);
            }
            // A null or empty array adds nothing. Otherwise each entry adds one row, so an array
            // of two certificates with a nursing document gives three skill rows.
            if(profile.getOther_certs() != null && profile.getOther_certs().length > 0) {
                layoutSkill.setVisibility(View.VISIBLE);
                for(int i = 0; i < profile.getOther_certs().length; i++) {
                    View v = LayoutInflater.from(this).inflate(R.layout.item_edu_and_cert_name, null);
                    TextView name = (TextView) v.findViewById(R.id.name);
                    name.setText(profile.getOther_certs()[i].getName());
                    skillContainer.addView(v);
                }
            }
        }

        // With no profile, or a profile without any documents, both sections stay hidden and
        // noCert keeps its layout visibility.
        if(layoutSkill.getVisibility() == View.VISIBLE || layoutEdu.getVisibility() == View.VISIBLE)
            noCert.setVisibility(View.GONE);
    }

    /**
     * Up runs the back handling first, then the default up navigation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The only menu action opens the customer service dialog in its in-app message form.
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
