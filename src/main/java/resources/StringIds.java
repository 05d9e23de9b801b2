/*
 * Integer identifier for one string resource, kept as a compile-time constant.
 */
package resources;

public final class StringIds {

    public static final int STRING_ID = 2131689491;
}
