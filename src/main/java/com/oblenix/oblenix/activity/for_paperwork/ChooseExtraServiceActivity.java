/*
 * Shows the extra and special services listed in the JSON passed as the "data" extra, one inflated
 * row per entry, and either lets the user tick them (submit mode) or only lists them with a marker
 * (view mode). Tick state is kept as 0/1 in two lists indexed like the JSON arrays. On Next, the
 * ticked entries become PaperWorkExtra objects that go to ConfirmOrderActivity along with the
 * extras this screen received. A 101 result from that screen is passed back up with its data and
 * closes this one, while view mode returns 1014 at once.
 */
package com.oblenix.oblenix.activity.for_paperwork;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.TermsOfUseActivity;
import com.oblenix.oblenix.model.PaperWorkExtra;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseExtraServiceActivity extends AppCompatActivity{

    private static final String TAG = ChooseExtraServiceActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mTitle;

    /**
     * Read from the launching intent and handed on unchanged to the confirm screen.
     */
    private String nationality, data, allData;
    /**
     * Parsed form of the "data" extra; it is set to null when the extra cannot be parsed as a JSON
     * object.
     */
    private JSONObject obj;

    /**
     * These three default to -1 when the intent lacks the extra, and are forwarded as they are.
     */
    private int user_id = -1;
    private int serviceId = -1;
    private int servicePrice = -1;
    private String serviceTitle;

    private LinearLayout extraHolder, specialHolder;

    /**
     * Each list runs parallel to its JSON array: element i holds Integer 1 when row i is ticked
     * and 0 otherwise, and the Next handler casts each element back to Integer.
     */
    private ArrayList extraList, specialList;
    /**
     * Collects the ticked services on Next, extra services first; it is replaced with an empty
     * list on every resume, so pressing Next again after coming back starts from an empty list.
     */
    private ArrayList<PaperWorkExtra> extraLst;

    private TextView needHelp;
    private Button btnNext;
    private TextView disclaimer;
    private ImageView imageStep;

    /**
     * True, the default when the extra is absent, means the user picks services; false means a
     * read-only view that returns to the application.
     */
    private boolean isSubmit;

    /**
     * Stays -1 when absent; any other value hides the step image.
     */
    private int profileId;
    private int profilePrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_extra_service);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(R.string.choose_extra_service);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        nationality = getIntent().getStringExtra("nationality");
        data = getIntent().getStringExtra("data");
        allData = getIntent().getStringExtra("all_data");
        serviceId = getIntent().getIntExtra("service_id", -1);
        serviceTitle = getIntent().getStringExtra("service_name");
        servicePrice = getIntent().getIntExtra("service_price", -1);
        user_id = getIntent().getIntExtra("user_id", -1);
        profileId = getIntent().getIntExtra("foreign_helper_profile_id", -1);
        profilePrice = getIntent().getIntExtra("profile_price", -1);
        isSubmit = getIntent().getBooleanExtra("isSubmit", true);

        Log.d(TAG, "servicePrice: " + servicePrice + ", serviceTitle: " + serviceTitle);

        try{
            // Any parse failure, including a missing extra, lands in the catch and leaves obj
            // null.
            obj = new JSONObject(getIntent().getStringExtra("data"));
        }catch (Exception e){
            obj = null;
            e.printStackTrace();
        }

        extraList = new ArrayList();
        specialList = new ArrayList();
        extraLst = new ArrayList<>();

        initUI();
    }

    private void initUI(){

        // Picks the localized JSON keys: with a default language of "zh", rows read "title_zh" and
        // "content_zh"; with "en" they read plain "title" and "content".
        String postFix = "";
        Locale current = Locale.getDefault();
        String lang = current.getLanguage();
        if(lang.contains("zh")){
            postFix = "_zh";
        }

        needHelp = (TextView) findViewById(R.id.need_help);
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialogForPaperWork(ChooseExtraServiceActivity.this, Utils.CustomerServiceType.InAppMessage);
            }
        });

        btnNext = (Button) findViewById(R.id.btn_next);
        // View mode swaps the button label and the toolbar title set in onCreate.
        if(isSubmit){
            btnNext.setText(R.string.next);
        } else {
            btnNext.setText(R.string.return_my_application);
            mTitle.setText(R.string.view_extra_services);
        }
        imageStep = (ImageView) findViewById(R.id.image_step);

        if(profileId != -1){
            imageStep.setVisibility(View.GONE);
        }

        extraHolder = (LinearLayout) findViewById(R.id.extra_choices_holder);
        specialHolder = (LinearLayout) findViewById(R.id.special_offers_holder);

        // optJSONArray yields null when the key is missing or not an array.
        final JSONArray extra = obj.optJSONArray("extra_services");
        final JSONArray special = obj.optJSONArray("special_services");

        for(int i = 0;i < extra.length();i++){

            // The 0 slot is added before the listener exists, so set(idx, ...) always has an
            // element at this row's index.
            extraList.add(0);
            View view = LayoutInflater.from(this).inflate(R.layout.item_paperwork_extra_service, null);
            TextView currency = (TextView) view.findViewById(R.id.currency);
            TextView price = (TextView) view.findViewById(R.id.price);
            TextView suffix = (TextView) view.findViewById(R.id.suffix);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            final ImageView infoImg = (ImageView) view.findViewById(R.id.info_img);
            ImageView marker = (ImageView) view.findViewById(R.id.marker);
            TextView markerText = (TextView) view.findViewById(R.id.marker_text);

            final JSONObject e = extra.optJSONObject(i);
            currency.setText(e.optString("price_currency"));
            price.setText(e.optString("price"));
            markerText.setText(e.optString("title" + postFix));
            checkBox.setText(e.optString("title" + postFix));

            // Copy of the loop index for the listener, so each checkbox writes only its own slot.
            final int idx = i;
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        extraList.set(idx, 1);
                    } else {
                        extraList.set(idx, 0);
                    }
                }
            });

            // Submit mode shows the checkbox; view mode hides it and shows the marker with the
            // same title instead.
            if(isSubmit){
                checkBox.setVisibility(View.VISIBLE);
                marker.setVisibility(View.GONE);
                markerText.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                marker.setVisibility(View.VISIBLE);
                markerText.setVisibility(View.VISIBLE);
            }

            extraHolder.addView(view);

            // The dialog text and the check that decides whether to show the icon both read the
            // localized "content" key.
            final String s = postFix;
            infoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Android's optString returns the text "null" for a JSON null, so that case is
                    // shown as "-" in the dialog.
                    String content = e.optString("content" + s, "-");
                    if(content.equals("null")){
                        content = "-";
                    }
                    Utils.showConfirmationDialog(ChooseExtraServiceActivity.this,
                            getString(R.string.Info),
                            content);
                }
            });

            // The icon is hidden when content is missing (fallback "-"), a JSON null, or literally
            // "-", so the dialog never opens with empty information.
            String content = e.optString("content" + postFix, "-");
            if(content.equals("null") || content.equals("-")){
                infoImg.setVisibility(View.GONE);
            }
        }

        // Same row building as above for special services, tracked in specialList and added under
        // specialHolder.
        for(int i = 0;i < special.length();i++){

            specialList.add(0);
            View view = LayoutInflater.from(this).inflate(R.layout.item_paperwork_extra_service, null);
            TextView currency = (TextView) view.findViewById(R.id.currency);
            TextView price = (TextView) view.findViewById(R.id.price);
            TextView suffix = (TextView) view.findViewById(R.id.suffix);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            final ImageView infoImg = (ImageView) view.findViewById(R.id.info_img);
            ImageView marker = (ImageView) view.findViewById(R.id.marker);
            TextView markerText = (TextView) view.findViewById(R.id.marker_text);

            final JSONObject e = special.optJSONObject(i);
            currency.setText(e.optString("price_currency"));
            price.setText(e.optString("price"));
            markerText.setText(e.optString("title" + postFix));
            checkBox.setText(e.optString("title" + postFix));

            final int idx = i;
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        specialList.set(idx, 1);
                    } else {
                        specialList.set(idx, 0);
                    }
                }
            });

            if(isSubmit){
                checkBox.setVisibility(View.VISIBLE);
                marker.setVisibility(View.GONE);
                markerText.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
                marker.setVisibility(View.VISIBLE);
                markerText.setVisibility(View.VISIBLE);
            }

            specialHolder.addView(view);

            final String s = postFix;
            infoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String content = e.optString("content" + s, "-");
                    if(content.equals("null")){
                        content = "-";
                    }
                    Utils.showConfirmationDialog(ChooseExtraServiceActivity.this,
                            getString(R.string.Info),
                            content);
                }
            });

            String content = e.optString("content" + postFix, "-");
            if(content.equals("null") || content.equals("-")){
                infoImg.setVisibility(View.GONE);
            }
        }

        final String s = postFix;
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isSubmit) {

                    // Extra services are added before special ones, each in JSON order: extraList
                    // [0,1,0] with specialList [1] gives extraLst = [extra[1], special[0]].
                    for (int i = 0; i < extraList.size(); i++) {

                        if ((Integer) extraList.get(i) == 1) {
                            // optInt gives 0 when "id" or "price" is missing or not numeric.
                            extraLst.add(new PaperWorkExtra(
                                    extra.optJSONObject(i).optString("title" + s),
                                    extra.optJSONObject(i).optInt("id"),
                                    extra.optJSONObject(i).optInt("price")
                            ));
                        }
                    }

                    for (int i = 0; i < specialList.size(); i++) {

                        if ((Integer) specialList.get(i) == 1) {
                            extraLst.add(new PaperWorkExtra(
                                    special.optJSONObject(i).optString("title" + s),
                                    special.optJSONObject(i).optInt("id"),
                                    special.optJSONObject(i).optInt("price")
                            ));
                        }
                    }

                    Intent intent = new Intent(ChooseExtraServiceActivity.this, ConfirmOrderActivity.class);
                    intent.putExtra("nationality", nationality);
                    intent.putExtra("data", data);
                    intent.putExtra("all_data", allData);
                    intent.putExtra("service_id", serviceId);
                    intent.putExtra("service_name", serviceTitle);
                    intent.putExtra("service_price", servicePrice);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("extra_list", extraLst);
                    intent.putExtra("foreign_helper_profile_id", profileId);
                    intent.putExtra("profile_price", profilePrice);
                    // Request 1012; only a 101 result from it is acted on, in onActivityResult.
                    startActivityForResult(intent, 1012);
                } else {
                    // View mode returns 1014 with no data, the code ChooseNationalityActivity
                    // checks on its 1013 request.
                    setResult(1014);
                    finish();
                }
            }
        });


        disclaimer = (TextView) findViewById(R.id.disclaimer);
        // The terms disclaimer is shown only when the user is submitting.
        if(isSubmit){
            disclaimer.setVisibility(View.VISIBLE);
        } else {
            disclaimer.setVisibility(View.GONE);
        }
        ClickableSpan term = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(ChooseExtraServiceActivity.this, TermsOfUseActivity.class);
                intent.putExtra("link", "https://app-portal.example/terms_of_use.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the span's default link colour but drops the underline.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                Intent intent = new Intent(ChooseExtraServiceActivity.this, TermsOfUseActivity.class);
                intent.putExtra("title", getString(R.string.privacy_policy));
                intent.putExtra("link", "https://app-portal.example/privacy_policy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // If either link text is missing from the disclaimer, the exception is caught here and the
        // disclaimer keeps its plain, unlinked text.
        try {
            makeLinks(disclaimer, new String[]{getString(R.string.terms_of_use), getString(R.string.privacy_policy)},
                    new ClickableSpan[]{term, privacy});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs links[i] with clickableSpans[i] by index and spans only the first occurrence of each
     * text; for a text of "By continuing you agree to the Terms of Use and Privacy Policy", "Terms
     * of Use" starts at 31 and gets span 31 to 43. A text not found gives indexOf -1, and setSpan
     * then throws before setText, so no span at all is applied.
     */
    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps on the spans would not reach their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears selections collected by an earlier Next, since each Next appends to this list.
        extraLst = new ArrayList<>();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request or result code leaves this screen open.
        if(requestCode == 1012 && resultCode == 101){
            setResult(101, data);
            finish();
        }

    }
}
