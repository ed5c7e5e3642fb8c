/*
 * Shows the signed-in foreign helper's working-contract photos in a grid of four image slots and
 * lets the user upload another one from the camera or the gallery. onCreate reads the profile and
 * user from shared preferences, and initUI wires each slot and button according to how many
 * contracts exist and the verification status. A pick goes through showSelectPhotoDialog, the
 * permission checks and onActivityResult, which runs UploadDocTask on the path held in
 * mTmpFilename. On success the task replaces the profile with the server's copy, saves it back to
 * preferences and calls initUI again to redraw. mTmpFilename is kept in the saved instance state
 * so a camera result can still find its file after the activity is recreated.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class VerifyAccountEmploymentContractActivity extends AppCompatActivity {

    private GridLayout contractGrid;
    private ImageView contract_sample;
    /**
     * Four image slots, filled in initUI; slot i shows entry i of profile.getWorking_contracts().
     */
    private ImageView[] contracts;
    private Button reupload;
    /**
     * Read from preferences in onCreate and replaced by the server's copy after each successful
     * upload.
     */
    private ForeignProfile profile;

    private User user;
    /**
     * Created on the first activity result and reused after that; onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Both permission request codes are matched in onRequestPermissionsResult to resume the action
     * that needed the permission.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;

    /**
     * Path of the image to upload: set by SelectImageUtils.takePhoto before the camera opens, or
     * from the gallery URI when PICK_IMAGE returns.
     */
    private String mTmpFilename;
    /**
     * PICK_IMAGE is 1, the same value passed as the literal 1 to SelectImageUtils.pickImage, so
     * gallery results land in this case.
     */
    public static final int PICK_IMAGE = 1;
    public static final int TAKE_PHOTO = 2;

    private static final String TAG = VerifyAccountEmploymentContractActivity.class.getSimpleName();

    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so that a TAKE_PHOTO result arriving after recreation
        // still has the path the camera wrote to.
        if (savedInstanceState != null) {
            mTmpFilename = savedInstanceState.getString("tmp_filename");
        }
        setContentView(R.layout.activity_verify_account_employment_contract);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        title.setText(R.string.verify_acc);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // The cast requires the stored profile to be a ForeignProfile; if it is null, initUI
        // leaves every slot and the next button without a listener.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(VerifyAccountEmploymentContractActivity.this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(VerifyAccountEmploymentContractActivity.this);
        // The array must exist before initUI assigns the four views into it.
        contracts = new ImageView[4];
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmp_filename", mTmpFilename);
    }

    private void initUI() {
        next = findViewById(R.id.btn_next);
        contract_sample = findViewById(R.id.contract_sample);
        contracts[0] = findViewById(R.id.contract_1);
        contracts[1] = findViewById(R.id.contract_2);
        contracts[2] = findViewById(R.id.contract_3);
        contracts[3] = findViewById(R.id.contract_4);
        contractGrid = findViewById(R.id.contract_grid);
        // Without a profile the whole block is skipped, so nothing on the screen responds to taps.
        if (profile != null) {
            // Starting state: the sample picture is shown and the grid hidden; the two are swapped
            // below once at least one contract exists.
            contract_sample.setVisibility(View.VISIBLE);
            contractGrid.setVisibility(View.GONE);
            reupload = findViewById(R.id.btn_reupload);
            // Every slot first opens the picker; slots with an existing contract get a new
            // listener in the loop below. With two contracts, slots 0 and 1 follow their entries
            // and slots 2 and 3 keep this picker listener.
            for (int i = 0; i < 4; i++) {
                contracts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSelectPhotoDialog();
                    }
                });
            }
            if (profile.getWorking_contracts() != null) {
                if (profile.getWorking_contracts().length > 0) {
                    contract_sample.setVisibility(View.GONE);
                    contractGrid.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "lrngth " + profile.getWorking_contracts().length);
                // Besides loading errors, the catch also ends the loop if there are more than four
                // contracts, because contracts has only four slots.
                try {
                    for (int i = 0; i < profile.getWorking_contracts().length; i++) {
                        // A null URL is passed as the text "null"; each image is resized to 160 dp
                        // square, converted to pixels, and center-cropped.
                        Picasso.with(VerifyAccountEmploymentContractActivity.this)
                                .load((profile.getWorking_contracts()[i].getUrl() == null ? "null" : profile.getWorking_contracts()[i].getUrl()))
                                .error(R.drawable.default_avatar)
                                .placeholder(R.drawable.default_avatar)
                                .resize((int) Utils.convertDpToPixel(160, VerifyAccountEmploymentContractActivity.this), (int) Utils.convertDpToPixel(160, VerifyAccountEmploymentContractActivity.this))
                                .centerCrop()
                                .into(contracts[i]);
                        // Copied into a final local so each listener keeps the index from its own
                        // iteration.
                        final int pos = i;
                        contracts[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An entry without a URL acts as an empty slot and opens the
                                // picker; otherwise the image opens in the viewer, with the screen
                                // width sent as both width and height.
                                if (profile.getWorking_contracts()[pos].getUrl() == null)
                                    showSelectPhotoDialog();
                                else {
                                    Intent intent = new Intent(VerifyAccountEmploymentContractActivity.this, ImageViewerActivity.class);
                                    intent.putExtra("file_path", profile.getWorking_contracts()[pos].getUrl());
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

                // The reupload button appears only when there are four or more contracts, that is,
                // when every slot is taken.
                if (profile.getWorking_contracts().length >= 4) {
                    reupload.setVisibility(View.VISIBLE);
                    reupload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showSelectPhotoDialog();
                        }
                    });
                }

            }
            // A status above 5 turns next into a plain close button; at 5 or below it opens the
            // photo picker instead.
            if (profile.getVerification_status() > 5) {
                next.setText(getString(R.string.next));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    /**
     * Home goes back, the help item opens the in-app customer service dialog, and any other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_need_help: {
                Utils.showCustomerServiceDialog(VerifyAccountEmploymentContractActivity.this, Utils.CustomerServiceType.InAppMessage);
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Runs with a single file path. The bitmap field keeps the decoded image from doInBackground
     * so onPostExecute can read it.
     */
    class UploadDocTask extends AsyncTask<String, Void, JSONObject> {
        Bitmap bitmap;

        @Override
        protected JSONObject doInBackground(String... params) {
            Log.d("upload passport", "------" + "start upload file" + "------");

            JSONObject result = null;
            try {
                // Decodes the file with rotation applied, passing the screen size as the target,
                // then writes that bitmap to a new file, so a re-encoded copy is uploaded rather
                // than the original.
                bitmap = Utils.filePathToRotatedBitmap(VerifyAccountEmploymentContractActivity.this, params[0], Utils.getScreenWidth(), Utils.getScreenHeight());
                Log.d("uploadFile", "------" + "bitmap created" + "------");

                File file = Utils.bitmapToFile(VerifyAccountEmploymentContractActivity.this, bitmap);
                Log.d("uploadFile", "------" + "file created" + "------");

                // The multipart fields are the photo file, the user's token, the fixed type
                // "working_contract" and the profile id as a string.
                Map<String, Object> metaData = new HashMap<String, Object>();
                metaData.put("photo", file);
                metaData.put("token", user.getToken());
                metaData.put("type", "working_contract");
                metaData.put("foreign_helper_profile_id", "" + profile.getId());
                result = HttpUtils.uploadFile(VerifyAccountEmploymentContractActivity.this, "https://api.example/api/upload_verification_document", metaData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            try {
                // ProgressDialog.dismiss throws IllegalArgumentException when its window is no
                // longer attached, as can happen if the activity went away during the upload.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (data != null) {
                Log.d(TAG, "data: " + data.toString());
            }

            if (data != null) {
                // A "data" object means success. Otherwise the "error" text or the "network_error"
                // text is shown; optString returns an empty string for a missing key, so a reply
                // with none of the three shows nothing.
                if (data.optJSONObject("data") != null) {
                    Log.d("UploadAvatar", "upload avatar success");
                    // The server's object replaces the whole profile and is saved under "profile",
                    // so later reads from preferences see it; initUI then redraws the grid from
                    // the new contract list.
                    profile = new Gson().fromJson(data.optJSONObject("data").toString(), ForeignProfile.class);
                    SharedPreferencesUtils.saveStringPref(VerifyAccountEmploymentContractActivity.this,
                            "profile", new Gson().toJson(profile));
                    Log.d("SharedPreferences", "Updated User Information");
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    initUI();
                } else if (!data.optString("error").isEmpty()) {
                    Toast.makeText(VerifyAccountEmploymentContractActivity.this, data.optString("error"), Toast.LENGTH_LONG).show();
                } else if (!data.optString("network_error").isEmpty()) {
                    Toast.makeText(VerifyAccountEmploymentContractActivity.this, data.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, and mTmpFilename keeps whatever value it had.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE:
                    // Stored in the field as well as the array, so it survives into the saved
                    // state like a camera path.
                    mTmpFilename = UriPathUtil.getPath(VerifyAccountEmploymentContractActivity.this, data.getData());
                    String[] filePath = new String[1];
                    filePath[0] = mTmpFilename;
                    // Not cancelable, so the user cannot dismiss it while the upload runs; it is
                    // dismissed in onPostExecute.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(VerifyAccountEmploymentContractActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.uploading_photo));
                    }
                    progressDialog.show();
                    new UploadDocTask().execute(filePath);
                    break;
                case TAKE_PHOTO:
                    String[] filePathNoData = new String[1];
                    // The camera result has no data. It relies on mTmpFilename being set when the
                    // photo was requested. If the activity was recreated in between, that field is
                    // restored from the saved instance state.
                    filePathNoData[0] = mTmpFilename;
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(VerifyAccountEmploymentContractActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.uploading_photo));
                    }
                    progressDialog.show();
                    new UploadDocTask().execute(filePathNoData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Item 0 takes a photo and item 1 picks from the gallery; both paths end in onActivityResult.
     */
    private void showSelectPhotoDialog() {
        final PopupDialog popupDialog = new PopupDialog(VerifyAccountEmploymentContractActivity.this, true);
        popupDialog.layoutTitle.setVisibility(View.GONE);
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));
        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                popupDialog.dismiss();

                if (i == 0) {
                    // If a permission is missing, the request is made now and the camera opens
                    // from onRequestPermissionsResult after a grant.
                    boolean isPermissionGrantedTask = checkTakePhotoPermissions();

                    if (isPermissionGrantedTask) {
                        // takePhoto returns the path the camera will write to; it is stored here
                        // because the TAKE_PHOTO result carries no data.
                        mTmpFilename = SelectImageUtils.takePhoto(VerifyAccountEmploymentContractActivity.this, TAKE_PHOTO);
                    }

                } else {
                    // Below Android M, permissions are granted at install, so the gallery opens
                    // directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        SelectImageUtils.pickImage(VerifyAccountEmploymentContractActivity.this, 1);
                    } else {
                        // The request code passed here matches the case in
                        // onRequestPermissionsResult that opens the gallery after a grant.
                        boolean isPermissionGrantedPickImage = Utils.checkHasPermission(VerifyAccountEmploymentContractActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE);
                        if (isPermissionGrantedPickImage) {
                            SelectImageUtils.pickImage(VerifyAccountEmploymentContractActivity.this, 1);
                        }
                    }
                }
            }
        });
        popupDialog.show();
    }

    /**
     * Returns true below M or when both permissions are already granted; otherwise it requests the
     * missing ones and returns false. If write storage is granted but the camera is not, only
     * CAMERA is requested.
     */
    private boolean checkTakePhotoPermissions() {
        boolean isPermissionGrantedTask = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] listPermissionsNeeded = null;

            boolean has_write = false;
            boolean has_camera = false;
            if (ContextCompat.checkSelfPermission(VerifyAccountEmploymentContractActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                has_write = true;
            }

            if (ContextCompat.checkSelfPermission(VerifyAccountEmploymentContractActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                has_camera = true;
            }
            if (!has_write) {
                listPermissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (!has_camera) {
                listPermissionsNeeded = new String[]{Manifest.permission.CAMERA};
            }

            // When neither permission is granted, this replaces the single-permission array chosen
            // above with both.
            if (!has_write && !has_camera) {
                listPermissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            }

            if (listPermissionsNeeded != null) {
                ActivityCompat.requestPermissions(VerifyAccountEmploymentContractActivity.this, listPermissionsNeeded, PERMISSION_REQUEST_TAKE_PHOTO);
                isPermissionGrantedTask = false;
            }
        }

        return isPermissionGrantedTask;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant the gallery opens straight away, without another tap.
                    SelectImageUtils.pickImage(VerifyAccountEmploymentContractActivity.this, 1);

                } else {
                    Toast.makeText(VerifyAccountEmploymentContractActivity.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            }

            case PERMISSION_REQUEST_TAKE_PHOTO: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0) {
                    // A denied permission is negative, so any denial makes the sum negative
                    int grantResultSum = 0;
                    for (int result : grantResults) {
                        grantResultSum += result;
                    }

                    // Granted is 0 and denied is -1, so for the two-permission request [0, -1]
                    // sums to -1 and shows the toast, while [0, 0] sums to 0 and opens the camera.
                    if (grantResultSum < 0) {
                        Toast.makeText(VerifyAccountEmploymentContractActivity.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

                    } else {
                        // Stores the camera's target path before the result arrives, as the dialog
                        // path does.
                        mTmpFilename = SelectImageUtils.takePhoto(VerifyAccountEmploymentContractActivity.this, TAKE_PHOTO);
                    }
                }
                break;
            }
        }

    }
}
