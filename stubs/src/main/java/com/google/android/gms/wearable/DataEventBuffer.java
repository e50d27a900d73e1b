// Stand-in for Google Play services' Wearable DataEventBuffer: the events of one change; empty
// once closed.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    public void close() {
        events.clear();
    }
}
