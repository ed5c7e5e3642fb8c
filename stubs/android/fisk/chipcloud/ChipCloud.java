// Stand-in for ChipCloud (fisk.chipcloud), which is not served for this build: adds chips to a
// given ViewGroup, keeps their checked state and reports changes.
package fisk.chipcloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Puts labelled chips into a ViewGroup that holds nothing else; a chip's index is its child index.
 * A tap toggles a chip in multi mode and does nothing in none mode.
 * setChecked and deselectIndex report to the listener with userClick false.
 */
public class ChipCloud implements View.OnClickListener {

    public enum SelectMode { multi, none }

    private final Context context;
    private final ViewGroup layout;
    private final ChipCloudConfig config;
    private ChipListener listener;

    public ChipCloud(Context context, ViewGroup layout, ChipCloudConfig config) {
        this.context = context;
        this.layout = layout;
        this.config = config;
    }

    public void addChips(List<String> labels) {
        for (String label : labels) {
            addChip(label);
        }
    }

    public void addChips(String[] labels) {
        for (String label : labels) {
            addChip(label);
        }
    }

    public void addChip(String label) {
        ToggleChip chip = new ToggleChip(context, label, config);
        if (config.selectMode != SelectMode.none) {
            chip.setOnClickListener(this);
        }
        int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        layout.addView(chip, params);
    }

    public void setChecked(int index) {
        change(index, true, false);
    }

    public void deselectIndex(int index) {
        change(index, false, false);
    }

    public String getLabel(int index) {
        return ((ToggleChip) layout.getChildAt(index)).getText().toString();
    }

    public void setListener(ChipListener listener) {
        this.listener = listener;
    }

    /** No tap removes a chip in the modes the app uses, so the listener is never told. */
    public void setDeleteListener(ChipDeletedListener deleteListener) {
    }

    @Override
    public void onClick(View view) {
        change(layout.indexOfChild(view), !((ToggleChip) view).isChecked(), true);
    }

    private void change(int index, boolean checked, boolean userClick) {
        ((ToggleChip) layout.getChildAt(index)).setChecked(checked);
        if (listener != null) {
            listener.chipCheckedChange(index, checked, userClick);
        }
    }
}
