// Stand-in for Google Play services' Wearable DataMapItem: the data map of a data item.
package com.google.android.gms.wearable;

public final class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem.dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
