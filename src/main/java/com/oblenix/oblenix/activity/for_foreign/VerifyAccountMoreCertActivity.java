/*
 * Lists the foreign helper's extra verification documents. Four fixed certificate cards each open
 * the upload screen with a key and a display name, and a floating button opens a text-entry screen
 * for a custom certificate name. A list shows the profile's other certificates. onResume rereads
 * the profile and user from shared preferences and initUI rebuilds everything, so changes saved by
 * the screens opened from here appear when the user comes back. A tick shows beside each fixed
 * type whose document is not null.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.adapter.MoreCertAdapter;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.model.VerificationDocument;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerifyAccountMoreCertActivity extends AppCompatActivity {

    private CardView btnAcademicCert;
    private CardView btnTrainingCert;
    private CardView btnDrivingLicense;
    private CardView btnNursingCert;
    private FloatingActionButton fab;
    private ForeignProfile profile;
    private User user;
    ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private ImageView academicTick;
    private ImageView trainingTick;
    private ImageView drivingTick;
    private ImageView nursingTick;
    /**
     * A modifiable copy of the profile's other certificates, handed to MoreCertAdapter.
     */
    private List<VerificationDocument> mList;

    private static final String TAG = VerifyAccountMoreCertActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account_more_cert);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        title.setText(R.string.verify_acc);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }

    /**
     * Loading here rather than in onCreate refreshes the screen each time the user returns from an
     * upload or text screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(VerifyAccountMoreCertActivity.this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(VerifyAccountMoreCertActivity.this);
        initUI();
    }

    private void initUI() {

        fab = findViewById(R.id.fab);
        btnAcademicCert = findViewById(R.id.btn_academic_cert);
        btnTrainingCert = findViewById(R.id.btn_training_cert);
        btnDrivingLicense = findViewById(R.id.btn_driving_license);
        btnNursingCert = findViewById(R.id.btn_nursing_cert);
        recyclerView = findViewById(R.id.recyclerView);

        academicTick = findViewById(R.id.academic_tick);
        trainingTick = findViewById(R.id.training_tick);
        drivingTick = findViewById(R.id.driving_tick);
        nursingTick = findViewById(R.id.nursing_tick);

        // Requires both the profile and its other-certs array to be non-null: Arrays.asList on a
        // null array throws a NullPointerException.
        mList = new ArrayList<VerificationDocument>(Arrays.asList(profile.getOther_certs()));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter on each resume, so the list always reflects the profile that was just
        // read.
        recyclerView.setAdapter(new MoreCertAdapter(mList, this));

        // The four card listeners differ only in the "key" extra, which names the document type,
        // and the localized "name" shown by the upload screen.
        btnAcademicCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),
                        VerifyAccountUploadMoreCertActivity.class);
                intent.putExtra("key", "academic_cert");
                intent.putExtra("name", getString(R.string.academic_cert));
                startActivity(intent);
            }
        });

        btnTrainingCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),
                        VerifyAccountUploadMoreCertActivity.class);
                intent.putExtra("key", "training_cert");
                intent.putExtra("name", getString(R.string.training_cert));
                startActivity(intent);
            }
        });

        btnDrivingLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),
                        VerifyAccountUploadMoreCertActivity.class);
                intent.putExtra("key", "driving_license");
                intent.putExtra("name", getString(R.string.driving_license));
                startActivity(intent);
            }
        });

        btnNursingCert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),
                        VerifyAccountUploadMoreCertActivity.class);
                intent.putExtra("key", "nursing_cert");
                intent.putExtra("name", getString(R.string.nursing_cert));
                startActivity(intent);
            }
        });

        // Unlike the cards, the "key" extra here holds the localized input_cert_name text, passed
        // to UpdateTextActivity.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =
                        new Intent(VerifyAccountMoreCertActivity.this, UpdateTextActivity.class);
                intent.putExtra("key", getString(R.string.input_cert_name));
                startActivity(intent);
            }
        });

        // Each tick is set both ways because initUI runs on every resume; a tick shown earlier
        // must hide again if its document is now null.
        if (profile.getAcademic_cert_doc() != null)
            academicTick.setVisibility(View.VISIBLE);
        else
            academicTick.setVisibility(View.GONE);
        if (profile.getNursing_cert_doc() != null)
            nursingTick.setVisibility(View.VISIBLE);
        else
            nursingTick.setVisibility(View.GONE);
        if (profile.getDriving_license_doc() != null)
            drivingTick.setVisibility(View.VISIBLE);
        else
            drivingTick.setVisibility(View.GONE);
        if (profile.getTraining_cert_doc() != null)
            trainingTick.setVisibility(View.VISIBLE);
        else
            trainingTick.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    /**
     * Home goes back, the help item opens the in-app customer service dialog, and other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_need_help: {
                Utils.showCustomerServiceDialog(VerifyAccountMoreCertActivity.this, Utils.CustomerServiceType.InAppMessage);
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
