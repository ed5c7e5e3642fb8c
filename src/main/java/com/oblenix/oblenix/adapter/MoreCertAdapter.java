/*
 * Lists a foreign helper's extra verification documents, each as a card with its name, an upload
 * button and a menu. The button opens VerifyAccountUploadMoreCertActivity with the document and
 * its index. The menu's single Delete entry asks for confirmation and then runs
 * DeleteDocumentTask. That task posts the document id, token and profile id to the server off the
 * main thread. On success, it removes the document at that index from both this adapter's list and
 * the profile stored in shared preferences, then redraws the list.
 */
package com.oblenix.oblenix.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_foreign.VerifyAccountUploadMoreCertActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.VerificationDocument;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.view.PopupDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreCertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = MoreCertAdapter.class.getSimpleName();
    /**
     * The caller's list, edited in place by a successful delete; when null, the adapter reports
     * zero rows.
     */
    private List<VerificationDocument> mItemList;
    private Context context;
    /**
     * Shared by all deletes: each onPreExecute replaces it, and each onPostExecute dismisses
     * whichever dialog it then refers to.
     */
    private ProgressDialog progressDialog;

    public MoreCertAdapter(List<VerificationDocument> itemList, Context context) {
        this.mItemList = itemList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_more_cert, parent, false);

        return new RecyclerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // onCreateViewHolder only ever creates RecyclerItemViewHolder, so this check passes for
        // every holder it makes.
        if (viewHolder instanceof RecyclerItemViewHolder) {
            RecyclerItemViewHolder holder = (RecyclerItemViewHolder) viewHolder;

            // The listeners below capture position. After a delete, notifyDataSetChanged rebinds
            // every row, so the captured indexes match the shortened list again.
            final VerificationDocument item = mItemList.get(position);
            holder.title.setText(item.getName());
            Log.d("temp", "name: "+ item.getName());

            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card's index travels as other_idx alongside the document itself.
                    Intent intent = new Intent(context, VerifyAccountUploadMoreCertActivity.class);
                    intent.putExtra("doc", item);
                    intent.putExtra("other_idx", position);
                    context.startActivity(intent);
                }
            });

            holder.actionMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup has its title hidden and holds one entry, Delete, so index 0 is
                    // the only selection acted on.
                    final PopupDialog popupDialog = new PopupDialog(context, true);

                    popupDialog.layoutTitle.setVisibility(View.GONE);
                    popupDialog.selectAdapter.add(new PopupDialogItem(context.getString(R.string.delete)));
                    popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
                            switch (itemIndex) {
                                case 0:
                                    // The popup is dismissed as soon as the confirmation shows.
                                    // The delete starts only from the positive button; the
                                    // negative button just closes the dialog.
                                    new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.confirm_delete))
                                            .setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Log.d(TAG, "delete clicked");
                                                    // Each confirmation starts a new task carrying the
                                                    // document's server id and its row index.
                                                    new DeleteDocumentTask(item.getId(), position).execute();
                                                }
                                            })
                                            .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .show();
                                    popupDialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    popupDialog.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the network call in
     * doInBackground, so the dialog and list are only touched on the main thread.
     */
    class DeleteDocumentTask extends AsyncTask<Void , Void, JSONObject> {
        private int id;
        private int position;

        public DeleteDocumentTask(int id, int position) {
            this.id = id;
            this.position = position;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            Log.d(TAG,"DeleteDocumentTask: " + id + ", " + position);
            JSONObject json = null;
            // The request body holds the document id, the saved token and the stored profile's id.
            JSONObject jobInfo = new JSONObject();
            try {
                jobInfo.put("id", id);
                jobInfo.put("token", SharedPreferencesUtils.getToken(context));
                jobInfo.put("foreign_helper_profile_id", SharedPreferencesUtils.getUserProfileFromSharedPreference(context).getId());
                String urlString = "https://app-server.example/api/delete_document";

                // If building the body throws JSONException, json stays null and onPostExecute
                // shows the generic error toast.
                json = HttpUtils.getJSONFromURL(context,urlString, jobInfo, false, "POST");
            } catch (JSONException e) {
            }
            return json;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("loading..");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.d(TAG, "deleted");
            if (result == null) {
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
            } else {
                // Checks run in order: a non-empty "error" wins, and "network_error" is only
                // reached when "data" is absent.
                if (!result.optString("error").isEmpty()) {
                    Toast.makeText(context, result.optString("error"), Toast.LENGTH_LONG).show();
                } else if (result.has("data")) {
                    // update local list and shared prefs
                    mItemList.remove(position);

                    // Both removals use the same index, so the adapter's list and the stored
                    // profile's other_certs must hold documents in the same order; e.g. deleting
                    // row 1 of [A, B, C] leaves [A, C] in both.
                    ForeignProfile profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(context);
                    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                    // before remove.
                    List<VerificationDocument> temp = new ArrayList<>(Arrays.asList(profile.getOther_certs()));
                    temp.remove(position);
                    // toArray fills the presized array and returns it; the profile is then saved
                    // back as JSON under "profile" so later reads see the shortened list.
                    VerificationDocument[] array = new VerificationDocument[temp.size()];
                    array = temp.toArray(array);
                    profile.setOther_certs(array);
                    SharedPreferencesUtils.saveStringPref(context, "profile", new Gson().toJson(profile));

                    // A full refresh rebinds every row, so rows after the removed one pick up
                    // their new, lower positions in their listeners.
                    notifyDataSetChanged();
                } else if (!result.optString("network_error").isEmpty()) {
                    // Reached only when there is neither an error nor data; a reply with none of
                    // the three keys shows nothing.
                    Toast.makeText(context, result.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Holds the three views of item_more_cert, looked up once when the holder is created.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView btn;
        ImageView actionMore;

        public RecyclerItemViewHolder(View parent) {
            super(parent);
            title = (TextView) parent.findViewById(R.id.cert_title);
            btn = (CardView) parent.findViewById(R.id.btn);
            actionMore = (ImageView) parent.findViewById(R.id.action_more);
        }
    }
}
