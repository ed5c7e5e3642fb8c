/*
 * Lists the user's job posts in a tabbed pager that currently holds a single foreign-jobs page.
 * One ForeignJobsFragment instance is created per activity and shared by the pager, the title
 * click handler and onResume. The list is refreshed every time the activity resumes, and tapping
 * the toolbar title scrolls it back to the top. The menu offers a help entry that opens the in-app
 * customer service dialog.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.fragment.ForeignJobsFragment;
import com.oblenix.oblenix.util.Utils;

public class JobPostsActivity extends AppCompatActivity{
    public static final String TAG = JobPostsActivity.class.getSimpleName();

    public static final int REQUEST_CREATE_JOB_POST = 1;
    public static final int REQUEST_UPDATE_JOB_POST = 2;

    private FloatingActionButton fab;

    ForeignJobsFragment mForeignJobsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is set right after super.onCreate, reusing a restored instance if one
        // exists, so the field is never null when the pager, the title listener or onResume use it.
        super.onCreate(savedInstanceState);
        mForeignJobsFragment = findRestoredForeignJobsFragment();
        if (mForeignJobsFragment == null) {
            mForeignJobsFragment = new ForeignJobsFragment();
        }
        setContentView(R.layout.activity_job_posts);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager)findViewById(R.id.job_post_viewpager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position returns the same fragment instance. This is consistent only
                // because getCount is 1, so only position 0 is ever requested.
                return mForeignJobsFragment;
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Both the default case and position 0 return the foreign label, so every tab
                // shows the same title.
                String ret = "";
                switch (position) {
                    case 0:
                        ret = getString(R.string.foreign);
                        break;
                    default:
                        ret = getString(R.string.foreign);
                        break;
                }
                return ret;
            }
        });

        TabLayout tabLayout = (TabLayout)findViewById(R.id.job_post_tablayout);
        // Binds the tabs to the pager, and the tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        TextView title = (TextView)toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.my_job_posts));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title scrolls the job list back to its first item.
                mForeignJobsFragment.scrollToTop();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        fab = (FloatingActionButton)findViewById(R.id.fab_new_job_post);
    }

    private ForeignJobsFragment findRestoredForeignJobsFragment() {
        java.util.List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ForeignJobsFragment) {
                    return (ForeignJobsFragment) f;
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, including the first after onCreate and any return from
        // another screen.
        mForeignJobsFragment.refresh();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The home/up item is also handled here and returns true.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            // The need-help item logs a debug line and opens the in-app customer service dialog.
            // Any other item goes to the superclass.
            case R.id.action_need_help:
                Log.d(TAG, "jobpost");
                Utils.showCustomerServiceDialog(JobPostsActivity.this, Utils.CustomerServiceType.InAppMessage);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
