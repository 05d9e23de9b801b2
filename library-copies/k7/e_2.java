/*
 * Static pass-through methods. Each one hands its arguments, unchanged and in the same order, to
 * the static method of the same name on o_2, n_2 or m_2, and returns whatever that call returns.
 * Nothing is checked, converted or cached here. So the handling of null text, of the int flags and
 * of the Object extra argument is decided entirely by the target method.
 */
package k7;

/**
 * Static entry points that delegate to the string helper classes.
 */
public final class e_2 extends q_2 {
    public static String A(String text, char ch, String other, int flags, Object extra) {
        return o_2.A(text, ch, other, flags, extra);
    }

    public static String D(String text, char ch, String other, int flags, Object extra) {
        return o_2.D(text, ch, other, flags, extra);
    }

    public static String E(String text, String first, String second, int flags, Object extra) {
        return o_2.E(text, first, second, flags, extra);
    }

    public static CharSequence F(CharSequence sequence) {
        return o_2.F(sequence);
    }

    public static Long a(String text) {
        return m_2.a(text);
    }

    /**
     * e and g forward to n_2 and a forwards to m_2; every other method here forwards to o_2.
     */
    public static String e(String text, String first, String second, boolean option, int flags, Object extra) {
        return n_2.e(text, first, second, option, flags, extra);
    }

    public static boolean g(String text, String other, boolean option, int flags, Object extra) {
        return n_2.g(text, other, option, flags, extra);
    }

    public static boolean i(CharSequence text, CharSequence other, boolean option, int flags, Object extra) {
        return o_2.i(text, other, option, flags, extra);
    }

    public static int o(CharSequence text, char ch, int index, boolean option, int flags, Object extra) {
        return o_2.o(text, ch, index, option, flags, extra);
    }

    public static int p(CharSequence text, String other, int index, boolean option, int flags, Object extra) {
        return o_2.p(text, other, index, option, flags, extra);
    }

    public static String x(String text, char ch, String other, int flags, Object extra) {
        return o_2.x(text, ch, other, flags, extra);
    }

    public static String y(String text, String first, String second, int flags, Object extra) {
        return o_2.y(text, first, second, flags, extra);
    }
}
