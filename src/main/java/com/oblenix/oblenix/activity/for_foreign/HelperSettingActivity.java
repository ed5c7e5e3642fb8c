package com.oblenix.oblenix.activity.for_foreign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.AboutUsActivity;
import com.oblenix.oblenix.activity.ResetPasswordActivity;
import com.oblenix.oblenix.activity.TermsOfUseActivity;

/**
 * The signed-in helper's settings, opened from the "me" tab: a row each to change the password,
 * to read about us and to read the terms of use.
 */
public class HelperSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.settings);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        open(R.id.btn_change_password, new Intent(this, ResetPasswordActivity.class));
        open(R.id.btn_about_us, new Intent(this, AboutUsActivity.class));
        // The same page the welcome screen links as the terms of use.
        open(R.id.btn_terms, new Intent(this, TermsOfUseActivity.class)
                .putExtra("title", getString(R.string.terms_of_use))
                .putExtra("link", "https://helperapp.example/terms_of_use.html"));
    }

    private void open(int rowId, final Intent intent) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
