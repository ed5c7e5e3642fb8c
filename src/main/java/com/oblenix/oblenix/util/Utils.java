/*
 * Collects app-wide helpers: version and permission queries, screen and keyboard handling, image
 * scaling and saving, number and age parsing, confirmation and customer-service dialogs, and
 * background network tasks. Public static fields hold flags and session values that other code
 * reads and writes. The customer-service dialogs keep their mode in a static field that their
 * click listeners read later, and may start a task that fetches a user and opens a conversation
 * with them. Launch logging is a chain of three tasks started by SubmitLog: the public IP it
 * fetches feeds a location lookup, and the country name from that feeds the final log post.
 */
package com.oblenix.oblenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.ConversationActivity;
import com.oblenix.oblenix.activity.FAQActivity;
import com.oblenix.oblenix.activity.WelcomeActivity;
import com.oblenix.oblenix.config.ApiUrls;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.view.ConfirmationDialog;
import com.oblenix.oblenix.view.SmileyDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Gates log(): while false, neither error nor debug messages reach Logcat.
	 */
	public static boolean isDEBUG = true;

	public static int LOAD_MORE_NUMBER = 100;

	public static int RESUME_STATUS = 0;
	public static int REFRESH_NOTIFICATION = 0;
	public static int REFRESH_CONVERSATION = 0;
	public static int REFRESH_APPOINTMENT = 0;
	public static int REFRESH_REQUEST = 0;
	public static int COMMENT_ADD = 0;

	/**
	 * These four codes are distinct values from 1 to 4, so callers can tell the kinds apart by
	 * comparison.
	 */
	public static int FORUM_POST = 1;
	public static int CONVERSATION = 2;
	public static int APPOINTMENT = 3;
	public static int PAPERWORK = 4;

	public static int JobPostSessionID = -1;
	public static int HelperProfileSessionID = -1;

	/**
	 * Returns null when the package manager cannot find this app's own package, because the
	 * exception is only printed.
	 */
	public static String getVersion(Activity activity) {
		String version = null;
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Returns -1 when the package lookup fails, so callers can tell a failed lookup apart from a
	 * real version code.
	 */
	public static int getVersionCode(Activity activity) {
		int build_version = -1;
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			build_version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return build_version;
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts the system
	 * request and returns false; the user's answer arrives later in the activity's
	 * permission-result callback, tagged with requestCode.
	 */
	public static boolean checkHasPermission(Activity activity, String permission, int requestCode) {
		boolean hasRequestCode = true;
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

			// The permission is requested whether or not a rationale should be shown.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

				ActivityCompat.requestPermissions(activity,
						new String[]{permission},
						requestCode);

			} else {

				ActivityCompat.requestPermissions(activity,
						new String[]{permission},
						requestCode);
			}
			hasRequestCode = false;
		}
		return hasRequestCode;
	}

	/**
	 * Uses the system Resources, so no Context is needed; the values are the full display metrics
	 * in pixels.
	 */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * Divides by densityDpi/160, the scale against the 160 dpi baseline. For example, 30 px on a
	 * 480 dpi screen gives 30 / 3 = 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * This is the inverse of convertPixelsToDp. For example, 10 dp at 480 dpi gives 10 * 3 = 30
	 * px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static void hideKeyboard(Activity activity) {
		// Check if no view has focus:
		View view = activity.getCurrentFocus();
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(editText, 0);
	}

	/**
	 * Walks the whole view tree once, so views added after this call get no listener. EditText
	 * views are skipped so that touching a text box does not close its own keyboard.
	 */
	public static void setupUIHideKeyboard(View view, final Activity activity) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(activity);
					// Returning false leaves the touch unconsumed, so the view still gets its
					// normal clicks and scrolling.
					return false;
				}

			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUIHideKeyboard(innerView, activity);
			}
		}
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// An id of 0 means the platform defines no such dimension, and the height stays 0.
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int getToolbarHeight(Context context) {
		final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
				new int[]{R.attr.actionBarSize}
		);
		// Falls back to 0 when the theme has no action bar size. The TypedArray must be recycled
		// after reading because it is a shared, pooled object.
		int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		return toolbarHeight;
	}

	/**
	 * Decodes the image scaled toward the requested size, then rotates it by the JPEG's EXIF angle
	 * so it displays upright.
	 */
	public static Bitmap filePathToRotatedBitmap(Activity activity, String path, float reqWidth, float reqHeight) {

		Bitmap outPut = null;
		try {

			BitmapDrawable drawable = ImageUtils.getScaledDrawable(activity, path, reqWidth, reqHeight);

			Bitmap bmp = drawable.getBitmap();

			int rotationAngle = ImageUtils.getExifDegreesFromJpeg(path);
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationAngle);
			outPut = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch (OutOfMemoryError error) {
			// Retry with a smaller target size.
			outPut = filePathToRotatedBitmap(activity, path, reqWidth * 4 / 5, reqHeight * 4 / 5);
		}
		return outPut;
	}

	public static File bitmapToFile(Context context, Bitmap bmp) {
		// Every call writes to the same cache file name, so each call overwrites the image from
		// the previous one.
		File file = new File(context.getCacheDir(), "tmp.jpeg");
		try {
			file.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Compresses at JPEG quality 60 into memory first, then writes all the bytes in one
			// go.
			bmp.compress(Bitmap.CompressFormat.JPEG, 60, bos);
			byte[] bitmapData = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bitmapData);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	public static BigDecimal round(float d, int decimalPlace) {
		// Building from the float's decimal string keeps the digits as printed rather than the
		// float's binary expansion. For example, 2.345f with 2 places gives "2.345", which rounds
		// half-up to 2.35.
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);

		return bd;
	}

	public static Integer intValueOrNull(String value) {
		// Null and empty input map to null. Any other non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		return value == null || value.equals("") ? null : Integer.valueOf(value);
	}

	public static void log(boolean isError, String tag, String message) {
		if (Utils.isDEBUG) {
			if (isError)
				Log.e(tag, message);
			else
				Log.d(tag, message);
		}
	}

	/**
	 * These overloads only build a ConfirmationDialog from their arguments and show it at once.
	 */
	public static void showConfirmationDialog(Activity activity, String title, String info) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, title, info);
		dialog.show();
	}

	public static void showConfirmationDialog(Activity activity, int title, int info) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, title, info);
		dialog.show();
	}

	public static void showConfirmationDialog(Activity activity, Drawable icon, int info) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info);
		dialog.show();
	}

	public static void showConfirmationDialog(Activity activity, Drawable icon, int info, int btnText) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info, btnText);
		dialog.show();
	}

	public static void showConfirmationDialogWithIntent(Activity activity, Drawable icon, int info, Intent data) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info, data);
		dialog.show();
	}

	public static void showConfirmationDialogWithIntent(Activity activity, Drawable icon, int info, int btnText, Intent data) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info, btnText, data);
		dialog.show();
	}

	public static void showConfirmationDialogWithIntentWithNo(Activity activity, Drawable icon, int info, Intent data) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info, data, true);
		dialog.show();
	}

	public static void showConfirmationDialogWithIntentWithNoWithResult(Activity activity, Drawable icon, int info, Intent data, int requestCode) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info, data, true, requestCode);
		dialog.show();
	}

	public static void showConfirmationDialogWithIntentWithNoCustomize(Activity activity, Drawable icon, int info, Intent data, int titleY, int titleN, int btnY, int btnN, boolean isOrderLeft) {
		ConfirmationDialog dialog = new ConfirmationDialog(activity, icon, info, data, true, titleY, titleN, btnY, btnN, isOrderLeft);
		dialog.show();
	}

	public enum CustomerServiceType {
		WhatsApp, InAppMessage
	}

	/**
	 * Set by both customer-service dialog methods and read by their click listeners when tapped,
	 * so a listener acts on whichever mode the latest call left here.
	 */
	private static CustomerServiceType mType;

	/**
	 * Shows a help dialog with two buttons. The first acts by mode: WhatsApp opens a chat, and
	 * InAppMessage fetches a support user and opens a conversation. The second opens the FAQ
	 * screen.
	 */
	public static void showCustomerServiceDialog(final Activity activity, CustomerServiceType type) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		final View customerServiceView = layoutInflater.inflate(R.layout.view_whatsapp_and_faq_button, null);

		final SmileyDialog dialog = new SmileyDialog(activity, activity.getString(R.string.help_text), customerServiceView);
		mType = type;
		User user = SharedPreferencesUtils.getUserFromSharedPreference(activity);
		// A missing user or either anonymous account cannot use in-app messaging, so an
		// InAppMessage request falls back to WhatsApp.
		if (user == null || "Anonymous01".equals(user.getUsername()) || "Anonymous02".equals(user.getUsername())) {
			if (type == CustomerServiceType.InAppMessage) {
				mType = CustomerServiceType.WhatsApp;
			}
		}
		customerServiceView.findViewById(R.id.whatsapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mType) {
					case WhatsApp:
						String url = "whatsapp://send?text=Hi!&phone=+85200000000";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));

						try {
							activity.startActivity(i);
						} catch (Exception e) {
							Toast.makeText(activity, R.string.no_whatsapp_found, Toast.LENGTH_LONG).show();
						}
						break;
					case InAppMessage:
						User user = SharedPreferencesUtils.getUserFromSharedPreference(activity);

						// The user id to open a conversation with depends only on role: role 0
						// uses 9 and every other role uses 3.
						if (user.getRole() == 0) {
							new GetUserToConversationTask(9, activity).execute();
						} else {
							new GetUserToConversationTask(3, activity).execute();
						}
						break;
				}
				dialog.dismiss();
			}
		});

		customerServiceView.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FAQActivity.class);
				activity.startActivity(intent);

				dialog.dismiss();
			}
		});

		// Only InAppMessage relabels the first button; in WhatsApp mode it keeps the label from
		// the layout.
		switch (mType) {
			case InAppMessage:
				TextView messageText = (TextView) customerServiceView.findViewById(R.id.message_text);
				messageText.setText(activity.getString(R.string.messages));
				break;
		}
		dialog.show();
	}

	/**
	 * Works the same as showCustomerServiceDialog, except that in-app messaging always targets
	 * user id 5 whatever the role.
	 */
	public static void showCustomerServiceDialogForPaperWork(final Activity activity, CustomerServiceType type) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		final View customerServiceView = layoutInflater.inflate(R.layout.view_whatsapp_and_faq_button, null);

		final SmileyDialog dialog = new SmileyDialog(activity, activity.getString(R.string.help_text), customerServiceView);
		mType = type;
		User user = SharedPreferencesUtils.getUserFromSharedPreference(activity);
		if (user == null || "Anonymous01".equals(user.getUsername()) || "Anonymous02".equals(user.getUsername())) {
			if (type == CustomerServiceType.InAppMessage) {
				mType = CustomerServiceType.WhatsApp;
			}
		}
		customerServiceView.findViewById(R.id.whatsapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mType) {
					case WhatsApp:
						String url = "whatsapp://send?text=Hi!&phone=+85200000000";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));

						try {
							activity.startActivity(i);
						} catch (Exception e) {
							Toast.makeText(activity, R.string.no_whatsapp_found, Toast.LENGTH_LONG).show();
						}
						break;
					case InAppMessage:
						SharedPreferencesUtils.getUserFromSharedPreference(activity);
						new GetUserToConversationTask(5, activity).execute();
						break;
				}
				dialog.dismiss();
			}
		});

		customerServiceView.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FAQActivity.class);
				activity.startActivity(intent);

				dialog.dismiss();
			}
		});

		switch (mType) {
			case InAppMessage:
				TextView messageText = (TextView) customerServiceView.findViewById(R.id.message_text);
				messageText.setText(activity.getString(R.string.messages));
				break;
		}
		dialog.show();
	}

	/**
	 * Expects a birthday such as "15 March 1990" in English. It returns 0 for a null birthday, an
	 * unparseable string or a future date.
	 */
	public static int calculateHelperAge(ForeignProfile profile) {
		int age = 0;


		if (profile.getBirthday() != null) {
			Calendar today = Calendar.getInstance();
			Calendar birthDate = Calendar.getInstance();

			DateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
			Date date;

			try {
				date = formatter.parse(profile.getBirthday());

				birthDate.setTime(date);

				if (birthDate.after(today)) {
					age = 0;
				} else {
					// Starts from the year difference and subtracts one if the birthday has not
					// yet come this year. For example, on 10 March 2024 with birth 15 March 1990:
					// 34, the months match, and 15 > 10, so the age is 33.
					age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
					int todayMonth = today.get(Calendar.MONTH);
					int BirthMonth = birthDate.get(Calendar.MONTH);
					if (BirthMonth > todayMonth) {
						age--;
					} else if (todayMonth == BirthMonth) {
						int todayDay = today.get(Calendar.DAY_OF_MONTH);
						int BirthDay = birthDate.get(Calendar.DAY_OF_MONTH);
						if (BirthDay > todayDay) {
							age--;
						}
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return age;
	}

	/**
	 * Returns true, and opens the welcome screen with the sign-up popup flag, only for the two
	 * anonymous accounts. A missing user and any real account return false.
	 */
	public static boolean checkNeedsLogin(Context context) {
		boolean needsLogin = true;
		User user = SharedPreferencesUtils.getUserFromSharedPreference(context);
		if (user != null && ("Anonymous01".equals(user.getUsername()) || "Anonymous02".equals(user.getUsername()))) {
			Intent intent = new Intent(context, WelcomeActivity.class);
			intent.putExtra("is_sign_up_popup", true);
			context.startActivity(intent);
		} else {
			needsLogin = false;
		}
		return needsLogin;
	}

	/**
	 * The id passed to the constructor picks the user; the execute() arguments are ignored. On
	 * success the fetched user becomes the receiver of a new ConversationActivity.
	 */
	static class GetUserToConversationTask extends AsyncTask<Integer, Void, JSONObject> {
		private int uid;
		private Activity context;

		public GetUserToConversationTask(int id, Activity context) {
			uid = id;
			this.context = context;
		}

		@Override
		protected JSONObject doInBackground(Integer... params) {
			Log.d("Utils", "fetch user");
			JSONObject jsonObject;
			try {
				String token = SharedPreferencesUtils.getToken(context);
				// The stored session token is sent as the POST body. A JSONException while
				// building that body yields null, and then onPostExecute does nothing.
				jsonObject = HttpUtils.getJSONFromURL(context, ApiUrls.fetch_user(uid), new JSONObject()
								.put("token", token),
						false, "POST");
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			if (jsonObject != null) {
				// Checks come in a fixed order: a server error message, then a data object, then a
				// network error. Only the first match takes effect.
				if (!jsonObject.optString("error").isEmpty()) {
					Toast.makeText(context, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
				} else if (jsonObject.optJSONObject("data") != null) {
					User user = new Gson().fromJson(jsonObject.optJSONObject("data").toString(), User.class);
					Intent intent = new Intent(context, ConversationActivity.class);
					intent.putExtra("receiver", user);
					context.startActivity(intent);
				} else if (!jsonObject.optString("network_error").isEmpty()) {
					Toast.makeText(context, jsonObject.optString("network_error"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Keeps a strong reference for building the dialog and a weak one for checking that the
	 * activity is still alive before showing it.
	 */
	public static class CheckUpgradeLevel extends AsyncTask<Void, Void, JSONObject> {
		private Activity activity;
		private WeakReference<Activity> weakReference;

		public CheckUpgradeLevel(Activity activity, WeakReference<Activity> weakReference) {
			this.activity = activity;
			this.weakReference = weakReference;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObject, apiResult = null;

			try {
				jsonObject = new JSONObject();

				jsonObject.put("platform", "android");
				// The server decides the upgrade level from the platform and this build's version
				// code.
				jsonObject.put("version_code", Utils.getVersionCode(activity));

				apiResult = HttpUtils.getJSONFromURL(activity, "https://prod-v2.service.example/api/check_upgrade_level", jsonObject, false, "POST");
			} catch (Exception e) {
			}
			return apiResult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null && result.optJSONObject("data") != null) {
				int upgradeLevel = result.optJSONObject("data").optInt("upgrade_level");
				// Level 0 shows nothing. Level 1 adds a "not now" button, and any other non-zero
				// level leaves only the update button on a dialog that cannot be cancelled.
				if (upgradeLevel != 0) {
					// Skips the dialog when the activity has been collected or is finishing, since
					// showing a dialog on a dead window fails.
					if (weakReference.get() != null && !weakReference.get().isFinishing()) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
								.setCancelable(false)
								.setMessage("A new version of HelperLink is available. Please update your app.")
								.setPositiveButton(
										activity.getString(R.string.update),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// replaced by a view listener after show(), which keeps the dialog open
											}
										});
						if (upgradeLevel == 1) {
							alertDialog.setNegativeButton(
									activity.getString(R.string.not_now),
									null
							);
						}

						AlertDialog dialog = alertDialog.create();
						dialog.show();
						// The listener is set on the button after show() because the dialog's
						// buttons exist only once it is shown. Replacing the default listener
						// keeps the dialog open after the Play Store opens, so the user cannot get
						// past it.
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.oblenix.oblenix"));

								activity.startActivity(intent);
							}
						});
					} else {
						System.out.println("exit");
					}
				}

			} else {
				Log.d("CheckUpgradeLevel", "No result.");
			}
		}

	}

	/**
	 * The last step of launch logging: it posts the user's token, device model, OS release, app
	 * version and optional country, wrapped under a data key.
	 */
	static class SubmitLogAfterIPAddressAndCountry extends AsyncTask<User, Void, JSONObject> {

		Activity activity;
		String ipCountry;

		public SubmitLogAfterIPAddressAndCountry(Activity activity, String ipCountry) {
			this.activity = activity;
			this.ipCountry = ipCountry;
		}

		@Override
		protected JSONObject doInBackground(User... params) {
			JSONObject json = null;
			// A null user sends nothing, and the task returns null.
			if (params[0] != null) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("token", params[0].getToken());
					JSONObject logger = new JSONObject();
					logger.put("action", "Launch");
					String platformModel = Build.MANUFACTURER + " " + android.os.Build.MODEL;
					String systemVersion = "Android " + android.os.Build.VERSION.RELEASE;
					logger.put("platform_model", platformModel);
					logger.put("system_version", systemVersion);
					logger.put("app_version", getVersion(activity));

					// An empty country, which is what the lookup step yields on any failure,
					// leaves the location key out.
					if (!"".equals(ipCountry)) {
						jsonObject.put("location", ipCountry);
					}

					jsonObject.put("logger", logger);

					json = HttpUtils.getJSONFromURL(activity, "https://prod-v2.service.example/api/loggers", new JSONObject().put("data", jsonObject), false, "POST");
				} catch (Exception e) {
					Log.e("JSONException", e.toString());
				}
			}
			return json;
		}
	}

	/**
	 * The middle step: it looks up the location of the given IP, then always starts the final
	 * step, even when the lookup failed.
	 */
	static class SubmitLogAfterIPAddress extends AsyncTask<User, Void, JSONObject> {

		Activity activity;
		String ipAddress;
		User user;

		public SubmitLogAfterIPAddress(Activity activity, String ipAddress) {
			this.activity = activity;

			this.ipAddress = ipAddress;
		}

		@Override
		protected JSONObject doInBackground(User... params) {
			JSONObject jsonObject = null;
			// The user is saved here so that onPostExecute, which runs after this method, can pass
			// it on to the next task.
			this.user = params[0];
			// An empty IP, from a failed fetch, skips the lookup and leaves the result null.
			if (!"".equals(ipAddress)) {
				jsonObject = HttpUtils.getJSONFromURL(activity, ApiUrls.getReturnIpLocation(ipAddress), null, false, "GET");
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			String countryName = "";
			try {
				// A null response or a missing data or geo object throws inside this chain, and
				// the catch leaves countryName empty.
				countryName = jsonObject.optJSONObject("data").optJSONObject("geo").optString("country_name");
			} catch (Exception e) {
				e.printStackTrace();
			}
			new SubmitLogAfterIPAddressAndCountry(activity, countryName).execute(user);
		}
	}

	/**
	 * Starts the launch-log chain: call execute(user). It fetches this device's public IP as plain
	 * text and hands it to the location lookup.
	 */
	public static class SubmitLog extends AsyncTask<User, Void, String> {

		Activity activity;
		User user;
		public SubmitLog(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(User... params) {
			this.user = params[0];
			String ipAddress = "";
			try {
				URL icanhazip = new URL("https://icanhazip.com/");
				HttpURLConnection httpCon = (HttpURLConnection) icanhazip.openConnection();
				try {
					httpCon.setUseCaches(false);

					httpCon.setDoInput(true);
					InputStream in = httpCon.getInputStream();

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int length;

					try {
						while ((length = in.read(buff)) > 0) out.write(buff, 0, length);
					} finally {
						in.close();
					}

					out.close();
					// The response text is used as it arrives, with no trimming.
					ipAddress = new String(out.toByteArray());
				} finally {
					httpCon.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ipAddress;
		}

		@Override
		protected void onPostExecute(String ipAddress) {
			new SubmitLogAfterIPAddress(activity, ipAddress).execute(user);
		}
	}
}
