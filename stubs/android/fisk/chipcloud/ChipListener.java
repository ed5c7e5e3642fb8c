// Stand-in for ChipCloud's ChipListener (fisk.chipcloud), which is not served for this build.
package fisk.chipcloud;

/**
 * Hears a chip being checked or unchecked; userClick is false when the code did it.
 */
public interface ChipListener {
    void chipCheckedChange(int index, boolean checked, boolean userClick);
}
