// Stand-in for ChipCloud's ToggleChip (fisk.chipcloud), which is not served for this build: a
// rounded label that shows the config's checked or unchecked colours.
package fisk.chipcloud;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * One chip of a ChipCloud.
 */
public class ToggleChip extends TextView {

    private final ChipCloudConfig config;
    private final GradientDrawable background = new GradientDrawable();
    private boolean checked;

    ToggleChip(Context context, String label, ChipCloudConfig config) {
        super(context);
        this.config = config;
        float density = context.getResources().getDisplayMetrics().density;
        int h = (int) ((config.useInsetPadding ? 14 : 8) * density);
        int v = (int) ((config.useInsetPadding ? 6 : 3) * density);
        setPadding(h, v, h, v);
        background.setCornerRadius(16 * density);
        setBackground(background);
        setText(label);
        setChecked(false);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        background.setColor(checked ? config.checkedChipColor : config.uncheckedChipColor);
        setTextColor(checked ? config.checkedTextColor : config.uncheckedTextColor);
    }
}
