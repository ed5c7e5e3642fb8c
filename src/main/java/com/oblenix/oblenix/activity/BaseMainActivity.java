package com.oblenix.oblenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.fragment.NotificationFragment;
import com.oblenix.oblenix.interface_model.MainBottomNavBarBadge;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import org.json.JSONObject;

/**
 * What the employer's and the helper's main screens share: the toolbar, a bottom navigation of
 * five tabs over the content area R.id.main_container (where the tabs' fragments go), unread
 * counts shown in the tab titles, and the new-password prompt after a sign-in by SMS code.
 * The notifications tab counts unread activities and notices, fetched when the screen shows and
 * whenever a push says a notification came (MyFirebaseMessagingService's receive_noti).
 */
public abstract class BaseMainActivity extends AppCompatActivity implements MainBottomNavBarBadge {
    /**
     * The notifications tab; NotificationFragment clears the badge at this index.
     */
    public static final int NOTIFICATIONS = 3;
    public Toolbar toolbar;
    protected BottomNavigationView bottomNav;
    private CharSequence[] tabTitles;
    private int[] badges;
    private Fragment[] tabs;
    private int activityUnread, noticeUnread;
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetUnreadTask().execute();
        }
    };

    /**
     * The fragment of a bottom tab, asked for once, when the tab is first shown; null leaves the
     * content area empty.
     */
    protected abstract Fragment newTab(int position);

    /**
     * Sets the layout, which holds R.id.toolbar with R.id.title, R.id.main_container and
     * R.id.bottom_navigation.
     */
    protected void initMain(int layoutRes) {
        setContentView(layoutRes);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView title = (TextView) toolbar.findViewById(R.id.title);

        bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        final Menu menu = bottomNav.getMenu();
        tabTitles = new CharSequence[menu.size()];
        badges = new int[menu.size()];
        tabs = new Fragment[menu.size()];
        for (int i = 0; i < menu.size(); i++)
            tabTitles[i] = menu.getItem(i).getTitle();
        title.setText(tabTitles[0]);
        showTab(0);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                for (int i = 0; i < menu.size(); i++)
                    if (menu.getItem(i) == item) {
                        title.setText(tabTitles[i]);
                        showTab(i);
                    }
                return true;
            }
        });

        // "from" 1 with "newPW" 1: signed in by SMS code after "forgot password", so the old
        // password is not known and a new one is asked for. "from" 0 (just registered) and no
        // "from" (login, auto-login, guests) need nothing here.
        if (getIntent().getIntExtra("from", -1) == 1 && getIntent().getIntExtra("newPW", 0) == 1) {
            Intent intent = new Intent(this, UpdateTextActivity.class);
            intent.putExtra("key", getString(R.string.reset_password));
            intent.putExtra("value", "");
            startActivity(intent);
        }
    }

    private void showTab(int position) {
        if (tabs[position] == null)
            tabs[position] = newTab(position);
        if (tabs[position] != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, tabs[position]).commit();
    }

    /**
     * Shows the count in the tab's title; 0 (or less) clears it.
     */
    @Override
    public void addBadgeAt(int position, int number) {
        badges[position] = Math.max(number, 0);
        bottomNav.getMenu().getItem(position).setTitle(badges[position] == 0 ? tabTitles[position]
                : tabTitles[position] + " (" + badges[position] + ")");
    }

    /**
     * Activities and notices both count on the notifications tab; each page clears its own part.
     */
    @Override
    public void clearAct() {
        activityUnread = 0;
        showUnread();
    }

    @Override
    public void clearNot() {
        noticeUnread = 0;
        showUnread();
    }

    private void showUnread() {
        addBadgeAt(NOTIFICATIONS, activityUnread + noticeUnread);
        if (tabs[NOTIFICATIONS] instanceof NotificationFragment)
            ((NotificationFragment) tabs[NOTIFICATIONS]).updateBadge(activityUnread, noticeUnread);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("com.oblenix.mamaherlpers.receive_noti"));
        new GetUnreadTask().execute();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onStop();
    }

    /**
     * Reads the unread counts, {"activity_unread": n, "notice_unread": n}; a guest or a failed
     * request leaves the badges as they are.
     */
    class GetUnreadTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            User user = SharedPreferencesUtils.getUserFromSharedPreference(BaseMainActivity.this);
            if (user == null)
                return null;
            try {
                return HttpUtils.getJSONFromURL(BaseMainActivity.this, ApiUrls.unread(user.getId()),
                        new JSONObject().put("data", new JSONObject()), true, "POST");
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            JSONObject counts = result == null ? null : result.optJSONObject("data");
            if (counts != null) {
                activityUnread = counts.optInt("activity_unread");
                noticeUnread = counts.optInt("notice_unread");
                showUnread();
            }
        }
    }
}
