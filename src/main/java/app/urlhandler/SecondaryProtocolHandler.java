package app.urlhandler;

import config.ServerConfig;

/**
 * "secondary:" URLs, resolved against the secondary server.
 */
public class SecondaryProtocolHandler extends ProtocolHandler {

    public SecondaryProtocolHandler(ServerConfig config) {
        super("secondary", config.getSecondaryUrl());
    }
}
