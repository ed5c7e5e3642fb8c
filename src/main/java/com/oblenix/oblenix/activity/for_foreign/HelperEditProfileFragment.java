/*
 * Shows the signed-in helper's account screen: avatar, username and app version, a row of five
 * certificate icons, and buttons that open other screens. The user and the profile are read from
 * shared preferences in onViewCreated and again on every onResume. If no profile is cached,
 * onResume starts GetUserProfileTask, which fetches it with a POST, saves it as JSON under
 * "profile" and redraws the icons. The shared profile field feeds both updateCertIcon and
 * ConfirmationDialog, which opens from the certificate row and shows the same states with text
 * labels. An options menu adds a help action.
 */
package com.oblenix.oblenix.activity.for_foreign;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.FAQActivity;
import com.oblenix.oblenix.activity.MyReferralCodeActivity;
import com.oblenix.oblenix.activity.TutorialPageActivity;
import com.oblenix.oblenix.activity.for_employer.ShortlistedCandidatesActivity;
import com.oblenix.oblenix.model.ForeignProfile;
import com.oblenix.oblenix.model.User;
import com.oblenix.oblenix.util.HttpUtils;
import com.oblenix.oblenix.util.SharedPreferencesUtils;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class HelperEditProfileFragment extends Fragment {

    /**
     * Log tag; onPostExecute uses it to dump the full profile response.
     */
    private static final String TAG = HelperEditProfileFragment.class.getSimpleName();
    /**
     * Re-read from shared preferences in both onViewCreated and onResume, so the avatar and
     * username always come from the latest saved user.
     */
    private User user;
    private CircleImageView mAvatar;
    private AppCompatButton btnEditProfile;
    private LinearLayout btnShortlisted, btnReferralCode, btnFAQ, btnSetting, btnTutorial;
    private TextView versionNo, userID;
    private LinearLayout btnCertStatus;
    private ImageView eduCert, nurseCert, passportCert, trainingCert, drivingCert;
    /**
     * Null until it is read from shared preferences or fetched by GetUserProfileTask.
     * updateCertIcon, the task and ConfirmationDialog all read it. A dialog copies its state when
     * it is built, so a dialog opened before a fetch finishes shows every document as not
     * provided.
     */
    private ForeignProfile profile;

    public HelperEditProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_helper_edit_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume, so user changes saved while this fragment was paused appear on
        // return.
        user = SharedPreferencesUtils.getUserFromSharedPreference(getActivity());
        String s;
        // A null avatar becomes the literal string "null", so load always receives a non-null
        // path. Any path that fails to load falls back to the error drawable, which is the same
        // default avatar.
        if (user.getAvatar() == null) {
            s = "null";
        } else {
            s = user.getAvatar();
        }
        // Target size is a quarter of the screen width in both dimensions, centre-cropped. For
        // example, a 1080-pixel-wide screen gives a 270x270 image.
        Picasso.with(getActivity()).load(s)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4).centerCrop()
                .into(mAvatar);

        /**
         * check whether there's a valid profile saved in SharedPreferences
         */
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(getContext());
        // A cached profile is only redrawn, never refreshed here. The network fetch happens only
        // when nothing is cached.
        if (profile != null) {
            updateCertIcon();
        } else {
            // A new task instance is needed each time because an AsyncTask can execute only once.
            new GetUserProfileTask().execute();
        }
    }

    /**
     * Maps each of the five documents to one of three icons: a null document gets the "no" icon,
     * verification_status 1 gets the verified icon, and any other status gets the waiting icon.
     * With a null profile it does nothing, leaving the layout's default icons. It dereferences the
     * image view fields, so it must run only after onViewCreated has bound them.
     */
    private void updateCertIcon() {
        if (profile != null) {
            if (profile.getAcademic_cert_doc() != null) {
                if (profile.getAcademic_cert_doc().getVerification_status() == 1) {
                    eduCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_verified));
                } else {
                    eduCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_wait));
                }
            } else {
                eduCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_no));
            }

            if (profile.getNursing_cert_doc() != null) {
                if (profile.getNursing_cert_doc().getVerification_status() == 1) {
                    nurseCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_verified));
                } else {
                    nurseCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_wait));
                }
            } else {
                nurseCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_no));
            }

            if (profile.getPassport_doc() != null) {
                if (profile.getPassport_doc().getVerification_status() == 1) {
                    passportCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_verified));
                } else {
                    passportCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_wait));
                }
            } else {
                passportCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_no));
            }

            if (profile.getTraining_cert_doc() != null) {
                if (profile.getTraining_cert_doc().getVerification_status() == 1) {
                    trainingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_verified));
                } else {
                    trainingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_wait));
                }
            } else {
                trainingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_no));
            }

            if (profile.getDriving_license_doc() != null) {
                if (profile.getDriving_license_doc().getVerification_status() == 1) {
                    drivingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_verified));
                } else {
                    drivingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_wait));
                }
            } else {
                drivingCert.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_no));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Read here as well as in onResume because onViewCreated runs first and needs the user for
        // the avatar and username.
        user = SharedPreferencesUtils.getUserFromSharedPreference(getActivity());


        // All views are bound before any listener is set or updateCertIcon runs; both depend on
        // these fields being non-null.
        btnEditProfile = (AppCompatButton) view.findViewById(R.id.edit_profile);
        mAvatar = (CircleImageView) view.findViewById(R.id.user_avatar);
        userID = (TextView) view.findViewById(R.id.user_id);
        btnShortlisted = (LinearLayout) view.findViewById(R.id.btn_shortlisted);
        btnReferralCode = (LinearLayout) view.findViewById(R.id.btn_referral_code);
        btnFAQ = (LinearLayout) view.findViewById(R.id.btn_faq);
        btnSetting = (LinearLayout) view.findViewById(R.id.btn_setting);
        versionNo = (TextView) view.findViewById(R.id.version_text);
        btnTutorial = (LinearLayout) view.findViewById(R.id.btn_tutorial);
        btnCertStatus = (LinearLayout) view.findViewById(R.id.btn_cert_status);
        eduCert = (ImageView) view.findViewById(R.id.ic_edu);
        nurseCert = (ImageView) view.findViewById(R.id.ic_nurse);
        passportCert = (ImageView) view.findViewById(R.id.ic_passport);
        trainingCert = (ImageView) view.findViewById(R.id.ic_training);
        drivingCert = (ImageView) view.findViewById(R.id.ic_driving);

        //bring to front
        btnEditProfile.bringToFront();
        ((View) btnEditProfile.getParent()).invalidate();

        // Reading the cached profile here lets the icons be correct on the first layout, before
        // onResume runs.
        profile = (ForeignProfile) SharedPreferencesUtils.getUserProfileFromSharedPreference(getContext());

        btnCertStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog is built on each click, so it reflects the profile as it stands
                // at that moment, including a completed fetch.
                ConfirmationDialog dialog = new ConfirmationDialog(getActivity());
                dialog.show();
            }
        });

        // A no-op when nothing is cached; onResume then starts the fetch that calls this again.
        updateCertIcon();

        // The label is the app_version string with the installed versionName appended; for
        // example, a prefix "Version " and version "2.3" give "Version 2.3". Any failure, such as
        // the package lookup throwing, is printed and leaves the text view unchanged.
        try {
            String aboutText = getActivity().getString(R.string.app_version);
            String newAboutText = aboutText
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;



            versionNo.setText(newAboutText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String s;
        if (user.getAvatar() == null) {
            s = "null";
        } else {
            s = user.getAvatar();
        }
        Picasso.with(getActivity()).load(s)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .resize(Utils.getScreenWidth() / 4, Utils.getScreenWidth() / 4).centerCrop()
                .into(mAvatar);

        // Shows the username, not a numeric id, in the view bound as user_id.
        userID.setText(user.getUsername());

        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resume screen opens only when checkNeedsLogin returns false; when it returns
                // true, no intent is started here.
                if (!Utils.checkNeedsLogin(getActivity())) {
                    Intent intent = new Intent(HelperEditProfileFragment.this.getContext(),
                            HelperResumeActivity.class);
                    startActivity(intent);
                }
            }
        });

        btnShortlisted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.checkNeedsLogin(getActivity())) {
                    Intent intent = new Intent(HelperEditProfileFragment.this.getContext(),
                            ShortlistedCandidatesActivity.class);
                    // The shortlist screen lives in the employer package; the boolean extra
                    // "helper" set to true is passed along for it to read.
                    intent.putExtra("helper", true);
                    startActivity(intent);
                }
            }
        });

        btnReferralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gated by the same login check as the other account-specific buttons.
                if (!Utils.checkNeedsLogin(getActivity())) {
                    Intent intent = new Intent(HelperEditProfileFragment.this.getContext(),
                            MyReferralCodeActivity.class);
                    startActivity(intent);
                }
            }
        });

        // FAQ and tutorial are not login-gated, unlike the other buttons.
        btnFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HelperEditProfileFragment.this.getContext(),
                        FAQActivity.class);
                startActivity(intent);
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check login status before proceeding
                if (!Utils.checkNeedsLogin(getActivity())) {
                    // Settings opens only after the login check passes, like the other
                    // account-specific buttons.
                    Intent intent = new Intent(HelperEditProfileFragment.this.getContext(),
                            HelperSettingActivity.class);

                    startActivity(intent);
                }
            }
        });

        btnTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the tutorial without any login check.
                Intent intent = new Intent(HelperEditProfileFragment.this.getContext(), TutorialPageActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu that holds action_need_help, the only item handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_need_help_only, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the help action. Any other id returns false so other handlers can
        // still consume it.
        switch (item.getItemId()) {
            case R.id.action_need_help:
                // Opens the customer service dialog in its in-app message mode.
                Utils.showCustomerServiceDialog(getActivity(), Utils.CustomerServiceType.InAppMessage);
                return true;

            default:
                return false;
        }
    }

    /**
     * Fetches the helper profile when none is cached. doInBackground returns the parsed response,
     * or null on any exception, and onPostExecute applies it on the main thread.
     */
    class GetUserProfileTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                JSONObject jsonParam = new JSONObject();
                // The saved session token is the only request parameter, sent under the key
                // "token".
                final String token = SharedPreferencesUtils.getToken(getActivity());

                jsonParam.put("token", token);

                // Sent as POST to the profile endpoint; the returned JSONObject is passed
                // unchanged to onPostExecute.
                JSONObject o = HttpUtils.getJSONFromURL(getActivity(),
                        "https://prod-v2.app-backend.example/api/fetch_my_foreign_helper_profile", jsonParam,
                        false, "POST");
                return o;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            try {
                // The fragment may have been detached by the time the request finishes. In that
                // case getActivity is null and the whole result is dropped.
                if (getActivity() != null) {
                    if (resp == null) {
                        Toast.makeText(getActivity(), getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
                    } else {
                        // Precedence: a non-empty "error" is shown first; otherwise a "data"
                        // object is parsed; otherwise a non-empty "network_error" is shown. If
                        // none of these is present, nothing happens. optString returns an empty
                        // string for a missing key, so the isEmpty test also covers absence.
                        if (!resp.optString("error").isEmpty()) {
                            Toast.makeText(getActivity(), resp.optString("error"), Toast.LENGTH_LONG).show();
                        } else {
                            /* Get the data */
                            JSONObject data = resp.optJSONObject("data");
                            if (data != null) {
                                Log.d("GetUserProfileTask", "get user profile success");
                                Log.d(TAG, resp.toString());
                                // The data object is mapped onto ForeignProfile, then
                                // re-serialised and stored under "profile". The in-memory field
                                // and the cache therefore hold the same content before the icons
                                // are redrawn.
                                profile = new Gson().fromJson(data.toString(), ForeignProfile.class);
                                SharedPreferencesUtils.saveStringPref(getActivity(), "profile", new Gson().toJson(profile));
                                updateCertIcon();
                            } else {
                                if (!resp.optString("network_error").isEmpty()) {
                                    Toast.makeText(getActivity(), resp.optString("network_error"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception here, including a malformed profile, is printed and otherwise
                // ignored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Popup listing the five documents, each with its icon and a label of the form "name (state)".
     * All content is built once, in the constructor, from the outer fragment's profile field.
     */
    public class ConfirmationDialog extends Dialog {
        private Context context;
        private String message;

        public ConfirmationDialog(Context context) {
            super(context);
            this.context = context;

            // Must come before setContentView, because window features cannot be requested once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = View.inflate(context, R.layout.popup_helper_profile_cert, null);
            ImageView ic_edu = (ImageView) view.findViewById(R.id.ic_edu);
            ImageView ic_nurse = (ImageView) view.findViewById(R.id.ic_nurse);
            ImageView ic_passport = (ImageView) view.findViewById(R.id.ic_passport);
            ImageView ic_training = (ImageView) view.findViewById(R.id.ic_training);
            ImageView ic_driving = (ImageView) view.findViewById(R.id.ic_driving);

            // Reused for all five documents; every branch overwrites it before its label is set,
            // so no state carries over between documents.
            String verify_string = "";

            if (profile != null) {
                if (profile.getAcademic_cert_doc() != null) {
                    if (profile.getAcademic_cert_doc().getVerification_status() == 1) {
                        verify_string = getString(R.string.verified);
                        ic_edu.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_verified));
                    } else {
                        verify_string = getString(R.string.unverified);
                        ic_edu.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_wait));
                    }
                } else {
                    verify_string = getString(R.string.not_provided);
                    ic_edu.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_education_no));
                }
                ((TextView) view.findViewById(R.id.edu_text)).setText(getString(R.string.academic_cert) + " (" + verify_string + ")");

                if (profile.getNursing_cert_doc() != null) {
                    if (profile.getNursing_cert_doc().getVerification_status() == 1) {
                        verify_string = getString(R.string.verified);
                        ic_nurse.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_verified));
                    } else {
                        verify_string = getString(R.string.unverified);
                        ic_nurse.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_wait));
                    }
                } else {
                    verify_string = getString(R.string.not_provided);
                    ic_nurse.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_nurse_no));
                }
                ((TextView) view.findViewById(R.id.nurse_text)).setText(getString(R.string.nursing_cert) + " (" + verify_string + ")");

                if (profile.getPassport_doc() != null) {
                    if (profile.getPassport_doc().getVerification_status() == 1) {
                        verify_string = getString(R.string.verified);
                        ic_passport.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_verified));
                    } else {
                        verify_string = getString(R.string.unverified);
                        ic_passport.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_wait));
                    }
                } else {
                    verify_string = getString(R.string.not_provided);
                    ic_passport.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_passport_no));
                }
                ((TextView) view.findViewById(R.id.passport_text)).setText(getString(R.string.passport) + " (" + verify_string + ")");

                if (profile.getTraining_cert_doc() != null) {
                    if (profile.getTraining_cert_doc().getVerification_status() == 1) {
                        verify_string = getString(R.string.verified);
                        ic_training.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_verified));
                    } else {
                        verify_string = getString(R.string.unverified);
                        ic_training.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_wait));
                    }
                } else {
                    verify_string = getString(R.string.not_provided);
                    ic_training.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_training_no));
                }
                ((TextView) view.findViewById(R.id.training_text)).setText(getString(R.string.training_cert) + " (" + verify_string + ")");


                if (profile.getDriving_license_doc() != null) {
                    if (profile.getDriving_license_doc().getVerification_status() == 1) {
                        verify_string = getString(R.string.verified);
                        ic_driving.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_verified));
                    } else {
                        verify_string = getString(R.string.unverified);
                        ic_driving.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_wait));
                    }
                } else {
                    verify_string = getString(R.string.not_provided);
                    ic_driving.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_driving_no));
                }
                ((TextView) view.findViewById(R.id.driving_text)).setText(getString(R.string.driving_license) + " (" + verify_string + ")");

            } else {
                // With no profile, all five labels read not provided, and the icons keep whatever
                // the popup layout defines.
                verify_string = getString(R.string.not_provided);
                ((TextView) view.findViewById(R.id.driving_text)).setText(getString(R.string.driving_license) + " (" + verify_string + ")");
                ((TextView) view.findViewById(R.id.training_text)).setText(getString(R.string.training_cert) + " (" + verify_string + ")");
                ((TextView) view.findViewById(R.id.passport_text)).setText(getString(R.string.passport) + " (" + verify_string + ")");
                ((TextView) view.findViewById(R.id.nurse_text)).setText(getString(R.string.nursing_cert) + " (" + verify_string + ")");
                ((TextView) view.findViewById(R.id.edu_text)).setText(getString(R.string.academic_cert) + " (" + verify_string + ")");
            }



            // The only control on the popup; it just closes the dialog.
            view.findViewById(R.id.window_btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            setContentView(view);
            // A transparent window background means only the inflated layout's own background is
            // visible, not the default dialog frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

}
