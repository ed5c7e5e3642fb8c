/*
 * Shows a tabbed forum screen: a ViewPager whose pages are the four ForumListFragment instances
 * held as fields, one per filter, of which the pager shows three, or four when the stored user's
 * role is 1. The user is read from shared preferences once, when the view is first inflated, and
 * both the page count and the first tab's title depend on it. The root view is kept in a field so
 * later onCreateView calls hand back the same pager instead of inflating again. Selecting a page
 * invalidates the activity's options menu, and the menu's search item opens ForumSearchActivity.
 */
package com.oblenix.oblenix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ForumSearchActivity;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

public class ForumFragment extends Fragment {
    private static final String TAG = ForumFragment.class.getSimpleName();
    private View mRootView;
    private RecyclerView recyclerView;
    private FragmentActivity activity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    ViewPager mViewPager;
    private User user;
    private Menu menu;
    /**
     * The list fragments are created along with this fragment and kept as fields, so the pager
     * adapter returns these same instances and updateSearch can reach their adapters and post
     * lists directly.
     */
    ForumListFragment firstFragment = ForumListFragment.newInstance(ForumListFragment.Filter.FIRST);
    ForumListFragment lifeFragment = ForumListFragment.newInstance(ForumListFragment.Filter.LIFE);
    ForumListFragment popularFragment = ForumListFragment.newInstance(ForumListFragment.Filter.POPULAR);
    ForumListFragment mmhEventFragment = ForumListFragment.newInstance(ForumListFragment.Filter.MMH_EVENT);
    /**
     * Tab index that updateSearch uses to pick a search item; onCreate sets it to 0.
     */
    private int curPos;


    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curPos = 0;
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // mRootView outlives the fragment's view, so when the view is asked for again the existing
        // tree, pager and adapter are reused rather than rebuilt.
        if (mRootView != null) {
            //UI already created, return existing root view
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_forum, container, false);
            activity = getActivity();
            ((AppCompatActivity) activity).getSupportActionBar();
            // A null user means nothing is stored; getCount and getPageTitle then treat it like a
            // user whose role is not 1.
            user = SharedPreferencesUtils.getUserFromSharedPreference(activity);


            mViewPager = (ViewPager) mRootView.findViewById(R.id.view_pager);

            // A limit of 3 on each side covers all pages when there are at most four, so every
            // list fragment stays alive with its loaded posts while switching tabs.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Invalidating makes the system rebuild the menu, so onCreateOptionsMenu runs
                    // again and the stored menu reference is refreshed.
                    activity.invalidateOptionsMenu();
                } // End onPageSelected

                @Override
                public void onPageScrollStateChanged(int state) {
                } // End on PageStateChanged
            });

            mViewPager.setAdapter(new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {

                @Override
                public int getCount() {
                    // Example: role 1 gives 4 tabs including the event tab; role 0 or no stored
                    // user gives 3.
                    return (user != null && user.getRole() == 1 ? 4 : 3);
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Titles follow page order; tab 0 reads "work" for a role-1 user and "helper
                    // review" otherwise, and any position above 2 gets the event title.
                    if (position == 0) {
                        if (user != null)
                            return (user.getRole() == 1 ? getString(R.string.work) : getString(R.string.helper_review));
                        else
                            return getString(R.string.helper_review);
                    } else if (position == 1) {
                        return getString(R.string.life);
                    } else if (position == 2) {
                        return getString(R.string.popular);
                    } else {
                        return getString(R.string.mmh_event);
                    }
                }

                @Override
                public Fragment getItem(int position) {
                    // Positions 0 to 2 map to the first, life and popular fragments; position 3
                    // maps to the event fragment only when the user's role is 1.
                    return (position == 0 ? firstFragment : (position == 1 ? lifeFragment : (position == 2) ? popularFragment : (position == 3 && user.getRole() == 1? mmhEventFragment : null)));
                }
            });


            return mRootView;

        }

    }


    /**
     * Shows the one search item matching curPos 0, 1 or 2 and points the other tabs' adapters back
     * at their full post lists; any other curPos leaves the menu as it is. Needs menu to have been
     * set by onCreateOptionsMenu first.
     */
    private void updateSearch() {
        Log.d(TAG, "pos" +curPos);
        switch(curPos) {
            case 0:
                menu.findItem(R.id.action_search1).setVisible(true);
                menu.findItem(R.id.action_search2).setVisible(false);
                menu.findItem(R.id.action_search3).setVisible(false);
                if(lifeFragment.adapter != null && lifeFragment.mForumPostList != null) {
                    lifeFragment.adapter.setmItems(lifeFragment.mForumPostList);
                    lifeFragment.adapter.notifyDataSetChanged();
                }
                if(popularFragment.adapter != null && popularFragment.mForumPostList != null) {
                    popularFragment.adapter.setmItems(popularFragment.mForumPostList);
                    popularFragment.adapter.notifyDataSetChanged();
                }

                break;
            case 1:
                menu.findItem(R.id.action_search1).setVisible(false);
                menu.findItem(R.id.action_search2).setVisible(true);
                menu.findItem(R.id.action_search3).setVisible(false);
                firstFragment.adapter.setmItems(firstFragment.mForumPostList);
                firstFragment.adapter.notifyDataSetChanged();
                if(popularFragment.adapter != null && popularFragment.mForumPostList != null) {
                    popularFragment.adapter.setmItems(popularFragment.mForumPostList);
                    popularFragment.adapter.notifyDataSetChanged();
                }
                break;
            case 2:
                menu.findItem(R.id.action_search1).setVisible(false);
                menu.findItem(R.id.action_search2).setVisible(false);
                menu.findItem(R.id.action_search3).setVisible(true);
                if(lifeFragment.adapter != null && lifeFragment.mForumPostList != null) {
                    lifeFragment.adapter.setmItems(lifeFragment.mForumPostList);
                    lifeFragment.adapter.notifyDataSetChanged();
                }
                firstFragment.adapter.setmItems(firstFragment.mForumPostList);
                firstFragment.adapter.notifyDataSetChanged();
        }
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        // Kept so updateSearch can look items up on the same menu.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            // Only action_search is handled here; every other item returns false so the activity
            // or another fragment can handle it.
            case R.id.action_search:
                Intent intent = new Intent(getActivity(), ForumSearchActivity.class);
                startActivity(intent);
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * The pager is already set up in onCreateView, so nothing is done here.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }



}
