package r8;

import kotlin.text.CharsKt;

/**
 * Static forwards to kotlin.text.CharsKt; no logic of its own.
 */
public final class a_2 {

    public static int a(int n) {
        return CharsKt.checkRadix(n);
    }

    public static int d(char ch) {
        return CharsKt.digitToInt(ch);
    }
}
