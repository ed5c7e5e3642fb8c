/*
 * Contract: addBadgeAt takes a position and number; clearAct and clearNot take nothing.
 */
package com.oblenix.oblenix.interface_model;

public interface MainBottomNavBarBadge {
    public void addBadgeAt(int position, int number);
    public void clearAct();
    public void clearNot();
}
