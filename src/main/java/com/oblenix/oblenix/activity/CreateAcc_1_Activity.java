/*
 * First step of sign-up: it collects a first and last name, checks that neither is blank, and
 * forwards them with the role it was started with to CreateAcc_2_Activity. It then waits for that
 * step's result, and when the result code is 39682 it hands the same code back to its own caller
 * and closes.
 */
package com.oblenix.oblenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

public class CreateAcc_1_Activity extends AppCompatActivity {

    private static final String TAG = CreateAcc_1_Activity.class.getSimpleName();

    private EditText firstName, lastName;
    private Button btnNext;
    private TextView needHelp;

    /**
     * Taken from the launching intent, defaulting to 0 when absent, and passed on unchanged.
     */
    private int role;

    /**
     * Trimmed copies filled by validateInput and read by the next-button handler, so validation
     * must run before they are sent.
     */
    private String first_name, last_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_acc_1_);

        /****** Hide keyboard when user touch outside edittext ******/
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);

        /***** Set up Toolbar and back button *****/
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) mToolbar.findViewById(R.id.title);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        /*** Get role from previous activity ***/
        role = getIntent().getIntExtra("role", 0);

        // Must run after setContentView, since it looks up views in that layout.
        initUI();
    }

    private void initUI() {

        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        btnNext = (Button) findViewById(R.id.btn_next);
        needHelp = (TextView) findViewById(R.id.need_help);

        needHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showCustomerServiceDialog(CreateAcc_1_Activity.this, Utils.CustomerServiceType.WhatsApp);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails, validateInput has already shown its dialog and moved
                // focus.
                if (!validateInput()) {
                    onSignUpFailed();
                } else {
                    Intent intent = new Intent(CreateAcc_1_Activity.this, CreateAcc_2_Activity.class);
                    intent.putExtra("role", role);
                    intent.putExtra("last_name", last_name);
                    intent.putExtra("first_name", first_name);
                    // The request code lets onActivityResult recognise the reply from this step.
                    startActivityForResult(intent, 52735);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public boolean validateInput() {
        boolean valid = true;

        // Trimming means a name of only spaces counts as empty.
        first_name = firstName.getText().toString().trim();
        last_name = lastName.getText().toString().trim();

        // The else-if checks the first name first and shows at most one dialog, focusing the first
        // blank field.
        if (first_name.isEmpty()) {
            Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.enter_fn);
            firstName.requestFocus();
            valid = false;
        } else if (last_name.isEmpty()) {
            Utils.showConfirmationDialog(this, getResources().getDrawable(R.drawable.ic_dialog_warning), R.string.enter_ln);
            lastName.requestFocus();
            valid = false;
        }

        return valid;
    }

    public void onSignUpFailed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code leaves this screen open so the user can edit the names
        // again.
        if (requestCode == 52735 && resultCode == 39682) {
            setResult(resultCode);
            finish();
        }
    }
}
