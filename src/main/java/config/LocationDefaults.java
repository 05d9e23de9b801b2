package config;

/**
 * Default periods of LocationConfig, in milliseconds: the period between fixes while tracking,
 * and the period after which an enabled configuration asks for a fix again.
 */
public final class LocationDefaults {
    public static final long REQUIRED_TIME_PERIOD = 30 * 1000L;
    public static final long ACCEPTABLE_TIME_PERIOD = 5 * 60 * 1000L;

    private LocationDefaults() {
    }
}
