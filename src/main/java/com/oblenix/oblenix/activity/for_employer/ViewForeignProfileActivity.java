package com.oblenix.oblenix.activity.for_employer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.PlayVideoActivity;
import com.oblenix.oblenix.activity.ViewSkillsActivity;
import com.oblenix.oblenix.activity.WorkExperiencesActivity;
import com.oblenix.oblenix.activity.for_foreign.AgencyServicePackageActivity;
import com.oblenix.oblenix.activity.for_foreign.EducationAndCertificateActivity;
import com.oblenix.oblenix.activity.for_foreign.FamilyBackgroundActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperBasicInfoActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.AgencyProfile;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * An employer's view of one helper's profile. The profile comes whole in the "profile" extra (a
 * ForeignUserWithProfile, from the helper lists and the /foreign/ link), or is fetched by the
 * profile's "id" (shortlist), by the helper's "user_id" (chat, notifications) or, for an agency
 * met in a chat, by "agency_id". A fetched profile that is not published shows only with
 * "can_view_even_not_publish". "from_conversation" hides the message button: the chat is where
 * the user came from. A helper's profile can be kept as a favourite (type 0, by the profile's id)
 * from the toolbar, as a job post is on its screen.
 */
public class ViewForeignProfileActivity extends AppCompatActivity {
    private ForeignUserWithProfile item;
    private Menu menu;
    /** The favourite of this profile, or -1 while it is none. */
    private int favoriteId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_foreign_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(getString(R.string.helper_profile));
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        item = (ForeignUserWithProfile) intent.getSerializableExtra("profile");
        if (item != null && item.getProfile() != null) {
            initUI();
        } else if (intent.getIntExtra("id", -1) != -1) {
            new GetProfileTask(false).execute(ApiUrls.get_foreign_profile_by_profileid(intent.getIntExtra("id", -1)));
        } else if (intent.getIntExtra("agency_id", -1) != -1) {
            new GetProfileTask(true).execute(ApiUrls.get_agency_profile(intent.getIntExtra("agency_id", -1)));
        } else if (intent.getIntExtra("user_id", -1) != -1) {
            new GetProfileTask(false).execute(ApiUrls.fetchForeignProfileUrl(intent.getIntExtra("user_id", -1)));
        } else {
            finish();
        }
    }

    private void initUI() {
        final ForeignProfile profile = item.getProfile();
        User user = item.getUser();
        // Agency helpers are shown by reference number and profile photo, as on the helper cards.
        boolean byAgency = user != null && user.getRole() == 3;
        showHeader(byAgency ? profile.getPhoto_1() : user == null ? null : user.getAvatar(),
                byAgency ? profile.getReference_no() : user == null ? "" : "@" + user.getUsername());

        setRow(R.id.nationality, R.string.profile_nationality, profile.getNationality());
        int age = Utils.calculateHelperAge(profile);
        setRow(R.id.age, R.string.profile_age, age == 0 ? null : "" + age);
        String contractStatus = null;
        try {
            contractStatus = getResources().getStringArray(R.array.contract_status_options)[profile.getContract_status()];
        } catch (Exception e) {
            // no or unknown status shows "-"
        }
        setRow(R.id.contract_status, R.string.profile_contract_status, contractStatus);
        // Skill tags are stored as "a;b;c;" and listed here comma-separated.
        String skills = profile.getSkill_tags() == null ? null
                : profile.getSkill_tags().replaceAll("\\s*;\\s*", ", ").trim().replaceAll("^,\\s*|,$", "");
        setRow(R.id.skills, R.string.profile_skills, skills);
        setRow(R.id.self_intro, R.string.profile_self_intro, profile.getSelf_introduction());

        findViewById(R.id.btn_work_experiences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewForeignProfileActivity.this, WorkExperiencesActivity.class);
                intent.putExtra("profile", profile);
                intent.putExtra("isEditable", false);
                startActivity(intent);
            }
        });
        // The read-only sections are given the profile and its user.
        openOnClick(R.id.btn_basic_info, HelperBasicInfoActivity.class, profile, user);
        openOnClick(R.id.btn_family_bg, FamilyBackgroundActivity.class, profile, user);
        openOnClick(R.id.btn_edu_and_cert, EducationAndCertificateActivity.class, profile, user);
        openOnClick(R.id.btn_skills, ViewSkillsActivity.class, profile, user);
        View video = findViewById(R.id.btn_video);
        video.setVisibility(profile.getVideo_url() == null || profile.getVideo_url().isEmpty() ? View.GONE : View.VISIBLE);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ViewForeignProfileActivity.this, PlayVideoActivity.class)
                        .putExtra("url", profile.getVideo_url()));
            }
        });
        // An agency's helper is hired through the agency's service package.
        View btnPackage = findViewById(R.id.btn_service_package);
        btnPackage.setVisibility(byAgency ? View.VISIBLE : View.GONE);
        btnPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewForeignProfileActivity.this, AgencyServicePackageActivity.class);
                intent.putExtra("profile", profile);
                intent.putExtra("user", item.getUser());
                startActivity(intent);
            }
        });
        // An agency's helper is asked about through the agency, with the helper's photo and
        // reference number (ConversationActivity offers to send them).
        setupMessage(user, byAgency ? profile.getReference_no() : null,
                profile.getPhoto_1() == null ? "" : profile.getPhoto_1());
        new FavoriteTask(0).execute(ApiUrls.check_favorite);
    }

    private void openOnClick(int buttonId, final Class<?> screen, final ForeignProfile profile, final User user) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewForeignProfileActivity.this, screen);
                intent.putExtra("profile", profile);
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });
    }

    private void initAgencyUI(AgencyProfile agency, User user) {
        findViewById(R.id.helper_details).setVisibility(View.GONE);
        showHeader(user == null ? null : user.getAvatar(), agency.getName());
        TextView info = (TextView) findViewById(R.id.agency_info);
        info.setVisibility(View.VISIBLE);
        info.setText(getString(R.string.profile_agency_info, agency.getCountry(), agency.getLicence_no()));
        setupMessage(user, null, null);
    }

    private void showHeader(String photo, String name) {
        ((TextView) findViewById(R.id.username)).setText(name);
        // "null" never loads, so the error drawable shows when there is no photo.
        Picasso.with(this).load(photo == null ? "null" : photo)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .fit().centerCrop()
                .into((ImageView) findViewById(R.id.avatar));
    }

    private void setRow(int viewId, int format, String value) {
        ((TextView) findViewById(viewId)).setText(getString(format,
                value == null || value.trim().isEmpty() ? "-" : value));
    }

    private void setupMessage(final User user, final String refNo, final String photo) {
        View btnMessage = findViewById(R.id.btn_message);
        if (user == null || getIntent().getBooleanExtra("from_conversation", false)) {
            btnMessage.setVisibility(View.GONE);
            return;
        }
        btnMessage.setVisibility(View.VISIBLE);
        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.checkNeedsLogin(ViewForeignProfileActivity.this)) {
                    Intent intent = new Intent(ViewForeignProfileActivity.this, ConversationActivity.class);
                    intent.putExtra("receiver", user);
                    if (refNo != null) {
                        intent.putExtra("ref_no", refNo);
                        intent.putExtra("avatar", photo);
                    }
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The job post's menu, of which a helper's profile has the favourite only; an agency's none.
        if (getIntent().getIntExtra("agency_id", -1) == -1) {
            getMenuInflater().inflate(R.menu.menu_job_post_details, menu);
            menu.removeItem(R.id.action_more);
            this.menu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_favourite && !Utils.checkNeedsLogin(this)) {
            if (favoriteId == -1) {
                new FavoriteTask(R.string.favorite_success).execute(ApiUrls.create_favorites);
            } else {
                new FavoriteTask(R.string.remove_favorite_success).execute(ApiUrls.delete_my_favorites(
                        SharedPreferencesUtils.getUserFromSharedPreference(this), favoriteId));
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Fetches the profile from the given URL with the stored token, as the /foreign/ link does.
     * The reply's "data" is the profile, with its user nested as "data.user".
     */
    class GetProfileTask extends AsyncTask<String, Void, JSONObject> {
        private final boolean isAgency;

        GetProfileTask(boolean isAgency) {
            this.isAgency = isAgency;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("token", SharedPreferencesUtils.getToken(ViewForeignProfileActivity.this));
                return HttpUtils.getJSONFromURL(ViewForeignProfileActivity.this, params[0], json, false, "POST");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            JSONObject data = result == null ? null : result.optJSONObject("data");
            if (data == null) {
                String error = result == null ? "" : result.optString("network_error");
                Toast.makeText(getApplicationContext(), error.isEmpty() ? getString(R.string.profile_not_available) : error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Gson gson = new Gson();
            User user = data.optJSONObject("user") == null ? null : gson.fromJson(data.optJSONObject("user").toString(), User.class);
            if (isAgency) {
                initAgencyUI(gson.fromJson(data.toString(), AgencyProfile.class), user);
                return;
            }
            ForeignProfile profile = gson.fromJson(data.toString(), ForeignProfile.class);
            // Published means looking for an employer, the same test as the /foreign/ link's.
            boolean published = profile.getIs_looking_for_employer() != null && profile.getIs_looking_for_employer() != 0;
            if (!published && !getIntent().getBooleanExtra("can_view_even_not_publish", false)) {
                Toast.makeText(getApplicationContext(), getString(R.string.profile_not_available), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            item = new ForeignUserWithProfile(profile, user);
            initUI();
        }
    }

    /**
     * Checks (done 0), adds or removes this profile as a favourite at the URL given; done is the
     * text confirming an add or a removal. The reply's "data" is the favourite, whose id is kept
     * for removing it; a check answered with "error" means not yet.
     */
    class FavoriteTask extends AsyncTask<String, Void, JSONObject> {
        private final int done;

        FavoriteTask(int done) {
            this.done = done;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject favorite = new JSONObject();
                favorite.put("type", 0);     // helper profile
                favorite.put("related_id", item.getProfile().getId());
                favorite.put("description", item.getProfile().getSelf_introduction());
                JSONObject json = new JSONObject();
                json.put("token", SharedPreferencesUtils.getToken(ViewForeignProfileActivity.this));
                json.put("favorite", favorite);
                return HttpUtils.getJSONFromURL(ViewForeignProfileActivity.this, params[0], new JSONObject().put("data", json), false, "POST");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            JSONObject data = result == null ? null : result.optJSONObject("data");
            if (data == null) {
                if (done != 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            favoriteId = done == R.string.remove_favorite_success ? -1 : data.optInt("id");
            if (menu != null) {
                menu.findItem(R.id.action_favourite).setIcon(favoriteId == -1 ? R.drawable.ic_fav_border : R.drawable.ic_fav);
            }
            if (done != 0 && !isFinishing()) {
                Utils.showConfirmationDialog(ViewForeignProfileActivity.this, getResources().getDrawable(R.drawable.ic_tick), done, R.string.ok);
            }
        }
    }
}
