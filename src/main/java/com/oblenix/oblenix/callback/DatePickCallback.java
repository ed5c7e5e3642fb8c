/*
 * Delivers a picked date string along with the requesting input's type.
 */
package com.oblenix.oblenix.callback;

public interface DatePickCallback {
    void onDatePickedCallback(int input_type, String date);
}
