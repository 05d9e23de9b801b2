package app.layout;

/**
 * How many lines a snackbar's text may take: one, or as many as it needs.
 */
public enum LineMode {
    SINGLE_LINE, MULTI_LINE
}
