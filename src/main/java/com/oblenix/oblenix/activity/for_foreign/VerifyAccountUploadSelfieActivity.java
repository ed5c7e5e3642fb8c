/*
 * Lets a foreign helper upload a selfie holding their passport for account verification, then
 * shows the stored photo. onCreate restores any pending camera path, loads the profile and user
 * from shared preferences and calls initUI, which binds the image and buttons according to the
 * profile's verification status. A tap opens a take-or-choose dialog; permissions are checked
 * first, and the picker or camera result arrives in onActivityResult. That method starts
 * UploadDocTask, which posts the image off the main thread. On success it saves the returned
 * profile and runs initUI again. mTmpFilename carries the image path from launch to result, so it
 * is kept in the saved instance state.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ImageViewerActivity;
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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyAccountUploadSelfieActivity extends AppCompatActivity {

    private ImageView passport;
    private Button next;
    private Button reupload;

    ProgressDialog progressDialog;

    private static final String TAG = VerifyAccountUploadSelfieActivity.class.getSimpleName();

    /**
     * Cached profile; it is replaced by the server's copy after each successful upload, and initUI
     * reads it to decide button behaviour.
     */
    private ForeignProfile profile;
    /**
     * Supplies the token sent with every upload.
     */
    private User user;

    /**
     * Activity-result request codes; they share no channel with the permission request codes
     * below, so values may overlap across the two groups.
     */
    public static final int PICK_IMAGE = 1;
    public static final int TAKE_PHOTO = 2;
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;

    /**
     * File path of the image to upload: set when the camera is launched or when a picked Uri is
     * resolved, and read when the result comes back.
     */
    private String mTmpFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be recreated while the camera app is in front; restoring the path here
        // lets the TAKE_PHOTO result still find the file.
        if (savedInstanceState != null) {
            mTmpFilename = savedInstanceState.getString("tmp_filename");
        }
        setContentView(R.layout.activity_verify_account_upload_selfie);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.title);
        mTitle.setText(R.string.verify_acc);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmp_filename", mTmpFilename);
    }

    /**
     * Rebinds the image and buttons from the current profile and is called again after each
     * upload. When profile is null, no click listeners are set at all.
     */
    private void initUI() {
        next = (Button) findViewById(R.id.btn_next);
        passport = (ImageView) findViewById(R.id.passport);
        reupload = (Button) findViewById(R.id.btn_reupload);

        if (profile != null){
            if (profile.getPassport_selfie_doc() != null) {
                // A null URL is replaced by the literal "null" so Picasso always gets a string; a
                // failed load falls back to default_avatar. The image is centre-cropped into a
                // 160dp square.
                Picasso.with(this).load(profile.getPassport_selfie_doc().getUrl() == null ? "null" : profile.getPassport_selfie_doc().getUrl()).error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).resize((int) Utils.convertDpToPixel(160, this), (int) Utils.convertDpToPixel(160, this)).centerCrop().into(passport);
                passport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no uploaded selfie yet, tapping the image starts an upload instead
                        // of opening the viewer.
                        if(profile.getPassport_selfie_doc().getUrl() == null) {
                            showSelectPhotoDialog();
                        }
                        else{
                            Intent intent = new Intent(VerifyAccountUploadSelfieActivity.this, ImageViewerActivity.class);
                            intent.putExtra("file_path", profile.getPassport_selfie_doc().getUrl());

                            // Width and height are both the screen width, so the viewer is asked
                            // for a square image.
                            intent.putExtra("img_width", Utils.getScreenWidth());
                            intent.putExtra("img_height", Utils.getScreenWidth());

                            startActivity(intent);
                        }
                    }
                });
            }

            // Above status 2, Next becomes Done and only closes the screen, and re-uploading moves
            // to the now-visible reupload button. At 2 or below, both buttons open the photo
            // dialog. Here initUI leaves reupload's visibility as it is, and UploadDocTask reveals
            // it after a successful upload.
            if (profile.getVerification_status() > 2){
                next.setText(getString(R.string.done));

                reupload.setVisibility(View.VISIBLE);
                reupload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSelectPhotoDialog();
                    }
                });
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            else {
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSelectPhotoDialog();
                    }
                });
                reupload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSelectPhotoDialog();
                    }
                });
            }
        }
    }

    //Begin Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back, the help item opens the in-app customer service dialog, and anything
        // else is left to the superclass.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
    //End Toolbar

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Cancelled or failed results are ignored, so mTmpFilename keeps its last value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                Uri selectedImage = imageReturnedIntent.getData();
                // The picker returns a content Uri; it is resolved to a filesystem path because
                // the upload task decodes the image from a path.
                mTmpFilename = UriPathUtil.getPath(this, selectedImage);

                String[] params = {mTmpFilename};
                // The dialog is created once and reused across uploads. It is not cancelable, so
                // the user waits until onPostExecute dismisses it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();
                new UploadDocTask().execute(params);
            }

            else if (requestCode == TAKE_PHOTO) {
                // For a camera shot, the path was set by takePhoto before launch (or restored in
                // onCreate), so no data is read from the returned intent.
                String[] params = {mTmpFilename};
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();
                new UploadDocTask().execute(params);
            }
        }
    }

    private void showSelectPhotoDialog() {
        final PopupDialog popupDialog = new PopupDialog(this, true);
        popupDialog.layoutTitle.setVisibility(View.GONE);
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));
        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupDialog.dismiss();
                // Position 0 is "take a photo" and position 1 is "choose photo", matching the
                // order of the two adds above.
                if (position == 0) {
                    // When a permission is still missing, the camera is not launched here;
                    // onRequestPermissionsResult launches it once the user grants access.
                    if (checkTakePhotoPermissions())
                        mTmpFilename = SelectImageUtils.takePhoto(VerifyAccountUploadSelfieActivity.this, TAKE_PHOTO);
                }
                else {
                    // Before Android M, permissions are granted at install time, so the picker
                    // opens directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  {
                        SelectImageUtils.pickImage(VerifyAccountUploadSelfieActivity.this, PICK_IMAGE);
                    }
                    else {
                        // If the check triggers a runtime request, the picker is opened later in
                        // onRequestPermissionsResult under
                        // PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE.
                        if (Utils.checkHasPermission(VerifyAccountUploadSelfieActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE))
                            SelectImageUtils.pickImage(VerifyAccountUploadSelfieActivity.this, PICK_IMAGE);
                    }
                }
            }
        });
        popupDialog.show();
    }

    //process camera permission return to be true/false for marshmallow
    private boolean checkTakePhotoPermissions() {
        // Returns true only when both storage and camera are already granted, or on pre-M devices.
        // Otherwise it requests only the missing ones and returns false. Example: storage granted
        // and camera not gives perms = {CAMERA}; neither granted asks for both in one request.
        boolean returnVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean storagePermissionsGranted = false;
            boolean cameraPermissionsGranted = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                storagePermissionsGranted = true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                cameraPermissionsGranted = true;

            String[] perms = null;
            if (storagePermissionsGranted) {
                if (!cameraPermissionsGranted)
                    perms = new String[]{Manifest.permission.CAMERA};
            } else {
                if (cameraPermissionsGranted) {
                    perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                }
            }

            if (perms != null) {
                ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_TAKE_PHOTO);
                returnVal = false;
            }
        }

        return returnVal;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SelectImageUtils.pickImage(this, PICK_IMAGE);
            }
            else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == PERMISSION_REQUEST_TAKE_PHOTO) {
            // Granted is 0 and denied is -1, so a negative sum means at least one was refused. For
            // example, {0, -1} sums to -1 and shows the toast. An empty array, from an interrupted
            // request, does nothing.
            if (grantResults.length > 0) {
                int sum = 0;
                for(int grantResult: grantResults) {
                    sum += grantResult;
                }
                if (sum < 0) {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                else {
                    mTmpFilename = SelectImageUtils.takePhoto(this, TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Decodes, re-encodes and uploads the image in the background, then updates the profile and UI
     * on the main thread. The decoded bitmap is kept so onPostExecute can show it immediately.
     */
    class UploadDocTask extends AsyncTask<String, Void, JSONObject> {
        Bitmap bitmap;
        @Override
        protected JSONObject doInBackground(String... params) {
            Log.d("upload passport", "------start upload file------");
            JSONObject jsonObject = null;

            try {
                // Decodes the file rotated by its orientation and bounded by the screen size,
                // which limits the uploaded size. The result is written to a new file for the
                // multipart body.
                bitmap = Utils.filePathToRotatedBitmap(
                        VerifyAccountUploadSelfieActivity.this, params[0],
                        Utils.getScreenWidth(), Utils.getScreenHeight());
                Log.d("uploadFile", "------bitmap created------");

                File file = Utils.bitmapToFile(VerifyAccountUploadSelfieActivity.this, bitmap);
                Log.d("uploadFile", "------file created------");

                Map<String, Object> metaData = new HashMap<String, Object>();
                metaData.put("photo", file);
                metaData.put("token", user.getToken());
                metaData.put("type", "passport_selfie");
                // Form fields sent with the photo; the profile id is sent as a string.
                metaData.put("foreign_helper_profile_id", profile.getId() + "");

                jsonObject = HttpUtils.uploadFile(VerifyAccountUploadSelfieActivity.this, "https://api.service-backend.example/api/upload_verification_document", metaData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            try {
                // Dismiss can throw IllegalArgumentException if the dialog's window is no longer
                // attached. That is caught so the result handling still runs.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (data != null) {
                Log.d(TAG, "data: " + data.toString());
            }
            if (data != null) {
                // A "data" object means success. Otherwise the server's "error" text, or else the
                // "network_error" text from the HTTP helper, is shown as a toast.
                if (data.optJSONObject("data") != null) {
                    if (profile.getVerification_status() <= 2)
                        reupload.setVisibility(View.VISIBLE);

                    Log.d("UploadAvatar", "upload avatar success");
                    // The server's profile replaces the cached one and is saved under "profile",
                    // so other screens read the new verification document.
                    profile = new Gson().fromJson(data.optJSONObject("data").toString(), ForeignProfile.class);

                    SharedPreferencesUtils.saveStringPref(VerifyAccountUploadSelfieActivity.this, "profile", new Gson().toJson(profile));
                    Log.d("SharedPreferences", "Updated User Information");

                    // initUI rebinds listeners against the new profile and status before the image
                    // is reloaded below.
                    initUI();

                    // The just-uploaded local bitmap is the placeholder, so the new selfie shows
                    // while the remote copy loads.
                    Drawable placeholderDrawable = new BitmapDrawable(getResources(), bitmap);
                    Picasso.with(VerifyAccountUploadSelfieActivity.this).load(profile.getPassport_selfie_doc().getUrl() == null ? "null" : profile.getPassport_selfie_doc().getUrl()).error(R.drawable.default_avatar).placeholder(placeholderDrawable).resize((int)Utils.convertDpToPixel(160, VerifyAccountUploadSelfieActivity.this), (int)Utils.convertDpToPixel(160,VerifyAccountUploadSelfieActivity.this) ).centerCrop().into(passport);
                }
                else if (!data.optString("error").isEmpty()) {
                    Toast.makeText(VerifyAccountUploadSelfieActivity.this, data.optString("error"), Toast.LENGTH_LONG).show();
                } else if (!data.optString("network_error").isEmpty())
                    Toast.makeText(VerifyAccountUploadSelfieActivity.this, data.optString("network_error"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
