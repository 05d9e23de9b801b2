package app.urlhandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for one of the app's own protocols. A URL such as "primary:/alarm?id=1" opens
 * the handler's base URL followed by "/alarm?id=1".
 */
public abstract class ProtocolHandler extends URLStreamHandler {

    private final String protocol;
    private final String baseUrl;

    protected ProtocolHandler(String protocol, String baseUrl) {
        this.protocol = protocol;
        this.baseUrl = baseUrl;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(baseUrl + url.getFile()).openConnection();
    }
}
