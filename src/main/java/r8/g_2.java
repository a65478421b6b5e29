/*
 * Exposes a flat set of static helpers by forwarding each call, with its arguments and result
 * unchanged, to one of the package's classes q_2, s_2, h_2, i_2, o_2 or p_2. No state is stored
 * and no call depends on another, so the methods can be used in any order.
 */
package r8;

import java.io.IOException;
import java.util.List;

// Forwards to the string helpers spread over the classes of this package.
public final class g_2 extends s_2 {

    /**
     * No argument is checked or converted here, so any exception from q_2.A0 reaches the caller
     * unchanged.
     */
    public static String A0(String str, char ch, String str2, int number, Object obj) {
        return q_2.A0(str, ch, str2, number, obj);
    }

    public static String B0(String str, String str2, String str3, int number, Object obj) {
        return q_2.B0(str, str2, str3, number, obj);
    }

    public static CharSequence C0(CharSequence charSequence) {
        return q_2.C0(charSequence);
    }

    /**
     * D and E go to q_2, not s_2, even though this class extends s_2.
     */
    public static boolean D(CharSequence charSequence, char ch, boolean flag, int number, Object obj) {
        return q_2.D(charSequence, ch, flag, number, obj);
    }


    public static boolean E(CharSequence charSequence, CharSequence charSequence2, boolean flag, int number, Object obj) {
        return q_2.E(charSequence, charSequence2, flag, number, obj);
    }

    /**
     * The s_2 qualifier is needed because an unqualified E0 would resolve to this static method,
     * which hides the inherited one, and would call itself without end.
     */
    public static char E0(CharSequence charSequence) {
        return s_2.E0(charSequence);
    }

    /**
     * The call is qualified for the same reason as E0.
     */
    public static String F0(String str, int number) {
        return s_2.F0(str, number);
    }

    public static int N(CharSequence charSequence, char ch, int number, boolean flag, int number2, Object obj) {
        return q_2.N(charSequence, ch, number, flag, number2, obj);
    }

    public static int O(CharSequence charSequence, String str, int number, boolean flag, int number2, Object obj) {
        return q_2.O(charSequence, str, number, flag, number2, obj);
    }

    public static boolean Q(CharSequence charSequence) {
        return q_2.Q(charSequence);
    }


    public static int T(CharSequence charSequence, char ch, int number, boolean flag, int number2, Object obj) {
        return q_2.T(charSequence, ch, number, flag, number2, obj);
    }

    public static int U(CharSequence charSequence, String str, int number, boolean flag, int number2, Object obj) {
        return q_2.U(charSequence, str, number, flag, number2, obj);
    }

    /**
     * IOException is declared and not caught, so any that h_2.a throws reaches the caller.
     */
    public static void a(Appendable appendable, Object obj, i8.l_2 function) throws IOException {
        h_2.a(appendable, obj, function);
    }

    public static String d0(String str, CharSequence charSequence) {
        return q_2.d0(str, charSequence);
    }

    public static String e0(String str, CharSequence charSequence) {
        return q_2.e0(str, charSequence);
    }

    /**
     * f and h are the only members routed to i_2.
     */
    public static String f(String str) {
        return i_2.f(str);
    }

    public static String f0(String str, CharSequence charSequence) {
        return q_2.f0(str, charSequence);
    }

    public static String h(String str, String str2, int number, Object obj) {
        return i_2.h(str, str2, number, obj);
    }

    /**
     * i and k are the two members routed to o_2, and they keep the boxed Integer and Long return
     * types that o_2 gives.
     */
    public static Integer i(String str) {
        return o_2.i(str);
    }

    public static Long k(String str) {
        return o_2.k(str);
    }

    /**
     * l0 and m0 return a raw List, so element types go unchecked at the call site.
     */
    public static List l0(CharSequence charSequence, char[] chars, boolean flag, int number, int number2, Object obj) {
        return q_2.l0(charSequence, chars, flag, number, number2, obj);
    }

    public static List m0(CharSequence charSequence, String[] strings, boolean flag, int number, int number2, Object obj) {
        return q_2.m0(charSequence, strings, flag, number, number2, obj);
    }

    /**
     * n, o, q, r, u, v, w, x, y and z all go to p_2, while u0, v0 and x0 go to q_2.
     */
    public static boolean n(String str, String str2, boolean flag, int number, Object obj) {
        return p_2.n(str, str2, flag, number, obj);
    }

    public static boolean o(String str, String str2, boolean flag) {
        return p_2.o(str, str2, flag);
    }

    public static boolean q(String str, int number, String str2, int number2, int number3, boolean flag, int number4, Object obj) {
        return p_2.q(str, number, str2, number2, number3, flag, number4, obj);
    }

    public static String r(CharSequence charSequence, int number) {
        return p_2.r(charSequence, number);
    }


    public static String u(String str, char ch, char ch2, boolean flag, int number, Object obj) {
        return p_2.u(str, ch, ch2, flag, number, obj);
    }

    public static String u0(String str, char ch, String str2, int number, Object obj) {
        return q_2.u0(str, ch, str2, number, obj);
    }

    public static String v(String str, String str2, String str3, boolean flag, int number, Object obj) {
        return p_2.v(str, str2, str3, flag, number, obj);
    }

    public static String v0(String str, String str2, String str3, int number, Object obj) {
        return q_2.v0(str, str2, str3, number, obj);
    }

    public static boolean w(String str, String str2, int number, boolean flag) {
        return p_2.w(str, str2, number, flag);
    }

    public static boolean x(String str, String str2, boolean flag) {
        return p_2.x(str, str2, flag);
    }

    public static String x0(String str, char ch, String str2, int number, Object obj) {
        return q_2.x0(str, ch, str2, number, obj);
    }

    public static boolean y(String str, String str2, int number, boolean flag, int number2, Object obj) {
        return p_2.y(str, str2, number, flag, number2, obj);
    }

    /**
     * This is the last p_2 forward; any public static member of s_2 not redeclared here can also
     * be reached through g_2, since static methods are inherited.
     */
    public static boolean z(String str, String str2, boolean flag, int number, Object obj) {
        return p_2.z(str, str2, flag, number, obj);
    }
}
