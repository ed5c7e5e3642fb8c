/*
 * Covers the forum from a user's side: topic pages per role, paging, search, posting, comments and
 * replies, support toggling and sharing. Other users' posts, comments and likes are made directly
 * through the backend API with call, using that user's token, while the signed-in user acts
 * through the screens. openForum builds a main screen, switches to the forum tab and lets the
 * first loads finish; openPost then opens one post's comment screen from the first topic page.
 * Assertions read adapter models and page titles, shown rows found by the text in their content
 * view, and the backend store's forum maps.
 */
package com.oblenix.oblenix.fragment;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.BaseMainActivity;
import com.oblenix.oblenix.activity.ForumCommentActivity;
import com.oblenix.oblenix.activity.ForumSearchActivity;
import com.oblenix.oblenix.activity.NewForumPostActivity;
import com.oblenix.oblenix.activity.for_employer.EmployerMainActivity;
import com.oblenix.oblenix.activity.for_foreign.HelperMainActivity;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.view.PopupDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse the forum by topic, search it, post a thread, read a post and its
 * comments, comment and reply, support and take it back, share; the topic sets per
 * role, empty texts not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest extends AppHarness {

    /** Another user's request to the backend, through the app's own HttpUtils. */
    private JSONObject call(JsonObject user, String path, String json) throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings the callers write; the
        // given user's token is added at the top level, so the backend treats the request as that
        // user's whoever is signed in.
        JSONObject body = new JSONObject(json).put("token", user.get("token").getAsString());
        // Returns the parsed response so post can read the new id from it.
        return HttpUtils.getJSONFromURL(app, backend.url() + path, body, false, "POST");
    }

    private int post(JsonObject user, int topic, String content) throws Exception {
        // The content is put inside single quotes as written, so it must not itself hold a single
        // quote; the new post's id comes back under data.id.
        return call(user, "/api/create_forum_post", "{forum_post:{topic:" + topic + ",content:'" + content + "'}}")
                .getJSONObject("data").getInt("id");
    }

    private void comment(JsonObject user, int postId, String content) throws Exception {
        // Comments are added the same way, with the post id as a bare number.
        call(user, "/api/comment_forum_post", "{forum_post_comment:{forum_post_id:" + postId + ",content:'" + content + "'}}");
    }

    /** The main screen last opened. */
    private ActivityController<? extends BaseMainActivity> main;

    private ForumFragment openForum(Class<? extends BaseMainActivity> cls) {
        // Replacing main here means a later pause and resume act on this newest screen; setup runs
        // it through create, start and resume before the tab switch.
        main = Robolectric.buildActivity(cls, new Intent()).setup();
        BaseMainActivity activity = main.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_forum);
        // Every page's first load answers before the user acts.
        pass(3000);
        // The forum is whatever fragment sits in main_container after the switch, and the cast
        // fails if it is anything else.
        return (ForumFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static List<String> titles(ForumFragment forum) {
        // Titles come from the pager adapter, so every topic is listed even if its page was never
        // shown.
        PagerAdapter pages = forum.mViewPager.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) titles.add(pages.getPageTitle(i).toString());
        return titles;
    }

    private static List<String> contents(ForumListFragment list) {
        List<String> texts = new ArrayList<>();
        // Reads the fragment's loaded post list, not its views, so it also covers rows that are
        // not laid out.
        list.mForumPostList.forEach(item -> texts.add(item.getContent()));
        return texts;
    }

    /** The shown row whose text holds the given words. */
    private static View row(RecyclerView list, String text) {
        // Waits until some attached row holds the text, then searches once more to return it.
        waitFor(() -> find(list, text) != null);
        return find(list, text);
    }

    private static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are searched, each must have a content_text view, and the
            // match is a substring of its text.
            TextView content = list.getChildAt(i).findViewById(R.id.content_text);
            if (content.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ActivityController<ForumCommentActivity> openPost(JsonObject user, String content) {
        signIn(user);
        // Starts from the first topic page of a helper's main screen whatever the user's role, so
        // the post must be listed there.
        RecyclerView list = openForum(HelperMainActivity.class).firstFragment.getView().findViewById(R.id.recyclerView);
        row(list, content).findViewById(R.id.card_view).performClick();
        Intent intent = nextStarted(1000);
        assertEquals(ForumCommentActivity.class.getName(), intent.getComponent().getClassName());
        // The comment screen is built from the started intent instead of followed, so the test
        // holds its controller and can pause and resume it.
        ActivityController<ForumCommentActivity> screen = Robolectric.buildActivity(ForumCommentActivity.class, intent).setup();
        // The first load and onResume's refresh both answer before the user acts.
        pass(1000);
        return screen;
    }

    /** Writes in the composer the app opened and sends it; the composer closes once it is stored. */
    private void compose(String content) {
        // Relies on the click just before having started the composer; the wait for finishing
        // shows the text was accepted and sent.
        NewForumPostActivity composer = follow(NewForumPostActivity.class);
        ((TextView) composer.findViewById(R.id.content_text)).setText(content);
        composer.findViewById(R.id.btn_post).performClick();
        waitFor(composer::isFinishing);
    }

    @Test
    public void helperBrowsesTheHelpersTopicsPageByPageAndThePopularPosts() throws Exception {
        JsonObject bea = addUser("role", "1");
        for (int i = 0; i < 22; i++) post(bea, 0, "work " + i);
        post(bea, 1, "life 0");
        post(addUser("role", "0"), 0, "employers only");
        // Posts get ids in creation order: work 0 to work 21 are ids 1 to 22, life 0 is 23 and the
        // employer's post 24, so liking post 4 supports work 3.
        call(addUser("role", "1"), "/api/like_forum_post", "{forum_post_id:4}");
        signIn(addUser("role", "1"));

        ForumFragment forum = openForum(HelperMainActivity.class);
        RecyclerView work = forum.firstFragment.getView().findViewById(R.id.recyclerView);
        // The first page holds 20 posts, newest first, so work 21 leads.
        waitFor(() -> work.getAdapter().getItemCount() == 20);
        assertEquals("work 21", contents(forum.firstFragment).get(0));
        work.scrollToPosition(19);
        // Scrolling to the twentieth row loads the next page; the count stops at 22, so the
        // employer's topic 0 post is not in the helper's Work list.
        waitFor(() -> work.getAdapter().getItemCount() == 22);
        assertEquals("work 0", contents(forum.firstFragment).get(21));
        assertEquals(Arrays.asList("life 0"), contents(forum.lifeFragment));
        assertEquals(Arrays.asList("work 3"), contents(forum.popularFragment));
        // The popular row shows the one like made above.
        assertEquals("1 Support", text(row(forum.popularFragment.getView().findViewById(R.id.recyclerView), "work 3"), R.id.support_text));
    }

    @Test
    public void topicSetsFollowTheRole() {
        signIn(addUser("role", "1"));
        // Helpers get four topic pages.
        assertEquals(Arrays.asList("Work", "Life", "Popular", "Events"), titles(openForum(HelperMainActivity.class)));

        signIn(addUser("role", "0"));
        ForumFragment forum = openForum(EmployerMainActivity.class);
        // Employers get three pages, and their composer offers only two topics to post in, Helper
        // review and Life.
        assertEquals(Arrays.asList("Helper review", "Life", "Popular"), titles(forum));
        forum.firstFragment.getView().findViewById(R.id.fab).performClick();
        NewForumPostActivity composer = follow(NewForumPostActivity.class);
        composer.findViewById(R.id.btn_choose_topic).performClick();
        PopupDialog topics = (PopupDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, topics.selectAdapter.getCount());
        assertEquals("Helper review", topics.selectAdapter.getItem(0).getTitle());
        assertEquals("Life", topics.selectAdapter.getItem(1).getTitle());
    }

    @Test
    public void searchAsTheUserTypesAndOpenAPost() throws Exception {
        JsonObject bea = addUser("role", "1");
        post(bea, 0, "Day off on Sunday?");
        post(bea, 1, "Cooking for the family");
        signIn(addUser("role", "1"));
        shadowOf(openForum(HelperMainActivity.class).getActivity()).clickMenuItem(R.id.action_search);
        ForumSearchActivity search = follow(ForumSearchActivity.class);

        ((TextView) search.findViewById(R.id.search_text)).setText("sunday");
        RecyclerView results = search.findViewById(R.id.recyclerView);
        row(results, "Day off on Sunday?").findViewById(R.id.card_view).performClick();
        // Exactly one result row, checked after the row was found so the list has loaded.
        assertEquals(1, results.getAdapter().getItemCount());
        // The comment screen receives the post's content as an extra.
        assertEquals("Day off on Sunday?", follow(ForumCommentActivity.class).getIntent().getStringExtra("content"));
    }

    @Test
    public void postAThreadWithATopicAndSeeItInThatTopic() {
        JsonObject ann = addUser("role", "1");
        signIn(ann);
        ForumFragment forum = openForum(HelperMainActivity.class);
        forum.lifeFragment.getView().findViewById(R.id.fab).performClick();
        NewForumPostActivity composer = follow(NewForumPostActivity.class);
        composer.findViewById(R.id.btn_choose_topic).performClick();
        PopupDialog topics = (PopupDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the topic list is Life, which the chooser button then shows and the stored
        // post carries as topic 1.
        topics.selectList.performItemClick(null, 1, 1);
        assertEquals("Life", text(composer.findViewById(R.id.btn_choose_topic), R.id.topic_text));
        ((TextView) composer.findViewById(R.id.content_text)).setText("Any park near Tai Po?");
        composer.findViewById(R.id.btn_post).performClick();
        waitFor(composer::isFinishing);

        // The backend gives the first post key 1, owned by the signed-in user.
        JsonObject stored = backend.store.forumPosts.get(1);
        assertEquals(1, stored.get("topic").getAsInt());
        assertEquals(ann.get("id"), stored.get("user_id"));
        // The Life page shows the new post only after the main screen pauses and resumes.
        main.pause().resume();
        waitFor(() -> contents(forum.lifeFragment).contains("Any park near Tai Po?"));
    }

    @Test
    public void anEmptyPostOrCommentIsNotSent() throws Exception {
        signIn(addUser("role", "0"));
        NewForumPostActivity composer = launch(NewForumPostActivity.class, new Intent());
        // With neither text nor topic, the empty-post warning is shown; with text but no topic,
        // the topic warning follows.
        composer.findViewById(R.id.btn_post).performClick();
        assertEquals(app.getString(R.string.post_empty_warning), ShadowToast.getTextOfLatestToast());
        ((TextView) composer.findViewById(R.id.content_text)).setText("No topic yet");
        composer.findViewById(R.id.btn_post).performClick();
        assertEquals(app.getString(R.string.type_empty_warning), ShadowToast.getTextOfLatestToast());

        int postId = post(addUser("role", "0"), 0, "Great helper");
        // A postID extra opens the composer as a comment on that post, and text of spaces only
        // still counts as empty.
        NewForumPostActivity reply = launch(NewForumPostActivity.class, new Intent().putExtra("postID", postId));
        ((TextView) reply.findViewById(R.id.content_text)).setText("   ");
        reply.findViewById(R.id.btn_post).performClick();
        assertEquals(app.getString(R.string.post_empty_warning), ShadowToast.getTextOfLatestToast());
        pass(500);
        // The one stored post is the one made through call; nothing was sent from either composer,
        // and both stay open.
        assertEquals(1, backend.store.forumPosts.size());
        assertTrue(backend.store.forumComments.isEmpty());
        assertFalse(composer.isFinishing() || reply.isFinishing());
    }

    @Test
    public void readAPostAndItsCommentsPageByPage() throws Exception {
        JsonObject bea = addUser("role", "1");
        int postId = post(bea, 0, "Contract questions");
        // 22 comments, shown newest first, from answer 21 down to answer 0.
        for (int i = 0; i < 22; i++) comment(bea, postId, "answer " + i);
        ForumCommentActivity screen = openPost(addUser("role", "1"), "Contract questions").get();

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // 21 rows are the post's own row plus the first 20 comments; scrolling to row 20 loads the
        // last two, for 23.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        pass(500);
        // The post row already reads 22 Comments before every comment is loaded.
        assertTrue(visibleTexts(screen).containsAll(Arrays.asList("Contract questions", "22 Comments", "answer 21")));
        list.scrollToPosition(20);
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        // Scrolling to the end lays out answer 0's row so it can be found.
        list.scrollToPosition(22);
        assertEquals("answer 0", text(row(list, "answer 0"), R.id.content_text));
    }

    @Test
    public void commentOnAPostAndReplyToAComment() throws Exception {
        JsonObject bea = addUser("role", "1", "username", "bea");
        post(bea, 0, "Best market in Mong Kok?");
        JsonObject ann = addUser("role", "1", "username", "ann");
        ActivityController<ForumCommentActivity> screen = openPost(ann, "Best market in Mong Kok?");
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);

        screen.get().findViewById(R.id.fab).performClick();
        // compose writes and sends the comment from the composer the fab opened.
        compose("Ladies' Market");
        // The count on the post row, child 0, refreshes only after the comment screen resumes.
        screen.pause().resume();
        waitFor(() -> "1 Comments".equals(text(list.getChildAt(0), R.id.comments_text)));

        // Tapping reply on ann's comment opens a composer whose comment becomes that comment's
        // child.
        row(list, "Ladies' Market").findViewById(R.id.reply_text).performClick();
        compose("Thanks!");
        screen.pause().resume();
        waitFor(() -> "2 Comments".equals(text(list.getChildAt(0), R.id.comments_text)));
        // The reply is shown prefixed with the replied user's name, with the quoted parent below
        // it, and is stored with parent_comment_id 1, the first comment's key.
        assertEquals("Reply @ann: Thanks!", text(row(list, "Thanks!"), R.id.content_text));
        assertEquals("@ann: Ladies' Market", text(row(list, "Thanks!"), R.id.reply_content_text));
        assertEquals(1, backend.store.forumComments.get(2).get("parent_comment_id").getAsInt());
    }

    @Test
    public void supportThenTakingItBackLeavesTheCountAsItWas() throws Exception {
        JsonObject bea = addUser("role", "1");
        int postId = post(bea, 0, "Visa renewal tips");
        comment(bea, postId, "Go early");
        // bea's own like sets the starting count to 1.
        call(bea, "/api/like_forum_post", "{forum_post_id:" + postId + "}");
        JsonObject ann = addUser("role", "1");
        signIn(ann);
        RecyclerView list = openForum(HelperMainActivity.class).firstFragment.getView().findViewById(R.id.recyclerView);
        View card = row(list, "Visa renewal tips");
        assertEquals("1 Support", text(card, R.id.support_text));
        // Tapping the icon adds ann's like for 2 in all; tapping the count text then takes it back
        // to 1, so both views toggle.
        card.findViewById(R.id.support_icon).performClick();
        waitFor(() -> "2 Support".equals(text(card, R.id.support_text)));
        assertTrue(backend.store.forumPostLikes.get(postId).contains(ann.get("id").getAsInt()));
        card.findViewById(R.id.support_text).performClick();
        waitFor(() -> "1 Support".equals(text(card, R.id.support_text)));
        // Only bea's like remains in the post's set.
        assertEquals(1, backend.store.forumPostLikes.get(postId).size());

        RecyclerView comments = openPost(ann, "Visa renewal tips").get().findViewById(R.id.recyclerView);
        View comment = row(comments, "Go early");
        // The comment, key 1 in the store, starts at 0; one tap on the icon supports it and a
        // second tap on the same icon takes it back.
        comment.findViewById(R.id.support_icon).performClick();
        waitFor(() -> "1 Support".equals(text(comment, R.id.support_text)));
        assertEquals(1, backend.store.forumCommentLikes.get(1).size());
        comment.findViewById(R.id.support_icon).performClick();
        waitFor(() -> "0 Support".equals(text(comment, R.id.support_text)));
        assertTrue(backend.store.forumCommentLikes.get(1).isEmpty());
    }

    private String sharedText() {
        // Expects the next started intent to be a chooser, and returns the text of the share
        // intent wrapped inside it.
        Intent chooser = nextStarted(1000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareAPostOrAComment() throws Exception {
        JsonObject bea = addUser("role", "1");
        comment(bea, post(bea, 0, "Free English class"), "Where is it?");
        JsonObject ann = addUser("role", "1");
        signIn(ann);
        RecyclerView list = openForum(HelperMainActivity.class).firstFragment.getView().findViewById(R.id.recyclerView);
        row(list, "Free English class").findViewById(R.id.btn_share).performClick();
        // The shared text quotes the post's content.
        assertTrue(sharedText().contains("\"Free English class\""));

        RecyclerView comments = openPost(ann, "Free English class").get().findViewById(R.id.recyclerView);
        row(comments, "Where is it?").findViewById(R.id.btn_report).performClick();
        ((PopupDialog) ShadowDialog.getLatestDialog()).selectList.performItemClick(null, 1, 1);
        assertTrue(sharedText().contains("\"Where is it?\""));
    }
}
