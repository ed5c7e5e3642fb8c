/*
 * Lists the paperwork applications returned by the server and launches the screens that start a
 * new paperwork flow. onViewCreated wires the views and starts GetUserPaperworkTask, which fetches
 * the applications and switches between the list with its add button and a placeholder.
 * GetPaperworkServicesTask fetches the services behind a modal progress dialog and passes them to
 * ChooseNationalityActivity, flagged either as a submission or as browse-only. Utils.RESUME_STATUS
 * is shared state: onResume reloads while it equals Utils.PAPERWORK, and a parsed "data" array
 * sets it back to 0.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_paperwork.ChooseNationalityActivity;
import com.oblenix.oblenix.activity.for_paperwork.PaperworkIntroActivity;
import com.oblenix.oblenix.adapter.PaperworkAdapter;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.Paperwork;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperworkFragment extends Fragment {

    private static final String TAG = PaperworkFragment.class.getSimpleName();
    /**
     * Base request code: ChooseNationalityActivity is started with PAPERWORK_FLOW + 12 = 1012, the
     * same value the add button passes as the literal 1000 + 12.
     */
    public final static int PAPERWORK_FLOW = 1000;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private PaperworkAdapter mAdapter;
    private View placeholder;
    private ProgressDialog progressDialog;
    /**
     * Host activity, captured in onViewCreated and used as the Context for views, dialogs, toasts
     * and requests, so the tasks assume onViewCreated has already run.
     */
    private Activity activity;
    private View mRootView;

    private FloatingActionButton fab;
    private Button btnNext, btnView;
    private TextView needHelp;
    private ImageView info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and returned again when the fragment's view is recreated, so
        // no new tree is inflated; onViewCreated still runs on that view and attaches fresh
        // listeners and a new adapter.
        if (mRootView != null)
            return mRootView;
        mRootView = inflater.inflate(R.layout.fragment_paperwork, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        // init for swipeLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // specify the refresh indicator colors
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.themeColor,
                R.color.darkThemeColor,
                R.color.themeColor);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetUserPaperworkTask().execute();
            }
        });
        // init for adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mAdapter = new PaperworkAdapter(activity, new ArrayList());
        recyclerView.setAdapter(mAdapter);
        placeholder = view.findViewById(R.id.placeholder);

        // The spinner is turned on directly because setRefreshing(true) does not invoke the
        // refresh listener.
        mSwipeRefreshLayout.setRefreshing(true);
        new GetUserPaperworkTask().execute();

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button and btnNext both stop here when Utils.checkNeedsLogin returns
                // true; btnView has no such check.
                if (Utils.checkNeedsLogin(getActivity())) return;
                Intent i = new Intent(activity, PaperworkIntroActivity.class);
                startActivityForResult(i, 1000 + 12);
            }
        });

        btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.checkNeedsLogin(getActivity())) return;
                // true marks a submission flow, while btnView passes false to only browse services
                // and prices; the value reaches ChooseNationalityActivity as the "isSubmit" extra.
                new GetPaperworkServicesTask().execute(true);
            }
        });

        btnView = (Button) view.findViewById(R.id.btn_view_service_and_price);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GetPaperworkServicesTask().execute(false);
            }
        });

        needHelp = (TextView) view.findViewById(R.id.need_help);
        info = (ImageView) view.findViewById(R.id.btn_info);

        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showCustomerServiceDialogForPaperWork(activity, Utils.CustomerServiceType.InAppMessage);
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showConfirmationDialog(activity, R.string.direct_hire, R.string.direct_hire_info);
            }
        });


        new GetUserPaperworkTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "resume status: " + Utils.RESUME_STATUS);
        // The list is reloaded on return only while the shared status equals Utils.PAPERWORK, and
        // the placeholder is hidden before that fetch starts.
        if (Utils.RESUME_STATUS == Utils.PAPERWORK) {
            placeholder.setVisibility(View.GONE);
            new GetUserPaperworkTask().execute();
        }
        Log.d(TAG, "onResume");
    }

    /**
     * Fetches the applications; onPreExecute and onPostExecute show and hide the swipe spinner
     * around the request.
     */
    class GetUserPaperworkTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            Log.d(TAG, "runTask");
            JSONObject response = null;
            try {
                // The request carries an empty object inside the "data" envelope.
                JSONObject data = new JSONObject();

                response = HttpUtils.getJSONFromURL(
                        activity,
                        "https://api.service.example/api/applicant_get_paperwork_applications",
                        new JSONObject().put("data", data),
                        true, "POST");

            } catch (JSONException e) {
            }
            // A JSONException while building the body leaves response null, which onPostExecute
            // shows as the placeholder state.
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            mSwipeRefreshLayout.setRefreshing(false);
            // A null response shows the placeholder and hides both the list and the add button.
            if (response == null) {
                placeholder.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
            } else {
                // Checked in order: "error" text, then a "data" array, then "network_error" text;
                // a response with none of these only stops the spinner and leaves the views as
                // they were.
                if (!response.optString("error").isEmpty()) {
                    placeholder.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);
                    Toast.makeText(activity, response.optString("error"), Toast.LENGTH_LONG).show();
                } else if (response.optJSONArray("data") != null) {
                    // Each element becomes a Paperwork via Gson, and a nested
                    // "foreign_helper_profile" object is parsed separately and attached with
                    // setProfile. An element that throws JSONException is printed and skipped, so
                    // the rest still load.
                    JSONArray applicationsJSON = response.optJSONArray("data");
                    ArrayList<Paperwork> array = new ArrayList<>();
                    for (int i = 0; i < applicationsJSON.length(); i++) {
                        try {
                            Paperwork paperwork = new Gson().fromJson(applicationsJSON.getJSONObject(i).toString(), Paperwork.class);
                            if (applicationsJSON.getJSONObject(i).optJSONObject("foreign_helper_profile") != null) {
                                ForeignProfile profile = new Gson().fromJson(applicationsJSON.getJSONObject(i).optJSONObject("foreign_helper_profile").toString(), ForeignProfile.class);
                                paperwork.setProfile(profile);
                                Log.d(TAG, "profile found");
                            }
                            array.add(paperwork);
                        } catch (JSONException e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    // An empty array, or one in which every element failed, gives the same
                    // placeholder state as an error.
                    if (array.size() > 0) {
                        placeholder.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.VISIBLE);
                        mAdapter.setArray(array);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        placeholder.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                    }
                    // Cleared only on this branch, so a failed fetch leaves the status set and
                    // onResume fetches again the next time it runs.
                    Utils.RESUME_STATUS = 0;
                } else if (!response.optString("network_error").isEmpty()) {
                    {
                        placeholder.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);
                        Toast.makeText(activity, response.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * Fetches the paperwork services for a fixed location and opens ChooseNationalityActivity with
     * them. The single Boolean passed to execute is read as params[0], so it must always be given.
     */
    class GetPaperworkServicesTask extends AsyncTask<Boolean, Void, JSONObject> {

        boolean isSubmit;

        @Override
        protected void onPreExecute() {
            // Each run creates a new dialog that the user cannot cancel and stores it in the
            // shared field, replacing the previous one; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("loading..");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Boolean... params) {
            isSubmit = params[0];
            Log.d(TAG, "runTask");
            JSONObject response = null;
            try {
                JSONObject data = new JSONObject();
                // Unlike the other requests here, this body is sent without a "data" envelope; it
                // holds a fixed "location" value and the stored token, and the boolean argument to
                // getJSONFromURL is false.
                data.put("location", "HK");

                data.put("token", SharedPreferencesUtils.getToken(activity));

                Log.d(TAG, "location: " + data.optString("location"));

                response = HttpUtils.getJSONFromURL(
                        activity,
                        "https://api.service.example/api/fetch_paperwork_services_by_location",
                        data,
                        false, "POST");

            } catch (JSONException e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Dismissed before any branch runs, so the dialog closes on every outcome.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (response == null) {
                Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_LONG).show();
            } else {
                if (!response.optString("error").isEmpty()) {
                    Toast.makeText(activity, response.optString("error"), Toast.LENGTH_LONG).show();
                } else if (response.optJSONObject("data") != null) {
                    Log.d(TAG, response.toString());
                    try {
                        Intent i = new Intent(activity, ChooseNationalityActivity.class);
                        // The "data" object goes to the next screen as a JSON string, together
                        // with isSubmit and "from_frag" set to true; if this throws, the error is
                        // printed and nothing is opened.
                        i.putExtra("data", response.getJSONObject("data").toString());
                        i.putExtra("isSubmit", isSubmit);
                        i.putExtra("from_frag", true);
                        startActivityForResult(i, PAPERWORK_FLOW + 12);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (!response.optString("network_error").isEmpty()) {
                    Toast.makeText(activity, response.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
