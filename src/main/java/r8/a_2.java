package r8;

/**
 * Static forwards to b_2 and c_2; no logic of its own.
 */
public final class a_2 extends c_2 {

    public static int a(int n) {
        return b_2.a(n);
    }

    public static int d(char ch) {
        return c_2.d(ch);
    }
}
