/*
 * Composes a new forum post, or a reply to a post or to one of its comments, and sends it to the
 * server. The launching intent decides the mode: a postID means a reply, which hides the topic
 * picker, and a commentID as well makes it a reply to that comment. post() checks the input,
 * blocks the button behind a progress dialog and runs PostTask, which builds one of three JSON
 * bodies. On success the activity finishes with result code 101, and for replies it also sets
 * Utils.COMMENT_ADD.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;

import org.json.JSONObject;

public class NewForumPostActivity extends AppCompatActivity {

    private TextView btnPost;
    private CardView btnChooseTopic;
    private TextView topicText;
    private ProgressDialog progressDialog;
    private EditText contentText;
    private String[] employerTopics;
    private String[] helperTopics;
    /**
     * Index of the chosen topic in whichever topic array was shown; -1 until the user picks one,
     * and it is sent as "topic".
     */
    private int type;
    private String replyToUser;
    /**
     * -1 when the intent carries no postID, meaning a new top-level post.
     */
    private int postID;
    /**
     * -1 when the reply targets the post itself rather than a comment.
     */
    private int commentID;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_forum_post);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        Intent intent = getIntent();
        // Both ids default to -1 when the extras are absent, and every later branch tests against
        // -1.
        postID = intent.getIntExtra("postID", -1);
        type = -1;
        commentID = intent.getIntExtra("commentID", -1);
        replyToUser = intent.getStringExtra("username");

        if (postID != -1) {
            title.setText(R.string.reply);
        } else {
            title.setText(R.string.forum_post_title);
        }

        initUI();
    }

    private void initUI() {

        contentText = (EditText) findViewById(R.id.content_text);
        // Role 0 and role 1 get different "can't see" notes added to the hint; any other role
        // keeps the layout's own hint.
        if (user.getRole() == 0) {
            contentText.setHint(getString(R.string.forum_post_hint) + " " + getString(R.string.helpers_cant_see_hint));
        } else if (user.getRole() == 1) {
            contentText.setHint(getString(R.string.forum_post_hint) + " " + getString(R.string.employers_cant_see_hint));
        }
        btnPost = (TextView) findViewById(R.id.btn_post);
        btnChooseTopic = (CardView) findViewById(R.id.btn_choose_topic);
        topicText = (TextView) findViewById(R.id.topic_text);
        employerTopics = this.getResources().getStringArray(R.array.employer_forum_topic);
        helperTopics = this.getResources().getStringArray(R.array.helper_forum_topic);
        if (postID != -1) {
            btnChooseTopic.setVisibility(View.GONE);
        }

        btnChooseTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final PopupDialog popupDialog = new PopupDialog(NewForumPostActivity.this, false);
                popupDialog.layoutTitle.setVisibility(View.GONE);
                // Role 1 is offered the helper topics, and every other role the employer topics,
                // so the index stored in type always refers to the array shown here.
                if (user.getRole() == 1) {
                    for (String title : helperTopics) {
                        // Comparing with the label already on screen marks the earlier choice with
                        // a check icon when the picker is reopened.
                        if (title.equals(topicText.getText().toString())) {
                            popupDialog.selectAdapter.add(new PopupDialogItem(title, R.drawable.ic_action_selected));
                        } else {
                            popupDialog.selectAdapter.add(new PopupDialogItem(title));
                        }
                    }
                } else {
                    for (String title : employerTopics) {
                        if (title.equals(topicText.getText().toString())) {
                            popupDialog.selectAdapter.add(new PopupDialogItem(title, R.drawable.ic_action_selected));
                        } else {
                            popupDialog.selectAdapter.add(new PopupDialogItem(title));
                        }
                    }
                }
                popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        String result = popupDialog.selectAdapter.getItem(position).getTitle();
                        topicText.setText(result);
                        // Stores the position, not the text; picking the third entry sets type to
                        // 2.
                        type = position;
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

        // Set after the role hint, so a reply to a named user replaces that hint with "reply to"
        // plus the name.
        if (replyToUser != null) {
            contentText.setHint(getString(R.string.reply_to) + replyToUser);
        }
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                post();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forum_new_post, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_post:
                post();
                break;

            default:
                // Returning false leaves other items, including home, to default handling; up
                // navigation is handled in onSupportNavigateUp.
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void post() {
        // Content that is only whitespace counts as empty, but the text sent to the server is the
        // untrimmed original.
        if (contentText.getText().toString().trim().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.post_empty_warning), Toast.LENGTH_LONG).show();
            return;
        }

        // A topic is only required for new posts; replies never show the picker, so type stays -1
        // for them.
        if (postID == -1 && type == -1) {
            Toast.makeText(getApplicationContext(), getString(R.string.type_empty_warning), Toast.LENGTH_LONG).show();
            return;
        }

        progressDialog = new ProgressDialog(NewForumPostActivity.this);
        // The dialog can't be cancelled and the button stops taking clicks until onPostExecute, so
        // a second tap can't send the same post twice.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Posting...");
        progressDialog.show();
        btnPost.setClickable(false);

        // Set before the request starts, so it holds whether or not the post succeeds.
        Utils.RESUME_STATUS = Utils.FORUM_POST;

        new PostTask().execute(contentText.getText().toString());
    }

    class PostTask extends AsyncTask<String, Void, JSONObject> {

        String content = null;

        @Override
        protected JSONObject doInBackground(final String... params) {
            JSONObject result = null;
            try {
                JSONObject data = new JSONObject();
                data.put("token", SharedPreferencesUtils.getToken(getApplicationContext()));
                // Three body shapes share the token: a reply to a comment adds parent_comment_id,
                // a reply to the post leaves it out, and a new post goes to the create endpoint
                // with topic and content.
                if (postID != -1) {
                    if (commentID != -1) {
                        JSONObject comment = new JSONObject();
                        comment.put("forum_post_id", postID);
                        comment.put("parent_comment_id", commentID);
                        comment.put("content", params[0]);
                        data.put("forum_post_comment", comment);

                        content = params[0];
                        result = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.backend.example/api/comment_forum_post", data, false, "POST");
                    } else {
                        JSONObject comment = new JSONObject();
                        comment.put("forum_post_id", postID);
                        comment.put("content", params[0]);
                        data.put("forum_post_comment", comment);

                        content = params[0];
                        result = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.backend.example/api/comment_forum_post", data, false, "POST");
                    }
                } else {
                    JSONObject post = new JSONObject();
                    post.put("topic", type);
                    post.put("content", params[0]);
                    data.put("forum_post", post);

                    content = params[0];
                    result = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.backend.example/api/create_forum_post", data, false, "POST");
                }

            } catch (final Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // Re-enables the button and closes the dialog before any branch runs, so the user can
            // retry after a failure.
            btnPost.setClickable(true);
            progressDialog.dismiss();

            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!result.optString("data").isEmpty()) {
                NewForumPostActivity.this.setResult(ForumCommentActivity.RESULT_TO_COMMENT);
                if (postID != -1) {
                    // Only replies set this flag; new posts rely on the 101 result alone.
                    Utils.COMMENT_ADD = 1;
                }
                NewForumPostActivity.this.finish();
            } else if (!result.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else if (!result.optString("error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }

        }
    }

}
