/*
 * Shows a summary of a paperwork order and lets the user submit it, pay for it or message about
 * it. onCreate copies the order details from Intent extras into fields, and initUI then picks one
 * of three modes. A premium helper-profile order is chosen when profileId is set, a new
 * core-service order when no paperwork is passed, and otherwise an existing paperwork is viewed.
 * Each mode adds one row per line item to extraHolder and sums totalPrice. In the first two modes
 * the confirm button posts the order and hands the created Paperwork back to the caller with
 * result code 101. For a submitted paperwork, payment runs FetchClientTokenTask, then the PayPal
 * flow through a BraintreeFragment, then onPaymentMethodNonceCreated, which stores nonce and
 * method for CheckoutTask to post.
 */
package com.oblenix.oblenix.activity.for_paperwork;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.TermsOfUseActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.PaperWorkExtra;
import com.oblenix.oblenix.model.Paperwork;
import com.oblenix.oblenix.model.PaperworkService;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three Braintree listener interfaces so that the fragment built in
 * FetchClientTokenTask can report a nonce, a cancel or an error back here once addListener(this)
 * has been called.
 */
public class ConfirmOrderActivity extends AppCompatActivity implements PaymentMethodNonceCreatedListener,BraintreeCancelListener,BraintreeErrorListener {
    private static final String TAG = ConfirmOrderActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private TextView mTitle;
    private String serviceTitle, nationality;
    private String data, allData;

    /**
     * -1 means the extra was absent; SubmitPaperworkTask leaves user_id out of the request in that
     * case.
     */
    private int user_id = -1;
    private int serviceId = -1;
    private int servicePrice = -1;
    /**
     * Starts at 0 and is built up once in initUI; FetchClientTokenTask later sends it as the
     * PayPal amount.
     */
    private int totalPrice = 0;
    /**
     * profileId stays -1 unless a helper profile was passed; that value decides both the mode in
     * initUI and the action of the confirm button.
     */
    private int profileId, profilePrice;

    private TextView totalAmount;
    private LinearLayout extraHolder;
    private TextView disclaimer;
    private ArrayList<PaperWorkExtra> extraLst;
    private Button btnPayment,btnConfirm,btnMessageAgency;
    private LinearLayout paymentContainer;
    private TextView paymentText;
    /**
     * Parsed from the "data" extra and null if parsing failed; the first two modes read its
     * "price_currency" key for the total label.
     */
    private JSONObject obj;
    private Paperwork paperwork;
    private TextView needHelp;
    /**
     * nonce and method are written by onPaymentMethodNonceCreated and read by CheckoutTask;
     * currency is set only in view mode.
     */
    String nonce,method,currency;
    boolean fromSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) mToolbar.findViewById(R.id.title);
        mTitle.setText(R.string.confirm_the_order);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        // getIntExtra falls back to -1 for every missing id or price, and the checks further down
        // rely on that value.
        nationality = getIntent().getStringExtra("nationality");

        data = getIntent().getStringExtra("data");
        allData = getIntent().getStringExtra("all_data");
        serviceId = getIntent().getIntExtra("service_id", -1);
        serviceTitle = getIntent().getStringExtra("service_name");
        servicePrice = getIntent().getIntExtra("service_price", -1);
        // Unchecked cast of the serializable extra; the two order modes loop over this list, so
        // they expect it to be present.
        extraLst = (ArrayList<PaperWorkExtra>) getIntent().getSerializableExtra("extra_list");
        user_id = getIntent().getIntExtra("user_id", -1);
        profileId = getIntent().getIntExtra("foreign_helper_profile_id", -1);
        profilePrice = getIntent().getIntExtra("profile_price", -1);
        paperwork = (Paperwork) getIntent().getSerializableExtra("paperwork");

        // Parses the same "data" extra a second time into a JSONObject; any exception, including a
        // missing extra, is caught and leaves obj null.
        try {
            obj = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            obj = null;
            e.printStackTrace();
        }

        // A passed Paperwork means an existing order is being viewed, so the title changes; initUI
        // makes the same check to pick its layout.
        if (paperwork != null) {
            mTitle.setText(R.string.view_order);
        }
        initUI();
    }

    private void initUI() {
        btnPayment = (Button)findViewById(R.id.payment_btn);
        disclaimer = (TextView)findViewById(R.id.disclaimer);
        extraHolder = (LinearLayout) findViewById(R.id.extra_choices_holder);
        totalAmount = (TextView) findViewById(R.id.total_amount);
        paymentText = (TextView)findViewById(R.id.payment_text);
        paymentContainer = (LinearLayout)findViewById(R.id.payment_methods_container);
        btnMessageAgency = (Button)findViewById(R.id.btn_message_agency);
        needHelp = (TextView)findViewById(R.id.need_help);
        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialogForPaperWork(ConfirmOrderActivity.this, Utils.CustomerServiceType.InAppMessage);
            }
        });

        // Row for the main item, built before any mode is chosen. Each branch fills its name and
        // price and adds it to extraHolder ahead of the extra rows, so the main item always comes
        // first.
        View childView = LayoutInflater.from(ConfirmOrderActivity.this).inflate(R.layout.item_confirm_the_order, null);
        TextView name = (TextView) childView.findViewById(R.id.name);
        TextView price = (TextView) childView.findViewById(R.id.price);
        // Premium mode: the total starts at the profile price and each extra adds its own.
        // Example: profilePrice 500 with extras priced 100 and 50 gives totalPrice 650.
        if(profileId != -1){
            totalPrice = profilePrice;
            name.setText(getString(R.string.premium_service));
            price.setText("$" + profilePrice);
            extraHolder.addView(childView);
            for (int i = 0; i < extraLst.size(); i++) {
                View extraView = LayoutInflater.from(ConfirmOrderActivity.this).inflate(R.layout.item_confirm_the_order, null);
                TextView ename = (TextView) extraView.findViewById(R.id.name);
                TextView eprice = (TextView) extraView.findViewById(R.id.price);
                ename.setText(extraLst.get(i).getTitle());
                eprice.setText("$" + extraLst.get(i).getPrice());
                extraHolder.addView(extraView);
                totalPrice += extraLst.get(i).getPrice();
            }
            // optString gives "" when "price_currency" is absent, so the label would read "$ 650";
            // with a value such as "HK" it reads "HK$ 650".
            totalAmount.setText(obj.optString("price_currency") + "$ " + totalPrice);
        }
        else if(paperwork == null){
            totalPrice = servicePrice;
            name.setText(serviceTitle);
            price.setText("$" + servicePrice);
            extraHolder.addView(childView);
            for (int i = 0; i < extraLst.size(); i++) {
                View extraView = LayoutInflater.from(ConfirmOrderActivity.this).inflate(R.layout.item_confirm_the_order, null);
                TextView ename = (TextView) extraView.findViewById(R.id.name);
                TextView eprice = (TextView) extraView.findViewById(R.id.price);
                ename.setText(extraLst.get(i).getTitle());
                eprice.setText("$" + extraLst.get(i).getPrice());
                extraHolder.addView(extraView);
                totalPrice += extraLst.get(i).getPrice();
            }
            totalAmount.setText(obj.optString("price_currency") + "$ " + totalPrice);
        }
        else{
            // When the device language code contains "zh", the _zh title getters are used for both
            // the core service and the extras.
            boolean isChinese = false;
            if (Locale.getDefault().getLanguage().contains("zh")) {
                isChinese = true;
            }
            // The payment controls appear only when the status contains "submitted", in any letter
            // case. Any other non-null status hides them, and a null status leaves the layout's
            // own visibility in place.
            if(paperwork.getStatus() != null){
                if(paperwork.getStatus().toLowerCase().contains("submitted")){
                    paymentContainer.setVisibility(View.VISIBLE);
                    btnPayment.setVisibility(View.VISIBLE);
                    btnPayment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap starts a fresh token fetch, which goes straight on to the
                            // PayPal request once the token arrives.
                            new FetchClientTokenTask().execute();
                        }
                    });
                }
                else{
                    paymentContainer.setVisibility(View.GONE);
                }
            }

            Log.d(TAG, "paperwork getAgency: " + paperwork.getAgency());
            Log.d(TAG, "paperwork getProfile: " + paperwork.getProfile());
            Log.d(TAG, "paperwork gethelper Profile: " + paperwork.getForeign_helper_profile());

            // The core service wins over the helper profile when both exist. If neither exists,
            // the row shows "-" and totalPrice keeps its starting 0 before the extras are added.
            if(paperwork.getCore_service() != null){
                totalPrice = paperwork.getCore_service().getPrice();
                // With a parent title the label reads "Parent (Child)", for example "Visa
                // (Renewal)"; without one, only the service's own title is shown.
                if(paperwork.getCore_service().getParent_title() != null){
                    if(!isChinese){
                        name.setText(paperwork.getCore_service().getParent_title() + " (" + paperwork.getCore_service().getTitle() + ")");
                    }
                    else{
                        name.setText(paperwork.getCore_service().getParent_title_zh() + " (" + paperwork.getCore_service().getTitle_zh() + ")");
                    }
                }
                else{
                    if(!isChinese){
                        name.setText(paperwork.getCore_service().getTitle());
                    }
                    else{
                        name.setText(paperwork.getCore_service().getTitle_zh());
                    }
                }
                price.setText("$" + paperwork.getCore_service().getPrice());
            }
            else if(paperwork.getForeign_helper_profile() != null){
                name.setText(getString(R.string.premium_service));
                totalPrice = paperwork.getForeign_helper_profile().getA_service_price();
                price.setText("$" + paperwork.getForeign_helper_profile().getA_service_price());
            }
            else{
                name.setText("-");
                price.setText("-");
            }

            // The agency button is shown only when an agency is attached; a tap looks up the
            // agency profile's user and opens a conversation with that user.
            if(paperwork.getAgency() != null){
                btnMessageAgency.setVisibility(View.VISIBLE);
                Log.d(TAG, "agency id: " + paperwork.getAgency_id());
                btnMessageAgency.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new GetUserToConversationTask(paperwork.getAgency().getProfile().getUser_id()).execute();
                    }
                });
            }
            else{
                btnMessageAgency.setVisibility(View.GONE);
            }

            // The disclaimer is hidden in view mode, but makeLinks still runs on it further down.
            extraHolder.addView(childView);
            disclaimer.setVisibility(View.GONE);
            // Extra services use the same naming rule as the core service, and each price is added
            // to totalPrice. Example: core 300 plus extras 100 and 20 gives 420.
            for (int i = 0; i < paperwork.getExtra_services().size(); i++) {
                View extraView = LayoutInflater.from(ConfirmOrderActivity.this).inflate(R.layout.item_confirm_the_order, null);
                TextView ename = (TextView) extraView.findViewById(R.id.name);
                TextView eprice = (TextView) extraView.findViewById(R.id.price);
                if(paperwork.getExtra_services().get(i).getParent_title() != null){
                    if(!isChinese) {
                        ename.setText(paperwork.getExtra_services().get(i).getParent_title() + " (" + paperwork.getExtra_services().get(i).getTitle() + ")");
                    }
                    else{
                        ename.setText(paperwork.getExtra_services().get(i).getParent_title_zh() + " (" + paperwork.getExtra_services().get(i).getTitle_zh() + ")");
                    }
                }
                else{
                    if(!isChinese) {
                        ename.setText(paperwork.getExtra_services().get(i).getTitle());
                    }
                    else{
                        ename.setText(paperwork.getExtra_services().get(i).getTitle_zh());
                    }
                }
                eprice.setText("$" + paperwork.getExtra_services().get(i).getPrice());
                extraHolder.addView(extraView);
                totalPrice += paperwork.getExtra_services().get(i).getPrice();
            }

            // The currency label and the currency field both come from the same source that
            // supplied the base price; with neither source, the total shows only "-".
            if(paperwork.getCore_service() != null) {
                totalAmount.setText(paperwork.getCore_service().getPrice_currecy() + "$ " + totalPrice);
                currency = paperwork.getCore_service().getPrice_currecy();
            }
            else if(paperwork.getForeign_helper_profile() != null){
                totalAmount.setText(paperwork.getForeign_helper_profile().getA_price_currency() + "$ " + totalPrice);
                currency = paperwork.getForeign_helper_profile().getA_price_currency();
            }
            else{
                totalAmount.setText("-");
            }
        }

        btnConfirm = (Button)findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two order modes set Utils.RESUME_STATUS to PAPERWORK before starting their
                // request; in view mode this listener is swapped out just below.
                if(profileId != -1){//for premium service
                    Utils.RESUME_STATUS = Utils.PAPERWORK;
                    new HireRequestTask().execute();
                }
                else if(paperwork == null){
                    Utils.RESUME_STATUS = Utils.PAPERWORK;
                    new SubmitPaperworkTask().execute();
                }
                else{
                    finish();
                }
            }
        });

        // View mode replaces the confirm action: the old listener is cleared and the button now
        // starts a conversation lookup with a fixed user id.
        if(paperwork != null){
            btnConfirm.setText(R.string.message_paperwork);
            btnConfirm.setOnClickListener(null);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new GetUserToConversationTask(5).execute();
                }
            });
        }

        // Both spans open TermsOfUseActivity with a "link" extra; the privacy-policy span also
        // passes a "title" extra.
        ClickableSpan termSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfirmOrderActivity.this, TermsOfUseActivity.class);
                intent.putExtra("link","https://www.carehub.example/terms_of_use.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                // super keeps the default link colour; only the underline is then turned off.
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        ClickableSpan ppSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfirmOrderActivity.this, TermsOfUseActivity.class);
                intent.putExtra("title", getString(R.string.privacy_policy));
                intent.putExtra("link","https://www.carehub.example/privacy_policy.html");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        // If either link text is not found in the disclaimer, makeLinks throws. The exception is
        // caught here, and the disclaimer keeps its plain text.
        try {
            makeLinks(disclaimer, new String[]{getString(R.string.terms_of_use), getString(R.string.privacy_policy)}, new ClickableSpan[]{termSpan, ppSpan});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * links and clickableSpans are parallel arrays, so entry i of one goes with entry i of the
     * other, and only the first occurrence of each link text gets a span.
     */
    public void makeLinks(TextView tv, String[] links, ClickableSpan[] clickableSpans
    ) {
        SpannableString spannableString = new SpannableString(tv.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            // indexOf returns -1 when the text is absent, and setSpan then throws for that
            // negative start.
            int startIndexOfLink = tv.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps would never reach the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts the same as the back button.
        onBackPressed();
        return true;
    }

    /**
     * Fetches a payment client token with a GET while a non-cancelable dialog is shown, then
     * starts a one-time PayPal payment for totalPrice.
     */
    class FetchClientTokenTask extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ConfirmOrderActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage("Wait...");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject object;
            object = HttpUtils.getJSONFromURL(ConfirmOrderActivity.this, "https://paypal.carehub.example/get_client_token.php", null, false, "GET");
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            try {
                // The dialog is dismissed before reading the response. A missing response or one
                // without "data" shows a retry message and nothing further happens.
                dialog.dismiss();
                if (obj == null) {
                    Toast.makeText(ConfirmOrderActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                    return;
                }
                String clientToken = obj.getString("data");
                try {
                    // newInstance throws InvalidArgumentException for a token it rejects; the
                    // inner catch turns that into the retry toast.
                    BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance(ConfirmOrderActivity.this,clientToken);
                    mBraintreeFragment.addListener(ConfirmOrderActivity.this);
                    // The amount is totalPrice as text, so 650 becomes "650". The currency code is
                    // fixed to HKD, and the "authorize" intent asks PayPal to authorize the
                    // amount.
                    PayPalRequest request = new PayPalRequest(totalPrice+"")
                            .currencyCode("HKD")
                            .intent("authorize");
                    PayPal.requestOneTimePayment(mBraintreeFragment, request);

                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                    Toast.makeText(ConfirmOrderActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ConfirmOrderActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called by Braintree once the PayPal flow yields a nonce. The nonce and its type label are
     * stored in fields before CheckoutTask reads them, so the order of these steps matters.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.d("Braintree", "onPaymentMethodNonceCreated");
        nonce = paymentMethodNonce.getNonce();
        method = paymentMethodNonce.getTypeLabel();

        if(nonce != null) {
            new CheckoutTask().execute();
        } else {
            Toast.makeText(ConfirmOrderActivity.this, "Payment failed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel(int requestCode) {
        Log.d("Braintree", "Cancelled");
    }

    @Override
    public void onError(Exception error) {
        Log.d("Braintree", "Error");
        Toast.makeText(ConfirmOrderActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the transaction as {"data":{"payment":{...}}}. The amount and fee come from the
     * paperwork object, not from totalPrice. It needs paperwork to be non-null, which holds
     * because the pay button exists only in view mode.
     */
    class CheckoutTask extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ConfirmOrderActivity.this);
            dialog.setCancelable(false);
            dialog.setMessage("Transacting...");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject object = null;
            JSONObject req = null;
            try {
                req = new JSONObject();
                JSONObject obj = new JSONObject();
                obj.put("paperwork_application_id", paperwork.getId());
                obj.put("total_amount", paperwork.getTotal_amount());
                obj.put("transaction_fee", paperwork.getTransaction_fee());
                obj.put("payment_method", method);
                obj.put("nonce", nonce);

                JSONObject paymentObject = new JSONObject();
                paymentObject.put("payment", obj);

                req.put("data", paymentObject);
                object = HttpUtils.getJSONFromURL(ConfirmOrderActivity.this, "https://paypal.carehub.example/create_a_transaction.php", req, true, "POST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            dialog.dismiss();
            if (obj == null) {
                Toast.makeText(ConfirmOrderActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                return;
            }
            // optString never returns null, so this branch fires when "data" is empty or missing;
            // otherwise the server's "data" text itself is shown as the toast.
            if(obj.optString("data") != null && obj.optString("data").isEmpty()){
                Toast.makeText(ConfirmOrderActivity.this, getString(R.string.verify_failed), Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(ConfirmOrderActivity.this, obj.optString("data"), Toast.LENGTH_SHORT).show();
            }
            // Only a non-empty "data" counts as paid: the payment controls are hidden and
            // RESUME_STATUS is set to PAPERWORK.
            if(obj.optString("data") != null && !obj.optString("data").isEmpty()){
                Log.d(TAG, "data: " + obj.optString("data"));
                paymentContainer.setVisibility(View.GONE);
                Utils.RESUME_STATUS = Utils.PAPERWORK;
            }
        }
    }

    /**
     * Premium order request: sends the token, the helper profile id and the extra ids as a flat
     * JSON body, with no progress dialog.
     */
    class HireRequestTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject object = null;
            try {
                JSONObject obj = new JSONObject();
                JSONArray arr = new JSONArray();
                // Extra ids are sent in list order; an empty list sends an empty array.
                for (int i = 0; i < extraLst.size(); i++) {
                    arr.put(extraLst.get(i).getId());
                }
                obj.put("token", SharedPreferencesUtils.getToken(ConfirmOrderActivity.this));
                obj.put("foreign_helper_profile_id", profileId);
                obj.put("extra_service_ids", arr);
                object = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.carehub.example/api/employer_submit_agency_helper_order_from_apps", obj, false,"POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Checks run in order: null gives a retry toast, then "error", then "data", then
            // "network_error", and anything else gives a retry toast.
            if(jsonObject == null){
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
            else if(!jsonObject.optString("error").isEmpty()){
                Toast.makeText(getApplicationContext(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
            }
            else{
                if(!jsonObject.optString("data").isEmpty()){
                    Toast.makeText(getApplicationContext(), getString(R.string.paper_work_made), Toast.LENGTH_LONG).show();
                    // optString on an object value returns its JSON text, which Gson turns into a
                    // Paperwork. That Paperwork goes back to the caller under "data" with result
                    // code 101 before the activity finishes.
                    Paperwork obj = new Gson().fromJson(jsonObject.optString("data").toString(), Paperwork.class);
                    Intent aIntent = new Intent();
                    aIntent.putExtra("data", obj);
                    setResult(101, aIntent);
                    finish();
                }
                else if(!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(getApplicationContext(), jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * New core-service order: core_service_id, the extra ids and an optional user_id go inside
     * "data", while the token sits at the top level of the body.
     */
    class SubmitPaperworkTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject object = null;
            try {
                JSONObject obj = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray arr = new JSONArray();
                for (int i = 0; i < extraLst.size(); i++) {
                    arr.put(extraLst.get(i).getId());
                }
                // user_id is sent only when the caller supplied one, so the default -1 never
                // reaches the server.
                if(user_id != -1) {
                    data.put("user_id", user_id);
                }
                data.put("core_service_id", serviceId);
                data.put("extra_service_ids", arr);
                obj.put("token", SharedPreferencesUtils.getToken(ConfirmOrderActivity.this));
                obj.put("data", data);

                // the token is left out of the log
                Log.d(TAG, "request: " + data.toString());

                // The response is handled in the same order as HireRequestTask, and a success also
                // returns result code 101 with the parsed Paperwork.
                object = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.carehub.example/api/employer_submit_paperwork_application_from_apps", obj, false,"POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(jsonObject!=null){
                Log.d(TAG, jsonObject.toString());
            }
            if(jsonObject == null){
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
            else if(!jsonObject.optString("error").isEmpty()){
                Toast.makeText(getApplicationContext(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
            }
            else{
                if(!jsonObject.optString("data").isEmpty()){
                    Log.d(TAG, jsonObject.optString("data").toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.paper_work_made), Toast.LENGTH_LONG).show();
                    Paperwork obj = new Gson().fromJson(jsonObject.optString("data").toString(), Paperwork.class);
                    Intent aIntent = new Intent();
                    aIntent.putExtra("data", obj);
                    setResult(101, aIntent);
                    finish();
                }
                else if(!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(getApplicationContext(), jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Looks up the user with the id given to the constructor; the execute() arguments are not
     * used.
     */
    class GetUserToConversationTask extends AsyncTask<Integer, Void, JSONObject> {
        private int uid;

        public GetUserToConversationTask(int uid) {
            this.uid = uid;
        }

        @Override
        protected JSONObject doInBackground(Integer... voids) {
            Log.d("Utils", "fetch user");
            JSONObject object = null;
            try {
                String token = SharedPreferencesUtils.getToken(ConfirmOrderActivity.this);
                JSONObject tokenObject = new JSONObject().put("token", token);
                // The token is sent as the POST body to the URL built by ApiUrls.fetch_user for
                // this id.
                object = HttpUtils.getJSONFromURL(ConfirmOrderActivity.this, ApiUrls.fetch_user(uid), tokenObject, false, "POST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null response, or one with none of the checked keys, is dropped without any
            // message.
            if (jsonObject != null) {
                if (!jsonObject.optString("error").isEmpty()) {
                    Toast.makeText(ConfirmOrderActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data") != null) {
                    Log.d(TAG, "get user success");
                    User user = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), User.class);
                    // jump to ConversationActivity
                    Utils.REFRESH_CONVERSATION = 1;
                    Intent intent = new Intent(ConfirmOrderActivity.this, ConversationActivity.class);
                    intent.putExtra("receiver", user);
                    startActivity(intent);
                } else if (!jsonObject.optString("network_error").isEmpty()) {
                    Toast.makeText(ConfirmOrderActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
