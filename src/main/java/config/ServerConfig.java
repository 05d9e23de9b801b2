package config;

/**
 * Base addresses of the primary server and of the secondary one used as its fallback.
 */
public class ServerConfig {

    private final String primaryUrl;
    private final String secondaryUrl;

    public ServerConfig(String primaryUrl, String secondaryUrl) {
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }
}
