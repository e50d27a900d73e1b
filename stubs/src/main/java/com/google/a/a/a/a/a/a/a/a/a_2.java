// Stand-in for the obfuscated Base64 encoder com.google.a.a.a.a.a.a.a.a.a_2 of a Google client
// library: a(bytes) is the Base64 text (standard alphabet, padded, no line breaks) of the bytes.
package com.google.a.a.a.a.a.a.a.a;

import java.util.Base64;

public final class a_2 {
    private a_2() {
    }

    public static String a(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }
}
