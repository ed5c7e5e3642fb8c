/*
 * Shows the terms page in a WebView under a toolbar that has a back arrow and a help menu.
 * onCreate builds the toolbar and looks up the views. initUI then attaches a progress handler and
 * loads the fixed tac address.
 */
package com.oblenix.oblenix.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

public class TermsAndConditionsActivity extends AppCompatActivity {

    private static final String TAG = TermsAndConditionsActivity.class.getSimpleName();

    public static final String tac = "https://www.app.example/components/terms_of_use_content.html";

    private Toolbar mToolbar;
    private TextView mTitle;
    private WebView web_view;
    private ProgressBar progress_bar_web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        // These locals shadow the fields of the same names, so the mToolbar and mTitle fields are
        // never assigned.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.terms_and_cond));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        // Both views must be found before initUI runs, because its progress callback and the
        // loadUrl call dereference them.
        web_view = (WebView) findViewById(R.id.webView);
        progress_bar_web = (ProgressBar) findViewById(R.id.progress_bar_web);

        initUI();
    }

    private void initUI() {
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress_bar_web.setVisibility(View.VISIBLE);
                progress_bar_web.setProgress(newProgress);
                if (newProgress == 100) {
                    progress_bar_web.setVisibility(View.GONE);
                }
            }
        });

        web_view.loadUrl(tac);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returns true after going back, so the superclass's up handling is never run.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the two known items count as consumed; only unknown items are passed
        // to the superclass.
        boolean handled = true;

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_need_help:
                // Opens the customer-service dialog with the contact type chosen at this call.
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
