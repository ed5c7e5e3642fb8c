/*
 * Shows a screen of recruitment agencies: a six-column grid of agency logos above a one-column
 * list that, depending on the stored user's role, holds either helper profiles (roles 0 and 3) or
 * agency job posts (any other role, or no stored user). Three AsyncTasks post JSON to the server,
 * parse the reply with Gson on the main thread, write into lists that the adapters hold by
 * reference, and then notify them. Both lists page by cursor: each request carries the last item's
 * last_online_date_time, a refresh starts from the current time, and a loading flag stops a second
 * page request while one is in flight. For helper profiles, tags chosen in a chip bar or a filter
 * dialog are kept in addedTags, joined into one string and passed to the helper adapter's filter
 * task, and isFilter stops paging while a filter is set.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.AgencyHelperAdapter;
import com.oblenix.oblenix.adapter.AgencyJobPostAdapter;
import com.oblenix.oblenix.adapter.AgencyLogoAdapter;
import com.oblenix.oblenix.model.AgencyLogo;
import com.oblenix.oblenix.model.AgencyProfile;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.ForeignUserWithProfile;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;
import fisk.chipcloud.ChipDeletedListener;
import fisk.chipcloud.ChipListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one inflated root view for as long as the instance exists, so the view state and the three
 * lists survive a view rebuild; every task callback writes to these fields on the main thread.
 */
public class AgencyListFragment extends Fragment {
    private static final String TAG = AgencyListFragment.class.getSimpleName();
    private View mRootView;
    private Activity activity;

    private RecyclerView recyclerView;
    private AgencyLogoAdapter agencyLogoAdapter;
    /**
     * Shared by reference with both the logo adapter and the job post adapter, so GetAgencyTask
     * refills it in place rather than replacing it.
     */
    private List<AgencyLogo> agencyList = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;

    private TextView mForEmployer;
    private LinearLayout mForHelper;
    private RecyclerView mAgencyHelperRecyclerView;
    private RecyclerView mAgencyJobRecyclerView;

    /**
     * Index 0 holds an empty placeholder that initView adds and each refresh adds back; real
     * profiles start at index 1, which is why paging checks for a size above 1.
     */
    private List<ForeignUserWithProfile> mHelperProfiles = new ArrayList<>();
    private List<ForeignJobPost> mJobPosts = new ArrayList<>();
    private AgencyHelperAdapter ahAdapter;
    private AgencyJobPostAdapter ajAdapter;
    /**
     * Each flag is set in onPreExecute and cleared in onPostExecute of its task; the scroll
     * listeners skip a page request while it is true, so one scroll burst doesn't start several
     * fetches.
     */
    private boolean isLoadingProfiles = false;
    private boolean isLoadingJobPost = false;
    /**
     * True while a non-empty tag filter is applied; the helper scroll listener fetches no more
     * pages while it is set.
     */
    public boolean isFilter = false;

    /**
     * Looked up with the same id in the same root as refreshLayout, so both fields reach the same
     * view.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ChipCloudConfig config;
    private ChipListener chipListenerInBar;
    public ChipCloud cloudInBar;
    public ChipCloud cloud;

    private ChipListener chipListener;
    /**
     * Tags currently applied as the helper filter; the chip bar, the filter dialog and the helper
     * adapter all work from this public list, and it can hold tags from the bar and from the
     * dialog's larger default list.
     */
    public ArrayList<String> addedTags;
    public ArrayList<String> defaultStringInBar;
    ArrayList<String> defaultString;
    /**
     * Labels of the dialog's chips in chip order; setupCloudChip maps an index in this list to a
     * chip index, and the delete listener removes entries to keep that mapping.
     */
    public ArrayList<String> tags;

    private FlexboxLayout flexboxLayout;
    private View floatingFilterBar;
    private View moreFilterBtn;
    private ImageView moreFilterDot;
    private Button filterBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the cached view skips initView and the first fetch, so a rebuilt view keeps
        // its lists and listeners and doesn't load again.
        if (mRootView != null) {
            return mRootView;
        }else{
            mRootView = inflater.inflate(R.layout.fragment_agency_list, container, false);
            activity = getActivity();
            initView(mRootView);

            // Loads the agency logos; the role-specific list is fetched from inside initView.
            new GetAgencyTask().execute();

            return mRootView;
        }
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    private void initView(View v) {
        // Seed each list with an empty item at index 0 before its adapter is built; a refresh
        // restores the same placeholder, so the adapters see it at position 0 in every state.
        mHelperProfiles.add(new ForeignUserWithProfile());
        mJobPosts.add(new ForeignJobPost());

        recyclerView = (RecyclerView)v.findViewById(R.id.agency_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 6));
        int spanCount = 6;
        // 6 dp converted to pixels for the current screen, e.g. 12 px at a density of 2.0; the
        // one-column lists below reuse the same spacing.
        int spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        agencyLogoAdapter = new AgencyLogoAdapter(agencyList, activity);
        recyclerView.setAdapter(agencyLogoAdapter);

        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);


        mForEmployer = (TextView)v.findViewById(R.id.for_employer_text);
        mForHelper = (LinearLayout) v.findViewById(R.id.for_helper_text);
        mAgencyHelperRecyclerView = (RecyclerView)v.findViewById(R.id.agency_helper_recycler_view);
        mAgencyJobRecyclerView = (RecyclerView)v.findViewById(R.id.agency_job_recycler_view);

        User user = SharedPreferencesUtils.getUserFromSharedPreference(activity);
        // Only one of the two lists is shown and wired up, so for helper roles ajAdapter stays
        // null and for all other roles ahAdapter stays null.
        if (user != null && (user.getRole()==0 || user.getRole()==3)) {
            mForEmployer.setVisibility(View.VISIBLE);
            mForHelper.setVisibility(View.GONE);

            mAgencyHelperRecyclerView.setVisibility(View.VISIBLE);
            mAgencyJobRecyclerView.setVisibility(View.GONE);
            mAgencyHelperRecyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
            int spanCount2 = 1;
            mAgencyHelperRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount2, spacing, includeEdge));
            ahAdapter = new AgencyHelperAdapter(mHelperProfiles, activity, false);
            ahAdapter.setFragment(this);
            mAgencyHelperRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager){
                        GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
                        int lastCompletelyVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                        // Page when the last visible position equals the list size, one past the
                        // last item index, so the adapter's count must exceed the list size; e.g.
                        // with the placeholder plus 20 profiles the size is 21 and paging fires
                        // once position 21 is visible. The last profile's last_online_date_time
                        // becomes the cursor, and the size check skips paging when the list holds
                        // only the placeholder.
                        if (lastCompletelyVisibleItem == mHelperProfiles.size() && isLoadingProfiles == false && !isFilter && mHelperProfiles.size() > 1) {
                            new GetAgencyHelperTask(mHelperProfiles.get(mHelperProfiles.size()-1).getProfile().getLast_online_date_time(), false).execute();
                        }


                        int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                        // The floating filter bar appears once the first row scrolls away and
                        // hides again when it returns; floatingFilterBar is assigned later in
                        // initView, which has finished before any scroll callback runs.
                        if(pastVisibleItems == 0 ){
                            if (floatingFilterBar.getVisibility() == View.VISIBLE) floatingFilterBar.setVisibility(View.GONE);
                        }else{
                            if (floatingFilterBar.getVisibility() == View.GONE) floatingFilterBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            mAgencyHelperRecyclerView.setAdapter(ahAdapter);
            // First page: a null cursor makes the task use the current time, and the refresh flag
            // makes it replace the list.
            new GetAgencyHelperTask(null, true).execute();

        } else {
            mForEmployer.setVisibility(View.GONE);
            mForHelper.setVisibility(View.VISIBLE);

            mAgencyHelperRecyclerView.setVisibility(View.GONE);
            mAgencyJobRecyclerView.setVisibility(View.VISIBLE);
            mAgencyJobRecyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
            int spanCount2 = 1;
            mAgencyJobRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount2, spacing, includeEdge));
            ajAdapter = new AgencyJobPostAdapter(activity, mJobPosts, true, agencyList);
            mAgencyJobRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof GridLayoutManager){
                        int lastCompletelyVisibleItem = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
                        // Same paging rule as the helper list, with the last job post's cursor;
                        // this list has no filter check.
                        if (lastCompletelyVisibleItem == mJobPosts.size() && isLoadingJobPost == false && mJobPosts.size() > 0) {
                            new GetAgencyJobTask(mJobPosts.get(mJobPosts.size() - 1).getLast_online_date_time(), false).execute();
                        }
                    }
                }
            });
            mAgencyJobRecyclerView.setAdapter(ajAdapter);
            new GetAgencyJobTask(null, true).execute();
        }

        // Must run before setRefreshing below, because it assigns mSwipeRefreshLayout.
        setupSwipeRefreshLayout(v);


        // Shows the spinner for the first loads started above; the task callbacks turn it off.
        mSwipeRefreshLayout.setRefreshing(true);

        config = new ChipCloudConfig()
                .checkedChipColor(getResources().getColor(R.color.darkThemeColor))
                .checkedTextColor(getResources().getColor(R.color.colorPrimary))
                .uncheckedChipColor(getResources().getColor(R.color.gray))
                .uncheckedTextColor(android.graphics.Color.BLACK)
                .useInsetPadding(true);

        tags = new ArrayList<>();
        addedTags = new ArrayList<>();
        // tags starts as a copy of the default skill tags, so it lines up index for index with the
        // chips the dialog adds from defaultString.
        defaultString = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.default_skills_tags)));
        tags.addAll(defaultString);


        flexboxLayout = (FlexboxLayout) v.findViewById(R.id.flex_layout);

        floatingFilterBar = v.findViewById(R.id.floating_filter_bar);
        moreFilterBtn = v.findViewById(R.id.more_filter);
        moreFilterDot = (ImageView) v.findViewById(R.id.more_filter_enabled);

        floatingFilterBar.setVisibility(View.GONE);

        cloudInBar = new ChipCloud(getActivity(), flexboxLayout, config) ;
        // The bar shows only the default filter tags; updateChipCloudInBar expects it to hold at
        // least three chips.
        defaultStringInBar = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.default_filter_tags)));
        cloudInBar.addChips(defaultStringInBar);
        moreFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterView();
            }
        });
        chipListenerInBar = new ChipListener() {
            @Override
            public void chipCheckedChange(int i, boolean b, boolean b1) {
                // b is the new checked state; checking adds the chip label to addedTags, and
                // unchecking removes one copy of it.
                if (b) {
                    addedTags.add(cloudInBar.getLabel(i));
                } else {
                    addedTags.remove(cloudInBar.getLabel(i));
                }

                // Tells the helper adapter to update its chip display after addedTags changed,
                // before the filter runs.
                ahAdapter.updateChipCloud();

                // Join the non-empty tags, each followed by "; ", e.g. [A, B] gives "A; B; "; with
                // no tags the empty result is replaced by "; " and isFilter is turned off, so the
                // filter task still gets a non-empty string and paging is allowed again.
                StringBuilder builder = new StringBuilder();
                for(String tag: addedTags){
                    if (!tag.equals("")) {
                        builder.append(tag);
                        builder.append("; ");
                    }
                }
                String tags = builder.toString();

                isFilter = true;
                if (tags.length() == 0) {
                    tags = "; ";
                    isFilter = false;
                }
                ahAdapter.runFilterTask(tags);
            }
        };
        cloudInBar.setListener(chipListenerInBar);
    }

    public void toggleFilterView() {
        // Builds a new dialog on each call, so its working copy of the tags starts from the
        // current addedTags.
        AgencyHelperProfileDialog dialog = new AgencyHelperProfileDialog(activity);
        dialog.show();
    }

    public void clearFilterView() {
        // Exceptions are printed and swallowed, e.g. the one from addedTags still being null
        // before initView has run.
        try{
            addedTags.clear();
        }catch (Exception e) {
          e.printStackTrace();
        }
    }

    public void updateChipCloudInBar() {
        // Detach the listener while syncing so that any change callbacks raised by the deselect
        // and setChecked calls don't reach chipListenerInBar, which would edit addedTags and start
        // another filter run; it is reattached at the end.
        cloudInBar.setListener(null);
        // Only the first three bar chips are cleared and matched against addedTags.
        for(int i = 0; i < 3; i++){
            cloudInBar.deselectIndex(i);
        }
        for (String tag: addedTags) {
            for (int i = 0; i < 3; i++) {
                if (cloudInBar.getLabel(i).equals(tag)) {
                    cloudInBar.setChecked(i);
                    break;
                }
            }
        }
        // The dot beside the more-filter button marks tags set only through the dialog: e.g. bar
        // tags [X, Y, Z] and addedTags [X, Q] leave [Q], so the dot shows.
        ArrayList<String> tempTags = new ArrayList<>();
        tempTags.addAll(addedTags);
        tempTags.removeAll(defaultStringInBar);
        if (tempTags.size() > 0) {
            moreFilterDot.setVisibility(View.VISIBLE);
        } else {
            moreFilterDot.setVisibility(View.GONE);
        }
        cloudInBar.setListener(chipListenerInBar);
    }

    private void setupSwipeRefreshLayout(View root) {
        mSwipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.themeColor, R.color.darkThemeColor, R.color.themeColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes the logos and, by role, the first page of the visible list; the
                // refresh flag makes that task replace the list rather than append to it.
                new GetAgencyTask().execute();

                User user = SharedPreferencesUtils.getUserFromSharedPreference(activity);
                if (user != null && (user.getRole()==0 || user.getRole()==3)) {
                    new GetAgencyHelperTask(null, true).execute();
                } else {
                    new GetAgencyJobTask(null, true).execute();
                }

            }
        });
    }
    /**
     * Filter dialog for helper profiles: chip edits go to tempTags only, so Cancel leaves
     * addedTags unchanged and Filter commits them.
     */
    class AgencyHelperProfileDialog extends Dialog {

        public Button btnFilter;
        public Button btnCancel;
        public FlexboxLayout flexboxLayout;
        public View root;
        public ArrayList<String> tempTags;
        private Context context;


        public AgencyHelperProfileDialog(Context context) {
            super(context);
            this.context = context;

            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

            root = View.inflate(context, R.layout.popup_agency_helper_profile_filter_dialog, null);

            // A copy of the applied tags rather than the same list; it must be filled before
            // setupCloudChip, whose chip listener edits it.
            tempTags = new ArrayList<>();
            tempTags.addAll(addedTags);
            setupCloudChip();

            btnFilter = (Button) root.findViewById(R.id.filter_btn);
            btnCancel = (Button) root.findViewById(R.id.cancel_btn);

            btnFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replace the applied tags with the dialog's selection, then build the same ";
                    // "-joined filter string as the chip bar does.
                    addedTags.clear();
                    addedTags.addAll(tempTags);
                    StringBuilder builder = new StringBuilder();
                    for(String tag: addedTags){
                        if (!tag.equals("")) {
                            builder.append(tag);
                            builder.append("; ");
                        }
                    }
                    String tags = builder.toString();

                    Log.d(TAG, "tags: " + tags + ", length: " + tags.length());

                    isFilter = true;
                    if (tags.length() == 0) {
                        tags = "; ";
                        isFilter = false;
                    }
                    // Sync the adapter's chips and the bar to the new addedTags before the filter
                    // runs and the dialog closes.
                    ahAdapter.updateChipCloud();

                    updateChipCloudInBar();

                    ahAdapter.runFilterTask(tags);
                    dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setContentView(root);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        public void setupCloudChip() {
            flexboxLayout = (FlexboxLayout) root.findViewById(R.id.flex_layout);
            // Assigns the fragment's cloud field, so the fragment can reach the most recently
            // built dialog's chip cloud.
            cloud = new ChipCloud(AgencyListFragment.this.getActivity(), flexboxLayout, config) ;

            cloud.setDeleteListener(new ChipDeletedListener() {
                @Override
                public void chipDeleted(int i, String s) {
                    // i is the deleted chip's index; removing the same index from tags keeps it in
                    // step with the chip order.
                    tags.remove(i);
                }
            });

            chipListener = new ChipListener() {
                @Override
                public void chipCheckedChange(int i, boolean b, boolean b1) {
                    if (b) {
                        tempTags.add(cloud.getLabel(i));
                    } else {
                        tempTags.remove(cloud.getLabel(i));
                    }
                    Log.d(TAG, "added tag length: " + tempTags.size());
                }
            };
            // Chips come from defaultString while the checks below walk tags; they agree as long
            // as tags still mirrors the chip order.
            cloud.addChips(defaultString);

            // Check chip i when tags[i] is among the applied tags; the break checks each chip at
            // most once even if addedTags holds duplicates.
            int i = 0;
            for (String tag: tags) {
                for (String addedTag: addedTags) {
                    if (addedTag.equals(tag)) {
                        cloud.setChecked(i);
                        break;
                    }
                }
                i++;
            }

            // The listener is attached after the initial checks, so any callbacks from
            // pre-checking can't add tags that tempTags already holds.
            cloud.setListener(chipListener);
        }
    }

    /**
     * Fetches one page of agency job posts and merges each post with its agency's profile data;
     * isRefresh chooses between replacing the list and appending to it.
     */
    class GetAgencyJobTask extends AsyncTask<Integer, Void, JSONObject> {
        private String lastOnline;
        private boolean isRefresh;

        public GetAgencyJobTask(String lastOnline, boolean isRefresh) {
            // A null cursor means the first page: the current time in milliseconds written as a
            // decimal string.
            this.lastOnline = lastOnline==null ? Calendar.getInstance().getTimeInMillis()+"" : lastOnline;
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            isLoadingJobPost = true;
        }


        @Override
        protected JSONObject doInBackground(Integer... integers) {
            Log.d(TAG, "runTask");
            JSONObject theJson = new JSONObject();
            JSONObject json = new JSONObject();
            try {
                // Request body shape: {"data": {"last_online_date_time": cursor}}.
                theJson.put("last_online_date_time", lastOnline);

                json.put("data", theJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs the POST off the main thread; a null return is reported as a failure in
            // onPostExecute.
            return HttpUtils.getJSONFromURL(activity, "https://prod-v2.agency-board.example/api/fetch_all_in_app_agency_job_posts", json, true, "POST");
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try  {
                // Checked in order: a null reply, a non-empty "error" field, a "data" array, then
                // a "network_error" field; a reply with none of these shows nothing.
                if (jsonObject == null) {
            /* We have an error */
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                    }
                } else if (!jsonObject.optString("error").isEmpty()) {
                    if (activity != null) {
                        Toast.makeText(activity, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (jsonObject.optJSONArray("data") != null) {
                        Log.d("GetAgencyJobTask", "get agency list success");
                        try {

                            List<ForeignJobPost> item_list = new ArrayList<>();
                            JSONArray array = jsonObject.optJSONArray("data");

                            for (int i = 0; i < array.length(); i++) {
                                // Each element is parsed twice: as the post itself, and from its
                                // nested user.profile object as the agency profile whose country,
                                // name, licence number and name_zh are copied onto the post.
                                ForeignJobPost item_profile = new Gson().fromJson(array.getJSONObject(i).toString()
                                        , ForeignJobPost.class);

                                AgencyProfile agencyProfile = new Gson().fromJson(array.getJSONObject(i).optJSONObject("user").optJSONObject("profile").toString()
                                        , AgencyProfile.class);

                                item_profile.setLocation(agencyProfile.getCountry());
                                item_profile.setName(agencyProfile.getName());
                                item_profile.setLicence_no(agencyProfile.getLicence_no());
                                item_profile.setName_zh(agencyProfile.getName_zh());

                                item_list.add(item_profile);
                            }

                            // On refresh the list is reset to the placeholder and the footer is
                            // hidden when the page is shorter than Utils.LOAD_MORE_NUMBER, e.g. 8
                            // items against a limit of 10; on a later page only an empty reply
                            // hides it.
                            if(isRefresh){
                                mJobPosts.clear();
                                mJobPosts.add(new ForeignJobPost());

                                if (item_list.size() < Utils.LOAD_MORE_NUMBER) {
                                    ajAdapter.hideFooter(true);
                                }else{
                                    ajAdapter.hideFooter(false);
                                }
                            }else if (item_list.size() == 0) {
                                Log.d("FetchHelperProfileItems", "No more data");
                                ajAdapter.hideFooter(true);
                            }
                            mJobPosts.addAll(item_list);
                            ajAdapter.notifyDataSetChanged();

                            if(mSwipeRefreshLayout!=null) mSwipeRefreshLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (!jsonObject.optString("network_error").isEmpty()) {
                            if (activity != null) {
                                Toast.makeText(activity, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                // Reached after any reply that isn't interrupted by an exception; clearing the
                // flag here lets the next scroll request the page again.
                refreshLayout.setRefreshing(false);
                isLoadingJobPost = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one page of helper profiles and pairs each profile with its user object when the
     * reply includes one.
     */
    class GetAgencyHelperTask extends AsyncTask<Integer, Void, JSONObject> {
        private String lastOnline;
        private boolean isRefresh;

        public GetAgencyHelperTask(String lastOnline, boolean isRefresh) {
            this.lastOnline = lastOnline==null ? Calendar.getInstance().getTimeInMillis()+"" : lastOnline;
            this.isRefresh = isRefresh;
        }

        @Override
        protected void onPreExecute() {
            isLoadingProfiles = true;
        }

        @Override
        protected JSONObject doInBackground(Integer... voids) {
            Log.d(TAG, "runTask");
            JSONObject json = null;
            try {
                JSONObject theJson = new JSONObject();
                JSONObject json2= new JSONObject();
                json2.put("last_online_date_time", lastOnline);
                theJson.put("data", json2);
                // Any exception while building or sending leaves json null, which onPostExecute
                // reports as a failure.
                json = HttpUtils.getJSONFromURL(activity, "https://prod-v2.agency-board.example/api/fetch_all_in_app_agency_helper_profiles", theJson, true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try  {
                if (result == null) {
            /* We have an error */
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                    }
                } else if (!result.optString("error").isEmpty()) {
                    if (activity != null) {
                        Toast.makeText(activity, result.optString("error"), Toast.LENGTH_LONG).show();
                    }
                } else if (result != null && result.optJSONArray("data") != null) {
            /* We got something */
                    List<ForeignUserWithProfile> foreignUserWithProfiles = new ArrayList<>();
                    JSONArray helperProfiles = result.optJSONArray("data");
                    Log.d(TAG, Integer.toString(helperProfiles.length()));
                    for (int i = 0; i < helperProfiles.length(); i++) {
                        JSONObject theJson = helperProfiles.optJSONObject(i);
                        // Get profile
                        ForeignProfile foreignProfile = new Gson().fromJson(theJson.toString(), ForeignProfile.class);
                        Log.d(TAG, "" + foreignProfile == null ? "null" : "not null");
                        // Get user
                        User user;
                        if (theJson.optJSONObject("user") == null) {
                            user = null;
                            // No user attached: clear the first photo
                            if (foreignProfile.getPhoto_1() != null) {
                                foreignProfile.setPhoto_1("null");
                            }
                        } else {
                            // The user is parsed from the same element's nested "user" object,
                            // while the profile was parsed from the element itself.
                            user = new Gson().fromJson(theJson.optJSONObject("user").toString(), User.class);
                        }
                        foreignUserWithProfiles.add(new ForeignUserWithProfile(foreignProfile, user));
                    }

                    // A refresh also drops every filter, in the adapter and in addedTags, and
                    // syncs the bar so no chip stays checked; the list is reset to the placeholder
                    // before the new page is appended.
                    if(isRefresh){
                        ahAdapter.clearFilters();
                        clearFilterView();
                        mHelperProfiles.clear();
                        mHelperProfiles.add(new ForeignUserWithProfile());

                        if (foreignUserWithProfiles.size() < Utils.LOAD_MORE_NUMBER) {
                            ahAdapter.hideFooter(true);
                        }else{
                            ahAdapter.hideFooter(false);
                        }

                        updateChipCloudInBar();
                    }else if (foreignUserWithProfiles.size() == 0) {
                        Log.d("FetchHelperProfileItems", "No more data");
                        ahAdapter.hideFooter(true);
                    }
                    mHelperProfiles.addAll(foreignUserWithProfiles);
                    ahAdapter.notifyDataSetChanged();

                    if(mSwipeRefreshLayout!=null) mSwipeRefreshLayout.setRefreshing(false);
                } else if (result != null && !result.optString("network_error").isEmpty()) {
                    if (activity != null) {
                        Toast.makeText(activity, result.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (activity != null) {
                        Toast.makeText(activity, "Fetching data failed", Toast.LENGTH_LONG).show();
                    }
                }
                // Cleared on every reply path; the spinner in this task is stopped only when data
                // arrives.
                isLoadingProfiles = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches the agency logos in one request whose data object is empty, with no paging.
     */
    class GetAgencyTask extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... integers) {
            Log.d(TAG, "runTask");
            JSONObject theJson = new JSONObject();
            JSONObject json = new JSONObject();
            try {
                json.put("data", theJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HttpUtils.getJSONFromURL(activity, "https://prod-v2.agency-board.example/api/get_agency_logos", json, true, "POST");
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                if (jsonObject == null) {
            /* We have an error */
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                    }
                } else if (!jsonObject.optString("error").isEmpty()) {
                    if (activity != null) {
                        Toast.makeText(activity, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (jsonObject.optJSONArray("data") != null) {
                        Log.d("GetAgencyTask", "get agency list success");
                        try {

                            // Cleared and refilled in place because ajAdapter holds this same list
                            // object, which is why the job adapter is notified below.
                            agencyList.clear();
                            JSONArray array = jsonObject.optJSONArray("data");

                            for (int i = 0; i < array.length(); i++) {
                                AgencyLogo item_profile = new Gson().fromJson(array.getJSONObject(i).toString()
                                        , AgencyLogo.class);

                                agencyList.add(item_profile);
                            }

                            // A new logo adapter is built over the same list and attached, instead
                            // of notifying the old one.
                            agencyLogoAdapter = new AgencyLogoAdapter(agencyList, activity);
                            recyclerView.setAdapter(agencyLogoAdapter);

                            if(ajAdapter!=null) ajAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (!jsonObject.optString("network_error").isEmpty()) {
                            if (activity != null) {
                                Toast.makeText(activity, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                refreshLayout.setRefreshing(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Hands agencyList to the logo adapter again and redraws it.
     */
    private void populateRecyclerView() {
        agencyLogoAdapter.updateList(agencyList);
        agencyLogoAdapter.notifyDataSetChanged();
    }
}
