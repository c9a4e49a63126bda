/*
 * Callback told when a wheel starts scrolling and when it stops.
 */
package com.pelvolix.airguard.wheelview;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    
    void onScrollingFinished(WheelView wheel);
}
