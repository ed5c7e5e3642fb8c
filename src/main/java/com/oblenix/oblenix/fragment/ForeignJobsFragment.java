/*
 * Shows the signed-in user's own foreign job posts in a pull-to-refresh list, loaded from the
 * server by a background POST. The user comes from the fragment arguments when present, otherwise
 * from shared preferences. onCreate resolves the user, onCreateView inflates the layout, and
 * onViewCreated wires the views and starts the first fetch. FetchMyPostedJobsTask refills the list
 * shared with the adapter. When the result is empty, it shows the empty layout, reveals the host
 * activity's create-post button and opens a dialog linking the terms and privacy pages.
 */
package com.oblenix.oblenix.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.TermsOfUseActivity;
import com.oblenix.oblenix.activity.UpdateJobPostItemActivity;
import com.oblenix.oblenix.adapter.JobPostRecyclerViewAdapter;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ForeignJobPost;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.model.VerticalSpaceItemDecoration;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForeignJobsFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult when opening the create-post screen.
     */
    public static final int REQUEST_CREATE_JOB_POST = 1;
    private RecyclerView mRecyclerView;
    private JobPostRecyclerViewAdapter adapter;
    /**
     * The adapter is given this same list, so the fetch clears and refills it in place and then
     * calls notifyDataSetChanged instead of replacing it.
     */
    private List<ForeignJobPost> mJobPosts = new ArrayList<>();

    private User user;

    private Activity activity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;

    private View mLayoutEmpty;


    /**
     * Stores the user as a Serializable argument, which onCreate prefers over the
     * shared-preferences copy.
     */
    public static ForeignJobsFragment newInstance(User user) {
        ForeignJobsFragment fragment = new ForeignJobsFragment();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    public void scrollToTop() {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * swipeRefreshLayout is set only in initView, so calling this before the view exists does
     * nothing.
     */
    public void refresh() {
        if (swipeRefreshLayout != null) {
            new FetchMyPostedJobsTask().execute();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
        } else {
            user = SharedPreferencesUtils.getUserFromSharedPreference(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_foreign_jobs, container, false);
    }

    private void initView(View rootView) {
        activity = this.getActivity();
        // The adapter wraps mJobPosts itself, which ties it to the list that later fetches mutate.
        adapter = new JobPostRecyclerViewAdapter(activity, mJobPosts, true);
        adapter.setViewMyJob(true);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mLayoutEmpty = rootView.findViewById(R.id.empty_layout);
        mLayoutEmpty.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(12));
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.themeColor,
                R.color.darkThemeColor,
                R.color.themeColor
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new FetchMyPostedJobsTask().execute();
            }
        });

        // The button is looked up in the host activity's layout, not this fragment's view. It
        // stays hidden until a fetch returns an empty list.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_new_job_post);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UpdateJobPostItemActivity.class);
                // Type 1 with the create title tells the shared edit screen to create a new post.
                intent.putExtra("type", 1);
                intent.putExtra("title", getString(R.string.create_job_post));
                startActivityForResult(intent, REQUEST_CREATE_JOB_POST);
            }
        });
        fab.setVisibility(View.GONE);

        // A fetch starts every time the view is created, not only on a pull-to-refresh.
        new FetchMyPostedJobsTask().execute();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


    }

    public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {

        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {

            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    //class to init agree policy
    class ConfirmationDialog extends Dialog {

        private Context context;

        public ConfirmationDialog(Context context) {
            super(context);
            this.context = context;
            // requestWindowFeature must be called before setContentView, which comes at the end of
            // this constructor.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View v = View.inflate(context, R.layout.popup_tac_pp, null);
            v.findViewById(R.id.window_btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            TextView ackTAC = (TextView) v.findViewById(R.id.ack_tac);
            TextView ackPP = (TextView) v.findViewById(R.id.ack_pp);
            ClickableSpan tac = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent intent = new Intent(activity, TermsOfUseActivity.class);
                    // Only the privacy link also passes a title extra; the terms page receives
                    // just the link.
                    intent.putExtra("link", "https://helperapp.example/terms_of_use.html");
                    startActivity(intent);
                    dismiss();
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                }

            };
            ClickableSpan pp = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent intent = new Intent(activity, TermsOfUseActivity.class);
                    intent.putExtra("title", getString(R.string.privacy_policy));
                    intent.putExtra("link", "https://helperapp.example/privacy_policy.html");
                    startActivity(intent);
                    dismiss();
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                }

            };

            // An exception from makeLinks, such as a phrase missing from its text, is logged, and
            // the dialog still gets its content and is shown.
            try {
                makeLinks(ackTAC, new String[]{getString(R.string.terms_and_cond)}, new ClickableSpan[]{tac});
                makeLinks(ackPP, new String[]{getString(R.string.privacy_policy)}, new ClickableSpan[]{pp});
            } catch (Exception e) {
                e.printStackTrace();
            }

            setContentView(v);
            // A transparent window background lets only the inflated layout's own background show.
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background request, so the
     * refresh spinner is turned on before the request and off after the result is handled.
     */
    class FetchMyPostedJobsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject data = new JSONObject();
            JSONObject json = null;
            // The request body is {"data": {}}. If building it throws, json stays null and
            // onPostExecute takes the generic failure path.
            try {
                json = HttpUtils.getJSONFromURL(activity,
                        ApiUrls.getMyForeignJobPost(user),
                        new JSONObject().put("data", data), true, "POST");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The first matching branch wins: a "data" array replaces the list; otherwise a
            // non-empty "network_error" is shown; otherwise a non-empty "error" or a fixed failure
            // message is shown. Every failure path also shows the empty layout.
            if (result != null && result.optJSONArray("data") != null) {
                JSONArray postInfos = result.optJSONArray("data");
                mJobPosts.clear();
                for (int i = 0; i < postInfos.length(); i++) {
                    JSONObject jobpost = postInfos.optJSONObject(i);
                    // Each array element is turned back into text and mapped onto ForeignJobPost
                    // by Gson field names.
                    ForeignJobPost p = new Gson().fromJson(jobpost.toString(), ForeignJobPost.class);
                    mJobPosts.add(p);
                }
                adapter.notifyDataSetChanged();
                if (mJobPosts.size() > 0) {
                    fab.setVisibility(View.GONE);
                    mLayoutEmpty.setVisibility(View.GONE);
                    // getActivity() returns null once the fragment is detached, so the background
                    // change is skipped then.
                    if (getActivity() != null) {
                        swipeRefreshLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.background_2));
                    }

                } else {
                    // This runs on every fetch that returns an empty list, refreshes included, so
                    // the dialog can appear again each time.
                    fab.setVisibility(View.VISIBLE);
                    mLayoutEmpty.setVisibility(View.VISIBLE);
                    // set a dialog to ask user to agree a new policy before creating a job post
                    if (getActivity() != null) {
                        ConfirmationDialog confirmDialog = new ConfirmationDialog(activity);
                        confirmDialog.show();
                    }
                }
            } else if (result != null && !result.optString("network_error").isEmpty()) {
                if (activity != null) {
                    Toast.makeText(activity, result.optString("network_error"), Toast.LENGTH_LONG).show();
                }
                mLayoutEmpty.setVisibility(View.VISIBLE);
            } else {
                if (result != null && !result.optString("error").isEmpty()) {
                    if (activity != null) {
                        Toast.makeText(activity, result.optString("error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (activity != null) {
                        Toast.makeText(activity, "Fetching data failed", Toast.LENGTH_LONG).show();
                    }
                }
                mLayoutEmpty.setVisibility(View.VISIBLE);
            }

            // Reached on every branch, so the spinner never stays on after a result arrives.
            swipeRefreshLayout.setRefreshing(false);
        }
    }


}
