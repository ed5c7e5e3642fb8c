/*
 * Shows an About Us web page in the device's language, with a progress bar over the WebView while
 * it loads. onCreate sets up the toolbar with a back arrow, then setWebView picks one of four page
 * links from the default locale's language code. The menu offers a need-help entry that opens the
 * customer-service dialog.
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

import java.util.Locale;

public class AboutUsActivity extends AppCompatActivity {

    public static final String aboutUsLink_EN = "https://service.example/web_views/about_us/about_us_en.html";
    public static final String aboutUsLink_ZH = "https://service.example/web_views/about_us/about_us_zh.html";
    public static final String aboutUsLink_IN = "https://service.example/web_views/about_us/about_us_indo.html";
    public static final String aboutUsLink_TL = "https://service.example/web_views/about_us/about_us_phil.html";
    private WebView web_view;
    private ProgressBar progress_bar_web;

    private Toolbar mToolbar;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        //init toolbar and set title
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(R.string.about_us);

        setSupportActionBar(mToolbar);
        // The title is shown by the toolbar's own TextView, so the action bar's built-in title is
        // switched off to avoid showing it twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        web_view = (WebView) findViewById(R.id.webView);
        progress_bar_web = (ProgressBar) findViewById(R.id.progress_bar_web);
        setWebView();


    }
    private void setWebView() {
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Made visible on every progress step and hidden only at 100, so it reappears
                // whenever a later load starts.
                progress_bar_web.setVisibility(View.VISIBLE);
                progress_bar_web.setProgress(newProgress);
                if (newProgress == 100) {
                    progress_bar_web.setVisibility(View.GONE);
                }
            }
        });
        // Matching uses contains on the language code. Indonesian may be reported as in or id and
        // Filipino as tl or fil, so both forms are checked. Any zh variant gets the Chinese page,
        // and everything else falls back to English.
        String language = Locale.getDefault().getLanguage();

        if (language.contains("zh")) {
            web_view.loadUrl(aboutUsLink_ZH);
        } else if (language.contains("in") || language.contains("id")) {
            web_view.loadUrl(aboutUsLink_IN);
        } else if (language.contains("tl") || language.contains("fil")) {
            web_view.loadUrl(aboutUsLink_TL);
        } else {
            web_view.loadUrl(aboutUsLink_EN);
        }
    }

    /**
     * toolbar up button click event
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed so it acts like the back key, returning to whichever
        // screen opened this one.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Of this menu's items, only action_need_help has its own case in onOptionsItemSelected;
        // others go to the superclass.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                b = true;
                break;

            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                b = true;
                break;

            default:
                b = super.onOptionsItemSelected(item);

        }

        return b;
    }

}
