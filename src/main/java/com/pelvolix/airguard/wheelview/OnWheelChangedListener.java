/*
 * Callback for a wheel's value change, passing both the old and the new value.
 */
package com.pelvolix.airguard.wheelview;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
