// Stand-in for ChipCloud's ChipDeletedListener (fisk.chipcloud), which is not served for this
// build.
package fisk.chipcloud;

/**
 * Hears a chip being removed; the stand-in's modes remove none.
 */
public interface ChipDeletedListener {
    void chipDeleted(int index, String label);
}
