// Stand-in for com.jni.bitmap_operations.a_2: maps a scale method's index (JniBitmapHolder.a_2.a - 1)
// to the case of its scaler: 1 bilinear, 2 nearest neighbour.
package com.jni.bitmap_operations;

public final class a_2 {
    public static final int[] a = {1, 2};

    private a_2() {
    }
}
