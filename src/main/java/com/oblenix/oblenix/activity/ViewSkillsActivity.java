/*
 * Shows a read-only chip list of the skill tags from the ForeignProfile passed in the intent under
 * "profile", or a placeholder when the profile has no tag string. onCreate reads the profile, and
 * initUI then builds a ChipCloud over the flex layout. The toolbar offers back navigation and a
 * help menu that opens the in-app message customer-service dialog.
 */
package com.oblenix.oblenix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_foreign.FamilyBackgroundActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.util.Utils;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewSkillsActivity extends AppCompatActivity {
    private static final String TAG = FamilyBackgroundActivity.class.getSimpleName();

    private ForeignProfile profile;
    private FlexboxLayout skillsFlexboxLayout;
    private ChipCloud skillsCloud;
    private ChipCloudConfig config;
    private List<String> skillTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_skills);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.skills_word);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // getSerializableExtra returns null when the extra is absent, and initUI then leaves the
        // inflated layout untouched.
        profile = (ForeignProfile) getIntent().getSerializableExtra("profile");

        initUI();
    }

    private void initUI() {
        if (profile != null) {
            skillsFlexboxLayout = (FlexboxLayout) findViewById(R.id.flex_layout);

            // selectMode none makes the chips display-only, so only the unchecked colors matter.
            config = new ChipCloudConfig()
                    .selectMode(ChipCloud.SelectMode.none)
                    .uncheckedChipColor(getResources().getColor(R.color.darkThemeColor))
                    .uncheckedTextColor(getResources().getColor(R.color.colorPrimary))
                    .useInsetPadding(true);

            skillsCloud = new ChipCloud(this, skillsFlexboxLayout, config);

            if (profile.getSkill_tags() != null) {
                // Tags are separated by semicolons, so "Cooking;Ironing" gives two chips.
                // String.split drops trailing empty strings, so "Cooking;" gives just one.
                skillTags = new ArrayList<>(Arrays.asList(profile.getSkill_tags().split(";")));
                // An empty tag string splits to a single empty element. That case adds no chip but
                // still shows the empty flex layout instead of the placeholder.
                if (!(skillTags.size() == 1 && skillTags.get(0).isEmpty())) {
                    skillsCloud.addChips(skillTags);
                }
                skillsFlexboxLayout.setVisibility(View.VISIBLE);
                ((View) findViewById(R.id.skills_placeholder)).setVisibility(View.GONE);
            } else {
                ((View) findViewById(R.id.skills_placeholder)).setVisibility(View.VISIBLE);
                skillsFlexboxLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                return true;
        }

        // Items other than the help action fall through to the default AppCompatActivity handling.
        return super.onOptionsItemSelected(item);
    }
}
