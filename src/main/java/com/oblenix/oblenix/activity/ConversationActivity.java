/*
 * Runs a one-to-one chat screen between the signed-in user and one other user, built on the
 * ChatKit message list and input. onCreate finds the conversation in one of two ways: it looks it
 * up on the server from a receiver user, or it takes a conversationID extra. It then sets
 * role-based banners, buttons and menu items. Background AsyncTasks fetch history, send text,
 * image and avatar messages, check appointments and block users, and they all share the mutable
 * conversationID, otherUser and messageSize fields. messageSize counts messages already in the
 * adapter, so a refetch only appends the tail, and a local broadcast receiver adds incoming
 * messages while the screen is open.
 */
package com.oblenix.oblenix.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.appointment.ScheduleAppointmentActivity;
import com.oblenix.oblenix.activity.appointment.ViewAppointmentActivity;
import com.oblenix.oblenix.activity.for_employer.ViewForeignProfileActivity;
import com.oblenix.oblenix.activity.for_foreign.ViewForeignJobItemActivity;
import com.oblenix.oblenix.activity.for_paperwork.PaperworkIntroActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.messenger.MaMaMessageInput;
import com.oblenix.oblenix.model.AppointmentData;
import com.oblenix.oblenix.model.ConversationDetail;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SelectImageUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.UriPathUtil;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends AppCompatActivity {
    private static final String TAG = ConversationActivity.class.getSimpleName();
    /**
     * Server id of the open conversation, where -1 means none is known yet. It is set from the
     * intent, or later by the lookup, text, avatar and image tasks when the server first reports a
     * conversation_id. Every history fetch, unread clear and broadcast match reads it, so a fetch
     * issued while it is still -1 asks for conversation -1.
     */
    int conversationID = -1;
    MaMaMessageInput mamaInput;
    ProgressDialog progressDialog;
    private TextView title;
    private Button btnHire, btnSchedule;
    /**
     * myUser wraps the user stored in shared preferences. otherUser wraps the peer and is replaced
     * by a fresh Author once a lookup returns the conversation's two members.
     */
    Author myUser, otherUser;
    MessagesListAdapter<Message> adapter;
    /**
     * hint comes from the intent and, when set, is appended to an interest message that is sent
     * once and then nulled. refNo, when set, is either prefilled in the input or sent as the
     * follow-up text after an avatar message.
     */
    private String hint, refNo;
    private View btnForEmployer, msgForEmployer, beCarefulView;
    private ImageView helperClose, employerClose;
    /**
     * Number of messages already added to the adapter, used as the start index when
     * GetFullConversationTask walks the returned array. Every send echo and broadcast that adds a
     * message also increments it. Example: with 5 shown and 7 returned, only indexes 5 and 6 are
     * added, and messageSize ends at 7.
     */
    private int messageSize = 0;
    /**
     * Request code passed to the image picker and matched in onActivityResult.
     */
    public static final int PICK_IMAGE = 1;
    /**
     * Request code passed along with the storage read permission check before the picker opens.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    /**
     * True while an avatar send is pending, so that the history fetch following a new conversation
     * sends refNo afterwards. It is cleared by the dialog's No button, by an avatar send into a
     * known conversation, or by that fetch.
     */
    private boolean isSendAvatar = false;
    /**
     * Set on every onActivityResult, so the onRestart that follows the return from the picker
     * skips its history refetch once and then resets the flag.
     */
    private boolean ifFromPhoto = false;

    /**
     * Tip view with the report/block hint, looked up only when initReportBlockToast runs.
     */
    private TextView mReportBlockToast;
    private IsSendToAgencyDialog isSendToAgencyDialog;
    private BroadcastReceiver broadcastReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        //設置toolbar、actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        title = (TextView) toolbar.findViewById(R.id.title);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Author reads the id, username and avatar from this stored user at construction.
        User u = SharedPreferencesUtils.getUserFromSharedPreference(this);
        myUser = new Author(u);
        hint = getIntent().getStringExtra("hint");

        refNo = getIntent().getStringExtra("ref_no");

        // check if there is a conversationID passed in
        User u1 = (User) getIntent().getSerializableExtra("receiver");
        // A receiver extra means the caller knows only the peer, so the conversation is fetched by
        // user id. When the agency extra is given, the title shows it instead of the username.
        if (u1 != null) {
            otherUser = new Author(u1);
            title.setText(u1.getUsername());
            if(getIntent().getStringExtra("agency")!=null)
            {
                title.setText(getIntent().getStringExtra("agency"));
            }
            new GetConversationInfoByUserIDTask().execute(u1.getId());
        } else {
            // Without a receiver, a conversationID extra is required. A value of -1 closes the
            // screen, and the return skips all view setup below.
            conversationID = getIntent().getIntExtra("conversationID", -1);
            if (conversationID == -1) {
                finish();
                return;
            } else {
                // With a known id, the peer comes from the otherUser extra and the full history is
                // loaded straight away.
                User tmp = (User) getIntent().getSerializableExtra("otherUser");
                otherUser = new Author(tmp);
                title.setText(tmp.getUsername());
                new GetFullConversationTask().execute();
            }
        }

        // Rebuilds the options menu, whose item visibility depends on the myUser and otherUser
        // values set above.
        this.supportInvalidateOptionsMenu();
        mamaInput = (MaMaMessageInput) findViewById(R.id.input);
        if (hint != null) {
        }
        // When a reference number is passed, a role 0 user talking to a role 3 user is asked
        // whether to send the avatar URL from the intent. Any other pair gets the number prefilled
        // in parentheses instead, for example "(AB12)".
        if(refNo != null){
            if(myUser.user.getRole()==0 && otherUser.user.getRole()==3 ){
                String avatar = getIntent().getStringExtra("avatar");
                isSendToAgencyDialog = new IsSendToAgencyDialog(ConversationActivity.this, getString(R.string.send_to_agency_question),avatar);
                isSendToAgencyDialog.show();
            }else{
                mamaInput.getInputEditText().setText("(" + refNo + ")");
            }
        }

        // Shows the notice dialog at most three times across launches, counted in shared
        // preferences.
        initOverseaHelperNeedsPay();
        btnForEmployer = findViewById(R.id.btn_for_employer);
        btnHire = (Button) findViewById(R.id.btn_hire);
        btnSchedule = (Button) findViewById(R.id.btn_schedule);

        // Tapping the banner itself or its close icon hides it for this screen only; nothing is
        // stored.
        beCarefulView = findViewById(R.id.be_careful_view);
        beCarefulView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beCarefulView.setVisibility(View.GONE);
            }
        });
        msgForEmployer = findViewById(R.id.msg_for_employer);
        msgForEmployer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgForEmployer.setVisibility(View.GONE);
            }
        });

        //check user consistency
        User user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        // Visibility is decided by the signed-in role and then adjusted for the peer. Roles other
        // than 0, 1 and 3 leave the layout defaults.
        if (user != null) {
            // Role 0 sees the employer button and message. The button is hidden again for a role 3
            // peer, and both are hidden for an admin peer. Role 3 and admin peers enable the
            // attachment button. Only non-admin peers get the report/block tip.
            if (user.getRole() == 0) {
                beCarefulView.setVisibility(View.GONE);
                btnForEmployer.setVisibility(View.VISIBLE);
                msgForEmployer.setVisibility(View.VISIBLE);
                if (otherUser.getUser().getRole() == 3) {
                    btnForEmployer.setVisibility(View.GONE);
                    mamaInput.setAttachmentButtonVisibility(true);
                }
                if (otherUser.getUser().getIs_admin() == 1) {
                    btnForEmployer.setVisibility(View.GONE);
                    msgForEmployer.setVisibility(View.GONE);
                } else {
                    initReportBlockToast();
                }

                if (otherUser.getUser().getIs_admin() == 1) {
                    mamaInput.setAttachmentButtonVisibility(true);
                }
            }
            // Role 1 sees the caution banner unless the peer is an admin. Attachments are off
            // except with an admin peer, and non-admin peers get the report/block tip.
            if (user.getRole() == 1) {
                btnForEmployer.setVisibility(View.GONE);
                msgForEmployer.setVisibility(View.GONE);
                beCarefulView.setVisibility(View.VISIBLE);

                if (otherUser.getUser().getIs_admin() == 1) {
                    beCarefulView.setVisibility(View.GONE);
                } else {
                    initReportBlockToast();
                }

                mamaInput.setAttachmentButtonVisibility(false);
                if (otherUser.getUser().getIs_admin() == 1) {
                    mamaInput.setAttachmentButtonVisibility(true);
                }
            }
            // Role 3 hides all three banners and always has attachments enabled.
            if (user.getRole() == 3) {
                btnForEmployer.setVisibility(View.GONE);
                msgForEmployer.setVisibility(View.GONE);
                beCarefulView.setVisibility(View.GONE);
                mamaInput.setAttachmentButtonVisibility(true);

            }
        } else {
            //what kind of user is this?
            finish();
        }


        // The close icons hide the same banners that tapping the banners themselves hides.
        helperClose = (ImageView) findViewById(R.id.helper_close);
        employerClose = (ImageView) findViewById(R.id.employer_close);

        helperClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beCarefulView.setVisibility(View.GONE);
            }
        });
        employerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgForEmployer.setVisibility(View.GONE);
            }
        });

        // Checks the latest appointment with the peer; CheckLastAppointmentTask then decides
        // between viewing, editing or creating one.
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查看跟對方現有的預約
                new CheckLastAppointmentTask().execute();
            }
        });

        // Hire asks for confirmation, then opens the paperwork intro with the peer's user id.
        // Cancel does nothing.
        btnHire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ConversationActivity.this)
                        .setMessage(getString(R.string.want_to_hire))
                        .setPositiveButton(getString(R.string.hire_this_helper), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent mIntent = new Intent("com.oblenix.mamaherlpers.to_paperwork_frag");

                                Intent paperwrokIntent = new Intent(ConversationActivity.this, PaperworkIntroActivity.class);
                                paperwrokIntent.putExtra("user_id",otherUser.getUser().getId());
                                startActivity(paperwrokIntent);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        });

        // The input is looked up again here; inputView is the same view as mamaInput.
        MessagesList messagesList = (MessagesList) findViewById(R.id.messagesList);
        final MaMaMessageInput inputView = (MaMaMessageInput) findViewById(R.id.input);

        // Only the outgoing image layout is customised; other holders keep the ChatKit defaults.
        MessagesListAdapter.HoldersConfig holdersConfig = new MessagesListAdapter.HoldersConfig();
        holdersConfig.setOutcomingImageLayout(R.layout.item_mama_outcoming_image_message);

        // The adapter receives myUser's id, so ChatKit can show messages whose author id equals it
        // as outgoing. Images load through Picasso resized to half the screen width, with height 0
        // to keep the aspect ratio, and onlyScaleDown leaves smaller images at their own size.
        // Example: on a 1080 px wide screen the target width is 540 px.
        adapter = new MessagesListAdapter<Message>(
                myUser.getId(),
                holdersConfig,
                new ImageLoader() {
                    @Override
                    public void loadImage(ImageView imageView, String url) {
                        Picasso.with(ConversationActivity.this)
                                .load(url)
                                .resize(Utils.getScreenWidth() / 2, 0)
                                .onlyScaleDown()
                                .into(imageView);
                    }
                });

        // Selection mode is used only for copying. Only the first selected message is inspected:
        // an image message has its selection undone at once, and a text message opens a popup with
        // a single Copy entry.
        adapter.enableSelectionMode(new MessagesListAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(int count) {
                if (count == 0) {
                } else {
                    Message temp = adapter.getSelectedMessages().get(0);
                    Log.d("Conversation", "temp.getImg: " + temp.getImageUrl());
                    if (temp.getImageUrl() != null) {
                        adapter.unselectAllItems();
                    } else {
                        final PopupDialog popupDialog = new PopupDialog(ConversationActivity.this, false);
                        popupDialog.layoutTitle.setVisibility(View.GONE);
                        popupDialog.selectAdapter.add(new PopupDialogItem("Copy"));
                        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                popupDialog.dismiss();
                                // The formatter returns each message's raw text, so only the text
                                // reaches the clipboard, without author or time.
                                adapter.copySelectedMessagesText(ConversationActivity.this, new MessagesListAdapter.Formatter<Message>() {
                                    @Override
                                    public String format(Message message) {
                                        return message.getText();
                                    }
                                }, false);
                                Toast.makeText(ConversationActivity.this, "Copy Success", Toast.LENGTH_LONG).show();
                            }
                        });

                        // Dismissing by any route, including after Copy, clears the selection, so
                        // the next long press starts again from a count of 1.
                        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                adapter.unselectAllItems();
                            }
                        });
                        popupDialog.show();
                    }
                }
            }
        });

        // Tapping an image message opens the viewer with the image URL as file_path, the screen
        // width, and height 0. Tapping a text message does nothing.
        adapter.setOnMessageClickListener(new MessagesListAdapter.OnMessageClickListener<Message>() {
            @Override
            public void onMessageClick(Message message) {
                Log.d("Conversation", "temp.getImg: " + message.getImageUrl());
                if (message.getImageUrl() != null) {
                    Intent imageViewIntent = new Intent(ConversationActivity.this, ImageViewerActivity.class);
                    imageViewIntent.putExtra("file_path", message.getImageUrl());
                    imageViewIntent.putExtra("img_width", Utils.getScreenWidth());
                    imageViewIntent.putExtra("img_height", 0);
                    startActivity(imageViewIntent);
                }
            }
        });
        messagesList.setAdapter(adapter);

        // Blank or whitespace-only input is ignored, and other input is sent trimmed. Returning
        // true lets ChatKit clear the input box even when nothing was sent.
        inputView.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                Log.d("Conversation", "send message clicked");
                if (!input.toString().trim().equals("")) {
                    new SendMessageTask().execute(input.toString().trim());
                }
                return true;
            }
        });

        // Below API 23 the picker opens directly. From 23 on, the storage read permission is
        // checked first, and the picker opens only when the check returns true.
        inputView.setAttachmentsListener(new MessageInput.AttachmentsListener() {
            @Override
            public void onAddAttachments() {
                Log.d("Conversation", "attachment clicked");
                if (Build.VERSION.SDK_INT < 23) {
                    SelectImageUtils.pickImage(ConversationActivity.this, PICK_IMAGE);
                } else {
                    if (Utils.checkHasPermission(ConversationActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE)) {
                        SelectImageUtils.pickImage(ConversationActivity.this, PICK_IMAGE);
                    }
                }
            }
        });


        // The receiver stays registered for the activity's lifetime and is removed in onDestroy.
        registerBroadcastReceiver();

        // The first_tutorial extra swaps the up icon for a close icon and disables text entry.
        boolean firstTutorial = getIntent().getBooleanExtra("first_tutorial", false);
        if (firstTutorial) {
            ab.setHomeAsUpIndicator(R.drawable.ic_action_close);
            inputView.getInputEditText().setEnabled(false);
        }
    }

    /**
     * Shows the report/block tip for the first eight conversations opened, counted in shared
     * preferences, and tapping it offers "don't show again", which jumps the counter to 8.
     * Example: a stored count of 7 shows the tip once and stores 8, after which every later call
     * only hides the view.
     */
    private void initReportBlockToast() {
        mReportBlockToast = (TextView) findViewById(R.id.report_block_toast);
        mReportBlockToast.setVisibility(View.VISIBLE);
        int showCount = SharedPreferencesUtils.getIntPref(ConversationActivity.this, "report_block_toast_show_count");
        if (showCount < 8) {
            SharedPreferencesUtils.saveIntPref(ConversationActivity.this, "report_block_toast_show_count", showCount + 1);
            mReportBlockToast.setText(getString(R.string.report_block_user_tips));
            mReportBlockToast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ConversationActivity.this)
                            .setMessage(getString(R.string.dont_show_again) + "?")
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferencesUtils.saveIntPref(ConversationActivity.this, "report_block_toast_show_count", 8);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });

            // Alpha starts at 0 so the 500 ms fade-in is visible. The null listener clears any
            // listener left on this view's animator by an earlier run.
            mReportBlockToast.setAlpha(0);
            mReportBlockToast.animate().alpha(1).setDuration(500).setListener(null);
            // The fade-out is posted for 3000 ms after the fade-in starts, so the tip stays fully
            // visible for about 2.5 s. Its end listener sets GONE so the invisible view no longer
            // catches taps.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mReportBlockToast.animate()
                            .alpha(0)
                            .setDuration(1000)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mReportBlockToast.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                }
            }, 3000);
        } else {
            mReportBlockToast.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same counting scheme as the tip, with a limit of 3. Each call below the limit shows
     * the dialog and increments the count, and the negative button stores 3 to stop it for good.
     */
    private void initOverseaHelperNeedsPay(){
        int showCount = SharedPreferencesUtils.getIntPref(ConversationActivity.this, "helper_needs_pay_show_count");
        if (showCount < 3) {
            SharedPreferencesUtils.saveIntPref(ConversationActivity.this, "helper_needs_pay_show_count", showCount + 1);
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.oversea_helper_needs_pay_text))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNegativeButton(getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferencesUtils.saveIntPref(ConversationActivity.this, "helper_needs_pay_show_count", 3);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ifFromPhoto = true;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE:
                    Log.e(TAG, "onActivityResult");
                    if (data != null) {
                        Log.d("Conversation", "attachment backed: " + data.toString());
                        // A null path is passed on as is; SendImageTask then fails inside its try
                        // and the Failed toast is shown.
                        String path = UriPathUtil.getPath(this, data.getData());       //Absolute image path
                        String[] params = {path};
                        Log.d("Conversation", "path: " + path);
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(this);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.uploading_photo));
                        }
                        progressDialog.show();
                        new SendImageTask().execute(params);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        new ClearUnreadTask().execute();
        super.onPause();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Utils.hideKeyboard(this);
        Log.e(TAG, "onRestart");
        if (conversationID != -1 && !ifFromPhoto) {
            new GetFullConversationTask().execute();
        }

        if(ifFromPhoto) {
            ifFromPhoto = false;
        }
    }

    /**
     * Fetches conversation details by id after a send has created the conversation. It records the
     * id, takes as peer whichever member is not myUser, updates the title and then loads the full
     * history.
     */
    class GetConversationInfoByConversationIDTask extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject jsonToSend;
            try {
                JSONObject json = new JSONObject();
                json.put("token", myUser.getUser().getToken());
                jsonToSend = HttpUtils.getJSONFromURL(ConversationActivity.this, ApiUrls.get_conversation_by_conversation_id(params[0]), new JSONObject().put("data", json), false, "POST");
            } catch (JSONException e) {
                jsonToSend = null;
            }
            return jsonToSend;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // result.get throws JSONException when there is no data key, and that is logged
                // below. A JSON null data value means no conversation and leaves the state
                // unchanged.
                if (result != null && result.get("data") != JSONObject.NULL) {
                    ConversationDetail tmp = new Gson().fromJson(result.optJSONObject("data").toString(), ConversationDetail.class);
                    conversationID = tmp.getId();
                    // Members are compared by id: if u1 is not the signed-in user the peer is u1,
                    // otherwise u2.
                    if (tmp.getU1().getId() != myUser.getUser().getId()) {
                        otherUser = new Author(tmp.getU1());
                    } else {
                        otherUser = new Author(tmp.getU2());
                    }
                    title.setText(otherUser.getName());
                    new GetFullConversationTask().execute();

                } else {
                    //nothing yet
                }
            } catch (JSONException e) {
                Utils.log(true, "json", e.toString());
            }
        }
    }

    /**
     * Looks up the conversation between myUser and the given user id, posting the token plus u1_id
     * and u2_id inside data. On a JSONException the task returns null, which the post-execute code
     * treats like no conversation.
     */
    class GetConversationInfoByUserIDTask extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {
            JSONObject jsonToSend = null;
            try {
                Log.e(TAG, "GetConversationInfoByUserIDTask");
                JSONObject json = new JSONObject();
                json.put("token", myUser.getUser().getToken());
                JSONObject conv = new JSONObject();
                conv.put("u1_id", myUser.getUser().getId());
                conv.put("u2_id", params[0]);
                json.put("conversation", conv);
                jsonToSend = HttpUtils.getJSONFromURL(ConversationActivity.this, "https://prod-v2.app.example/api/get_conversation", new JSONObject().put("data", json), false, "POST");
            } catch (JSONException e) {
                Utils.log(true, "json", e.toString());
            }
            return jsonToSend;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // Found: record the id, pick the peer, retitle and load the history, which also
                // sends any pending hint.
                if (result != null && result.get("data") != JSONObject.NULL) {
                    ConversationDetail tmp = new Gson().fromJson(result.optJSONObject("data").toString(), ConversationDetail.class);
                    conversationID = tmp.getId();
                    if (tmp.getU1().getId() != myUser.getUser().getId()) {
                        otherUser = new Author(tmp.getU1());
                    } else {
                        otherUser = new Author(tmp.getU2());
                    }
                    title.setText(otherUser.getName());
                    Log.e(TAG, "kick GetFullConversationTask");
                    new GetFullConversationTask().execute();

                } else {
                    //nothing yet

                    if (hint != null) {
                        // No conversation exists yet, so a pending hint goes out as the first
                        // message, and its reply carries the new conversation id. hint is nulled
                        // so that later fetches do not send it again.
                        Log.d("Conversation", "auto message to agency from job post");
                        new SendMessageTask().execute(getString(R.string.interested_job_message) + " " + hint);
                        hint = null;
                    }

                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // A missing data key lands here and is handled the same way as no conversation:
                // the hint is sent once and the progress bar is hidden.
                if (hint != null) {
                    new SendMessageTask().execute(getString(R.string.interested_job_message) + " " + hint);
                    hint = null;
                }
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads the full message list and appends only the entries from index messageSize onward.
     * Walking the array in order with addToStart puts each later entry nearer the newest end of
     * the list. Any exception while parsing is logged, leaving the messages added up to that point
     * in place.
     */
    class GetFullConversationTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonToSend;
            Log.e("conversation", "GetFullConversationTask");
            try {
                JSONObject json = new JSONObject();
                json.put("token", myUser.getUser().getToken());
                Log.d("conversation", "conversationID: " + conversationID);
                jsonToSend = HttpUtils.getJSONFromURL(ConversationActivity.this, ApiUrls.get_full_messages(conversationID), new JSONObject().put("data", json), false, "POST");
            } catch (JSONException e) {
                jsonToSend = null;
                Utils.log(true, "json", e.toString());
            }
            return jsonToSend;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.e("json", "GetFullConversationTask onPostExecute");
            // The progress bar is hidden even when the fetch failed or returned nothing.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            if (result != null && result.has("data")) {
                Log.e("json", "jsonObject: " + result);
                try {
                    JSONArray json = result.optJSONArray("data");
                    // only add the messages not yet shown
                    int amountInAdapter = messageSize;
                    Log.e(TAG, "messageSize: " + messageSize + "; array.length: " + json.length() );
                    // Example: messageSize 3 and 5 entries add indexes 3 and 4, so a repeated
                    // fetch with no new messages adds nothing.
                    for (int i = amountInAdapter; i < json.length(); i++) {
                        JSONObject tmp = json.getJSONObject(i);
                        // The author is chosen by sender_id. Type 0 is text and type 1 also
                        // attaches the photo URL as the image. Other types add nothing but still
                        // count toward messageSize, so the indexes stay aligned with the array.
                        if (tmp.getInt("sender_id") == myUser.getUser().getId()) {
                            if(tmp.getInt("type")==0) {
                                adapter.addToStart(
                                        new Message("" + tmp.getInt("id"), tmp.getString("content"), dateCorrect(tmp.getLong("milliseconds")), myUser), true);
                            }else if(tmp.getInt("type")==1) {
                                Message temp = new Message("" + tmp.getInt("id"), tmp.getString("content"), dateCorrect(tmp.getLong("milliseconds")), myUser);
                                temp.setImage(temp.new Image(tmp.getString("photo")));
                                adapter.addToStart(temp, true);
                            }
                        } else {
                            if(tmp.getInt("type")==0) {
                                adapter.addToStart(
                                        new Message("" + tmp.getInt("id"), tmp.getString("content"), dateCorrect(tmp.getLong("milliseconds")), otherUser), true);
                            }else if(tmp.getInt("type")==1) {
                                Message temp = new Message("" + tmp.getInt("id"), tmp.getString("content"), dateCorrect(tmp.getLong("milliseconds")), otherUser);
                                temp.setImage(temp.new Image(tmp.getString("photo")));
                                adapter.addToStart(temp, true);
                            }
                        }
                        messageSize++;
                    }
                    // After the history loads, a pending hint or a pending avatar follow-up sends
                    // its text. Each flag is cleared so that a later refetch does not send it
                    // again.
                    if (hint != null) {
                        Log.d("Conversation", "auto message to agency from job post");
                        new SendMessageTask().execute(getString(R.string.interested_job_message) + " " + hint);
                        hint = null;
                    }
                    if(isSendAvatar) {
                        isSendAvatar = false;
                        new SendMessageTask().execute(refNo);
                    }

                } catch (Exception e) {
                    Utils.log(true, "json", e.toString());
                }
            }
        }
    }

    /**
     * Posts the peer id as target_id. The data string drives the outcome: text containing "no
     * result" in any letter case means there is no appointment, and anything else is parsed as
     * AppointmentData.
     */
    class CheckLastAppointmentTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonToSend = null;
            try {
                Log.d(TAG, "CheckLastAppointmentTask");
                JSONObject json = new JSONObject();
                json.put("target_id", otherUser.getUser().getId());
                jsonToSend = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.app.example/api/check_last_appointment", new JSONObject().put("data", json), true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonToSend;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                Log.d(TAG, result.toString());
            }

            // A null result, from a failed request or an exception in the background, gets the
            // try-later toast.
            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!result.optString("data").isEmpty()) {
                // Role 1 only views: it gets a toast when there is no appointment, or otherwise
                // the appointment view screen.
                if (myUser.getUser().getRole() == 1) {
                    if(result.optString("data").toLowerCase().contains("no result"))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_schedule), Toast.LENGTH_LONG).show();
                    }else {
                        Gson gson = new Gson();
                        AppointmentData appt = gson.fromJson(result.optString("data").toString(), AppointmentData.class);
                        Intent intent = new Intent(ConversationActivity.this, ViewAppointmentActivity.class);
                        intent.putExtra("appointment", appt);
                        startActivity(intent);
                    }
                } else {
                    // Other roles are offered to create an appointment in mode 2, with both users
                    // passed and isNew set. When one already exists it opens in the scheduler in
                    // mode 1.
                    if(result.optString("data").toLowerCase().contains("no result"))
                    {
                        new AlertDialog.Builder(ConversationActivity.this)
                                .setMessage(getString(R.string.want_to_create_appmt))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(ConversationActivity.this, ScheduleAppointmentActivity.class);
                                        intent.putExtra("employer", myUser.getUser());
                                        intent.putExtra("helper", otherUser.getUser());
                                        intent.putExtra("isNew", true);
                                        intent.putExtra("mode", 2);
                                        startActivity(intent);
                                    }

                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                })
                                .show();
                    }else {
                        Gson gson = new Gson();
                        AppointmentData appt = gson.fromJson(result.optString("data").toString(), AppointmentData.class);
                        Intent intent = new Intent(ConversationActivity.this, ScheduleAppointmentActivity.class);
                        intent.putExtra("appointment", appt);
                        intent.putExtra("mode", 1);
                        startActivity(intent);
                    }
                }
            } else if (!result.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends target_user_id wrapped in message_block inside data. Any non-empty data string counts
     * as success: a toast is shown and the screen closes.
     */
    class BlockUserTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonToSend = null;
            try {
                Log.d(TAG, "BlockUserTask");
                JSONObject json1 = new JSONObject();
                JSONObject json2 = new JSONObject();
                json2.put("target_user_id", otherUser.getUser().getId());
                json1.put("message_block", json2);
                Log.d(TAG, json1.toString());
                jsonToSend = HttpUtils.getJSONFromURL(getApplicationContext(), "https://prod-v2.app.example/api/block_user", new JSONObject().put("data", json1), true, "POST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonToSend;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                Log.d(TAG, result.toString());
            } else {
                Log.d(TAG, "null");
            }

            if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            } else if (!result.optString("data").isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.user_blocked), Toast.LENGTH_LONG).show();
                finish();
            } else if (!result.optString("network_error").isEmpty()) {
                Toast.makeText(getApplicationContext(), result.optString("network_error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends one text message from myUser to otherUser. The text is lowercased and checked against
     * a fixed substring list. On a match nothing is sent and null is returned, so the user sees
     * the same Failed toast as a network failure.
     */
    class SendMessageTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Matching is by substring on the lowercased text, so the spaced and unspaced forms are
         * both listed, and any letter case matches.
         */
        private String[] prohibitedWords = {"helperplace", "helpernet", "helperlibrary", "helperlib", "helperchoice",
                "helper place", "helper net", "helper library", "helper lib", "helper choice"};

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonToSend = null;
            try {
                //don't send the msg if it contains prohibited words
                String checkProhibitedMsg = params[0].toLowerCase();
                for(String word:prohibitedWords){
                    if(checkProhibitedMsg.contains(word)) {
                        return jsonToSend;
                    }
                }

                // The token and the message object are nested inside data, the same envelope as
                // the other JSON calls.
                JSONObject json = new JSONObject();
                json.put("token", myUser.getUser().getToken());
                JSONObject mes = new JSONObject();
                mes.put("sender_id", myUser.getUser().getId());
                mes.put("receiver_id", otherUser.getUser().getId());
                mes.put("content", params[0]);

                json.put("message", mes);
                jsonToSend = HttpUtils.getJSONFromURL(ConversationActivity.this, "https://prod-v2.app.example/api/messages", new JSONObject().put("data", json), false, "POST");
            } catch (JSONException e) {
                jsonToSend = null;
            }
            return jsonToSend;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // For the first message of a new conversation, only conversationID is taken, and the
            // details lookup then loads the whole history, including this message, instead of
            // adding it here. Otherwise the server echo is added and counted so that the next
            // fetch skips it.
            if (json != null && json.has("data")) {
                try {
                    json = json.getJSONObject("data");
                    if(conversationID == -1){
                        conversationID = json.getInt("conversation_id");
                        Log.d("conversation", "conversationID" + conversationID);
                        new GetConversationInfoByConversationIDTask().execute(conversationID);
                    }else {
                    Log.e("conversation", "send text: " + json.getString("content"));
                    adapter.addToStart(
                            new Message("" + json.getInt("id"), json.getString("content"), dateCorrect(json.getLong("milliseconds")), myUser), true);

                     messageSize++;}

                    // Utils.REFRESH_CONVERSATION is set to 1 after every successful send,
                    // including the first one. Parsing errors after that point are swallowed
                    // silently.
                    Utils.REFRESH_CONVERSATION = 1;
                } catch (Exception e) {

                }
            } else {
                Toast.makeText(ConversationActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Untitled confirmation popup with a transparent window background. Yes sends the avatar URL
     * through SendAvatarTask, and No clears isSendAvatar and closes the popup.
     */
    class IsSendToAgencyDialog extends Dialog{
        private String message;
        private Context context;

        public IsSendToAgencyDialog(final Context context, String message, final String avatarUrl) {
            super(context);
            this.context = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View root = View.inflate(context, R.layout.popup_confirmation_window,null);
            ((TextView)root.findViewById(R.id.window_info)).setText(message);
            root.findViewById(R.id.window_btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SendAvatarTask().execute(avatarUrl);
                    dismiss();
                }
            });
            root.findViewById(R.id.window_btn_no).setVisibility(View.VISIBLE);
            root.findViewById(R.id.window_btn_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    isSendAvatar = false;
                    Log.d(TAG, avatarUrl);
                }
            });

            setContentView(root);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Sends a photo message whose photo field is the given URL. The token and ids sit at the top
     * level rather than under data. isSendAvatar is set when the background work starts, so that
     * the history fetch after a new conversation sends refNo after loading.
     */
    class SendAvatarTask extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                isSendAvatar = true;
                String checkProhibitedMsg = params[0].toLowerCase();
                JSONObject jsonToSend = new JSONObject();
                jsonToSend.put("token", myUser.getUser().getToken());
                jsonToSend.put("sender_id", myUser.getUser().getId());
                jsonToSend.put("receiver_id", otherUser.getUser().getId());
                jsonToSend.put("photo", params[0]);
                Log.d(TAG, params[0]);
                json = HttpUtils.getJSONFromURL(ConversationActivity.this, "https://prod-v2.app.example/api/send_helper_photo_message", jsonToSend, false, "POST");

            } catch (JSONException e) {
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null && jsonObject.has("data")) {
                try {
                    JSONObject json = jsonObject.getJSONObject("data");

                    // New conversation: the refNo follow-up is left to GetFullConversationTask
                    // through isSendAvatar. Known conversation: the echo is shown with its photo,
                    // counted, and refNo is sent straight away.
                    if (conversationID == -1) {
                        conversationID = json.getInt("conversation_id");
                        Log.d("conversation", "conversationID" + conversationID);
                        new GetConversationInfoByConversationIDTask().execute(conversationID);
                    } else {
                        Log.e("conversation", "send text: " + json.getString("content"));
                        Message temp = new Message("" + json.getInt("id"), json.getString("content"), dateCorrect(json.getLong("milliseconds")), myUser);
                        temp.setImage(temp.new Image(json.getString("photo")));
                        adapter.addToStart(temp, true);
                        messageSize++;
                        isSendAvatar = false;
                        new SendMessageTask().execute(refNo);
                    }

                    Utils.REFRESH_CONVERSATION = 1;
                } catch (Exception e) {

                }
            } else {
                Toast.makeText(ConversationActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the picked file into a bitmap bounded by the screen size, with rotation handling,
     * writes it to a file and uploads it as multipart with the token and both ids. Any exception
     * returns null and leads to the Failed toast.
     */
    class SendImageTask extends AsyncTask<String, Void, JSONObject> {
        Bitmap bitmap;

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            Log.d("ConversationActivity", "------start uploading image-----");
            try {
                bitmap = Utils.filePathToRotatedBitmap(ConversationActivity.this, params[0], Utils.getScreenWidth(), Utils.getScreenHeight());
                Log.d("uploadFile", "------bitmap created------");
                File file = Utils.bitmapToFile(ConversationActivity.this, bitmap);
                Log.d("uploadFile", "------file created------");
                Map<String, Object> metaData = new HashMap<String, Object>();
                metaData.put("token", myUser.getUser().getToken());
                metaData.put("sender_id", myUser.getUser().getId() + "");
                metaData.put("receiver_id", otherUser.getUser().getId() + "");
                metaData.put("photo", file);
                json = HttpUtils.uploadFile(ConversationActivity.this, "https://prod-v2.app.example/uploads/upload_message_photo", metaData);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // The progress dialog shown in onActivityResult is dismissed first, whatever the
            // outcome.
            progressDialog.dismiss();
            if (json != null) {
                Log.d("conversation------" , "" + json.toString());
            } else {
                Log.d("conversation------" , "null");
            }
            if (json != null && json.has("data")) {
                try {
                    json = json.getJSONObject("data");

                    // As with text messages, a new conversation only records the id and lets the
                    // details lookup load the photo as part of the history.
                    if (conversationID == -1) {
                        conversationID = json.getInt("conversation_id");
                        Log.d("conversation", "conversationID" + conversationID);
                        new GetConversationInfoByConversationIDTask().execute(conversationID);
                    } else {
                        Log.e("conversation", "send photo: " + json.getString("photo"));
                        Message temp = new Message("" + json.getInt("id"), json.getString("content"), dateCorrect(json.getLong("milliseconds")), myUser);
                        temp.setImage(temp.new Image(json.getString("photo")));
                        adapter.addToStart(temp, true);
                        messageSize++;
                    }

                    Utils.REFRESH_CONVERSATION = 1;
                } catch (Exception e) {

                }
            } else {
                Log.e("Error", "Failed");
                Toast.makeText(ConversationActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * onPreExecute broadcasts remove_unread with the conversationID on the main thread before the
     * request starts. The background call posts the token to the conversation endpoint, and its
     * result is not used.
     */
    class ClearUnreadTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            Intent it = new Intent("com.oblenix.mamaherlpers.remove_unread");
            it.putExtra("conversationID", conversationID);
            LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(it);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonToSend = null;
            try {
                JSONObject json = new JSONObject();
                json.put("token", myUser.getUser().getToken());
                jsonToSend = HttpUtils.getJSONFromURL(ConversationActivity.this, ApiUrls.get_conversation_by_conversation_id(conversationID), new JSONObject().put("data", json), false, "POST");
            } catch (JSONException e) {
            }
            return jsonToSend;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversation, menu);
        if(otherUser.getUser().getIs_admin()==1){
            menu.findItem(R.id.action_view).setVisible(false);
            menu.findItem(R.id.help).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_view).setVisible(true);
            menu.findItem(R.id.help).setVisible(false);
        }

        // A role 1 peer of a role 0 user gets the info menu, which holds report and block.
        if (myUser.getUser().getRole() == 0 && otherUser.getUser().getRole() == 1) {
            menu.findItem(R.id.action_info).setVisible(true);
            menu.findItem(R.id.action_view).setVisible(false);
            menu.findItem(R.id.help).setVisible(false);
        }

        // Role 1 never sees schedule. Info is shown unless the peer is an admin, and view is shown
        // only for a non-admin role 0 peer.
        if (myUser.getUser().getRole() == 1) {
            menu.findItem(R.id.action_schedule).setVisible(false);
            menu.findItem(R.id.action_info).setVisible(true);
            menu.findItem(R.id.action_view).setVisible(false);
            menu.findItem(R.id.help).setVisible(false);
            if (otherUser.getUser().getRole() == 3) {
                menu.findItem(R.id.action_schedule).setVisible(false);
            }
            if (otherUser.getUser().getIs_admin() == 1) {
                menu.findItem(R.id.action_schedule).setVisible(false);
                menu.findItem(R.id.action_info).setVisible(false);
                menu.findItem(R.id.help).setVisible(false);
            }
            if (otherUser.getUser().getRole() == 0 && otherUser.getUser().getIs_admin() != 1) {
                menu.findItem(R.id.action_view).setVisible(true);
            }

        }
        // Role 0 never sees schedule. A role 3 peer gets info without view, and a non-admin role 1
        // peer gets view.
        if (myUser.getUser().getRole() == 0) {
            menu.findItem(R.id.action_schedule).setVisible(false);
            if (otherUser.getUser().getRole() == 3) {
                menu.findItem(R.id.action_view).setVisible(false);
                menu.findItem(R.id.action_info).setVisible(true);
            }
            if (otherUser.getUser().getRole() == 1 && otherUser.getUser().getIs_admin() != 1) {
                menu.findItem(R.id.action_view).setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_schedule) {
            new CheckLastAppointmentTask().execute();
        }
        if (item.getItemId() == R.id.action_info) {
            final PopupDialog popupDialog = new PopupDialog(ConversationActivity.this, true);
            popupDialog.layoutTitle.setVisibility(View.GONE);
            String[] options = getResources().getStringArray(R.array.message_see_hepler_options);
            for(String str : options){
                popupDialog.selectAdapter.add(new PopupDialogItem(str));
            }
            popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String menuTitle = popupDialog.selectAdapter.getItem(position).getTitle();
                    // Popup positions follow the string array order: 0 opens the report screen, 1
                    // asks to block, and any other position only dismisses.
                    if(position == 0){ //report
                        Intent reportintent = new Intent(ConversationActivity.this, ContentReportActivity.class);
                        reportintent.putExtra("key", getString(R.string.confirm_report_user,otherUser.getUser().getUsername()));
                        reportintent.putExtra("related_res_id", otherUser.getUser().getId());
                        reportintent.putExtra("content_type", ContentReportActivity.REPORT_USER_MESSAGE);
                        startActivity(reportintent);
                    } else if (position == 1) {    //block
                        new AlertDialog.Builder(ConversationActivity.this)
                                .setMessage(getString(R.string.want_to_block))
                                .setPositiveButton(getString(R.string.block_this_user), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        new BlockUserTask().execute();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    }
                    popupDialog.dismiss();
                }
            });
            popupDialog.show();
        }

        if (item.getItemId() == R.id.action_view) {
            // The screen depends on the peer's role: 3 opens the profile with agency_id, 0 opens
            // the job item view and 1 opens the profile. Any other role returns false without
            // navigating. All of them get user_id and from_conversation.
            Intent intent = null;
            if (otherUser.getUser().getRole() == 3) {
                intent = new Intent(this, ViewForeignProfileActivity.class);
                intent.putExtra("agency_id", otherUser.getUser().getId());
            } else if (otherUser.getUser().getRole() == 0) {
                intent = new Intent(this, ViewForeignJobItemActivity.class);    //view employer's post
            } else if (otherUser.getUser().getRole() == 1) {
                intent = new Intent(this, ViewForeignProfileActivity.class);    //view helper's profile
            } else {
                return false;
            }
            intent.putExtra("user_id", otherUser.getUser().getId());
            intent.putExtra("from_conversation", true);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.help) {
            // The peer's string id is compared with "1" and "2" to pick the service dialog type;
            // any other id does nothing.
            if (otherUser.getId().equals("1")) {
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.WhatsApp);
            } else if (otherUser.getId().equals("2")) {
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
            }
        }
        return false;


    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    @Override
    protected void onDestroy() {
        // Removes the receiver registered by registerBroadcastReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Listens for receive_msg local broadcasts. Only those whose conversationID matches and whose
     * username differs from myUser's are shown, because the user's own messages already come from
     * the send echo. Type 0 adds text and type 1 adds an image, and each increments messageSize so
     * that a refetch does not add them twice. Such messages use otherUser's id as message id and
     * the current time.
     */
    private void registerBroadcastReceiver() {
        Log.d("conversation", "Register broadcast from Conversation");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("conversationID", -1) == conversationID) {
                    Log.d("conversation", "adapter: " + adapter.toString());
                    Log.d("conversation", "username: " + intent.getStringExtra("username"));
                    Log.d("conversation", "msg: " + intent.getStringExtra("content"));
                    if (!myUser.getUser().getUsername().equals(intent.getStringExtra("username"))) {
                        if (intent.getIntExtra("type", 0) == 0) {
                            messageSize++;
                            Log.e("conversation", "recieved text: " + intent.getStringExtra("content"));
                            adapter.addToStart(
                                    new Message(otherUser.getId(), intent.getStringExtra("content"), new Date(), otherUser), true);
                        } else if (intent.getIntExtra("type", 0) == 1) {
                            messageSize++;
                            Message temp = new Message(otherUser.getId(), intent.getStringExtra("content"), new Date(), otherUser);
                            temp.setImage(temp.new Image(intent.getStringExtra("photo")));
                            adapter.addToStart(temp, true);
                            Log.e("conversation", "recieved photo: " + intent.getStringExtra("photo"));
                        }
                    } else {
                        Log.d("conversation", "from self");
                    }
                } else {
                    Log.e("conversation", "sth wrong: getId: " + intent.getIntExtra("conversationID", -1) + ", thisId: " + conversationID);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver), new IntentFilter("com.oblenix.mamaherlpers.receive_msg"));
    }

    /**
     * Adds a fixed 360000 ms, that is 6 minutes, to the server's milliseconds before display.
     * Example: 1000 becomes 361000. It is applied to every message from the history and to send
     * echoes, but not to broadcast messages.
     */
    private Date dateCorrect(long gmtTime)
    {
        return new Date(gmtTime + 1000 * 60 * 6 );
    }

    /*============================instance classes==============================*/

    public class Author implements IUser {
        /**
         * The numeric user id as a string, for example 42 becomes "42". The adapter compares it
         * with myUser's id to place each message on its side.
         */
        private String id;
        private String name;
        private User user;
        private String avatar;

        /**
         * Copies the id, username and avatar at construction. setUser later replaces only user, so
         * getId, getName and getAvatar keep the old values.
         */
        public Author(User user) {
            this.user = user;
            this.id = user.getId() + "";
            this.name = user.getUsername();
            this.avatar = user.getAvatar();
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return avatar;
        }

    }

    /**
     * ChatKit message holding text, time, author and an optional image. getImageUrl returns null
     * when no image was set, and the click and selection handlers use that to tell image messages
     * from text ones.
     */
    public class Message implements IMessage, MessageContentType.Image {
        private String id;
        private String text;
        private Date createdAt;
        private Author author;
        private Image image;

        public Message(String id, String text, Date createdAt, Author author) {
            this.id = id;
            this.text = text;
            this.createdAt = createdAt;
            this.author = author;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public Author getUser() {
            return author;
        }

        @Override
        public Date getCreatedAt() {
            return createdAt;
        }

        @Override
        public String getImageUrl() {
            return image == null ? null : image.url;
        }

        public void setImage(Image image) {
            this.image = image;
        }

        /**
         * Inner class of Message, so instances are created as temp.new Image(url) from an existing
         * message.
         */
        public class Image {

            private String url;

            public Image(String url) {
                this.url = url;
            }
        }
    }


}
