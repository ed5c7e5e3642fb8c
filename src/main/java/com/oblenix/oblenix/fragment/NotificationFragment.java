package com.oblenix.oblenix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.interface_model.MainBottomNavBarBadge;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.json.JSONObject;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class NotificationFragment extends Fragment {
    private static final String TAG = NotificationFragment.class.getSimpleName();
    private View mRootView;
    private RecyclerView recyclerView;
    private FragmentActivity activity;
    private TabLayout tab;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    ViewPager mViewPager;
    User user;
    public int noticeUnread = 0;
    public int activityUnread = 0;
    NotificationSubFragment activitiesFragment = NotificationSubFragment.newInstance(NotificationSubFragment.Filter.ACT);
    NotificationSubFragment noticesFragment = NotificationSubFragment.newInstance(NotificationSubFragment.Filter.NOT);
    public Badge[] badgeList = new Badge[2];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        if (mRootView != null) {
            //UI already created, return existing root view
            return mRootView;
        } else {
            mRootView = inflater.inflate(R.layout.fragment_notification, container, false);
            activity = getActivity();
            user = SharedPreferencesUtils.getUserFromSharedPreference(activity);

            mViewPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    activity.invalidateOptionsMenu();
                } // End onPageSelected

                @Override
                public void onPageScrollStateChanged(int state) {
                } // End on PageStateChanged
            });

            mViewPager.setAdapter(new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public CharSequence getPageTitle(int position) {

                    return position == 0 ?
                            getString(R.string.activities) + " " + " " + " " :
                            getString(R.string.notices) + " " + " " + " ";

                }

                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? activitiesFragment : noticesFragment;

                }

            });





            new GetNotificationList().execute(user);

            tab = (TabLayout) mRootView.findViewById(R.id.tablayout);


            return mRootView;
        }

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            if(badgeList[0] == null)
                badgeList[0] = new QBadgeView(getActivity()).setBadgeNumber(0)
                    .setGravityOffset(0.5f, 0, true)
                    .bindTarget(((ViewGroup)((ViewGroup) tab.getChildAt(0)).getChildAt(0)).getChildAt(1));
            if(badgeList[1] == null)
                badgeList[1] = new QBadgeView(getActivity()).setBadgeNumber(0)
                    .setGravityOffset(0.5f, 0, true)
                    .bindTarget(((ViewGroup)((ViewGroup) tab.getChildAt(0)).getChildAt(1)).getChildAt(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateBadge(activityUnread, noticeUnread);
    }

    public void updateBadge(int activityCount, int noticeCount) {
        activityUnread = activityCount;
        noticeUnread = noticeCount;
        Log.d(TAG, "updatteBadge: " + activityUnread + ", " + noticeUnread);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mRootView != null) {
                        try {
                            Log.d(TAG, "clear badge: " + (-activityUnread) + ", " + (-noticeUnread));
                            badgeList[0].setBadgeNumber(-activityUnread);
                            badgeList[1].setBadgeNumber(-noticeUnread);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    class ClearNotificationUnreadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            try {

                //construct the json object and send via http post
                JSONObject data = new JSONObject();
                data.put("token", user.getToken());

                JSONObject ret = HttpUtils.getJSONFromURL(activity, "https://api.service.example/api/clear_notification_unread", new JSONObject().put("data", data), false, "POST");

                return ret;

            } catch (Exception e) {
            }

            return null;


        }

        @Override
        protected void onPostExecute(JSONObject ret) {
            Log.d(TAG, "clear");
            if(ret != null) {
                Log.d(TAG, "not null");
                ((MainBottomNavBarBadge)activity).addBadgeAt(3, 0);
            }
        }
    }

    class GetNotificationList extends AsyncTask<User, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(User... params) {
            Log.d(TAG, "GetNotificationList");

            try {

                //construct the json object and send via http post
                JSONObject data = new JSONObject();
                data.put("token", params[0].getToken());

                JSONObject ret = HttpUtils.getJSONFromURL(activity, ApiUrls.get_notification_list(params[0].getId()), new JSONObject().put("data", data), false, "POST");

                return ret;

            } catch (Exception e) {
            }

            return null;


        }

        @Override
        protected void onPostExecute(JSONObject ret) {

        }
    }
}
