/*
 * Runs the passport step of a foreign user's account verification. The cached profile and user are
 * read from shared preferences, and the stored passport image is shown. The user takes or picks a
 * photo, which `UploadDocTask` uploads in the background; the profile the server returns is saved
 * and the screen is rebuilt. A verification status above 1 shows a re-upload button and turns next
 * into a link to the selfie step; otherwise next opens the photo chooser. The temporary file path
 * survives activity recreation through saved state.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.Manifest;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VerifyAccountUploadPassportActivity extends AppCompatActivity {
	private static final String TAG = VerifyAccountUploadPassportActivity.class.getSimpleName();
	private User user;
	private ForeignProfile profile;

	private Button reupload;
	private ImageView passport;
	private Button next;

	/**
	 * Path of the photo being uploaded. It is set by `takePhoto` before the camera opens or from a
	 * picked image's URI, and written to saved state, because the camera result carries no path of
	 * its own.
	 */
	private String mTmpFilename;

	/**
	 * Permission request codes reach `onRequestPermissionsResult`, while `PICK_IMAGE` and
	 * `TAKE_PHOTO` reach `onActivityResult`, so values only need to differ within each group.
	 */
	public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1000;
	public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1001;

	public static final int PICK_IMAGE = 1;
	public static final int TAKE_PHOTO = 2;

	/**
	 * Created lazily on the first upload and reused afterwards; `onPostExecute` dismisses it.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before any result arrives, so a camera result after recreation still finds the
		// file name.
		if (savedInstanceState != null) {
			mTmpFilename = savedInstanceState.getString("tmp_filename");
		}
		setContentView(R.layout.activity_verify_account_upload_passport);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		((TextView) toolbar.findViewById(R.id.title)).setText(R.string.verify_acc);
		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		// The stored profile is cast to `ForeignProfile`; if it is null, `initUI` attaches no
		// click listeners at all.
		profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(this);
		user = SharedPreferencesUtils.getUserFromSharedPreference(this);
		initUI();

	}

	/**
	 * Binds views and sets listeners from the current profile. It runs again after each successful
	 * upload, and each `setOnClickListener` call replaces the previous listener.
	 */
	private void initUI() {
		next = findViewById(R.id.btn_next);
		passport = findViewById(R.id.passport);
		reupload = findViewById(R.id.btn_reupload);
		if (profile != null) {
			if (profile.getPassport_doc() != null) {
				Picasso.with(this)
						.load(profile.getPassport_doc().getUrl() == null ? "null" : profile.getPassport_doc().getUrl())
						.error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).resize((int) Utils.convertDpToPixel(160, this), (int) Utils.convertDpToPixel(160, this))
						.centerCrop()
						.into(passport);
				passport.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no uploaded file yet, tapping the image opens the chooser instead
						// of the viewer. Screen width is passed as both width and height.
						if (profile.getPassport_doc().getUrl() == null) {
							showSelectPhotoDialog();
						} else {
							Intent intent = new Intent(VerifyAccountUploadPassportActivity.this, ImageViewerActivity.class);
							intent.putExtra("file_path", profile.getPassport_doc().getUrl());
							intent.putExtra("img_width", Utils.getScreenWidth());
							intent.putExtra("img_height", Utils.getScreenWidth());
							startActivity(intent);
						}
					}
				});
			}
			// Status above 1 shows re-upload, and next moves on to the selfie step. `finish`
			// removes this screen so back does not return to it. In the other branch, next and
			// re-upload both open the chooser, and re-upload's visibility is left as the layout
			// sets it.
			if (profile.getVerification_status() > 1) {
				reupload.setVisibility(View.VISIBLE);
				reupload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showSelectPhotoDialog();
					}
				});

				next.setText(getString(R.string.next));
				next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(VerifyAccountUploadPassportActivity.this, VerifyAccountUploadSelfieActivity.class);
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
				reupload.setOnClickListener(new View.OnClickListener() {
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
		// Keeps the pending camera file path across recreation; `onCreate` reads it back under the
		// same key.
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
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = true;
		// Home goes back; the help item opens the in-app customer service dialog.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.action_need_help:
				Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Goes back first, then lets the superclass handle up navigation.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled pick or photo changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_IMAGE) {
				// Resolves the picked content URI to a file path, which the upload task reads from
				// disk.
				String filePath = UriPathUtil.getPath(this, data.getData());

				mTmpFilename = filePath;

				// Not cancelable, so the screen stays blocked until `onPostExecute` dismisses the
				// dialog.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.uploading_photo));
				}
				progressDialog.show();
				new UploadDocTask().execute(filePath);

			} else if (requestCode == TAKE_PHOTO) {
				//get file path
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.uploading_photo));
				}
				progressDialog.show();
				// The camera result carries no path; the file name came back from takePhoto before
				// the camera opened. If the activity was recreated in between, it is restored from
				// saved state.
				new UploadDocTask().execute(mTmpFilename);
			}
		}
	}

	/**
	 * Item 0 takes a photo and item 1 picks one. When a permission is missing, the action is
	 * requested and finishes later in `onRequestPermissionsResult`.
	 */
	private void showSelectPhotoDialog() {
		final PopupDialog popupDialog = new PopupDialog(this, true);
		popupDialog.layoutTitle.setVisibility(View.GONE);
		popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.take_a_photo)));
		popupDialog.selectAdapter.add(new PopupDialogItem(getString(R.string.choose_photo)));

		popupDialog.selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				popupDialog.dismiss();
				if (position == 0) {
					//take photo
					if (checkTakePhotoPermissions()) {
						mTmpFilename = SelectImageUtils.takePhoto(VerifyAccountUploadPassportActivity.this, TAKE_PHOTO);
					}
				} else {
					// Below API 23, permissions are granted at install, so the picker opens
					// directly.
					if (Build.VERSION.SDK_INT < 23) {
						SelectImageUtils.pickImage(VerifyAccountUploadPassportActivity.this, PICK_IMAGE);
					} else {
						// When this returns false, picking resumes only through the
						// `PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE` branch of
						// `onRequestPermissionsResult`.
						if (Utils.checkHasPermission(VerifyAccountUploadPassportActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE)) {
							SelectImageUtils.pickImage(VerifyAccountUploadPassportActivity.this, PICK_IMAGE);
						}
					}
				}
			}
		});
		popupDialog.show();
	}

	/**
	 * Returns true on API below 23 or when storage and camera are both granted. Otherwise it
	 * requests only the missing ones and returns false. Example: storage granted and camera not
	 * gives a one-element array holding `CAMERA`.
	 */
	private boolean checkTakePhotoPermissions() {
		if (Build.VERSION.SDK_INT >= 23) {
			int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			boolean hasStoragePermission = hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED;
			int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			boolean hasCamPermission = hasCameraPermission == PackageManager.PERMISSION_GRANTED;

			List<String> permissions = new ArrayList<>();
			if (!hasStoragePermission)
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (!hasCamPermission)
				permissions.add(Manifest.permission.CAMERA);

			if (permissions.size() > 0) {
				String[] permissionsStr = new String[permissions.size()];
				permissionsStr = permissions.toArray(permissionsStr);
				ActivityCompat.requestPermissions(this, permissionsStr, PERMISSION_REQUEST_TAKE_PHOTO);
				return false;
			}
		}
		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    if (requestCode == PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE) {
		    // Only one permission was requested, so only the first result is checked.
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    SelectImageUtils.pickImage(this, PICK_IMAGE);
		    } else {
			    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
		    }
	    } else if (requestCode == PERMISSION_REQUEST_TAKE_PHOTO) {
			// An interrupted request returns an empty array, and then nothing happens.
			if (grantResults.length > 0) {
				// a denied permission is negative, so any denial makes the sum negative
				int permissionResult = 0;
				for (int result : grantResults) {
					permissionResult += result;
				}
				// Example: results {0, -1} sum to -1, so a toast shows and no photo is taken; {0,
				// 0} sums to 0 and opens the camera.
				if (permissionResult < 0) {
					Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
				} else {
					mTmpFilename = SelectImageUtils.takePhoto(this, TAKE_PHOTO);
				}
			}
	    }
    }

    /**
     * The decoded bitmap is kept as a field so `onPostExecute` can show the local photo as a
     * placeholder while the server copy loads.
     */
    class UploadDocTask extends AsyncTask<String, Void, JSONObject> {
        Bitmap bitmap;

        @Override
        protected JSONObject doInBackground(String... strings) {
            Log.d("upload passport", "------start upload file------");
            JSONObject errorObj = null;
	        try {
		        // Decodes the file with rotation applied, scaled to screen size, then writes it to
		        // a new file for the multipart upload. Any exception leaves the result null, and
		        // then `onPostExecute` only closes the dialog.
		        bitmap = Utils.filePathToRotatedBitmap(VerifyAccountUploadPassportActivity.this, strings[0], Utils.getScreenWidth(), Utils.getScreenHeight());
		        Log.d("uploadFile", "------bitmap created------");
		        File file = Utils.bitmapToFile(VerifyAccountUploadPassportActivity.this, bitmap);
		        Log.d("uploadFile", "------file created------");
		        Map<String, Object> metaData = new HashMap<>();
		        metaData.put("photo", file);
		        metaData.put("token", user.getToken());
		        metaData.put("type", "passport");
		        // The profile id is sent as a string.
		        metaData.put("foreign_helper_profile_id", profile.getId() + "");
		        errorObj = HttpUtils.uploadFile(VerifyAccountUploadPassportActivity.this, "https://api.example/api/upload_verification_document", metaData);
	        } catch (Exception e) {
		        e.printStackTrace();
	        }
	        return errorObj;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            try {
                // A dialog whose window is already gone throws here; catching it keeps a late
                // result from crashing.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (data != null) {
                Log.d(TAG, "data: " + data.toString());
            }
            if (data != null) {
                // A "data" object marks success: it is the updated profile. The checks below show
                // the "error" text, or failing that the "network_error" text; with neither,
                // nothing is shown.
                if (data.optJSONObject("data") != null) {
                    if (profile.getVerification_status() <= 1) {

                    }
                    Log.d("UploadAvatar", "upload avatar success");
                    profile = new Gson().fromJson(data.optJSONObject("data").toString(), ForeignProfile.class);
                    // Saved as JSON under the "profile" key, replacing the cached profile that
                    // `onCreate` reads.
                    SharedPreferencesUtils.saveStringPref(VerifyAccountUploadPassportActivity.this, "profile", new Gson().toJson(profile));
                    Log.d("SharedPreferences", "Updated User Information");

					// Re-run so the buttons follow the new verification status. Its own image load
					// comes first, so the load below replaces it and keeps the local photo as the
					// placeholder.
					initUI();

					// Wraps the local bitmap so the photo just uploaded shows until the server
					// image arrives.
					Drawable icon = new BitmapDrawable(getResources(), bitmap);

                    Picasso.with(VerifyAccountUploadPassportActivity.this)
							.load(profile.getPassport_doc().getUrl() == null ? "null" : profile.getPassport_doc().getUrl())
							.error(R.drawable.default_avatar).placeholder(icon).resize((int) Utils.convertDpToPixel(160, VerifyAccountUploadPassportActivity.this), (int) Utils.convertDpToPixel(160, VerifyAccountUploadPassportActivity.this))
							.centerCrop()
							.into(passport);
				} else if (!data.optString("error").isEmpty()) {
					Toast.makeText(VerifyAccountUploadPassportActivity.this, data.optString("error"), Toast.LENGTH_LONG).show();
				} else if (!data.optString("network_error").isEmpty()) {
					Toast.makeText(VerifyAccountUploadPassportActivity.this, data.optString("network_error"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
