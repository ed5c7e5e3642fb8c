package com.oblenix.oblenix.activity.for_foreign;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.BaseMainActivity;
import com.oblenix.oblenix.activity.for_employer.AgencyListFragment;

/**
 * The helper's (role 1) main screen: jobs, forum, messages, notifications and the helper's own
 * account, one bottom tab each. The options menu opens the agencies' job posts.
 */
public class HelperMainActivity extends BaseMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMain(R.layout.activity_helper_main);
    }

    /**
     * Tabs in order: jobs, forum, messages, notifications, me.
     */
    @Override
    protected Fragment newTab(int position) {
        switch (position) {
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_i5_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_agency_jobs) {
            // AgencyListFragment shows a helper the agencies' job posts; it takes the content
            // area until back is pressed or a tab is chosen.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new AgencyListFragment()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
