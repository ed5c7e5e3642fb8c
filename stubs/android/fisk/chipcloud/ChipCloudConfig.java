// Stand-in for ChipCloud's ChipCloudConfig (fisk.chipcloud), which is not served for this build:
// the select mode and the chip colours.
package fisk.chipcloud;

import android.graphics.Color;

/**
 * How a ChipCloud's chips behave and look. The mode is multi unless set.
 */
public class ChipCloudConfig {
    ChipCloud.SelectMode selectMode = ChipCloud.SelectMode.multi;
    int checkedChipColor = Color.DKGRAY;
    int checkedTextColor = Color.WHITE;
    int uncheckedChipColor = Color.LTGRAY;
    int uncheckedTextColor = Color.BLACK;
    boolean useInsetPadding;

    public ChipCloudConfig selectMode(ChipCloud.SelectMode selectMode) {
        this.selectMode = selectMode;
        return this;
    }

    public ChipCloudConfig checkedChipColor(int color) {
        this.checkedChipColor = color;
        return this;
    }

    public ChipCloudConfig checkedTextColor(int color) {
        this.checkedTextColor = color;
        return this;
    }

    public ChipCloudConfig uncheckedChipColor(int color) {
        this.uncheckedChipColor = color;
        return this;
    }

    public ChipCloudConfig uncheckedTextColor(int color) {
        this.uncheckedTextColor = color;
        return this;
    }

    /**
     * Gives the chips more padding around their labels.
     */
    public ChipCloudConfig useInsetPadding(boolean useInsetPadding) {
        this.useInsetPadding = useInsetPadding;
        return this;
    }
}
