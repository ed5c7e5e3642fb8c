package com.oblenix.oblenix.activity.for_foreign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.BaseMainActivity;
import com.oblenix.oblenix.fragment.ForumFragment;
import com.oblenix.oblenix.fragment.AppointmentFragment;
import com.oblenix.oblenix.fragment.ConversationListFragment;
import com.oblenix.oblenix.fragment.NotificationFragment;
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
            case 1:
                return new ForumFragment();
            case 2:
                return new ConversationListFragment();
            case NOTIFICATIONS:
                return new NotificationFragment();
            case 0:
                return new ViewForeignJobPostFragment();
            case 4:
                return new HelperEditProfileFragment();
            default:
                return null;
        }
    }

    /**
     * The job search, and the helper's appointments, which have no bottom tab: the menu shows
     * them in the content area until another tab is chosen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_helper_main, menu);
        menu.findItem(R.id.action_appointments).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_appointments) {
            ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.tab_appointments);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new AppointmentFragment()).commit();
            return true;
        }
        if (item.getItemId() == R.id.action_super_search) {
            startActivity(new Intent(this, SuperSearchActivity.class));
            return true;
        }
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
