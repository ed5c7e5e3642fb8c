package com.oblenix.oblenix.activity;

import android.os.Bundle;

/**
 * A web page with a title, for the tutorials and the referral scheme: the terms page's screen,
 * whose callers name the page by "url" instead of "link".
 */
public class WebViewActivity extends TermsOfUseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("link", getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);
    }
}
