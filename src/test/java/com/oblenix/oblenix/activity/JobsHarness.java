package com.oblenix.oblenix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.view.PopupDialog;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job post, favourite and employer profile tests share: posts put in the stand-in's
 * store, results handed back from a finished screen to the one that started it, and picking in
 * the app's list dialogs.
 */
abstract class JobsHarness extends AppHarness {

    /** A post of the given poster as the stand-in keeps it; fields are key, value pairs (ints given as Integer). */
    JsonObject addPost(JsonObject poster, Object... fields) {
        JsonObject post = new JsonObject();
        int id = backend.store.jobPosts.size() + 1;
        post.addProperty("id", id);
        post.add("user_id", poster.get("id"));
        post.addProperty("is_published", 1);
        post.addProperty("type_of_jobs", 0);
        post.addProperty("country", "Hong Kong");
        post.addProperty("skill_tags", "Cooking;");
        post.addProperty("reference_no", "JP" + id);
        post.addProperty("url_token", "tok" + id);
        post.addProperty("last_online_date_time", String.valueOf(1000000L + id));
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof Integer) post.addProperty((String) fields[i], (Integer) fields[i + 1]);
            else post.addProperty((String) fields[i], (String) fields[i + 1]);
        }
        backend.store.jobPosts.put(id, post);
        return post;
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    static void deliver(Activity caller, Activity finished) {
        waitFor(finished::isFinishing);
        ShadowActivity result = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    /** Taps the row at the position in the list dialog shown last. */
    static void pick(int position) {
        PopupDialog dialog = (PopupDialog) ShadowDialog.getLatestDialog();
        dialog.selectList.performItemClick(null, position, position);
    }

    /** Taps the row showing the text in the list. */
    static void tap(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        TextView message = dialog() == null ? null : (TextView) dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits until the list shows the number of rows, laid out. */
    static RecyclerView rows(Activity activity, int id, int count) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        pass(200);
        return list;
    }
}
