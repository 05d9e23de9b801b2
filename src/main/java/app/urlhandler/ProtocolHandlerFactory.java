/*
 * Registers one primary and one secondary protocol handler, each built from the server
 * configuration and keyed by the protocol name it reports.
 */
package app.urlhandler;

import config.ServerConfig;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the app's own stream handlers, looked up by protocol name.
 */
public class ProtocolHandlerFactory implements URLStreamHandlerFactory {
    private Map<String, java.net.URLStreamHandler> handlers =
            new HashMap<String, URLStreamHandler>();

    public ProtocolHandlerFactory(
            ServerConfig config) throws ClassNotFoundException {
        ProtocolHandler h = new PrimaryProtocolHandler(config);
        handlers.put(h.getProtocol(), h);
        // If both handlers report the same protocol, this put replaces the primary handler.
        h = new SecondaryProtocolHandler(config);
        handlers.put(h.getProtocol(), h);
    }

    @Override
    public java.net.URLStreamHandler createURLStreamHandler(String protocol) {
        // Returns null for any other protocol, which makes java.net.URL fall back to its built-in
        // handlers.
        return handlers.get(protocol);
    }
}
