/*
 * Holds a name and an integer id, both fixed at construction and only read afterwards.
 */
package com.obvirix.snapclap;

public class PhotoMenuItem {

    private final int mItemResId;
    private final String mItemName;

    /**
     * Package-private, so only classes in this package can create items.
     */
    PhotoMenuItem(String itemName, int resId) {
        mItemName = itemName;
        mItemResId = resId;
    }

    public int getItemResId() {
        return mItemResId;
    }

    public String getItemName() {
        return mItemName;
    }
}
