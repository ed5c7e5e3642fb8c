/*
 * Hosts the employer's explore screen as a three-page pager: a helpers list (index 0), an agency
 * list (index 1) and a paperwork page (index 2). The toolbar and current location are read from
 * the host EmployerMainActivity. Page changes keep the toolbar in step: the search action is
 * hidden on page 2, and the toolbar's location-based container is shown only on page 0. Tabs and
 * swiping are enabled only when the host's location is "Hong Kong"; any other location pins the
 * pager to page 0. A request to open the paperwork page can arrive before the view exists, so it
 * is stored in a flag and applied when the view is created.
 */
package com.oblenix.oblenix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_employer.AgencyListFragment;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerSuperSearchActivity;
import com.oblenix.oblenix.activity.for_employer.PaperworkFragment;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.view.CanDisableSwipeViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Explore page in Employer Main
 */
public class ExploreFragment extends Fragment {
    private static final String TAG = ExploreFragment.class.getSimpleName();
    private Toolbar toolbar;
    private View mRootView;
    private Menu menu;
    CanDisableSwipeViewPager mViewPager;

    /**
     * Starts at 1 to match the pager's initial setCurrentItem(1). The page listener keeps it
     * current, and onCreateOptionsMenu reads it to decide whether search is visible after the menu
     * is rebuilt.
     */
    public int currentPos = 1;

    private User user;
    private RecyclerView recyclerView;
    private FragmentActivity activity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    TabLayout tabLayout;
    /**
     * Set by setToPaperworkPage and cleared only in onViewCreated, which then moves the pager to
     * page 2.
     */
    private boolean isPaperwork = false;

    /**
     * Created once per fragment instance and handed to the adapter in this order, so their list
     * positions 0, 1 and 2 are the page indices tested throughout the class.
     */
    ViewForeignHelpersFragment foreignHelpersFragment = new ViewForeignHelpersFragment();
    AgencyListFragment agencyListFragment = new AgencyListFragment();
    PaperworkFragment paperworkFragment = new PaperworkFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        // A second onCreateView reuses the cached root, so the pager, listener and adapter are
        // built only once and keep their previous page and state.
        if (mRootView != null) {
            return mRootView;
        }
        // The cast requires the host to be EmployerMainActivity; any other host throws
        // ClassCastException here.
        toolbar = ((EmployerMainActivity) getActivity()).toolbar;
        Log.d(TAG,"inflate");
        mRootView = inflater.inflate(R.layout.fragment_explore, container, false);
        activity = this.getActivity();
        user = SharedPreferencesUtils.getUserFromSharedPreference(activity);
        tabLayout = (TabLayout) mRootView.findViewById(R.id.tablayout);
        mViewPager = (CanDisableSwipeViewPager) mRootView.findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps every page attached instead of destroying
        // off-screen ones.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This fires continuously during a drag with the leftmost visible page, so the
                // search action already toggles mid-swipe, before onPageSelected.
                currentPos = position;
                if (position == 2){
                    showHideMenu(false);
                }
                else{
                    showHideMenu(true);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilding the menu runs onCreateOptionsMenu again, which sets search visibility
                // from currentPos.
                activity.invalidateOptionsMenu();
                Log.d(TAG,"onPageSelected"+position );
                currentPos = position;
                if (position == 2){
                    showHideMenu(false);
                }
                else{
                    showHideMenu(true);
                }
                if (position == 0){
                    showHideLocationBased(true);
                }else{
                    showHideLocationBased(false);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pages are registered with the activity's fragment manager, not this fragment's child
        // manager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(activity.getSupportFragmentManager());
        adapter.addFragment(foreignHelpersFragment);
        adapter.addFragment(agencyListFragment);
        adapter.addFragment(paperworkFragment);
        mViewPager.setAdapter(adapter);

        mViewPager.setCurrentItem(1);

        // This check runs after setCurrentItem(1), so for any location other than "Hong Kong"
        // (including null), showHideTabLayout(false) moves the pager back to page 0.
        String loc = ((EmployerMainActivity) getActivity()).curLocation; //get current location
        if ("Hong Kong".equals(loc)) {
            showHideTabLayout(true);
        } else {
            showHideTabLayout(false);
        }
        return mRootView;
    }

    /**
     * If the view is not built yet, only the flag takes effect. If it is, the pager switches now,
     * but the flag stays true, so the next onViewCreated switches to page 2 again.
     */
    public void setToPaperworkPage(){
        isPaperwork = true;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(2);
        }
        Log.d(TAG,"change to paperwork");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"viewCreated");
        // onViewCreated runs after onCreateView returns, so mViewPager exists here. It also runs
        // after the location check, so a pending paperwork request overrides the page 0 chosen for
        // non-Hong Kong locations.
        if(isPaperwork){
            Log.d(TAG,"viewCreated - change to paperwork");
            mViewPager.setCurrentItem(2);
            isPaperwork = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);
        this.menu = menu;
        // The same rule as the page listener: search is hidden only on the paperwork page.
        showHideMenu(currentPos != 2);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent searchIntent = new Intent(getActivity(), EmployerSuperSearchActivity.class);
                // The country label's current text from the toolbar becomes the search screen's
                // "location" extra.
                searchIntent.putExtra("location", ((TextView) toolbar.findViewById(R.id.country)).getText());
                startActivity(searchIntent);
                break;

            default:
                // Returning false leaves every other menu item to the activity or other fragments.
                result = false;
                break;

        }
        return result;
    }

    private void showHideMenu(boolean is_show) {
        // menu stays null until onCreateOptionsMenu has run, so page events that arrive earlier
        // are ignored. The item lookup guards against a menu that lacks the search entry.
        if (menu != null && menu.findItem(R.id.action_search) != null) {
            menu.findItem(R.id.action_search).setVisible(is_show);
        }
    }

    private void showHideLocationBased(boolean isPageZero){
        // This is skipped silently when the toolbar has not been captured yet or has no such
        // container.
        if(toolbar != null && toolbar.findViewById(R.id.location_based_container) != null) {
            if (isPageZero) {
                toolbar.findViewById(R.id.location_based_container).setVisibility(View.VISIBLE);
            } else {
                toolbar.findViewById(R.id.location_based_container).setVisibility(View.GONE);
            }
        }
    }

    /**
     * When hiding, the pager moves to page 0 before paging is turned off, so the user is left on
     * the helpers page. If the views are not yet created, the call does nothing.
     */
    public void showHideTabLayout(boolean is_show) {
        if (tabLayout != null && mViewPager != null) {
            if (is_show) {
                tabLayout.setVisibility(View.VISIBLE);
                mViewPager.setPagingEnabled(true);
            } else {
                tabLayout.setVisibility(View.GONE);
                mViewPager.setCurrentItem(0);
                mViewPager.setPagingEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Serves the three page fragments in insertion order, so the order of addFragment calls fixes
     * the page indices.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            // The same instance is always returned for a position. FragmentStatePagerAdapter may
            // destroy a page and ask for it again later.
            return mFragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // 0 gives the helpers title and 1 the agency title; any other position, here only 2,
            // gives the applications title.
            return (position == 0) ? getString(R.string.Helpers) :(position == 1) ? getString(R.string.agency_helpers) : getString(R.string.applications);
        }
    }

}
