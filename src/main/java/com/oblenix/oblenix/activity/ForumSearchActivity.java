/*
 * Searches forum posts live as the user types and shows the matches in a single-column list. Each
 * non-empty text change cancels the previous SearchForumPostTask and starts a new one with the
 * trimmed text. The task posts the query with the stored token, and its onPostExecute replaces the
 * shared mForumPostList with the results and refreshes the adapter. Clearing the field sends no
 * request, so the last results stay on screen.
 */
package com.oblenix.oblenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.adapter.ForumListAdapter;
import com.oblenix.oblenix.model.ForumItem;
import com.oblenix.oblenix.model.GridSpacingItemDecoration;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumSearchActivity extends AppCompatActivity {

  private static final String TAG = ForumSearchActivity.class.getSimpleName();
  private ImageView btnClearText;
  private EditText searchText;
  private RecyclerView recyclerView;
  /**
   * The same list instance is handed to the adapter and later passed to it again through
   * setmItems, so the contents are changed in place.
   */
  public List<ForumItem> mForumPostList = new ArrayList<ForumItem>();
  public ForumListAdapter adapter;
  /**
   * The latest search, kept so the next keystroke can cancel it.
   */
  private SearchForumPostTask searchTask;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forum_search);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    TextView header = (TextView) toolbar.findViewById(R.id.title);
    header.setText(R.string.search_post);

    ActionBar ab = getSupportActionBar();
    ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(false);

    Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
    initUI();
  }

  private void initUI() {
    btnClearText = (ImageView) findViewById(R.id.btn_clear_text);
    searchText = (EditText) findViewById(R.id.search_text);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

    int spanCount = 1;
    float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics());
    boolean includeEdge = true;
    recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, (int) spacing, includeEdge));

    adapter = new ForumListAdapter(mForumPostList, this);
    recyclerView.setAdapter(adapter);

    btnClearText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Emptying the field triggers onTextChanged with empty text, which logs and sends no
        // request.
        searchText.setText("");
      }
    });

    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The empty check is made before trimming, so text made only of spaces is still searched,
        // as an empty string.
        if (charSequence.toString().isEmpty()) {
          Log.d(TAG, "nothing");
        } else {
          Log.d(TAG, charSequence.toString().trim());

          // AsyncTask skips onPostExecute for a cancelled task, so only the newest query's result
          // can replace the list.
          if (searchTask != null) {
            searchTask.cancel(true);
          }
          searchTask = new SearchForumPostTask();
          searchTask.execute(charSequence.toString().trim());
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return super.onSupportNavigateUp();
  }

  class SearchForumPostTask extends AsyncTask<String, Void, JSONObject> {
    @Override
    protected JSONObject doInBackground(String... params) {
      JSONObject json = null;
      try {
        JSONObject jsonData = new JSONObject();
        jsonData.put("token", SharedPreferencesUtils.getToken(ForumSearchActivity.this));
        // The query is sent as typed apart from trimming; matching is left to the server.
        jsonData.put("search_text", params[0]);
        json = HttpUtils.getJSONFromURL(ForumSearchActivity.this,
                "https://api.example/api/search_forum_posts", jsonData, false, "POST");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
      if (json != null && json.has("data")) {
        try {
          List<ForumItem> forumPost = new ArrayList<>();
          JSONArray items = json.optJSONArray("data");

          for (int i = 0; i < items.length(); i++) {
            ForumItem item = new Gson().fromJson(items.getJSONObject(i).toString(), ForumItem.class);
            forumPost.add(item);
            Log.d(TAG, "created at: " + item.getCreated_at());
          }

          // The results replace the whole list rather than being appended, so each response shows
          // only its own matches.
          mForumPostList.clear();
          mForumPostList.addAll(forumPost);
          adapter.setmItems(mForumPostList);
          adapter.notifyDataSetChanged();

        } catch (Exception e) {
          Toast.makeText(ForumSearchActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
        }
      } else {
        // A null response or a missing "data" field shows the toast and keeps the previous
        // results.
        Toast.makeText(ForumSearchActivity.this, "Please try again later", Toast.LENGTH_LONG).show();
      }
    }
  }
}
