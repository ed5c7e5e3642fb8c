/*
 * Lets the user pick one of two nationalities and opens ChooseServiceActivity with that
 * nationality string, the incoming "data" extra, the user id and the submit flag. Submit mode uses
 * request 1012 and view mode 1013. A 101 result on 1012 either shows the customer-service dialog
 * (when launched with from_frag) or is passed up with its data and closes this screen. A 1014
 * result on 1013 is passed up as 1014 and also closes it.
 */
package com.oblenix.oblenix.activity.for_paperwork;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

public class ChooseNationalityActivity extends AppCompatActivity {

    private static final String TAG = ChooseNationalityActivity.class.getSimpleName();

    private View filiBtn, indoBtn;
    private TextView descText;
    private boolean isSubmit = false;

    private int user_id = -1;

    /**
     * When true, a completed submit flow shows the customer-service dialog and keeps this screen
     * open instead of returning.
     */
    private boolean fromFrag = false;
    private TextView needHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paperwork_select_nationality);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.select_nationality));

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        user_id = getIntent().getIntExtra("user_id", -1);
        fromFrag = getIntent().getBooleanExtra("from_frag", false);
        // Defaults to true, so a launch without the extra behaves as submit mode.
        isSubmit = getIntent().getBooleanExtra("isSubmit", true);

        filiBtn = findViewById(R.id.btn_fili);
        indoBtn = findViewById(R.id.btn_indo);
        descText = (TextView) findViewById(R.id.desc_text);

        if(!isSubmit){
            // INVISIBLE rather than GONE keeps the text's space, so the layout does not shift in
            // view mode.
            descText.setVisibility(View.INVISIBLE);
        }

        filiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChooseServiceActivity();
            }
        });
        indoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as startChooseServiceActivity, but with the Indonesian nationality
                // string.
                Intent intent = new Intent(ChooseNationalityActivity.this, ChooseServiceActivity.class);
                intent.putExtra("nationality", "HK-Indonesian");
                intent.putExtra("data", getIntent().getStringExtra("data"));
                intent.putExtra("user_id", user_id);
                intent.putExtra("isSubmit", isSubmit);
                if(!isSubmit) {
                    startActivityForResult(intent, 1013);
                } else {
                    startActivityForResult(intent, 1012);
                }
            }
        });

        needHelp = (TextView) findViewById(R.id.need_help);
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialogForPaperWork(ChooseNationalityActivity.this, Utils.CustomerServiceType.InAppMessage);
            }
        });
    }

    /**
     * Launches the service list for the Filipino nationality; the request code follows the mode,
     * so the result is matched in onActivityResult.
     */
    private void startChooseServiceActivity(){

        Intent intent = new Intent(ChooseNationalityActivity.this, ChooseServiceActivity.class);
        intent.putExtra("nationality", "HK-Filipino");
        intent.putExtra("data", getIntent().getStringExtra("data"));
        intent.putExtra("user_id", user_id);
        intent.putExtra("isSubmit", isSubmit);
        if(!isSubmit) {
            startActivityForResult(intent, 1013);
        } else {
            startActivityForResult(intent, 1012);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 101 on the submit request means the flow finished further down the chain of screens.
        if(requestCode == 1012 && resultCode == 101){

            if(fromFrag){
                Utils.showCustomerServiceDialogForPaperWork(this, Utils.CustomerServiceType.InAppMessage);
            } else {
                setResult(101, data);
                finish();
            }
        } else if (requestCode == 1013 && resultCode == 1014) {
            setResult(1014);
            finish();
        }
    }
}
