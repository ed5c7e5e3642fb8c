/*
 * Shows the FAQ web page in a WebView with JavaScript enabled. It picks the Chinese page when the
 * default locale's language contains "zh" and the English page otherwise. A WebChromeClient drives
 * a progress bar that hides once loading reaches 100, and the up button goes back.
 */
package com.oblenix.oblenix.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

import java.util.Locale;

public class FAQActivity extends AppCompatActivity {
    public static final String faq_en = "https://www.helper-portal.example/faq.php";
    public static final String faq_zh = "https://www.helper-portal.example/zh/faq.php";

    private TextView mTitle;
    private Toolbar mToolbar;
    private WebView web_view;
    private ProgressBar progress_bar_web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        this.mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(R.string.faq);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        web_view = (WebView)findViewById(R.id.webView);
        progress_bar_web = (ProgressBar)findViewById(R.id.progress_bar_web);

        web_view.getSettings().setJavaScriptEnabled(true);
        setWebView();
    }

    private void setWebView() {
        web_view.setWebChromeClient(new WebChromeClient() {
            // Called repeatedly while loading, and each call re-shows the bar, so it reappears for
            // any later page load in the same view.
            public void onProgressChanged(WebView view, int progress) {
                progress_bar_web.setVisibility(View.VISIBLE);
                progress_bar_web.setProgress(progress);
                if (progress == 100) {

                    progress_bar_web.setVisibility(View.GONE);
                }

            }
        });

        web_view.loadUrl(faq_en);
        String lang = Locale.getDefault().getLanguage();

        // For example, a default language of "zh" loads faq_zh, while "en" or "fr" loads faq_en.
        if(lang.contains("zh")){
            web_view.loadUrl(faq_zh);
        } else {
            web_view.loadUrl(faq_en);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returns true after going back, so the up press counts as handled.
        return true;
    }
}
