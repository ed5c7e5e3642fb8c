/*
 * Displays, read-only, the spouse and children details of a foreign profile passed in the
 * launching intent. onCreate sets up the toolbar with a back arrow and title, reads the profile
 * and an isEditable flag, then initUI copies the profile's values into six text views. Missing
 * text values show a dash, and the son and daughter counts show their numbers.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.util.Utils;

public class FamilyBackgroundActivity extends AppCompatActivity {

    private static final String TAG = FamilyBackgroundActivity.class.getSimpleName();
    private TextView mSpouseName, mSpouseOccupation, mNoSon, mSonAge, mNoDaughter, mDaughterAge;
    private ForeignProfile profile;
    private boolean isEditable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_background);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView)toolbar.findViewById(R.id.title);
        mTitle.setText(R.string.family_bg);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // The profile may be absent. initUI then fills nothing and the text views keep their
        // layout text.
        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");
        isEditable = getIntent().getBooleanExtra("isEditable", false);
        initUI();
    }

    private void initUI() {
        mSpouseName  = (TextView) findViewById(R.id.spouse_name);
        mSpouseOccupation  = (TextView) findViewById(R.id.spouse_occupation);
        mNoSon  = (TextView) findViewById(R.id.no_son);
        mSonAge = (TextView) findViewById(R.id.son_age);
        mNoDaughter  = (TextView) findViewById(R.id.no_daughter);
        mDaughterAge  = (TextView) findViewById(R.id.daughter_age);

        if(profile != null) {
            // A null value is shown as "-" so a missing detail is visibly marked; the edit screen
            // shows an empty field for the same case.
            if (profile.getSpouse_name() != null)
                mSpouseName.setText(profile.getSpouse_name());
            else
                mSpouseName.setText("-");

            if (profile.getSpouse_occupation() != null)
                mSpouseOccupation.setText(profile.getSpouse_occupation());
            else
                mSpouseOccupation.setText("-");

            if (profile.getAges_of_son() != null)
                mSonAge.setText(profile.getAges_of_son());
            else
                mSonAge.setText("-");

            if (profile.getAges_of_daughter() != null)
                mDaughterAge.setText(profile.getAges_of_daughter());
            else
                mDaughterAge.setText("-");

            // Counts are turned into text by string concatenation and get no dash, so a count of 0
            // reads as 0.
            mNoSon.setText(""+profile.getNum_of_sons());
            mNoDaughter.setText(""+profile.getNum_of_daughters());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up runs the back handling before the default up navigation.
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
            // Opens the customer service dialog in its in-app message form, the only item in this
            // menu.
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
