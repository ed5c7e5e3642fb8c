/*
 * Shows the signed-in user's own referral code and the users referred with it. onCreate reads the
 * saved user, fills the code and the add-code controls through initUI, then starts
 * GetMyReferredUserList, whose result fills the count, the empty tip and the list. When the saved
 * user has no referral code, a dialog that can't be dismissed closes the screen once OK is tapped.
 * Entering someone else's code runs InputReferralCodeActivity for a result, and onActivityResult
 * saves the user as referred so the add-code controls stay hidden on later visits.
 */
package com.oblenix.oblenix.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ReferredUsersAdapter;
import com.oblenix.oblenix.model.ReferredItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReferralCodeActivity extends AppCompatActivity {
    /**
     * Request code for InputReferralCodeActivity; onActivityResult only acts on results that carry
     * this code.
     */
    private static final int REQUEST_INPUT_REFERRAL_CODE = 0;
    private TextView mTextViewReferralCode;
    private TextView mTextViewReferralCodeCount;
    private TextView mTextViewEmptyTips;
    private RecyclerView mRecyclerView;
    /**
     * Saved user, loaded once in onCreate and used by initUI, the info button and
     * onActivityResult; it is rewritten to shared preferences after a successful code entry.
     */
    private User myUser;
    /**
     * Replaced with a new list each time the referred-users request finishes, and handed directly
     * to the adapter.
     */
    private List<ReferredItem> referredItemList;
    private FloatingActionButton fabAddCode;
    private FloatingActionButton fabShare;
    private ImageView btnInfo;
    private LinearLayout addCodeContainer;
    private Menu mMenu;
    private ImageView mImageViewAd;
    private Button mCloseButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_referral_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.referral_code));

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mTextViewReferralCode = (TextView) findViewById(R.id.referral_code);
        mTextViewReferralCodeCount = (TextView) findViewById(R.id.referral_code_count);
        mTextViewEmptyTips = (TextView) findViewById(R.id.empty_tips);
        // Reads the saved user on its own, before myUser is set; role 1 swaps in the helper
        // wording of the empty-list tip.
        if (SharedPreferencesUtils.getUserFromSharedPreference(this).getRole() == 1) {
            mTextViewEmptyTips.setText(R.string.refer_no_users_helper);
        }

        addCodeContainer = (LinearLayout) findViewById(R.id.add_code_container);

        mImageViewAd = (ImageView) findViewById(R.id.referral_code_ad_img);
        mCloseButton = (Button) findViewById(R.id.close_button);

        mRecyclerView = (RecyclerView) findViewById(R.id.listview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnInfo = (ImageView) findViewById(R.id.btn_info);
        // The listener reads myUser when the button is clicked rather than when it is created, so
        // the assignment made a few lines further down is already in place.
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyReferralCodeActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.referral_code));
                // Role 1 opens the scheme page, and every other role opens the employer page.
                if (myUser.getRole() == 1) {
                    intent.putExtra("url", "https://www.backend.example/web_views/referral_code_scheme.html");
                } else {
                    intent.putExtra("url", "https://www.backend.example/web_views/referral_code_employer.html");
                }
                startActivity(intent);
            }
        });

        myUser = SharedPreferencesUtils.getUserFromSharedPreference(this);
        // Must follow the myUser assignment, because initUI reads the referral code and the
        // referred flag from it.
        initUI();

        new GetMyReferredUserList().execute();

        // A null code means the saved user predates referral codes; the dialog can't be cancelled,
        // so OK, which finishes the activity, is the only way out.
        if (myUser.getReferral_code() == null) {
            mImageViewAd.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.GONE);
            new AlertDialog.Builder(this).setTitle("Notice")
                .setMessage("Please re-login to get your referral code.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                .show();
        } else {
            // Both roles currently get the same result, with the ad image and its close button
            // hidden.
            if (myUser.getRole() == 1) {
                mImageViewAd.setVisibility(View.GONE);
                mCloseButton.setVisibility(View.GONE);
            } else {
                mImageViewAd.setVisibility(View.GONE);
                mCloseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the close button at once, then fades the ad to transparent over 1000 ms and sets it to
     * GONE only when the animation ends, so it keeps its space in the layout while it fades.
     */
    private void enter() {
        mCloseButton.setVisibility(View.GONE);
        mImageViewAd.animate()
            .alpha(0f)
            .setDuration(1000)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mImageViewAd.setVisibility(View.GONE);
                }
            });
    }

    private void initUI() {
        fabAddCode = (FloatingActionButton) findViewById(R.id.fab_add_code);
        fabShare = (FloatingActionButton) findViewById(R.id.fab_share);
        mTextViewReferralCode.setText(myUser.getReferral_code());
        // Any non-zero flag means this user has already entered a code, so neither the button nor
        // the container for adding one is shown.
        if (myUser.getIs_referred() != 0) {
            fabAddCode.setVisibility(View.GONE);
            addCodeContainer.setVisibility(View.GONE);
        }

        // Shares a fixed string resource through the system chooser rather than building text from
        // the user's code.
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_to)));
            }
        });
        fabAddCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyReferralCodeActivity.this, InputReferralCodeActivity.class);
                startActivityForResult(intent, REQUEST_INPUT_REFERRAL_CODE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_input: {
                Intent intent = new Intent(this, InputReferralCodeActivity.class);
                startActivityForResult(intent, REQUEST_INPUT_REFERRAL_CODE);
            }
            // also passes the item on to the default handling
            result = super.onOptionsItemSelected(item);
            break;
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the code input screen changes state; cancelled or other results
        // leave the user unreferred.
        switch (requestCode) {
            case REQUEST_INPUT_REFERRAL_CODE:
                if (resultCode == RESULT_OK) {
                    // Saving the updated user as JSON under "user" lets the next read of the saved
                    // user see it as referred, so initUI hides the add-code controls when the
                    // screen opens again.
                    myUser.setIs_referred(1);
                    SharedPreferencesUtils.saveStringPref(MyReferralCodeActivity.this, "user", new Gson().toJson(myUser));
                    hideInputReferralCodeMenuItem();
                    addCodeContainer.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void hideInputReferralCodeMenuItem() {
        // Returns early when no menu is held, so calling this before the options menu exists is
        // harmless.
        if (mMenu == null) {
            return;
        }

        MenuItem item = mMenu.findItem(R.id.action_input);
        item.setVisible(false);
    }

    /**
     * Run with no arguments, so the declared User parameters go unused; the request sends an empty
     * "data" object, and the server decides whose list to return.
     */
    class GetMyReferredUserList extends AsyncTask<User, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(User... params) {
            JSONObject json1 = null;
            try {
                JSONObject data = new JSONObject();
                data.put("data", new JSONObject());
                json1 = HttpUtils.getJSONFromURL(MyReferralCodeActivity.this, "https://prod-v2.backend.example/api/get_my_referred_list", data, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return json1;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            referredItemList = new ArrayList<ReferredItem>();
            if (json == null) {
                // The request failed, so no count or empty tip is shown as if the list were empty.
                mTextViewEmptyTips.setVisibility(View.GONE);
                Toast.makeText(MyReferralCodeActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                return;
            }
            if (json != null) {
                if (json.has("data")) {
                    // A parse error stops the loop, and the items read before it stay in the list;
                    // with three entries and a bad third one, the count shows 2.
                    try {
                        JSONArray jsonArray = json.optJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);

                            final ReferredItem referredItem = new Gson().fromJson(item.toString(), ReferredItem.class);
                            referredItemList.add(referredItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Concatenating with "" passes a String; setText with a bare int would be taken as a
            // resource id.
            mTextViewReferralCodeCount.setText(referredItemList.size() + "");
            // The empty tip is only ever hidden here, never shown again, because this task runs
            // once per onCreate.
            if (referredItemList.size() > 0) {
                mTextViewEmptyTips.setVisibility(View.GONE);
            }
            mRecyclerView.setAdapter(new ReferredUsersAdapter(referredItemList, MyReferralCodeActivity.this));
        }
    }
}
