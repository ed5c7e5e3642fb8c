/*
 * Shows a web page picked by the launching intent, with optional "link" and "title" extras, and
 * falls back to the fixed address when no link is given. onCreate sets up the toolbar and reads
 * the extras. setWebView then enables JavaScript and keeps link clicks inside the view. It also
 * drives the progress bar, copies the page title to the action bar and makes the back key step
 * through the page history.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

public class TermsOfUseActivity extends AppCompatActivity {
    public static final String address = "https://www.app.example/terms_of_use.html";

    private String link;

    private WebView web_view;
    private ProgressBar progress_bar_web;
    private Toolbar mToolbar;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        // A default title that is replaced by the "title" extra when one is supplied.
        mTitle.setText("Terms of Usage");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        web_view = (WebView) findViewById(R.id.webView);
        progress_bar_web = (ProgressBar) findViewById(R.id.progress_bar_web);

        Intent intent = getIntent();
        // This may be null. It must be read before setWebView, which picks the URL from it.
        link = intent.getStringExtra("link");
        if(intent.getStringExtra("title")!= null){
            mTitle.setText(intent.getStringExtra("title"));
        }
        setWebView();
    }

    private void setWebView() {
        web_view.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient makes clicked links load inside this WebView rather than being
        // handed to another app.
        web_view.setWebViewClient(new WebViewClient() {});
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress_bar_web.setVisibility(View.VISIBLE);
                progress_bar_web.setProgress(newProgress);
                if (newProgress == 100) {
                    progress_bar_web.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
        });

        web_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only ACTION_DOWN is handled, so each press goes back exactly one page. When
                // there is no history, false is returned and the activity's normal back handling
                // closes the screen.
                if (web_view.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    web_view.goBack();
                    handled = true;
                }
                return handled;
            }
        });

        // Uses the intent's link when one was given; otherwise the fixed address is loaded.
        if (link != null){
            web_view.loadUrl(link);
        } else {
            web_view.loadUrl(address);
        }


    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the two known items; only unknown items are passed to the superclass.
        boolean handled = true;

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
