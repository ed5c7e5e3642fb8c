/*
 * Lets the user pick tags shown as chips, starting from a built-in list chosen by the "type" extra
 * plus any tags passed in the "value" extra, and returns the checked ones as a semicolon-joined
 * string. The tags list mirrors the chip cloud by position, so chip indices reported by the cloud
 * are used directly as list indices: adding appends to both, and deleting removes from both. A
 * separate addedTags list tracks checked labels through the check listener. Back, up and the save
 * action all lead to save(), which finishes with the joined string as the "data" result. When
 * "isSearch" is true the input box is hidden, so the user can only check existing chips.
 */
package com.oblenix.oblenix.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;

import fisk.chipcloud.ChipCloud;
import fisk.chipcloud.ChipCloudConfig;
import fisk.chipcloud.ChipDeletedListener;
import fisk.chipcloud.ChipListener;

import java.util.ArrayList;
import java.util.Arrays;

public class UpdateChipsActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TextView mTitle;
    private EditText mEditText;
    private String key;
    private ImageButton addTagBtn;
    private boolean isRunning;
    private Boolean isSearch = false;
    /**
     * Values of the "type" extra; each selects a resource array of default tags in onCreate.
     */
    public static final int SKILL = 0;
    public static final int LOCAL_HELPER_TAG = 1;
    public static final int LANGUAGE = 3;
    /**
     * Labels of the currently checked chips, in the order they were checked; this is what save()
     * returns.
     */
    private ArrayList<String> addedTags;
    ProgressDialog progressDialog;
    /**
     * Kept in the same order as the chips in the cloud, so index i here is chip i.
     */
    private ArrayList<String> tags;
    private FlexboxLayout flexboxLayout;
    private FrameLayout edit_tag_container;
    private ChipCloudConfig config;
    private ChipCloud cloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_chips);
        Utils.setupUIHideKeyboard(findViewById(R.id.page_layout), this);
        mToolbar = findViewById(R.id.toolbar);
        mTitle = mToolbar.findViewById(R.id.title);
        flexboxLayout = findViewById(R.id.flex_layout);
        edit_tag_container = findViewById(R.id.edit_tag_container);

        config = new ChipCloudConfig()
                .checkedChipColor(getResources().getColor(R.color.darkThemeColor))
                .checkedTextColor(getResources().getColor(R.color.colorPrimary))
                .uncheckedChipColor(getResources().getColor(R.color.gray))
                .uncheckedTextColor(Color.BLACK)
                .useInsetPadding(true);

        cloud = new ChipCloud(this, flexboxLayout, config);

        tags = new ArrayList<>();
        addTagBtn = findViewById(R.id.addTagBtn);
        key = getIntent().getStringExtra("key");
        isSearch = getIntent().getBooleanExtra("isSearch", false);

        if(isSearch) {
            // Hide the tag input when searching
            edit_tag_container.setVisibility(View.GONE);
        }

        mTitle.setText(key);
        // Show back icon
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        mEditText = findViewById(R.id.edit_text);

        addTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mEditText.getText().toString().trim().equals("")) {
                    // Input is split on semicolons so several tags can be added at once; "a;;b"
                    // gives ["a", "", "b"].
                    ArrayList<String> newAdder = new ArrayList<String>(Arrays.asList(mEditText.getText().toString().trim().split(";")));

                    // remove blank string from arraylist
                    for(int i = 0;i < newAdder.size(); i++){
                        // Only entries exactly "" or " " are dropped, and i steps back after each
                        // removal so the element that slid into slot i is checked too; a piece
                        // like " b" keeps its space.
                        if(newAdder.get(i).equals("") || newAdder.get(i).equals(" ")){
                            newAdder.remove(i);
                            i--;
                        }
                    }

                    // New chips get indices starting at the old size, so with 5 tags and 2 added,
                    // chips 5 and 6 are checked.
                    int lastIndex = tags.size();
                    tags.addAll(newAdder);
                    cloud.addChips(newAdder);
                    for(int i = lastIndex;i < tags.size(); i++){
                        cloud.setChecked(i);
                    }
                    mEditText.setText("");
                    Utils.hideKeyboard(UpdateChipsActivity.this);
                }
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Pressing Done on the keyboard runs the same add path as the button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addTagBtn.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });

        cloud.setDeleteListener(new ChipDeletedListener() {
            @Override
            public void chipDeleted(int i, String name) {
                // Keeps tags aligned with the cloud after a chip is removed.
                tags.remove(i);
            }
        });

        cloud.setListener(new ChipListener() {
            @Override
            public void chipCheckedChange(int i, boolean isChecked, boolean b1) {
                // Checked labels are added and unchecked ones removed by value; remove(Object)
                // drops only the first equal label.
                if(isChecked) {
                    addedTags.add(cloud.getLabel(i));
                }
                else {
                    addedTags.remove(cloud.getLabel(i));
                }
            }
        });

        // These replace the list created above; the listeners read the fields when they fire, so
        // they see these new lists.
        addedTags = new ArrayList<>();
        tags = new ArrayList<>();

        // Only types 0 to 3 load defaults; a missing extra reads as -1 and skips this block.
        if(getIntent().getIntExtra("type", -1) >= SKILL && getIntent().getIntExtra("type", -1) <= LANGUAGE) {
            ArrayList<String> defaultString = null;
            switch (getIntent().getIntExtra("type", -1)) {
                case SKILL:
                    defaultString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.default_skills_tags)));
                    break;
                case LOCAL_HELPER_TAG:
                    defaultString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.default_local_helper_tags)));
                    break;
                case LANGUAGE:
                    defaultString = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.default_languages_tags)));
                    break;
                default:
                    break;
            }
            tags.addAll(defaultString);
            cloud.addChips(defaultString);
        }

        // Previously chosen tags arrive as a semicolon-joined string, the same form save()
        // produces.
        String value = getIntent().getStringExtra("value");
        if(value != null && !value.equals("")) {
            ArrayList<String> prevAddedTags = new ArrayList<String>(Arrays.asList(value.split(";")));
            for(int i = 0;i < prevAddedTags.size(); i++){
                // The size is read for each entry, so tags appended for earlier entries are
                // searched too; with an empty list the entry is appended and checked directly, and
                // the inner loop runs zero times.
                int originalTagsSize = tags.size();
                if(originalTagsSize == 0){
                    tags.add(prevAddedTags.get(i));
                    cloud.addChip(prevAddedTags.get(i));
                    cloud.setChecked(tags.size() - 1);
                }
                // Example: tags ["A","B"] and value "B;C": B matches at 1, so chip 1 is checked; C
                // misses both, so at j = 1 it is appended as chip 2 and checked.
                for(int j = 0;j < originalTagsSize; j++){
                    if(prevAddedTags.get(i).equals(tags.get(j))){
                        cloud.setChecked(j);
                        break;
                    }
                    else if(j == originalTagsSize - 1){
                        tags.add(prevAddedTags.get(i));
                        cloud.addChip(prevAddedTags.get(i));
                        cloud.setChecked(tags.size() - 1);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With at least one checked tag, leaving the screen saves instead of cancelling.
        if (addedTags.size() > 0) {
            save();
        } else {
            super.onBackPressed();
        }
    }

    private void save() {
        StringBuilder result = new StringBuilder();
        // Each non-empty label is followed by ";", so ["Java", "Go"] gives "Java;Go;".
        for (String str : addedTags) {
            if (!str.equals("")) {
                result.append(str);
                result.append(";");
            }
        }
        String resultStr = result.toString();
        // The result is put on the launching intent itself and sent back under "data".
        setResult(RESULT_OK, getIntent().putExtra("data", resultStr));
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update_text, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Saving with nothing checked only shows a message and keeps the screen open.
            if(addedTags.size() == 0){
                Toast.makeText(this, getString(R.string.please_select_tag), Toast.LENGTH_LONG).show();
            }
            else {
                save();
            }
        } else {
            // The help item opens a dialog and still falls through to the default handling.
            if (item.getItemId() == R.id.action_need_help) {
                Utils.showCustomerServiceDialog(this, Utils.CustomerServiceType.InAppMessage);
            }
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar back arrow behaves like system back, including saving checked tags.
        onBackPressed();
        return true;
    }
}
