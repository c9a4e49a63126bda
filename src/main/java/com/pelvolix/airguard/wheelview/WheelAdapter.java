/*
 * Gives a wheel its items as strings by index, along with the item count and the maximum length.
 */
package com.pelvolix.airguard.wheelview;

public interface WheelAdapter {
    int getItemsCount();
    
    String getItem(int index);
    
    int getMaximumLength();
}
