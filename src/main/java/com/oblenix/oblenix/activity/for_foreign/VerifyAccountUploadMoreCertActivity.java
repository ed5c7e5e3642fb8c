/*
 * Lets the user view and upload a photo of one verification document kept in the cached foreign
 * profile. The document is one of four fixed certificate kinds chosen by the "key" extra, a new
 * extra certificate named by the "title" extra, or an existing extra document passed as "doc".
 * initUI picks the document from the profile and binds the images, texts and buttons, and the
 * buttons open a dialog that takes a photo or picks one from the gallery after runtime permission
 * checks. onActivityResult hands the file path to UploadDocTask, which posts it and, on a "data"
 * reply, replaces and saves the profile and rebuilds the UI. mTmpFilename is carried across
 * recreation because the camera result brings back no path.
 */
package com.oblenix.oblenix.activity.for_foreign;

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
import com.oblenix.oblenix.model.VerificationDocument;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SelectImageUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.UriPathUtil;
import com.oblenix.oblenix.util.Utils;
import com.oblenix.oblenix.view.PopupDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyAccountUploadMoreCertActivity extends AppCompatActivity {

    /**
     * Log tag used by the activity and by the upload task.
     */
    private static final String TAG = VerifyAccountUploadMoreCertActivity.class.getSimpleName();

    /**
     * Views bound in initUI; title shadows nothing here but is a different view from the toolbar
     * title set in onCreate.
     */
    private TextView title, desc;
    private Button next, reupload;
    private ImageView cert, icon;
    /**
     * Both are read from shared preferences in onCreate; profile is replaced wholesale after each
     * successful upload.
     */
    private User user;
    private ForeignProfile profile;
    /**
     * key selects the fixed certificate kind, name is sent as the document name for those kinds,
     * mTmpFilename is the path of the photo being taken or picked, and moreDoctitle names a new
     * extra certificate.
     */
    private String key, name, mTmpFilename, moreDoctitle;
    /**
     * -1 means no document_id is sent with the upload; it is set from the passed document, or
     * after a new extra certificate has been uploaded, from the last entry of the profile's other
     * certificates.
     */
    private int docID = -1;
    /**
     * Position of the passed document in the profile's other certificates, or -1; when not -1 the
     * upload type is "other_cert" and the refreshed document is read back at this index.
     */
    private int otherIdx = -1;
    /**
     * Set only after a successful upload of a non-fixed kind, so initUI then reads the document
     * from the refreshed profile instead of the intent.
     */
    private boolean uploaded = false;
    private VerificationDocument others;
    /**
     * Request codes: the permission ones are matched in onRequestPermissionsResult, and PICK_IMAGE
     * and TAKE_PHOTO are passed to SelectImageUtils and matched in onActivityResult.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
    public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;
    public static final int PICK_IMAGE = 1;
    public static final int TAKE_PHOTO = 2;

    /**
     * Created on the first upload and reused for later ones.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera branch of onActivityResult reads only mTmpFilename, so the path chosen before
        // launching the camera must survive the activity being recreated meanwhile.
        if (savedInstanceState != null) {
            mTmpFilename = savedInstanceState.getString("tmp_filename");
        }
        setContentView(R.layout.activity_verify_account_upload_more_cert);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.verify_acc);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // The cached profile is cast to ForeignProfile, so this screen expects a foreign-helper
        // profile to be stored.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
        user = SharedPreferencesUtils.getUserFromSharedPreference(this);
        key = getIntent().getStringExtra("key");
        name = getIntent().getStringExtra("name");
        otherIdx = getIntent().getIntExtra("other_idx", -1);
        moreDoctitle = getIntent().getStringExtra("title");
        others = (VerificationDocument) getIntent().getSerializableExtra("doc");
        // Blanking key makes every fixed-kind branch in initUI and onPostExecute fail, so the
        // extra-certificate branches handle a passed document.
        if(others!=null){
            key = "";
        }
        initUI();
    }

    /**
     * Called from onCreate and again after each successful upload, so every listener and text is
     * set from the current profile each time.
     */
    private void initUI() {
        title = (TextView) findViewById(R.id.title_text);
        desc = (TextView) findViewById(R.id.desc_text);
        next = (Button) findViewById(R.id.btn_upload);
        cert = (ImageView) findViewById(R.id.cert);
        icon = (ImageView) findViewById(R.id.icon);
        reupload = (Button) findViewById(R.id.btn_reupload);

        // Without a cached profile nothing is bound and the buttons keep no listeners.
        if (profile != null) {
            VerificationDocument doc = null;
            // Fixed kinds are tested first, then a new extra certificate by title, then an
            // existing passed document; the first match wins.
            if (key.equals("academic_cert")) {
                cert.setImageDrawable(getResources().getDrawable(R.drawable.sample_academic_cert));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_no));
                title.setText(R.string.academic_cert);
                desc.setText(R.string.academic_cert_desc);
                doc = profile.getAcademic_cert_doc();
            } else if (key.equals("training_cert")) {
                cert.setImageDrawable(getResources().getDrawable(R.drawable.sample_training_cert));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_no));
                title.setText(R.string.training_cert);
                desc.setText(R.string.training_cert_desc);
                doc = profile.getTraining_cert_doc();
            } else if (key.equals("driving_license")) {
                cert.setImageDrawable(getResources().getDrawable(R.drawable.sample_driving_cert));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_no));
                title.setText(R.string.driving_license);
                desc.setText(R.string.driving_license_desc);
                doc = profile.getDriving_license_doc();
            } else if (key.equals("nursing_cert")) {
                cert.setImageDrawable(getResources().getDrawable(R.drawable.sample_nursing_cert));
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_no));
                title.setText(R.string.nursing_cert);
                desc.setText(R.string.nursing_cert_desc);
                doc = profile.getNursing_cert_doc();
            }else if (moreDoctitle != null){
                title.setText(moreDoctitle);
                desc.setText(R.string.more_cert_desc);
                // A new extra certificate has no document until it is uploaded; afterwards the
                // last entry of other_certs is taken and its id kept, so a reupload sends it as
                // document_id.
                if (uploaded) {
                    doc = profile.getOther_certs()[profile.getOther_certs().length - 1];
                    docID = doc.getId();
                }
            }else if (others != null){
                title.setText(others.getName());
                desc.setText(R.string.more_cert_desc);
                doc = others;
                docID = others.getId();
                // docID stays the passed document's id, but after an upload the document is
                // re-read at otherIdx so its URL reflects the new photo.
                if(uploaded){
                    doc = profile.getOther_certs()[otherIdx];
                }
            }
            if (doc != null) {
                Log.d(TAG, "not null");
                // Final copy so the click listener below can read the chosen document.
                final VerificationDocument tempDoc = doc;
                // A document without a URL loads the literal string "null", so Picasso still gets
                // a path and the error drawable covers the failed load; the image is cropped to a
                // 160dp square.
                Picasso.with(this)
                        .load(doc.getUrl() == null ? "null" : doc.getUrl())
                        .error(R.drawable.default_avatar)
                        .placeholder(R.drawable.default_avatar)
                        .resize((int)Utils.convertDpToPixel(160, this), (int)Utils.convertDpToPixel(160, this))
                        .centerCrop()
                        .into(cert);
                cert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the image starts a new upload when nothing is stored yet, and
                        // otherwise opens the stored image full screen, passing the screen width
                        // for both dimensions.
                        if(tempDoc.getUrl() == null){
                            showSelectPhotoDialog();
                        }else{
                            Intent _intent = new Intent(VerifyAccountUploadMoreCertActivity.this, ImageViewerActivity.class);
                            _intent.putExtra("file_path", tempDoc.getUrl());
                            _intent.putExtra("img_width", Utils.getScreenWidth());
                            _intent.putExtra("img_height", Utils.getScreenWidth());
                            startActivity(_intent);
                        }
                    }
                });
            } else {
                Log.d(TAG, "null");
            }
            // With a stored URL the main button reads Done and finishes the screen while reupload
            // is shown; otherwise both buttons open the photo dialog and reupload keeps its layout
            // visibility.
            if(doc != null && doc.getUrl() != null){
                next.setText(getString(R.string.done));
                reupload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       showSelectPhotoDialog();
                    }
                });
                reupload.setVisibility(View.VISIBLE);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VerifyAccountUploadMoreCertActivity.this.finish();
                    }
                });
            }else{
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_need_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        boolean isConsumed = true;
        // Home goes back, the help item opens the in-app customer service dialog, and any other
        // item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_need_help:
                Utils.showCustomerServiceDialog(VerifyAccountUploadMoreCertActivity.this, Utils.CustomerServiceType.InAppMessage);
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
        }

        return isConsumed;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back handling runs first, then the superclass result is returned.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmp_filename", mTmpFilename);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored, leaving mTmpFilename as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == PICK_IMAGE) {
            //get the Uri for the picked image
            Uri picUri = intent.getData();
            // The gallery returns a content Uri; it is resolved to a file path because the upload
            // task decodes from a path.
            String _path = UriPathUtil.getPath(this, picUri);
            mTmpFilename = _path;
            String [] _params = {_path};
            // Non-cancelable, so the user waits for the task; onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.uploading_photo));
            }
            progressDialog.show();
            new UploadDocTask().execute(_params);
        } else if (requestCode == TAKE_PHOTO) {
            // The camera wrote to the path returned by SelectImageUtils.takePhoto when it was
            // launched, so the intent data is not used here.
            String _path = mTmpFilename;
            String [] _params = {_path};
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.uploading_photo));
            }
            progressDialog.show();
            new UploadDocTask().execute(_params);
        }
    }

    /**
     * Runs decoding and the network call off the main thread; bitmap is kept so onPostExecute can
     * show it as the placeholder.
     */
    class UploadDocTask extends AsyncTask<String, Void, JSONObject> {

        Bitmap bitmap;

        @Override
        protected JSONObject doInBackground(String... path) {
            JSONObject _json = null;
            Log.d("upload passport", "------start upload file------");
            try {
                // The image is decoded, rotated and scaled to the screen size, then written to a
                // new file, so the scaled file is uploaded and not the picked original.
                bitmap = Utils.filePathToRotatedBitmap(VerifyAccountUploadMoreCertActivity.this, path[0], Utils.getScreenWidth(), Utils.getScreenHeight());
                Log.d("uploadFile", "------bitmap created------");
                File _file = Utils.bitmapToFile(VerifyAccountUploadMoreCertActivity.this, bitmap);
                Log.d("uploadFile", "------file created------");
                // Multipart fields for the upload request; the photo goes in as a File.
                Map<String, Object> _map = new HashMap<>();
                _map.put("photo", _file);
                _map.put("token", user.getToken());
                // For a passed extra document otherIdx is set, so the type is "other_cert";
                // otherwise the type is the key.
                if(otherIdx != -1){
                    _map.put("type", "other_cert");
                }else{
                    _map.put("type", key);
                }
                _map.put("foreign_helper_profile_id", "" + profile.getId());
                // document_id is added only when an existing document is known, as for a passed
                // document or after a first extra-certificate upload.
                if(docID != -1){
                    _map.put("document_id", "" + docID);
                }
                // Only a key of "other_cert" sends the title as the name; every other key,
                // including the blank one, sends the name extra.
                if(key.equals("other_cert")){
                    _map.put("name", moreDoctitle);
                }else{
                    _map.put("name", name);
                }
                // Any exception in decoding, writing or uploading leaves the result null, and
                // onPostExecute then only dismisses the dialog.
                _json = HttpUtils.uploadFile(VerifyAccountUploadMoreCertActivity.this, "https://api.helperservice.example/api/upload_verification_document", _map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return _json;
        }

        @Override
        protected void onPostExecute(final JSONObject _json) {
            try {
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached, such as after the activity is gone, so it is caught.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if(_json != null)
            Log.d(TAG, "data: " + _json.toString());

            if (_json != null) {
                // A "data" object means success; otherwise an "error" or else a "network_error"
                // message is toasted, and a reply with none of them is ignored.
                if (_json.optJSONObject("data") != null) {
                    Log.d("UploadAvatar", "upload avatar success");
                    // The returned profile replaces the cached one and is saved under "profile",
                    // so screens that read shared preferences see the new document.
                    profile = new Gson().fromJson(_json.optJSONObject("data").toString(), ForeignProfile.class);
                    SharedPreferencesUtils.saveStringPref(VerifyAccountUploadMoreCertActivity.this, "profile", new Gson().toJson(profile));
                    Log.d("SharedPreferences", "Updated User Information");
                    Log.d(TAG, _json.toString());

                    reupload.setVisibility(View.VISIBLE);

                    VerificationDocument doc = null;
                    // Picks the refreshed document the same way initUI does; for non-fixed kinds
                    // uploaded is set so the rebuild reads from the new profile.
                    if (key.equals("academic_cert")) {
                        doc = profile.getAcademic_cert_doc();
                    } else if (key.equals("training_cert")) {
                        doc = profile.getTraining_cert_doc();
                    } else if (key.equals("driving_license")) {
                        doc = profile.getDriving_license_doc();
                    } else if (key.equals("nursing_cert")) {
                        doc = profile.getNursing_cert_doc();
                    } else {
                        if(otherIdx != -1){
                            doc = profile.getOther_certs()[otherIdx];
                        }else{
                            doc = profile.getOther_certs()[profile.getOther_certs().length - 1];
                        }
                        uploaded = true;
                    }

                    // Rebuilding the UI rebinds the buttons: once the document has a URL, the main
                    // button becomes Done and reupload stays visible. It runs first, so the load
                    // below replaces initUI's own.
                    initUI();
                    // The freshly uploaded local bitmap is the placeholder, so the photo shows at
                    // once while the remote copy loads.
                    Drawable placeHolder = new BitmapDrawable(getResources(), bitmap);
                    Picasso.with(VerifyAccountUploadMoreCertActivity.this)
                            .load(doc != null && doc.getUrl() != null ? doc.getUrl() : "null")
                            .error(R.drawable.default_avatar)
                            .placeholder(placeHolder)
                            .resize((int) Utils.convertDpToPixel(160, VerifyAccountUploadMoreCertActivity.this), (int) Utils.convertDpToPixel(160, VerifyAccountUploadMoreCertActivity.this))
                            .centerCrop()
                            .into(cert);
                } else if (!_json.optString("error").isEmpty()) {
                    Toast.makeText(VerifyAccountUploadMoreCertActivity.this, _json.optString("error"), Toast.LENGTH_LONG).show();
                } else if (!_json.optString("network_error").isEmpty()) {
                    Toast.makeText(VerifyAccountUploadMoreCertActivity.this, _json.optString("network_error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Two items: position 0 takes a photo, any other position picks from the gallery.
     */
    private void showSelectPhotoDialog() {
        final PopupDialog popupDialog = new PopupDialog(this, true);
        popupDialog.layoutTitle.setVisibility(View.GONE);
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
        popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));
        popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupDialog.dismiss();
                if (position == 0) {
                    // The camera starts here only if its permissions are already held; otherwise
                    // it is started from onRequestPermissionsResult once they are granted.
                    if (checkTakePhotoPermissions()) {
                        mTmpFilename = SelectImageUtils.takePhoto(VerifyAccountUploadMoreCertActivity.this, TAKE_PHOTO);
                    }
                } else {
                    // Below API 23 permissions are granted at install time, so the gallery opens
                    // directly.
                    if (Build.VERSION.SDK_INT < 23) {
                        SelectImageUtils.pickImage(VerifyAccountUploadMoreCertActivity.this, PICK_IMAGE);
                    } else {
                        // If this returns false nothing opens here; onRequestPermissionsResult
                        // opens the gallery for a grant under the same request code.
                        if (Utils.checkHasPermission(VerifyAccountUploadMoreCertActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE)) {
                            SelectImageUtils.pickImage(VerifyAccountUploadMoreCertActivity.this, PICK_IMAGE);
                        }
                    }
                }
            }
        });
        popupDialog.show();
    }

    /**
     * Returns true below API 23 or when both storage write and camera are granted; otherwise it
     * requests only the missing ones and returns false.
     */
    private boolean checkTakePhotoPermissions() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasCameraPermisson = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            ArrayList<String> permissions = new ArrayList<String>();
            // Builds the request from the missing permissions: for example, storage granted and
            // camera denied requests just CAMERA, while both missing requests both.
            if (hasStoragePermission) {
                if (!hasCameraPermisson) {
                    permissions.add(android.Manifest.permission.CAMERA);
                }
            } else {
                if (hasCameraPermisson) {
                    permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(android.Manifest.permission.CAMERA);
                }
            }

            // Sized to the list so toArray fills this array instead of allocating another.
            String permissionStr[] = new String[permissions.size()];
            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions(this, permissions.toArray(permissionStr), PERMISSION_REQUEST_TAKE_PHOTO);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage-read request: only the first result is checked, and a grant opens the gallery.
        if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                SelectImageUtils.pickImage(this, PICK_IMAGE);
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PERMISSION_REQUEST_TAKE_PHOTO) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is negative exactly
            // when any permission was refused: [0, -1] sums to -1 and shows a toast, [0, 0] starts
            // the camera, and an empty result does nothing.
            if (grantResults.length > 0) {
                int resultSum = 0;
                for(int result : grantResults) {
                    resultSum += result;
                }
                if (resultSum < 0) {
                    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                } else {
                    mTmpFilename = SelectImageUtils.takePhoto(this, TAKE_PHOTO);
                }
            }
        }
    }

}
