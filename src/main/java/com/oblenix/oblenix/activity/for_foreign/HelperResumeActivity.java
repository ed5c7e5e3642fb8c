/*
 * Shows and edits the signed-in helper's resume. It loads the user and the ForeignProfile from
 * shared preferences, fills the screen from them, and fetches the profile from the server only
 * when none is cached. Changes leave the screen through field editors started for a result, the
 * publish switch and save button, and the photo/video menu. Each of these ends in an AsyncTask
 * that sends one request and, on success, writes the returned JSON back to the "user" or "profile"
 * preference. Those preferences act as the shared source: onResume, onActivityResult and the
 * update task reload userProfile from them, and initProfileUI redraws every profile-dependent view
 * from that field. One progressDialog field is shared by all tasks; it is shown before each task
 * runs, either by the caller or by the task's onPreExecute, and dismissed in onPostExecute.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.VideoCompressor;
import com.oblenix.oblenix.activity.ImageViewerActivity;
import com.oblenix.oblenix.activity.PlayVideoActivity;
import com.oblenix.oblenix.activity.UpdateChipsActivity;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.activity.WelcomeActivity;
import com.oblenix.oblenix.activity.WorkExperiencesActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.PopupDialogItem;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SelectImageUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.UriPathUtil;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs on the main thread except for the inner tasks' doInBackground bodies; three of those bodies
 * also assign user or userProfile off the main thread.
 */
public class HelperResumeActivity extends AppCompatActivity {

    private CircleImageView mAvatar;
    private ImageView mEditAvatar;
    private ImageView mEditVideo;
    private TextView needHelp;
    private TextView username;
    private SwitchCompat isPublish;
    private CardView mBtnVerifyAcc;
    private CardView mBtnBasicInfo;
    private CardView mBtnFamilyBG;
    private CardView mBtnSkills;
    private CardView mBtnWorkExp;
    private CardView mBtnEduAndCert;
    private TextView text_self_intro;
    private TextView noJobText;
    private TextView jobWordText;
    private Button mBtnSave;
    private CardView mSelfIntro;
    /**
     * Completion ticks for the resume cards. initProfileUI shows each tick only when its section
     * has data: tick01 self-intro, tick02 verification, tick03 basic info, tick04 spouse name,
     * tick05 skill tags and tick06 work experience.
     */
    private ImageView tick01;
    private ImageView tick02;
    private ImageView tick03;
    private ImageView tick04;
    private ImageView tick05;
    private ImageView tick06;

    /**
     * Signed-in user read from the "user" preference. Its avatar gates publishing and its token
     * goes into requests. Several tasks replace it by re-parsing that preference.
     */
    User user;
    /**
     * Null until GetUserProfileTask succeeds when nothing is cached. initProfileUI and
     * updatePhotoOrVideo only touch it after a null check. It is reloaded from the "profile"
     * preference on resume and after each OK activity result.
     */
    ForeignProfile userProfile;
    /**
     * Key/value pair for the publish flag. The switch listener sets it and ConfirmationDialog's
     * yes button reads it later, so the dialog sends whatever value the switch stored last.
     */
    String[] params = new String[2];


    /**
     * Upper bound in megabytes for the compressed video. UploadVideoTask multiplies it by 1024 *
     * 1024, which gives 67,108,864 bytes and still fits in an int.
     */
    public static final int MAX_VID_MB_SIZE = 64;
    /**
     * Permission request codes, matched in onRequestPermissionsResult; each must differ from the
     * others so the right picker or camera call runs after a grant.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE_VIDEO = 1002;
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;
    /**
     * Activity result codes. PICK_IMAGE, TAKE_PHOTO and PICK_VIDEO lead to uploads, while
     * REQUEST_SELF_INTRO and REQUEST_SKILL_TAGS lead to profile updates in onActivityResult.
     */
    public static final int PICK_IMAGE = 1;
    public static final int TAKE_PHOTO = 2;
    public static final int PICK_VIDEO = 12;
    private static final int REQUEST_SELF_INTRO = 3;
    private static final int REQUEST_SKILL_TAGS = 4;
    private static final int REQUEST_NATIONALITY = 5;
    private static final int REQUEST_LAST_NAME = 6;
    private static final int REQUEST_FIRST_NAME = 7;
    private static final int REQUEST_DISTRICT = 8;
    private static final int REQUEST_PHONE = 9;
    private static final int REQUEST_WHATSAPP = 10;
    private static final int REQUEST_JOB_LOCATION = 11;
    private static final int REQUEST_VERIFY_PHONE = 100;
    private static final String TAG = HelperResumeActivity.class.getSimpleName();

    /**
     * Output path returned by SelectImageUtils.takePhoto and kept until the camera returns. It
     * goes through onSaveInstanceState and onCreate because the activity can be recreated while
     * the camera app is in front.
     */
    private String mTmpFilename;
    /**
     * Shared by every task and by onActivityResult. UpdateUserProfileTask dismisses any showing
     * dialog before it creates its own, and the upload tasks reuse the one created by the caller.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else, so a TAKE_PHOTO result delivered to a recreated activity
        // still finds the file the camera wrote.
        if (savedInstanceState != null) {
            mTmpFilename = savedInstanceState.getString("tmp_filename");
        }
        setContentView(R.layout.activity_helper_resume);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.edit_resume);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        // The toolbar's own TextView shows the title, so the action bar's built-in title is hidden
        // to avoid showing it twice.
        ab.setDisplayShowTitleEnabled(false);

        // retrieve data from sharedPreference
        userProfile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        // Both objects load before initUI, which calls user.getUsername() and user.getAvatar()
        // without a null check, so this screen needs a stored user.
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        // init view
        initUI();
        // initProfileUI leaves the views alone while userProfile is null. In that case
        // GetUserProfileTask calls it again once the profile arrives.
        initProfileUI();

        // The server fetch runs only when no profile is cached. A cached profile is refreshed from
        // preferences in onResume, not from the server.
        if (userProfile == null) {
            // get current user profile
            new GetUserProfileTask().execute();
        }
    }

    /**
     * Binds every view and wires the listeners that do not depend on the profile.
     * Profile-dependent text, ticks and card listeners are set in initProfileUI, which can run
     * many times.
     */
    private void initUI() {
        mAvatar = (CircleImageView) findViewById(R.id.avatar);
        mEditAvatar = (ImageView) findViewById(R.id.btn_edit_avatar);
        mEditVideo = (ImageView) findViewById(R.id.btn_video);
        needHelp = (TextView) findViewById(R.id.need_help);
        username = (TextView) findViewById(R.id.username);
        isPublish = (SwitchCompat) findViewById(R.id.is_publish);
        text_self_intro = (TextView) findViewById(R.id.text_self_intro);
        mBtnVerifyAcc = (CardView) findViewById(R.id.btn_verify_acc);
        mBtnBasicInfo = (CardView) findViewById(R.id.btn_basic_info);
        mBtnFamilyBG = (CardView) findViewById(R.id.btn_family_bg);
        mBtnSkills = (CardView) findViewById(R.id.btn_skills);
        mBtnWorkExp = (CardView) findViewById(R.id.btn_work_exp);
        mBtnEduAndCert = (CardView) findViewById(R.id.btn_edu_and_cert);
        noJobText = (TextView) findViewById(R.id.no_jobs);
        jobWordText = (TextView) findViewById(R.id.space_job_text);
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mSelfIntro = (CardView) findViewById(R.id.self_introduction);
        tick01 = (ImageView) findViewById(R.id.tick_01);
        tick02 = (ImageView) findViewById(R.id.tick_02);
        tick03 = (ImageView) findViewById(R.id.tick_03);
        tick04 = (ImageView) findViewById(R.id.tick_04);
        tick05 = (ImageView) findViewById(R.id.tick_05);
        tick06 = (ImageView) findViewById(R.id.tick_06);

        // The "@" prefix is added here, so the stored username is kept without it.
        username.setText("@" + user.getUsername());
        // load avatar
        Picasso.with(this).load(user.getAvatar() == null ? "null" : user.getAvatar()).error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar)
                .resize((int) Utils.convertDpToPixel(160, this), (int) Utils.convertDpToPixel(160, this)).centerCrop().into(mAvatar);

        // The avatar, the pencil icon and the video icon all lead to the same gate in
        // updatePhotoOrVideo.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePhotoOrVideo();
            }
        });

        mEditAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePhotoOrVideo();
            }
        });

        mEditVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePhotoOrVideo();
            }
        });

        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the shared customer-service dialog in its in-app message mode.
                Utils.showCustomerServiceDialog(HelperResumeActivity.this, Utils.CustomerServiceType.InAppMessage);
            }
        });

        // Save sends only the publish flag. With the switch on, it sends "1" when the avatar is
        // set and profileValidForPublish reports nothing missing; otherwise it lists the gaps and
        // turns the switch off. With the switch off, it sends "0".
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isLookingForEmployer = isPublish.isChecked();

                // When initProfileUI has attached its switch listener, turning the switch off in
                // the else branch below fires that listener, which sends "0" as its own request.
                if (isLookingForEmployer) {
                    // Worked case: with the avatar set and every field filled, !(false || false)
                    // is true and "1" is sent. An empty avatar alone gives !(true || ...), which
                    // is false, so the missing-field alert appears instead.
                    if (!(isEmpty(user.getAvatar()) || profileValidForPublish())) {
                        new UpdateUserProfileTask().execute("is_looking_for_employer", "1");
                    } else {
                        // alert for user
                        printMissingFieldAlert();
                        // publish button off
                        isPublish.setChecked(false);
                    }
                } else {
                    new UpdateUserProfileTask().execute("is_looking_for_employer", "0");
                }
            }
        });
    }

    /**
     * Does nothing while user or userProfile is null. When the profile's video URL and the user's
     * avatar are both null (not merely empty), a warning dialog opens first and its yes button
     * opens the menu; otherwise the menu opens directly.
     */
    private void updatePhotoOrVideo() {
        // check profile pic and video
        if (userProfile != null && user != null) {
            if (userProfile.getVideo_url() == null && user.getAvatar() == null) {
                ConfirmationDialog dialog = new ConfirmationDialog(this, getString(R.string.warning), getString(R.string.upload_photo_warning), true);
                dialog.show();
            } else {
                showSelectPhotoDialog();
            }
        }
    }

    /**
     * Redraws everything that depends on userProfile and re-creates the card and switch listeners
     * on each call, so calling it after any profile change keeps the screen current. With a null
     * profile it changes nothing.
     */
    private void initProfileUI() {
        if (userProfile != null) {
            // The pencil and the video icon are mutually exclusive: a non-empty video URL shows
            // the video icon, and a null or empty one shows the pencil.
            if (userProfile.getVideo_url() != null && !userProfile.getVideo_url().isEmpty()) {
                mEditAvatar.setVisibility(View.GONE);
                mEditVideo.setVisibility(View.VISIBLE);
            } else {
                mEditAvatar.setVisibility(View.VISIBLE);
                mEditVideo.setVisibility(View.GONE);
            }
            // A null intro keeps whatever text the view already holds, either the layout default
            // or the last value shown.
            text_self_intro.setText(userProfile.getSelf_introduction() != null ? userProfile.getSelf_introduction() : text_self_intro.getText());

            mSelfIntro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HelperResumeActivity.this, UpdateTextActivity.class);
                    intent.putExtra("key", getString(R.string.self_intro));
                    // The editor receives the current text, or "" when there is none. Its answer
                    // returns as REQUEST_SELF_INTRO with the edited text in the "value" extra.
                    intent.putExtra("value", userProfile.getSelf_introduction() != null ? userProfile.getSelf_introduction() : "");
                    startActivityForResult(intent, REQUEST_SELF_INTRO);
                }
            });

            // Worked case: a list of 3 entries shows "3" with the plural word and exactly 1 uses
            // the singular string. A null list shows "0" with the plural word.
            noJobText.setText(userProfile.getWork_experiences() == null ? "0" : "" + userProfile.getWork_experiences().size());
            if (userProfile.getWork_experiences() != null && userProfile.getWork_experiences().size() == 1) {
                jobWordText.setText(getString(R.string.space_job_signle));
            } else {
                jobWordText.setText(getString(R.string.space_jobs));
            }

            // publish button set current state
            isPublish.setOnCheckedChangeListener(null);
            // The listener was cleared just before, so restoring the server's state here sends no
            // request. The listener is attached again further down.
            isPublish.setChecked(userProfile.getIs_looking_for_employer() != null && userProfile.getIs_looking_for_employer() == 1);

            mBtnVerifyAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HelperResumeActivity.this, VerifyAccountStartActivity.class);
                    startActivity(intent);
                }
            });

            mBtnBasicInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HelperResumeActivity.this, EditBasicInfoActivity.class);
                    // These editors are started without a result. This screen picks up their
                    // changes only through the reload from the "profile" preference in onResume.
                    intent.putExtra("profile", userProfile);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }
            });

            mBtnFamilyBG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HelperResumeActivity.this, EditFamilyBGActivity.class);
                    intent.putExtra("profile", userProfile);
                    startActivity(intent);
                }
            });

            mBtnSkills.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HelperResumeActivity.this, UpdateChipsActivity.class);
                    intent.putExtra("key", getString(R.string.skill_tags));
                    // The tags go out as they are stored; the answer returns as REQUEST_SKILL_TAGS
                    // with the new tags in the "data" extra.
                    intent.putExtra("value", userProfile.getSkill_tags());
                    intent.putExtra("type", UpdateChipsActivity.SKILL);
                    startActivityForResult(intent, REQUEST_SKILL_TAGS);
                }
            });

            mBtnWorkExp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HelperResumeActivity.this, WorkExperiencesActivity.class);
                    intent.putExtra("profile", userProfile);
                    // The flag lets the work-experience screen open in edit mode for the helper's
                    // own profile.
                    intent.putExtra("isEditable", true);
                    startActivity(intent);
                }
            });

            mBtnEduAndCert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // Switching on stores "1" in params. If the avatar and every required field are
            // present, a confirmation dialog opens whose yes button sends params. Cancelling that
            // dialog turns the switch off, which re-enters this listener with "0" and sends it.
            // Missing data shows the gap list and turns the switch off, which also re-enters with
            // "0".
            isPublish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // params is a field rather than a local because the confirmation dialog
                    // created below reads it only when its yes button is pressed.
                    params = new String[]{"is_looking_for_employer", isChecked ? "1" : "0"};
                    boolean isLookingForEmployer = isChecked;

                    // update is_looking_for_employer param
                    if (isLookingForEmployer) {
                        if (!(isEmpty(user.getAvatar()) || profileValidForPublish())) {
                            //show dialog for requesting confirmation
                            ConfirmationDialog dialog = new ConfirmationDialog(HelperResumeActivity.this,
                                    getString(R.string.warning), getString(R.string.publish_profile_warning), false);
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    isPublish.setChecked(false);
                                }
                            });
                            dialog.show();
                        } else {
                            // alert for user
                            printMissingFieldAlert();
                            // publish button off
                            isPublish.setChecked(false);
                        }
                    } else {
                        new UpdateUserProfileTask().execute(params);
                    }
                }
            });

            // The self-intro tick needs a non-null, non-empty intro.
            if ((userProfile.getSelf_introduction() != null) && !(userProfile.getSelf_introduction().isEmpty())) {
                tick01.setVisibility(View.VISIBLE);
            } else {
                tick01.setVisibility(View.GONE);
            }
            // Any positive verification status counts as done; zero or a negative value hides the
            // tick.
            if (userProfile.getVerification_status() > 0) {
                tick02.setVisibility(View.VISIBLE);
            } else {
                tick02.setVisibility(View.GONE);
            }

            // The basic-info tick needs eight fields to be non-empty: gender, nationality,
            // religion, education level, marital status, type of jobs, job capacity and birthday.
            if (!(userProfile.getGender() == null || isEmpty(userProfile.getGender()) || userProfile.getNationality() == null || isEmpty(userProfile.getNationality())
                    || userProfile.getReligion() == null || isEmpty(userProfile.getReligion()) || userProfile.getEdu_level() == null || isEmpty(userProfile.getEdu_level())
                    || userProfile.getMarital_status() == null || isEmpty(userProfile.getMarital_status()) || userProfile.getType_of_jobs() == null || isEmpty(userProfile.getType_of_jobs())
                    || userProfile.getJob_capacity() == null || isEmpty(userProfile.getJob_capacity()) || userProfile.getBirthday() == null || isEmpty(userProfile.getBirthday()))) {
                tick03.setVisibility(View.VISIBLE);
            } else {
                tick03.setVisibility(View.GONE);
            }

            // The family-background section counts as filled as soon as a spouse name is present.
            if ((userProfile.getSpouse_name() != null ) && !(userProfile.getSpouse_name().isEmpty())) {
                tick04.setVisibility(View.VISIBLE);
            } else {
                tick04.setVisibility(View.GONE);
            }
            // An empty skill-tag string hides the tick just as null does.
            if ((userProfile.getSkill_tags() != null) && !(userProfile.getSkill_tags().isEmpty())) {
                tick05.setVisibility(View.VISIBLE);
            } else {
                tick05.setVisibility(View.GONE);
            }
            // The work-experience tick needs at least one entry.
            if ((userProfile.getWork_experiences() != null) && (userProfile.getWork_experiences().size() > 0)) {
                tick06.setVisibility(View.VISIBLE);
            } else {
                tick06.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the cached profile each time the screen returns, for example from the basic-info
        // or work-experience editors, and redraws it. onResume also runs right after onCreate, so
        // the first draw happens twice.
        userProfile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        initProfileUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output path; a null path is saved and restored as null.
        outState.putString("tmp_filename", mTmpFilename);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Logout removes the "user" and "profile" preferences before leaving, so the next
                // screen finds no signed-in user.
                new AlertDialog.Builder(this).setMessage(getString(R.string.want_to_logout)).setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // remove shared preference
                        SharedPreferencesUtils.removePref(HelperResumeActivity.this, "user");
                        SharedPreferencesUtils.removePref(HelperResumeActivity.this, "profile");
                        // goto home page
                        Intent intent = new Intent(HelperResumeActivity.this, WelcomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of
                        // its task, so back cannot return to the resume.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
                break;
            // Also reachable through onSupportNavigateUp; both paths go back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Items 0 to 2 are always take photo, choose photo and upload video. "View video" and "view
     * profile pic" are appended only when present, so their positions shift: with a video only, 3
     * is the video; with a photo only, 3 is the photo; with both, 3 is the video and 4 is the
     * photo. The click handler decodes the position with the flags captured here.
     */
    private void showSelectPhotoDialog() {
        final PopupDialog popupDialog = new PopupDialog(this, true);
        popupDialog.layoutTitle.setVisibility(View.GONE);
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.upload_video)));

        boolean isVideo = false;
        boolean isPhoto = false;

        // A video counts only when its URL is non-null and non-empty, which is stricter than the
        // null-only check in updatePhotoOrVideo.
        if (userProfile != null && userProfile.getVideo_url() != null && !userProfile.getVideo_url().isEmpty()) {
            popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.view_video)));
            isVideo = true;
        }
        if (user != null && user.getAvatar() != null && !user.getAvatar().isEmpty()) {
            popupDialog.selectAdapter.add((new PopupDialogItem(getString(R.string.view_profile_pic))));
            isPhoto = true;
        }
        // Copied into final locals so the anonymous click listener can read them.
        final boolean isV = isVideo;
        final boolean isP = isPhoto;

        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The menu closes on every selection, before any permission check or new screen.
                popupDialog.dismiss();
                if (i == 0) { // 拍照
                    // When a permission is missing, checkTakePhotoPermissions requests it and
                    // returns false. The photo is then taken from onRequestPermissionsResult once
                    // the request is granted.
                    if (checkTakePhotoPermissions()) {
                        mTmpFilename = SelectImageUtils.takePhoto(HelperResumeActivity.this, TAKE_PHOTO);
                    }
                } else if (i == 1) { // 从相册挑照片
                    // Below API 23, permissions are granted at install, so the picker opens
                    // directly.
                    if (Build.VERSION.SDK_INT < 23) {
                        SelectImageUtils.pickImage(HelperResumeActivity.this, PICK_IMAGE);
                    } else {
                        // If the permission check returns false, the picker opens later from
                        // onRequestPermissionsResult when this image request code comes back
                        // granted.
                        if (Utils.checkHasPermission(HelperResumeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE)) {
                            SelectImageUtils.pickImage(HelperResumeActivity.this, PICK_IMAGE);
                        }
                    }
                } else if (i == 2) { // 从相册挑视频
                    if (Build.VERSION.SDK_INT < 23) {
                        SelectImageUtils.pickVideo(HelperResumeActivity.this, PICK_VIDEO);
                    } else {
                        // Uses its own request code so that a later grant opens the video picker
                        // rather than the image picker.
                        if (Utils.checkHasPermission(HelperResumeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE_VIDEO)) {
                            SelectImageUtils.pickVideo(HelperResumeActivity.this, PICK_VIDEO);
                        }
                    }
                } else if (isV && i == 3) { // view video
                    // Position 3 is the video whenever a video exists, whether or not a photo is
                    // also present.
                    Intent intent = new Intent(HelperResumeActivity.this, PlayVideoActivity.class);
                    intent.putExtra("url", userProfile.getVideo_url());
                    startActivity(intent);
                } else if (isP && !isV && i == 3) {
                    // enlarge photo
                    String userJson = SharedPreferencesUtils.getStringPref(HelperResumeActivity.this, "user");
                    // Re-parses the stored user so the viewer gets the latest saved avatar URL.
                    user = new Gson().fromJson(userJson, User.class);
                    Intent intent = new Intent(HelperResumeActivity.this, ImageViewerActivity.class);
                    intent.putExtra("file_path", user.getAvatar());
                    // Width and height are both set to the screen width, which asks the viewer for
                    // a square image.
                    intent.putExtra("img_width", Utils.getScreenWidth());
                    intent.putExtra("img_height", Utils.getScreenWidth());
                    startActivity(intent);

                } else if (isP && isV && i == 4) {
                    // enlarge photo
                    String userJson = SharedPreferencesUtils.getStringPref(HelperResumeActivity.this, "user");
                    // Same as the photo-only branch, but reached at position 4 because the video
                    // item sits at position 3.
                    user = new Gson().fromJson(userJson, User.class);
                    Intent intent = new Intent(HelperResumeActivity.this, ImageViewerActivity.class);
                    intent.putExtra("file_path", user.getAvatar());
                    intent.putExtra("img_width", Utils.getScreenWidth());
                    intent.putExtra("img_height", Utils.getScreenWidth());
                    startActivity(intent);
                }
            }
        });

        popupDialog.show();
    }

    // 检查并获取拍照权限
    private boolean checkTakePhotoPermissions() {
        // Returns true only when both storage-write and camera are granted, and always below API
        // 23. Otherwise it requests exactly the missing permissions under
        // PERMISSION_REQUEST_TAKE_PHOTO and returns false, leaving the photo to
        // onRequestPermissionsResult.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasWriteExtralStoragePermission = false;
            boolean hasCameraPermission = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasWriteExtralStoragePermission = true;
            } else {
                hasWriteExtralStoragePermission = false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                hasCameraPermission = true;
            } else {
                hasCameraPermission = false;
            }
            // Worked case: with storage granted and camera denied, only CAMERA is requested. With
            // neither granted, both are requested in a single prompt.
            if (hasWriteExtralStoragePermission) {
                if (hasCameraPermission) {
                    return true;
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_TAKE_PHOTO);
                    hasPermission = false;
                }
            } else {
                if (hasCameraPermission) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_TAKE_PHOTO);
                    hasPermission = false;
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_TAKE_PHOTO);
                    hasPermission = false;
                }
            }
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission was requested for the image picker, so only grantResults[0] matters.
        // An empty array, as from an interrupted request, is treated as a denial.
        if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SelectImageUtils.pickImage(this, PICK_IMAGE);
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE_VIDEO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SelectImageUtils.pickVideo(HelperResumeActivity.this, HelperResumeActivity.PICK_VIDEO);
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_TAKE_PHOTO) {
            // An empty result array in this branch does nothing: no toast and no camera.
            if (grantResults.length > 0) {
                // a denied permission is -1, so any denial makes the sum negative
                int grantSum = 0;
                for (int i : grantResults) {
                    grantSum += i;
                }
                // Worked case: results {0, -1} sum to -1 and show the toast, while {0} or {0, 0}
                // sum to 0 and open the camera.
                if (grantSum < 0) {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                } else {
                    // Replaces mTmpFilename so the TAKE_PHOTO result reads the file that was just
                    // requested.
                    mTmpFilename = SelectImageUtils.takePhoto(this, TAKE_PHOTO);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, including the profile reload at the
        // end.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                // Turns the content URI into a file path because UploadAvatarTask decodes the
                // image by path.
                String path = UriPathUtil.getPath(this, data.getData());
                String[] params = {path};

                // show pop up processing dialog
                if (progressDialog == null) {
                    // Reuses the shared dialog when one exists and only changes its message. It
                    // must be showing before the upload, because UploadAvatarTask.onPostExecute
                    // dismisses it without a null check.
                    progressDialog = new ProgressDialog(HelperResumeActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                } else {
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();

                // upload avatar
                new UploadAvatarTask().execute(params);
            } else if (requestCode == PICK_VIDEO) {
                // The path goes to UploadVideoTask, which compresses the video and then uploads
                // it. That task rewrites this dialog's message with progress and then with the
                // upload text.
                String path = UriPathUtil.getPath(this, data.getData());
                String[] params = {path};

                // show pop up processing dialog
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(HelperResumeActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.compressing_video));
                } else {
                    progressDialog.setMessage(getString(R.string.compressing_video));
                }
                progressDialog.show();
                Log.d(TAG, "path: " + path);
                // upload video
                new UploadVideoTask().execute(params);
            } else if (requestCode == TAKE_PHOTO) {
                // The camera wrote to the path chosen by takePhoto, not to the returned intent, so
                // the saved mTmpFilename is uploaded.
                String path = mTmpFilename;
                String[] params = {path};

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(HelperResumeActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                } else {
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();
                new UploadAvatarTask().execute(params);
            } else if (requestCode == REQUEST_SELF_INTRO) {
                // The edited text is shown at once and then sent. The task's success handler later
                // replaces userProfile and the preference with the server's copy.
                String[] params = {"self_introduction", data.getStringExtra("value")};
                // Reached only through the intro card listener, which initProfileUI sets while a
                // profile is loaded.
                userProfile.setSelf_introduction(data.getStringExtra("value"));
                text_self_intro.setText(userProfile.getSelf_introduction() != null ? userProfile.getSelf_introduction() : text_self_intro.getText());
                new UpdateUserProfileTask().execute(params);
            } else if (requestCode == REQUEST_SKILL_TAGS) {
                // The tags come back in the "data" extra and are sent as skill_tags; the tick and
                // text update when the task's response is drawn by initProfileUI.
                String[] params = {"skill_tags", data.getStringExtra("data")};
                new UpdateUserProfileTask().execute(params);
            }
            // Runs right after the tasks start, so it loads the preference as it stood before
            // their responses. Each task's onPostExecute later writes the updated profile.
            userProfile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        }
    }

    /**
     * Resizes and rotates the chosen image to screen size, writes it to a file and uploads it with
     * the stored token. Any failure in the background returns null, and then "try again later" is
     * shown after the dialog is dismissed.
     */
    class UploadAvatarTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Kept from doInBackground so onPostExecute can show the local image as Picasso's
         * placeholder while the uploaded URL loads.
         */
        Bitmap bitmap;

        @Override
        protected JSONObject doInBackground(String... strings) {
            Log.d("uploadAvatar", "------start upload file------");
            JSONObject object = null;
            try {
                // compress image, save to file as user avatar
                bitmap = Utils.filePathToRotatedBitmap(HelperResumeActivity.this, strings[0], Utils.getScreenWidth(), Utils.getScreenHeight());
                Log.d("uploadFile", "------bitmap created------");
                // The rotated, screen-sized bitmap is written to a new file, and that file is
                // uploaded rather than the original pick.
                File file = Utils.bitmapToFile(HelperResumeActivity.this, bitmap);
                Log.d("uploadFile", "------file created------");

                // get current user
                String userJson = SharedPreferencesUtils.getStringPref(HelperResumeActivity.this, "user");
                // The token comes from the stored user on the background thread; this also
                // replaces the activity's user field.
                user = new Gson().fromJson(userJson, User.class);

                // upload
                Map<String, Object> metaData = new HashMap<>();
                // Multipart fields: the file under "avatar" and the token under "token".
                metaData.put("avatar", file);
                metaData.put("token", user.getToken());
                // The result goes to onPostExecute, which checks for the "data", "error" and
                // "network_error" keys in that order.
                object = HttpUtils.uploadFile(HelperResumeActivity.this, "https://prod.helper-api.example/uploads/upload_avatar", metaData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Dismissed before any outcome is reported, so a toast never sits behind the progress
            // dialog.
            progressDialog.dismiss();
            if (jsonObject != null) {
                if (jsonObject.optJSONObject("data") != null) {
                    Log.d("UploadAvatar", "upload avatar success");
                    // The response's data object becomes the new user. The token from the
                    // previously stored user is copied in before saving, so the saved user keeps
                    // the stored token.
                    user = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), User.class);
                    // user shared preference update
                    String userJson = SharedPreferencesUtils.getStringPref(HelperResumeActivity.this, "user");
                    User oldUser = new Gson().fromJson(userJson, User.class);
                    user.setToken(oldUser.getToken());  //re-config token
                    SharedPreferencesUtils.saveStringPref(HelperResumeActivity.this, "user", new Gson().toJson(user));
                    Log.d("SharedPreferences", "Updated User Information");

                    // The local bitmap fills the avatar until the remote image loads, so the view
                    // does not flash back to the default picture.
                    Drawable placeholderDrawable = new BitmapDrawable(getResources(), bitmap);

                    // update user avatar
                    Picasso.with(HelperResumeActivity.this).load(user.getAvatar() == null ? "null" : user.getAvatar()).error(R.drawable.default_avatar)
                            .resize((int) Utils.convertDpToPixel(160, HelperResumeActivity.this), (int) Utils.convertDpToPixel(160, HelperResumeActivity.this)).centerCrop().placeholder(placeholderDrawable).into(mAvatar);

                    // notify other screens of the new avatar
                    Intent updateAvatar = new Intent("avatar_update");
                    // A local broadcast with action "avatar_update" and the new URL lets other
                    // screens in this process refresh. It is sent only after a successful upload.
                    updateAvatar.putExtra("avatar", user.getAvatar());
                    LocalBroadcastManager.getInstance(HelperResumeActivity.this).sendBroadcast(updateAvatar);

                } else if (!jsonObject.optString("error").isEmpty()) {
                    Toast.makeText(HelperResumeActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (!jsonObject.optString("network_error").isEmpty()) {
                    Toast.makeText(HelperResumeActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result means an exception in doInBackground, so only a generic retry
                // message can be shown.
                Toast.makeText(HelperResumeActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the helper's own profile with the stored token, and is started only from onCreate
     * when nothing is cached. On success it caches the profile under "profile" and draws it; on
     * error it shows a toast and leaves the profile views untouched.
     */
    class GetUserProfileTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(HelperResumeActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject jsonFromURL = null;
            try {
                // set up params
                JSONObject obj = new JSONObject();
                String token = SharedPreferencesUtils.getToken(HelperResumeActivity.this);
                // The token comes from SharedPreferencesUtils.getToken rather than from the user
                // field.
                obj.put("token", token);
                // get profile from server
                jsonFromURL = HttpUtils.getJSONFromURL(HelperResumeActivity.this, "https://prod.helper-api.example/api/fetch_my_foreign_helper_profile", obj, false, "POST");
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
            return jsonFromURL;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                progressDialog.dismiss();

                // The check order matters: null, then "error", then "data", then "network_error".
                // A response that carries both an error and data is treated as an error.
                if (jsonObject == null) {
                    Toast.makeText(HelperResumeActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                } else if (!jsonObject.optString("error").isEmpty()) { // error response from server
                    Toast.makeText(HelperResumeActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data") != null) {
                    Log.d("GetUserProfileTask", "get user profile success");

                    Log.d(TAG, jsonObject.toString());
                    userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), ForeignProfile.class);
                    // The parsed profile is serialised again with Gson before it is stored, so the
                    // preference holds the model's fields rather than the raw response.
                    SharedPreferencesUtils.saveStringPref(HelperResumeActivity.this, "profile", new Gson().toJson(userProfile));

                    // init ui
                    initProfileUI();

                } else if (!jsonObject.optString("network_error").isEmpty()) {
                    Toast.makeText(HelperResumeActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one key/value pair, objects[0] and objects[1], as a PUT to the cached profile's id. On
     * success it replaces the cached profile with the server's copy and redraws. Callers pass
     * exactly two strings; fewer would throw inside the try and end in "try again later".
     */
    class UpdateUserProfileTask extends AsyncTask<String, Void, JSONObject> {

        public UpdateUserProfileTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Closes any dialog still showing, for example the upload dialog, before creating its
            // own, so only one dialog from this field is visible.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(HelperResumeActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Updating...");
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... objects) {
            JSONObject jsonFromURL = null;
            try {
                // params prepared
                JSONObject data = new JSONObject();
                JSONObject profile = new JSONObject();
                // Worked case: ("is_looking_for_employer", "1") gives a profile of
                // {is_looking_for_employer: "1"}, so the value is always sent as a string.
                profile.put(objects[0], objects[1]);
                Log.d("UpdateUserProfileTask", objects[0]);
                data.put("foreign_helper_profile", profile);
                // Uses the activity's user token, so user must be non-null here.
                data.put("token", user.getToken());
                // Re-reads the cached profile on the background thread only to get its id for the
                // URL. A missing cache throws here and ends as "try again later".
                userProfile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(HelperResumeActivity.this);
                // update helper profile on server
                String type = "PUT";
                // The body is wrapped once more, giving {data: {foreign_helper_profile: {...},
                // token: ...}}.
                jsonFromURL = HttpUtils.getJSONFromURL(HelperResumeActivity.this, "https://prod.helper-api.example/api/foreign_helper_profiles/" + userProfile.getId(), new JSONObject().put("data", data), false, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonFromURL;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (jsonObject != null) {
                    if (!jsonObject.optString("error").isEmpty()) { // error response from server
                        Toast.makeText(HelperResumeActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                    } else if (jsonObject.optJSONObject("data") != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.d("UpdateUserProfileTask", "update user profile success");
                        // The server's copy becomes the cached profile. initProfileUI then
                        // re-attaches the listeners and refreshes the switch, the counts and the
                        // ticks.
                        userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), ForeignProfile.class);
                        SharedPreferencesUtils.saveStringPref(HelperResumeActivity.this, "profile", new Gson().toJson(userProfile));
                        // initialize view in profile page
                        initProfileUI();
                    } else if (!jsonObject.optString("network_error").isEmpty()) {
                        Toast.makeText(HelperResumeActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null result means the request or its setup threw, so the user gets the
                    // generic retry message.
                    Toast.makeText(HelperResumeActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses the picked video next to the source file and reports progress as Float
     * percentages. It then uploads the result with the stored token if it fits the size limit. The
     * compressed file is deleted in onPostExecute whatever the outcome.
     */
    class UploadVideoTask extends AsyncTask<String, Float, JSONObject> {
        /**
         * The compressor's output path, kept for deletion in onPostExecute; it stays null if
         * compression threw before returning.
         */
        String filePath ;
        @Override
        protected JSONObject doInBackground(String... strings) {
            Log.d("uploadVideo", "------start upload file------");
            JSONObject object = null;
            try {
                File file = new File(strings[0]);
                // The compressed copy is written into the same directory as the picked video.
                String destPath = file.getParent();
                // The listener hands each percentage to publishProgress, which delivers it to
                // onProgressUpdate on the main thread.
                filePath = VideoCompressor.getInstance().compressVideo(strings[0], destPath, 640, 368, 0, new VideoCompressor.CompressProgressListener() {
                    @Override
                    public void onProgress(float percentage) {
                        publishProgress(percentage);
                    }
                });
                Log.d(TAG, "compressed: " + filePath);

                // Switches the dialog from compressing to uploading. This has to run on the main
                // thread because doInBackground cannot touch views.
                HelperResumeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.uploading_video));
                    }
                });
                // Worked case: a 70,000,000-byte result exceeds 67,108,864, so it is not uploaded.
                // object stays null, and onPostExecute only dismisses the dialog and deletes the
                // file, with no further toast.
                File fileUpload = new File(filePath);
                // check file size, must not exceed 64MB
                if (fileUpload.length() > MAX_VID_MB_SIZE * 1024 * 1024) {
                    HelperResumeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HelperResumeActivity.this, getString(R.string.video_too_large), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // get current user token
                    String userJson = SharedPreferencesUtils.getStringPref(HelperResumeActivity.this, "user");
                    // Re-parses the stored user on the background thread to get the current token.
                    user = new Gson().fromJson(userJson, User.class);

                    // upload
                    Map<String, Object> metaData = new HashMap<>();
                    // Multipart fields: the compressed file under "video" and the token under
                    // "token".
                    metaData.put("video", fileUpload);
                    metaData.put("token", user.getToken());
                    object = HttpUtils.uploadFile(HelperResumeActivity.this, "https://prod.helper-api.example/uploads/upload_foreign_helper_video", metaData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            float mPercent = values[0];
            // Worked case: 42.37 formats as "42.4%" and is appended to the compressing message.
            // The default locale is used, so the decimal mark can be a comma.
            final String percentString = String.format("%.1f", mPercent) + "%";
            HelperResumeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getString(R.string.compressing_video)+percentString);
                }
            });
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            try {
                HelperResumeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

                // delete tmp video file
                if(filePath != null){
                    // The compressed copy is removed on success and failure alike, because it only
                    // serves as the upload source.
                    File file = new File(filePath);
                    boolean deleted = file.delete();
                    if(deleted) Log.d(TAG, "file deleted");
                }
                if (jsonObject != null) {
                    if (jsonObject.optJSONObject("data") != null) {
                        Log.d("UploadVideoTask", "upload success");
                        // save new user profile in shared preference
                        userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), ForeignProfile.class);
                        SharedPreferencesUtils.saveStringPref(HelperResumeActivity.this, "profile", jsonObject.optJSONObject("data").toString());

                    } else if (!jsonObject.optString("error").isEmpty()) {
                        // error response from server
                        Toast.makeText(HelperResumeActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();

                    } else if (!jsonObject.optString("network_error").isEmpty()) {
                        Toast.makeText(HelperResumeActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dialog with no window title; it shows a title view, a message and a yes button. isForPhoto
     * picks what yes does: it either opens the photo/video menu or sends the current params
     * through UpdateUserProfileTask.
     */
    class ConfirmationDialog extends Dialog {
        private String message;
        private Context context;

        public ConfirmationDialog(Context context, String title, String info, final boolean isForPhoto) {
            super(context);
            this.context = context;
            // Must come before setContentView, because window features cannot be requested once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = View.inflate(context, R.layout.popup_confirmation_windo_without_icon, null);
            TextView message = (TextView) view.findViewById(R.id.window_info);
            message.setText(info);
            view.findViewById(R.id.window_btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (isForPhoto) {
                        showSelectPhotoDialog();
                    } else {
                        // Reads the activity's params field at click time, so it sends the value
                        // the switch listener stored most recently.
                        new HelperResumeActivity.UpdateUserProfileTask().execute(params);
                    }
                }
            });
            TextView resumeTitle = (TextView) view.findViewById(R.id.title);
            resumeTitle.setText(title);
            setContentView(view);
            // A transparent window background leaves only the inflated layout's own shape visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Null and the empty string count as empty; a string of spaces does not.
     */
    private boolean isEmpty(String str) {
        return (str == null || str.equals(""));
    }

    /**
     * An Integer counts as empty only when null, so zero counts as filled.
     */
    private boolean isEmpty(Integer num) {
        return (num == null);
    }

    /**
     * Returns true when publishing must be refused: there is no profile, or any of the twelve
     * listed fields is empty. Callers publish only when this returns false and the avatar is set.
     */
    private boolean profileValidForPublish() {
        // return true if there is missing fields
        return userProfile == null || isEmpty(userProfile.getGender())
                || isEmpty(userProfile.getNationality()) || isEmpty(userProfile.getReligion())
                || isEmpty(userProfile.getCurrent_location())
                || isEmpty(userProfile.getEdu_level()) || isEmpty(userProfile.getMarital_status())
                || isEmpty(userProfile.getSkill_tags()) || isEmpty(userProfile.getBirthday())
                || isEmpty(userProfile.getType_of_jobs()) || isEmpty(userProfile.getJob_capacity())
                || isEmpty(userProfile.getSelf_introduction())
                || isEmpty(userProfile.getEmployment_start_date());
    }

    /**
     * Builds the list of what blocks publishing, one line per missing item, after a fixed heading.
     * The dialog is built and shown only when userProfile is non-null, so with no profile nothing
     * appears.
     */
    private void printMissingFieldAlert() {
        StringBuilder fillfilelds = new StringBuilder();
        fillfilelds.append(getString(R.string.fill_in_require_field));
        if (isEmpty(user.getAvatar())) {
            // The avatar line carries no number; the profile lines that follow are prefixed "1.",
            // "2.", "3." and "5.".
            fillfilelds.append("- " + getString(R.string.profile_pic) + "\n");
        } if (userProfile != null) {
            if (userProfile.getSelf_introduction() == null || userProfile.getSelf_introduction().isEmpty()) {
                fillfilelds.append("- 1. " + getString(R.string.self_intro) + "\n");
            }

            // A missing employment start date or current location is listed under the
            // verify-account item.
            if (isEmpty(userProfile.getEmployment_start_date()) || isEmpty(userProfile.getCurrent_location())) {
                fillfilelds.append("- 2. " + getString(R.string.verify_acc) + "\n");
            }

            // The same eight fields as the basic-info tick; if any of them is empty, one
            // basic-information line is added.
            if (isEmpty(userProfile.getGender()) || isEmpty(userProfile.getNationality()) || isEmpty(userProfile.getReligion())
                    || isEmpty(userProfile.getEdu_level()) || isEmpty(userProfile.getMarital_status())
                    || isEmpty(userProfile.getType_of_jobs()) || isEmpty(userProfile.getJob_capacity())
                    || isEmpty(userProfile.getBirthday())) {
                fillfilelds.append("- 3. " + getString(R.string.basic_information) + "\n");
            }

            if (isEmpty(userProfile.getSkill_tags())) {
                fillfilelds.append("- 5. " + getString(R.string.skill_tags) + "\n");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.missing_information));
            builder.setMessage(fillfilelds.toString());
            // OK only closes the dialog; the switch has already been turned off by the caller.
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }
}
