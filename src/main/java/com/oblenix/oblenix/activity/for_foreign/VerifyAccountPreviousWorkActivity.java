/*
 * Lets a foreign helper view and upload photos of previous working visas as one verification step,
 * using the profile and user cached in shared preferences. initUI fills up to four image slots
 * from the profile's working_visas and wires taps either to a full-screen viewer or to a photo
 * picker. Picking runs showSelectPhotoDialog, then a permission check (possibly deferred through
 * onRequestPermissionsResult), then a camera or gallery intent whose result reaches
 * onActivityResult. That hands the file path to UploadDocTask, whose response replaces the cached
 * profile before initUI runs again. The shared fields profile, mTmpFilename and progressDialog
 * carry state between these callbacks.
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
import android.widget.GridLayout;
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

public class VerifyAccountPreviousWorkActivity extends AppCompatActivity {
    private static final String TAG = VerifyAccountPreviousWorkActivity.class.getSimpleName();
    /**
     * Four fixed slots, filled by index in the same order as the profile's working_visas array;
     * visa_sample is the placeholder picture shown while there are none.
     */
    private ImageView visas[], visa_sample;
    private GridLayout visaGrid;
    private Button next, reupload;
    private User user;
    private ForeignProfile profile;
    ProgressDialog progressDialog;
    /**
     * Path of the image to upload. For the camera it is set before the intent launches and read
     * back in onActivityResult, because the TAKE_PHOTO branch takes the path from this field
     * rather than from the returned Intent.
     */
    private String mTmpFilename;

    /**
     * PICK_IMAGE and TAKE_PHOTO are activity-result codes, while the 1000-range values are
     * permission-request codes; the two kinds arrive in different callbacks.
     */
    public static final int PICK_IMAGE = 1;
    public static final int TAKE_PHOTO = 2;
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTmpFilename = savedInstanceState.getString("tmp_filename");
        }
        setContentView(R.layout.activity_verify_account_previous_work);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        title.setText(R.string.verify_acc);

        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // When no profile is cached, initUI only looks up views and attaches no listeners, so the
        // screen stays inert.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);

        // Must be allocated before initUI, which writes indexes 0 to 3 directly.
        visas = new ImageView[4];
        initUI();
    }

    /**
     * Runs from onCreate and again after each successful upload, so every listener and visibility
     * set here is recomputed from the current profile each time.
     */
    private void initUI() {
        next = findViewById(R.id.btn_next);
        visa_sample = findViewById(R.id.visa_sample);
        visas[0] = findViewById(R.id.visa_1);
        visas[1] = findViewById(R.id.visa_2);
        visas[2] = findViewById(R.id.visa_3);
        visas[3] = findViewById(R.id.visa_4);

        visaGrid = findViewById(R.id.visa_grid);

        reupload = findViewById(R.id.btn_reupload);

        // Default state is sample shown, grid hidden; it flips only when the profile holds at
        // least one visa.
        if (profile != null) {
            visa_sample.setVisibility(View.VISIBLE);
            visaGrid.setVisibility(View.GONE);

            // Every slot starts out opening the picker; slots that have a server entry get this
            // listener replaced in the loop below.
            for(int i = 0; i < 4; i++){
                visas[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSelectPhotoDialog();
                    }
                });
            }
            if (profile.getWorking_visas() != null) {
                if(profile.getWorking_visas().length > 0){
                    visa_sample.setVisibility(View.GONE);
                    visaGrid.setVisibility(View.VISIBLE);
                }
                try {
                    // The loop indexes visas by the server array position, so entries beyond the
                    // fourth would index past the array; the catch below would then end the loop
                    // with the first four slots already bound.
                    for (int i = 0; i < profile.getWorking_visas().length; i++){
                        // A null URL is passed as the text "null" so Picasso always gets a string;
                        // since both placeholder and error are default_avatar, such a slot shows
                        // the default avatar. Images are cropped to a 160dp square.
                        Picasso.with(this)
                                .load(profile.getWorking_visas()[i].getUrl() == null ? "null" : profile.getWorking_visas()[i].getUrl())
                                .error(R.drawable.default_avatar)
                                .placeholder(R.drawable.default_avatar)
                                .resize((int) Utils.convertDpToPixel(160f, this), (int) Utils.convertDpToPixel(160f, this))
                                .centerCrop()
                                .into(visas[i]);
                        // Copied into a final local so each anonymous listener keeps its own index
                        // instead of the changing loop variable.
                        final int pos = i;
                        visas[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An entry without a URL behaves like an empty slot; otherwise the
                                // viewer opens with screen width for both dimensions, giving a
                                // square image.
                                if(profile.getWorking_visas()[pos].getUrl() == null) {
                                    showSelectPhotoDialog();
                                } else {
                                    Intent intent = new Intent(VerifyAccountPreviousWorkActivity.this, ImageViewerActivity.class);
                                    intent.putExtra("file_path", profile.getWorking_visas()[pos].getUrl());
                                    intent.putExtra("img_width", Utils.getScreenWidth());
                                    intent.putExtra("img_height", Utils.getScreenWidth());
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With four or more visas every slot is bound to an entry, so this button is the
                // remaining way to open the picker for another upload.
                if(profile.getWorking_visas().length >= 4){
                    reupload.setVisibility(View.VISIBLE);
                    reupload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showSelectPhotoDialog();
                        }
                    });

                }
            }

            // A status above 4 turns Next into navigation to the employment-contract step and
            // closes this screen. At 4 or below Next keeps its layout label and opens the picker
            // instead.
            if (profile.getVerification_status() > 4) {
                next.setText(getString(R.string.next));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(VerifyAccountPreviousWorkActivity.this, VerifyAccountEmploymentContractActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSelectPhotoDialog();
                    }
                });
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmp_filename", mTmpFilename);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow behaves like Back; the help item opens the in-app message customer
            // service dialog.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(VerifyAccountPreviousWorkActivity.this, Utils.CustomerServiceType.InAppMessage);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back is triggered first; super's result is still returned to the toolbar.
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    /* SELECT IMAGE */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks do nothing, leaving mTmpFilename and the UI unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                try {
                    // A null result Intent or Uri ends in the NullPointerException catch below, so
                    // no dialog or upload starts.
                    mTmpFilename = UriPathUtil.getPath(this, data.getData());
                    final String[] send = {
                            mTmpFilename
                    };
                    // The progress dialog is created once and reused for later uploads; it is not
                    // cancellable, so it stays up until onPostExecute dismisses it.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.uploading_photo));
                    }
                    progressDialog.show();

                    new UploadDocTask().execute(send);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == TAKE_PHOTO) {
                // Uses the path stored when SelectImageUtils.takePhoto launched the camera, either
                // from the dialog or from the permission callback.
                final String[] send = {
                        mTmpFilename
                };
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.uploading_photo));
                }
                progressDialog.show();

                new UploadDocTask().execute(send);
            }
        }
    }

    private void showSelectPhotoDialog() {
        // Items are added in order, so position 0 is take-a-photo and any other position is
        // choose-photo.
        final PopupDialog popupDialog = new PopupDialog(this, true);
        popupDialog.layoutTitle.setVisibility(View.GONE);
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));
        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                popupDialog.dismiss();
                if (position == 0) {
                    // When permissions are missing, a request is issued instead and the camera is
                    // started later from onRequestPermissionsResult.
                    if (checkTakePhotoPermissions()) {
                        mTmpFilename = SelectImageUtils.takePhoto(VerifyAccountPreviousWorkActivity.this, TAKE_PHOTO);
                    }
                } else {
                    // Before Android M permissions are granted at install time, so the gallery
                    // opens directly.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        SelectImageUtils.pickImage(VerifyAccountPreviousWorkActivity.this, PICK_IMAGE);
                    } else {
                        if (Utils.checkHasPermission(VerifyAccountPreviousWorkActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE)) {
                            SelectImageUtils.pickImage(VerifyAccountPreviousWorkActivity.this, PICK_IMAGE);
                        }
                    }
                }
            }
        });
        popupDialog.show();
    }

    /**
     * Returns true below M or when storage and camera are both already granted; otherwise it
     * requests only the missing ones and returns false. Example: storage granted, camera not,
     * gives the request array [CAMERA].
     */
    private boolean checkTakePhotoPermissions() {
        boolean hasPermissions = true;
        boolean writeStorageGranted = false;
        boolean cameraGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                writeStorageGranted = true;
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                cameraGranted = true;
            }
            // Stays null when both permissions are granted, which keeps hasPermissions true.
            String[] permissionsNeeded = null;
            if (writeStorageGranted) {
                if (!cameraGranted) {
                    permissionsNeeded = new String[1];
                    permissionsNeeded[0] = Manifest.permission.CAMERA;
                }
            } else {
                if (!cameraGranted) {
                    permissionsNeeded = new String[2];
                    permissionsNeeded[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    permissionsNeeded[1] = Manifest.permission.CAMERA;
                } else {
                    permissionsNeeded = new String[1];
                    permissionsNeeded[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            }
            if (permissionsNeeded != null && permissionsNeeded.length > 0) {
                hasPermissions = false;
                ActivityCompat.requestPermissions(this, permissionsNeeded, PERMISSION_REQUEST_TAKE_PHOTO);
            }
        }
        return hasPermissions;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                             int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            // Only one permission was requested under this code, so the first result decides; an
            // empty array (interrupted request) shows the denial toast.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SelectImageUtils.pickImage(this, PICK_IMAGE);
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_TAKE_PHOTO) {
            // An empty result array does nothing, so neither the toast nor the camera appears.
            if (grantResults.length > 0) {
                // A denied permission is negative, so any denial makes the sum negative
                int sum = 0;
                // Example: results [GRANTED=0, DENIED=-1] sum to -1 and show the toast; [0, 0]
                // sums to 0 and launches the camera.
                for (int result : grantResults) {
                    sum += result;
                }
                if (sum < 0) {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                } else {
                    mTmpFilename = SelectImageUtils.takePhoto(this, TAKE_PHOTO);
                }
            }
        }
    }

    /********** POST DOCUMENT ************/
    class UploadDocTask extends AsyncTask<String, Void, JSONObject> {
        // Initialize Bitmap to pass onto onPostExecute
        Bitmap bitmap;

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            String url = "https://api.example/api/upload_verification_document";
            Log.d("upload passport", "------start upload file------");
            try {
                // Load and resize the image
                bitmap = Utils.filePathToRotatedBitmap(VerifyAccountPreviousWorkActivity.this,
                        params[0],
                        Utils.getScreenWidth(),
                        Utils.getScreenHeight());
                Log.d("uploadFile", "------bitmap created------");
                // Save bitmap to a file
                File file = Utils.bitmapToFile(VerifyAccountPreviousWorkActivity.this, bitmap);
                Log.d("uploadFile", "------file created------");

                // Prepare data for attachment
                Map<String, Object> dataToPost = new HashMap<>();
                dataToPost.put("photo", file);
                dataToPost.put("token", user.getToken());
                dataToPost.put("type", "working_visa");
                dataToPost.put("foreign_helper_profile_id", profile.getId() + "");

                // Stays null if any earlier step threw, which onPostExecute treats as "show
                // nothing".
                jsonObject = HttpUtils.uploadFile(VerifyAccountPreviousWorkActivity.this, url, dataToPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            // Dismissing a dialog whose window is already detached throws
            // IllegalArgumentException; catching it lets the result handling continue.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (data != null) {
                Log.d(TAG, "data: " + data.toString());
            }
            if (data != null) {
                // Profile received
                if (data.optJSONObject("data") != null) {
                    Log.d("UploadAvatar", "upload avatar success");
                    profile = new Gson().fromJson(data.optJSONObject("data").toString(), ForeignProfile.class);
                    SharedPreferencesUtils.saveStringPref(VerifyAccountPreviousWorkActivity.this, "profile", new Gson().toJson(profile));
                    Log.d("SharedPreferences", "Updated User Information");
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    initUI();

                } else if (!(data.optString("error").isEmpty())) {
                    Toast.makeText(VerifyAccountPreviousWorkActivity.this, data.optString("error"), Toast.LENGTH_LONG).show();
                } else if (!(data.optString("network_error").isEmpty())) {
                    Toast.makeText(VerifyAccountPreviousWorkActivity.this, data.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
