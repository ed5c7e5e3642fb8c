/*
 * Shows a second splash screen and then moves on to WelcomeActivity. Its duration, logo
 * visibility, text and background image come from the promotion config that SplashActivity saved
 * in shared preferences. Without a saved config it shows the plain layout with empty text for the
 * default 1.5 seconds. initUI picks the employer or helper variant from the stored user's role and
 * the language variant from the device locale. initBackground then loads the chosen image over the
 * default splash background.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.PromotConfig;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class Splash2Activity extends AppCompatActivity {
    private ImageView backgroundImage;
    private ImageView logoImage;
    private TextView textView;

    /**
     * Measured in seconds; it is converted to milliseconds only when the delay is posted.
     */
    float showDuration = 1.5f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash2);

        backgroundImage = findViewById(R.id.bgImageView);
        logoImage = findViewById(R.id.logo);
        textView = findViewById(R.id.textView);
        textView.setText("");

        if (SharedPreferencesUtils.getStringPref(this,"promot_config") != null)
        {
            PromotConfig promotConfig = new Gson().fromJson(SharedPreferencesUtils.getStringPref(this,"promot_config"), PromotConfig.class);

            // A zero duration means the config sets none, so the 1.5 second default stays.
            if (promotConfig.splash_duration != 0f)
            {
                showDuration = promotConfig.splash_duration;
            }

            if (promotConfig.hide_logo == 1)
            {
                logoImage.setVisibility(View.GONE);
            }

            initUI(promotConfig);
        }

        // Fullscreen is added for the splash and cleared in the delayed task after the next screen
        // starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Delay example: 1.5f * 1000 gives 1500 ms, and a config value of 3 gives 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash2Activity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, (long) (showDuration * 1000L));
    }

    private void initUI (PromotConfig promotConfig)
    {
        User user = SharedPreferencesUtils.getUserFromSharedPreference(this);


        // A missing user is treated like role 0, so the employer text and image appear before
        // anyone has signed in.
        if (user == null || user.getRole() == 0) {// for employer
            // contains matches on the language code, so any Chinese variant gets the zh strings
            // and every other language falls back to English.
            boolean isLocaleChinese = Locale.getDefault().getLanguage().contains("zh");

            if (isLocaleChinese) {
                textView.setText(promotConfig.e_splash_text_zh);

                initBackground(promotConfig.e_splash_img_url_zh);
            }
            else
            {
                textView.setText(promotConfig.e_splash_text_en);

                initBackground(promotConfig.e_splash_img_url_en);
            }
        }
        else { // for helper
            // Java reports Indonesian with the language code in, so those devices get the in
            // strings.
            boolean isLocaleID = Locale.getDefault().getLanguage().contains("in");

            if (isLocaleID) {
                textView.setText(promotConfig.h_splash_text_in);

                initBackground(promotConfig.h_splash_img_url_in);
            }
            else
            {
                textView.setText(promotConfig.h_splash_text_en);

                initBackground(promotConfig.h_splash_img_url_en);
            }
        }
    }

    private void initBackground (String imageUrl)
    {
        // Picasso always receives a non-null string, even when the config has no image. A path
        // that cannot be loaded shows the error drawable, which is the same background as the
        // placeholder.
        if (imageUrl == null)
        {
            imageUrl = "null";
        }

        // Resizes to the screen size and center-crops, so the image fills the view without
        // distortion.
        Picasso.with(this)
                .load(imageUrl)
                .placeholder(R.mipmap.splash_background)
                .error(R.mipmap.splash_background)
                .resize(Utils.getScreenWidth(), Utils.getScreenHeight())
                .centerCrop()
                .into(backgroundImage);
    }
}
