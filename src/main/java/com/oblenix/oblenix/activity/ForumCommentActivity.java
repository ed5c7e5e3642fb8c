/*
 * Shows one forum post and its comments in a single-column list that loads more comments as the
 * user scrolls down. The first list entry is always an empty ForumComment placeholder, with the
 * fetched comments after it. Every fetch goes through FetchForumPostCommentTask, which sends the
 * post id and a timestamp cursor. A refresh uses the current time as the cursor and replaces the
 * list, while paging passes the last comment's inserted_at and appends. The isLoadingPost flag
 * keeps the scroll listener from starting another page while a fetch is running. After the
 * composer returns, the static Utils.COMMENT_ADD flag makes the header's comment count go up by
 * one and is then reset.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ForumCommentListAdapter;
import com.oblenix.oblenix.model.ForumComment;
import com.oblenix.oblenix.model.ForumItem;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumCommentActivity extends AppCompatActivity {

  private static final String TAG = ForumCommentActivity.class.getSimpleName();
  private FloatingActionButton fab;
  private RecyclerView recyclerView;

  private ForumCommentListAdapter adapter;
  private List<ForumComment> mForumPostList;
  private int postID;
  private String username;
  private ForumItem forumPost;

  /**
   * Set in onPreExecute and cleared at the end of onPostExecute; only the scroll-triggered paging
   * checks it, so refreshes start regardless.
   */
  private boolean isLoadingPost = false;

  /**
   * The request code used when opening NewForumPostActivity; RESULT_TO_COMMENT is the result code
   * that onActivityResult expects back.
   */
  public static final int REQUEST_TO_COMMENT = 1;
  public static final int RESULT_TO_COMMENT = 101;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forum_comment);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    TextView header = (TextView) toolbar.findViewById(R.id.title);
    header.setText(R.string.comments);

    ActionBar ab = getSupportActionBar();
    ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(false);

    Intent intent = getIntent();
    // -1 when the launching intent has no post id.
    postID = intent.getIntExtra("postID", -1);
    username = intent.getStringExtra("user_name");
    forumPost = (ForumItem) intent.getSerializableExtra("item");

    mForumPostList = new ArrayList<>();
    // The placeholder sits at index 0 so the fetched comments follow it; every refresh puts it
    // back after clearing the list.
    mForumPostList.add(new ForumComment());

    Log.d(TAG, "id: " + postID);
    initUI();
  }

  private void initUI() {
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The composer opens only when Utils.checkNeedsLogin returns false.
        if (!Utils.checkNeedsLogin(ForumCommentActivity.this)) {
          Intent intent = new Intent(getApplicationContext(), NewForumPostActivity.class);
          intent.putExtra("postID", postID);
          intent.putExtra("username", username);
          startActivityForResult(intent, REQUEST_TO_COMMENT);
        }
      }
    });

    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

    int spanCount = 1;
    // 6dp is converted to pixels for the current screen and then truncated to int, e.g. 12px at
    // density 2.0.
    float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics());
    boolean includeEdge = true;
    recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) spacing, includeEdge));

    adapter = new ForumCommentListAdapter(mForumPostList, this, forumPost);
    recyclerView.setAdapter(adapter);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
          GridLayoutManager linearLayoutManager = (GridLayoutManager) layoutManager;
          // findLastVisibleItemPosition counts a partly visible row, so paging starts as soon as
          // the last item peeks into view.
          int lastCompletelyVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
          // With the placeholder plus 10 comments the size is 11, so when index 10 shows, the next
          // page is requested using that comment's inserted_at as the cursor. If the last entry's
          // inserted_at is null, the task's constructor substitutes the current time.
          if (lastCompletelyVisibleItem == mForumPostList.size() - 1 && !isLoadingPost &&
              mForumPostList.size() > 0) {
            new FetchForumPostCommentTask(mForumPostList.get(mForumPostList.size() - 1).getInserted_at(), false)
                .execute();
          }
        }
      }
    });
    new FetchForumPostCommentTask(null, true).execute();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_TO_COMMENT && resultCode == RESULT_TO_COMMENT) {
      // Resetting the flag here matters because onResume runs right after this and checks the same
      // flag; without the reset the count would go up twice.
      if (Utils.COMMENT_ADD == 1) {
        adapter.mHeader.setComment_count(adapter.mHeader.getNoComments() + 1);
        adapter.notifyDataSetChanged();
        Utils.COMMENT_ADD = 0;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_report_only, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;
    switch (item.getItemId()) {
      case R.id.action_report:
        final PopupDialog popupDialog = new PopupDialog(this, true);
        // The report menu is a plain option list with no title.
        popupDialog.layoutTitle.setVisibility(View.GONE);

        String[] options = getResources().getStringArray(R.array.comment_option);
        for (String option : options) {
          popupDialog.selectAdapter.add(new PopupDialogItem(option));
        }
        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup is dismissed before the login check, so it closes even when the user is
            // sent to log in.
            popupDialog.dismiss();
            if (!Utils.checkNeedsLogin(ForumCommentActivity.this)) {
              String item = popupDialog.selectAdapter.getItem(position).getTitle();
              // The report carries the username as "key", the forum-post content type and the post
              // id.
              Intent i = new Intent(getApplicationContext(), ContentReportActivity.class);
              i.putExtra("key", username);
              i.putExtra("content_type", ContentReportActivity.REPORT_FORUM_POST);
              i.putExtra("related_res_id", postID);
              startActivity(i);
            }
          }
        });
        popupDialog.show();
        ret = true;
        break;
    }

    return ret;
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also covers returns that skip the RESULT_TO_COMMENT path, as long as the flag is still set.
    if (Utils.COMMENT_ADD == 1) {
      Utils.COMMENT_ADD = 0;
      adapter.mHeader.setComment_count(adapter.mHeader.getNoComments() + 1);
      adapter.notifyDataSetChanged();
    }
    // Each resume reloads from the newest comments and replaces whatever pages were loaded before.
    new FetchForumPostCommentTask(null, true).execute();
  }

  class FetchForumPostCommentTask extends AsyncTask<Void, Void, JSONObject> {

    private String lastOnlineTime;
    private boolean isRefresh;

    public FetchForumPostCommentTask(String lastOnlineTime, boolean isRefresh) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      // The time is formatted as local time with no zone, with 'T' in place of the space;
      // Locale.US keeps the digits ASCII.
      String currentDateandTime = sdf.format(new Date()).replace(' ', 'T');
      this.isRefresh = isRefresh;
      // A null cursor means "start from now", which is what a refresh passes.
      this.lastOnlineTime = lastOnlineTime == null ? currentDateandTime : lastOnlineTime;
    }

    @Override
    protected void onPreExecute() {
      isLoadingPost = true;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
      JSONObject json = null;
      try {
        JSONObject jsonData = new JSONObject();
        jsonData.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
        jsonData.put("forum_post_id", postID);
        jsonData.put("last_item_inserted_at", lastOnlineTime);
        json = HttpUtils.getJSONFromURL(getApplicationContext(),
            "https://api.example/api/fetch_forum_post_comments", jsonData, false, "POST");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
      // A null response or a missing "data" field leaves the list untouched, but the flag below is
      // still cleared.
      if (json != null && json.has("data")) {
        try {
          JSONArray items = json.optJSONArray("data");
          List<ForumComment> post = new ArrayList<>();
          for (int i = 0; i < items.length(); i++) {
            ForumComment item = new Gson().fromJson(items.getJSONObject(i).toString(), ForumComment.class);
            post.add(item);
          }

          // A refresh rebuilds the list from the placeholder; a paging fetch only appends. An
          // empty page appends nothing, so the last item stays the same and the next scroll to the
          // bottom requests the same cursor again.
          if (isRefresh) {
            mForumPostList.clear();
            mForumPostList.add(new ForumComment());
          } else {
            if (post.size() == 0) {
              Log.d("FetchHelperProfileItems", "No more data");
            }
          }

          mForumPostList.addAll(post);
          adapter.notifyDataSetChanged();

        } catch (Exception e) {
          // Because the parsed items are only added after the loop, a parse error part-way through
          // leaves the list as it was.
          Toast.makeText(getApplicationContext(), "Please try again later", Toast.LENGTH_LONG).show();
        }
      }
      // Cleared on every outcome so that paging can run again.
      isLoadingPost = false;
    }
  }
}
