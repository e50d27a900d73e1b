// Stand-in for Google Play services' Wearable DataEvent: a data item that changed.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public final class DataEvent implements Freezable<DataEvent> {
    public static final int TYPE_CHANGED = 1;

    private final int type;
    private final DataItem dataItem;

    DataEvent(int type, DataItem dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public DataItem getDataItem() {
        return dataItem;
    }

    @Override
    public DataEvent freeze() {
        // The item is shared, not frozen as Play services does.
        return new DataEvent(type, dataItem);
    }
}
