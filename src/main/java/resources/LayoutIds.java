/*
 * Integer identifiers for three layout resources, kept as compile-time constants.
 */
package resources;

public final class LayoutIds {

    public static final int FIRST_LAYOUT = 2131361794;
    public static final int SECOND_LAYOUT = 2131361825;
    public static final int THIRD_LAYOUT = 2131361837;
}
