package app.config;

/**
 * The alarm-centre servers offered in the developer settings: urls[i] is shown as labels[i], and
 * its error reports go to REPORT_PROBLEM_URLS[i]. No server is built in; the default is the
 * server_uri resource and any other is entered as a custom URL (setting key_server_url).
 */
public class ServerUrls {
    public static String[] urls = {};
    public static String[] labels = {};
    public static String[] REPORT_PROBLEM_URLS = {};
}
