package app.urlhandler;

import config.ServerConfig;

/**
 * "primary:" URLs, resolved against the primary server.
 */
public class PrimaryProtocolHandler extends ProtocolHandler {

    public PrimaryProtocolHandler(ServerConfig config) {
        super("primary", config.getPrimaryUrl());
    }
}
