package com.oblenix.oblenix.activity.for_foreign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.BaseMainActivity;
import com.oblenix.oblenix.fragment.ForumFragment;
import com.oblenix.oblenix.fragment.NotificationFragment;

/**
 * The helper's (role 1) main screen: jobs, forum, messages, notifications and the helper's own
 * account, one bottom tab each.
 */
public class HelperMainActivity extends BaseMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMain(R.layout.activity_helper_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_i78_helper_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_super_search) {
            startActivity(new Intent(this, SuperSearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tabs in order: jobs, forum, messages, notifications, me.
     */
    @Override
    protected Fragment newTab(int position) {
        switch (position) {
            case 0:
                return new ViewForeignJobPostFragment();
            case 1:
                return new ForumFragment();
            case NOTIFICATIONS:
                return new NotificationFragment();
            case 4:
                return new HelperEditProfileFragment();
            default:
                return null;
        }
    }
}
