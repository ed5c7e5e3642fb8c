/*
 * Shows and edits the signed-in employer's profile, starting from the "user" and "profile" JSON
 * cached in shared preferences and parsed with Gson, then refreshing the profile from the server
 * with GetUserProfileTask. Each edit control starts another activity for a result, and
 * onActivityResult routes the reply by request code. Name and phone edits are re-read from the
 * cached user. Nationality and job location go through UpdateUserProfileTask as a PUT. A picked or
 * captured photo goes through UploadAvatarTask. The user, userProfile, progressDialog and
 * mTmpFilename fields are shared between the UI callbacks and the tasks' onPostExecute methods.
 */
package com.oblenix.oblenix.activity.for_employer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.CreateAcc_2_Activity;
import com.oblenix.oblenix.activity.ImageViewerActivity;
import com.oblenix.oblenix.activity.SelectCountryActivity;
import com.oblenix.oblenix.activity.SelectNationalityActivity;
import com.oblenix.oblenix.activity.UpdateTextActivity;
import com.oblenix.oblenix.activity.WelcomeActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.EmployerProfile;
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

public class EmployerProfileActivity extends AppCompatActivity {

    private CircleImageView mAvatar;
    private TextView mFirstName;
    private TextView mLastName;
    private TextView mNationality;
    private TextView mPhoneNumber;
    private TextView mPhoneNumberStatus;
    private TextView userID;
    private TextView mJoblocation;

    private ImageView mEditAvatar;
    private View mEditFirstName;
    private View mEditLastName;
    private View mEditNationality;
    private View mEditJobLocation;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; together with
     * PICK_IMAGE (1) and TAKE_PHOTO (2) they are all distinct, and a new code must not reuse any
     * of them or its result would go to the wrong branch.
     */
    private static final int REQUEST_FIRST_NAME = 7;
    private static final int REQUEST_LAST_NAME = 6;
    private static final int REQUEST_NATIONALITY = 5;
    private static final int REQUEST_WHATSAPP = 10;
    private static final int REQUEST_DISTRICT = 8;
    private static final int REQUEST_JOB_LOCATION = 11;

    private static final int REQUEST_VERIFY_PHONE = 100;

    public static final int PICK_IMAGE = 1;
    public static final int TAKE_PHOTO = 2;
    /**
     * Permission request codes, matched only in onRequestPermissionsResult, so they live apart
     * from the activity request codes above.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;

    /**
     * Path returned by SelectImageUtils.takePhoto when the camera is launched and read back for
     * TAKE_PHOTO in onActivityResult; it is saved in onSaveInstanceState and restored in onCreate
     * so it survives the activity being recreated while the camera app is in front.
     */
    private String mTmpFilename;

    /**
     * Stays null until cached JSON or a server reply is parsed; each task's onPostExecute replaces
     * it and writes it back to the "profile" preference.
     */
    private EmployerProfile userProfile = null;
    /**
     * Re-parsed from the "user" preference at many points rather than kept in sync;
     * UpdateUserProfileTask reads its token.
     */
    private User user = null;

    /**
     * Created lazily on the first upload and reused afterwards; it is shown on the main thread
     * right after the upload task starts, and UploadAvatarTask.onPostExecute, also on the main
     * thread, dismisses it.
     */
    ProgressDialog progressDialog;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera file path before the layout is built, so a TAKE_PHOTO result
        // arriving after recreation still finds it.
        if (savedInstanceState != null) {
            mTmpFilename = savedInstanceState.getString("tmp_filename");
        }
        setContentView(R.layout.activity_employer_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.profile));
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mAvatar = (CircleImageView) findViewById(R.id.avatar);
        mFirstName = (TextView) findViewById(R.id.first_name);
        mLastName = (TextView) findViewById(R.id.last_name);
        mNationality = (TextView) findViewById(R.id.nationality);
        mPhoneNumber = (TextView) findViewById(R.id.phone_number);
        mPhoneNumberStatus = (TextView) findViewById(R.id.phone_number_verify_status);
        userID = (TextView) findViewById(R.id.user_id);
        mJoblocation =(TextView) findViewById(R.id.job_location);

        mEditAvatar = (ImageView) findViewById(R.id.btn_edit_avatar);
        mEditFirstName = findViewById(R.id.btn_edit_first_name);
        mEditLastName = findViewById(R.id.btn_edit_last_name);
        mEditNationality = findViewById(R.id.btn_edit_nationality);
        mEditJobLocation = findViewById(R.id.btn_edit_job_location);


        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the cached user on each tap, so an avatar uploaded earlier on this
                // screen is seen: with no avatar the photo chooser opens, otherwise the image
                // opens full screen.
                String userJson = SharedPreferencesUtils.getStringPref(EmployerProfileActivity.this, "user");
                user = new Gson().fromJson(userJson, User.class);
                if (user.getAvatar() == null){
                    showSelectPhotoDialog();
                }
                else{
                    Intent intent = new Intent(EmployerProfileActivity.this, ImageViewerActivity.class);
                    intent.putExtra("file_path", user.getAvatar());
                    intent.putExtra("img_width", Utils.getScreenWidth());
                    // Screen width is passed for both sizes, so the viewer gets a square box.
                    intent.putExtra("img_height", Utils.getScreenWidth());
                    startActivity(intent);
                }


            }
        });
        // Order matters: listeners first, then the cached user, then the cached profile if any,
        // and last the network refresh, whose reply overwrites what the cache painted.
        setOnClickListener();

        initUserUI();
        // With no "profile" preference, nationality and job location keep their layout text until
        // GetUserProfileTask answers.
        String profileString = SharedPreferencesUtils.getStringPref(this, "profile");
        if (profileString != null) {
            userProfile = new Gson().fromJson(profileString, EmployerProfile.class);
            initProfileUI(userProfile);
        }
        new EmployerProfileActivity.GetUserProfileTask().execute();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmp_filename", mTmpFilename);
    }

    private void initUserUI(){
        String userJson = SharedPreferencesUtils.getStringPref(this, "user");
        user = new Gson().fromJson(userJson, User.class);

        // The username is shown prefixed with "@".
        userID.setText("@"+user.getUsername());
        mFirstName.setText(user.getFirst_name());
        mLastName.setText(user.getLast_name());

        mPhoneNumber.setText(user.getPhone());
        // is_verified 0 gives grey text, reading "optional" when there is no phone and
        // "unverified" otherwise; any other value gives the theme colour and "verified".
        if (user.getIs_verified() == 0) {
            mPhoneNumberStatus.setTextColor(Color.LTGRAY);
            if (user.getPhone() == null) {
                mPhoneNumberStatus.setText("(" + getString(R.string.optional) + ")");
            }else {
                mPhoneNumberStatus.setText("(" + getString(R.string.unverified) + ")");
            }
        } else {
            mPhoneNumberStatus.setTextColor(getResources().getColor(R.color.themeColor));
            mPhoneNumberStatus.setText("(" + getString(R.string.verified) + ")");
        }


        // When there is no avatar a string that is not an image location is loaded, so the request
        // fails and the error drawable (the default avatar) is shown; the image is resized to a
        // 160dp square and centre-cropped.
        Picasso.with(this)
                .load((user.getAvatar()==null)?"null":user.getAvatar())
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .resize((int) Utils.convertDpToPixel(160, this), (int) Utils.convertDpToPixel(160, this))
                .centerCrop()
                .into(mAvatar);


    }

    private void initProfileUI(EmployerProfile userProfile){
        // Called with null when no profile is cached or parsed; nothing is changed then.
        if (userProfile == null) return;
        // A null field keeps the current label text, so a reply lacking nationality or job
        // location does not blank what is shown.
        mNationality.setText(userProfile.getNationality()!=null?userProfile.getNationality():mNationality.getText());
        mJoblocation.setText(userProfile.getJobLocation()!=null?userProfile.getJobLocation():mJoblocation.getText());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Navigate-up behaves like the back key and then defers to the superclass.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            // Logout removes both cached keys and starts WelcomeActivity with NEW_TASK and
            // CLEAR_TASK, which drops the existing back stack so back cannot return to this
            // screen.
            case R.id.action_logout:
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.want_to_logout))
                        .setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SharedPreferencesUtils.removePref(EmployerProfileActivity.this, "user");
                                SharedPreferencesUtils.removePref(EmployerProfileActivity.this, "profile");
                                Intent intent = new Intent(EmployerProfileActivity.this, WelcomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            // Cancel has no action of its own; the button click closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items report true; unknown ones went to the superclass in the default branch.
        return true;
    }

    private void setOnClickListener(){
        mEditAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectPhotoDialog();
            }
        });

        // onActivityResult reads no extra for name edits; it re-reads the cached user from
        // preferences and shows its name, so the label changes only if UpdateTextActivity updated
        // that cache.
        mEditFirstName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmployerProfileActivity.this, UpdateTextActivity.class);
                intent.putExtra("key", getString(R.string.first_name));
                intent.putExtra("value", mFirstName.getText().toString());
                startActivityForResult(intent, REQUEST_FIRST_NAME);
            }
        });
        mEditLastName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmployerProfileActivity.this, UpdateTextActivity.class);
                intent.putExtra("key", getString(R.string.last_name));
                intent.putExtra("value", mLastName.getText().toString());
                startActivityForResult(intent, REQUEST_LAST_NAME);
            }
        });

        // Both pickers return their choice in the "nameString" extra, which onActivityResult sends
        // to the server under its own field key.
        mEditNationality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EmployerProfileActivity.this, SelectNationalityActivity.class);
                startActivityForResult(i,REQUEST_NATIONALITY);
            }
        });
        mEditJobLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EmployerProfileActivity.this, SelectCountryActivity.class);
                startActivityForResult(i,REQUEST_JOB_LOCATION);
            }
        });

        // Opens the account-creation phone step in edit mode with role 0; on RESULT_OK the phone
        // number and its status are repainted from the cached user.
        findViewById(R.id.btn_edit_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent verifyIntent = new Intent(EmployerProfileActivity.this, CreateAcc_2_Activity.class);
                verifyIntent.putExtra("is_edit", true);
                verifyIntent.putExtra("role", 0);
                startActivityForResult(verifyIntent, REQUEST_VERIFY_PHONE);
            }
        });
    }

    /**
     * Item 0 is "take a photo" and item 1 is "choose photo"; the dialog is dismissed before acting
     * so it is not left open behind the camera or the picker.
     */
    private void showSelectPhotoDialog() {
        final PopupDialog popupDialog = new PopupDialog(EmployerProfileActivity.this, true);
        popupDialog.layoutTitle.setVisibility(View.GONE);
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));
        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                popupDialog.dismiss();
                if (i == 0) {
                    // If permissions are missing, checkTakePhotoPermissions has already requested
                    // them, and onRequestPermissionsResult launches the camera once they are
                    // granted.
                    if (checkTakePhotoPermissions()) {
                        mTmpFilename = SelectImageUtils.takePhoto(EmployerProfileActivity.this, TAKE_PHOTO);
                    }
                } else {
                    // Below API 23 storage permission is granted at install, so the picker opens
                    // at once.
                    if (Build.VERSION.SDK_INT < 23) {
                        SelectImageUtils.pickImage(EmployerProfileActivity.this, PICK_IMAGE);
                    } else {
                        // The read-storage request code is passed along, and
                        // onRequestPermissionsResult opens the picker when that code comes back
                        // granted.
                        if (Utils.checkHasPermission(EmployerProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE)) {
                            SelectImageUtils.pickImage(EmployerProfileActivity.this, PICK_IMAGE);
                        }
                    }
                }
            }
        });
        popupDialog.show();
    }

    /**
     * Requests only what is missing. For example, with write granted and camera not, the request
     * is [CAMERA]; with neither granted it is [WRITE_EXTERNAL_STORAGE, CAMERA]. It returns false
     * whenever a request was sent, so the caller waits for the callback, and true below API 23 or
     * when both are held.
     */
    private boolean checkTakePhotoPermissions() {

        if (Build.VERSION.SDK_INT >= 23) {

            boolean writeGranted = ContextCompat.checkSelfPermission(EmployerProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean cameraGranted = ContextCompat.checkSelfPermission(EmployerProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            String[] permissions = null;
            if (writeGranted) {
                if (!cameraGranted)
                    permissions = new String[]{Manifest.permission.CAMERA};
            } else {
                if (cameraGranted) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                }
            }
            if (permissions != null) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_TAKE_PHOTO);
                return false;
            } else {
                return true;
            }

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, as happens when the request is interrupted, falls into the
        // denied toast here.
        if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SelectImageUtils.pickImage(EmployerProfileActivity.this, PICK_IMAGE);
            } else {
                Toast.makeText(EmployerProfileActivity.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_TAKE_PHOTO) {
            // Traced: [0, -1] sums to -1 and shows the toast, while [0, 0] sums to 0 and launches
            // the camera; an empty array does nothing at all, with no toast.
            if (grantResults.length > 0) {
                // any denied result (-1) makes the sum negative
                int sum = 0;
                for (int res : grantResults) {
                    sum += res;
                }
                if (sum < 0) {
                    Toast.makeText(EmployerProfileActivity.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                } else {
                    mTmpFilename = SelectImageUtils.takePhoto(EmployerProfileActivity.this, TAKE_PHOTO);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled picker, camera or editor leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK){
            if (requestCode == PICK_IMAGE){
                // The picked URI is turned into a file path by UriPathUtil; the dialog is shown
                // after the task is queued, which is still before its onPostExecute can run on
                // this thread.
                String path = UriPathUtil.getPath(this, data.getData());
                new EmployerProfileActivity.UploadAvatarTask().execute(path);
                if(progressDialog == null){
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();
            }else if (requestCode == TAKE_PHOTO){
                // Uses the path stored when the camera was launched, or the one restored in
                // onCreate.
                new EmployerProfileActivity.UploadAvatarTask().execute(mTmpFilename);
                if(progressDialog == null){
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();

            }else if (requestCode == REQUEST_NATIONALITY){
                // The label does not change here; it is repainted only when the server's reply
                // reaches UpdateUserProfileTask.onPostExecute.
                String nameString = data.getStringExtra("nameString");

                new UpdateUserProfileTask().execute("nationality",nameString);
            } else if (requestCode == REQUEST_JOB_LOCATION) {
                String nameString = data.getStringExtra("nameString");
                new UpdateUserProfileTask().execute("job_location",nameString);
            }else if (requestCode == REQUEST_DISTRICT){
                String nameString = data.getStringExtra("nameString");
                // District results are sent under the field key "district" through the same update
                // task.
                new UpdateUserProfileTask().execute("district",nameString);
            }else if (requestCode == REQUEST_FIRST_NAME){
                String userJson = SharedPreferencesUtils.getStringPref(this, "user");
                user = new Gson().fromJson(userJson, User.class);
                mFirstName.setText(user.getFirst_name());
            }else if (requestCode == REQUEST_LAST_NAME){
                String userJson = SharedPreferencesUtils.getStringPref(this, "user");
                user = new Gson().fromJson(userJson, User.class);
                mLastName.setText(user.getLast_name());
            }
            else if (requestCode == REQUEST_WHATSAPP){
                // WhatsApp results carry their text in the "value" extra rather than "nameString",
                // and are sent under "whats_app".
                String nameString = data.getStringExtra("value");
                new UpdateUserProfileTask().execute("whats_app",nameString);
            }
            else if (requestCode == REQUEST_VERIFY_PHONE) {
                // Uses the preference helper and a null check. Unlike initUserUI, an unverified
                // number here always reads "unverified", never "optional".
                user = SharedPreferencesUtils.getUserFromSharedPreference(this);
                if (user != null) {
                    mPhoneNumber.setText(user.getPhone());
                    if (user.getIs_verified() == 0) {
                        mPhoneNumberStatus.setTextColor(Color.LTGRAY);
                        mPhoneNumberStatus.setText("(" + getString(R.string.unverified) + ")");
                    } else {
                        mPhoneNumberStatus.setTextColor(getResources().getColor(R.color.themeColor));
                        mPhoneNumberStatus.setText("(" + getString(R.string.verified) + ")");
                    }
                }
            }
        }
    }

    /**
     * Uploads the image at strings[0] as the user's avatar. It returns null on any exception, and
     * onPostExecute then shows "try again later" after dismissing the dialog.
     */
    class UploadAvatarTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Kept from the background step so onPostExecute can show the chosen image as a
         * placeholder while the uploaded URL loads.
         */
        Bitmap bitmap;
        @Override
        protected JSONObject doInBackground(String... strings) {
            Log.d("uploadAvatar", "------start upload file------");
            try {
                // The image is decoded rotated and bounded by the screen size, then written to a
                // file. The upload form carries that file under "avatar" and the cached user's
                // token under "token".
                bitmap = Utils.filePathToRotatedBitmap(EmployerProfileActivity.this, strings[0], Utils.getScreenWidth(), Utils.getScreenHeight());
                Log.d("uploadFile", "------bitmap created------");
                File file = Utils.bitmapToFile(EmployerProfileActivity.this, bitmap);
                Log.d("uploadFile", "------file created------");
                String userJson = SharedPreferencesUtils.getStringPref(EmployerProfileActivity.this, "user");
                user = new Gson().fromJson(userJson, User.class);
                Map<String, Object> metaData = new HashMap<>();
                metaData.put("avatar", file);
                metaData.put("token", user.getToken());

                return HttpUtils.uploadFile(EmployerProfileActivity.this, "https://prod-v2.service.example/uploads/upload_avatar", metaData);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Dismissed first so the blocking dialog closes on every outcome, including a null
            // result.
            progressDialog.dismiss();
            if (jsonObject != null){
                if (jsonObject.optJSONObject("data") != null){
                    Log.d("UploadAvatar", "upload avatar success");
                    // The "data" object is parsed as the new user. The token is copied from the
                    // previously cached user before saving, so the stored user keeps the token
                    // that later requests send.
                    user = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), User.class);
                    String userJson = SharedPreferencesUtils.getStringPref(EmployerProfileActivity.this, "user");
                    User oldUser = new Gson().fromJson(userJson, User.class);
                    user.setToken(oldUser.getToken());
                    SharedPreferencesUtils.saveStringPref(EmployerProfileActivity.this, "user", new Gson().toJson(user));
                    Log.d("SharedPreferences", "Updated User Information");
                    // The local bitmap serves as placeholder, so the new picture shows at once
                    // instead of the default avatar.
                    Drawable placeholderDrawable = new BitmapDrawable(getResources(), bitmap);
                    Picasso.with(EmployerProfileActivity.this)
                            .load((user.getAvatar()==null)?"null":user.getAvatar())
                            .error(R.drawable.default_avatar)
                            .placeholder(placeholderDrawable)
                            .resize((int) Utils.convertDpToPixel(160, EmployerProfileActivity.this), (int) Utils.convertDpToPixel(160, EmployerProfileActivity.this))
                            .centerCrop()
                            .into(mAvatar);
                    // A local broadcast with action "avatar_update" carries the new avatar URL to
                    // receivers registered for that action in this process.
                    Intent updateAvatar = new Intent("avatar_update");
                    updateAvatar.putExtra("avatar", user.getAvatar());
                    LocalBroadcastManager.getInstance(EmployerProfileActivity.this).sendBroadcast(updateAvatar);
                } else if (!jsonObject.optString("error").isEmpty()){
                    Toast.makeText(EmployerProfileActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                }else if (!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(EmployerProfileActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(EmployerProfileActivity.this, getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * strings[0] is the field key and strings[1] its value. For example, ("nationality", "X")
     * sends {"data":{"employer_profile":{"nationality":"X"},"token":...}} as a PUT to
     * employer_profiles/ followed by the cached profile's id.
     */
    class UpdateUserProfileTask extends AsyncTask<String, Void, JSONObject>{

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsonObject = null;
            try {
                JSONObject data = new JSONObject();
                JSONObject profile = new JSONObject();
                profile.put(strings[0], strings[1]);
                data.put("employer_profile",profile);
                // The token comes from the user field, which initUserUI filled in onCreate.
                data.put("token", user.getToken());
                // The profile id is read from the preference cache through the helper and cast to
                // EmployerProfile, not taken from the field's current value.
                userProfile = (EmployerProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(EmployerProfileActivity.this);
                jsonObject = HttpUtils.getJSONFromURL(EmployerProfileActivity.this,
                        "https://prod-v2.service.example/api/employer_profiles/" + userProfile.getId() , new JSONObject().put("data", data), false, "PUT");
            } catch (Exception e) {
                // Any exception leaves jsonObject null, and onPostExecute then does nothing, with
                // no message.
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                // Unlike the upload task, "error" is checked before "data", so a reply with both
                // is treated as a failure.
                if (!jsonObject.optString("error").isEmpty()) {
                    Toast.makeText(EmployerProfileActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data") != null) {
                    Log.d("UpdateUserProfileTask", "update user profile success");
                    // The server's profile replaces the cached one and the two labels are
                    // repainted from it.
                    userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), EmployerProfile.class);
                    SharedPreferencesUtils.saveStringPref(EmployerProfileActivity.this,"profile", new Gson().toJson(userProfile));

                    initProfileUI(userProfile);
                } else if (!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(EmployerProfileActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }

    }


    /**
     * Fetches the employer profile with a GET to a URL built by ApiUrls from the cached user; its
     * reply is handled like an update reply, and a null reply is ignored.
     */
    class GetUserProfileTask extends AsyncTask<Void, Void, JSONObject>{

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return HttpUtils.getJSONFromURL(EmployerProfileActivity.this,
                    ApiUrls.getEmployerProfileURL(SharedPreferencesUtils.getUserFromSharedPreference(EmployerProfileActivity.this)),
                    null, false, "GET");
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                if (!jsonObject.optString("error").isEmpty()) {
                    Toast.makeText(EmployerProfileActivity.this, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                } else if (jsonObject.optJSONObject("data") != null) {
                    // On success the fresh profile overwrites the "profile" cache, so the next
                    // onCreate paints it before its own refresh finishes.
                    Log.d("GetUserPaperworkTask", "get user profile success");
                    userProfile = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), EmployerProfile.class);
                    SharedPreferencesUtils.saveStringPref(EmployerProfileActivity.this,"profile", new Gson().toJson(userProfile));

                    initProfileUI(userProfile);
                } else if (!jsonObject.optString("network_error").isEmpty()){
                    Toast.makeText(EmployerProfileActivity.this, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }

    }



}
