// Stand-in for Ericsson's Diameter RFC API stack: a DiameterURI, aaa://host[:port][;transport=tcp][;protocol=diameter].
package com.ericsson.pps.diameter.rfcapi.base.avp.avpdatatypes;

import java.net.URISyntaxException;
import java.net.UnknownServiceException;

public class DiameterUri {
    private final String uri;
    private final String host;
    private final int port;
    private final String transport;

    public DiameterUri(String uri) throws URISyntaxException, UnknownServiceException {
        if (uri == null) {
            throw new URISyntaxException("null", "No Diameter URI");
        }
        this.uri = uri.trim();
        boolean secure = this.uri.startsWith("aaas://");
        if (!secure && !this.uri.startsWith("aaa://")) {
            throw new URISyntaxException(uri, "A Diameter URI starts with aaa:// or aaas://");
        }
        String[] parts = this.uri.substring(secure ? 7 : 6).split(";", -1);
        int colon = parts[0].indexOf(':');
        host = colon < 0 ? parts[0] : parts[0].substring(0, colon);
        if (host.isEmpty()) {
            throw new URISyntaxException(uri, "No host");
        }
        try {
            port = colon < 0 ? (secure ? 5658 : 3868) : Integer.parseInt(parts[0].substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new URISyntaxException(uri, "Bad port");
        }
        if (port < 1 || port > 65535) {
            throw new URISyntaxException(uri, "Bad port");
        }
        String transport = "tcp";
        for (int i = 1; i < parts.length; i++) {
            String[] param = parts[i].split("=", 2);
            String value = param.length == 2 ? param[1].toLowerCase() : "";
            if ("transport".equals(param[0])) {
                if (!value.equals("tcp") && !value.equals("sctp") && !value.equals("udp")) {
                    throw new UnknownServiceException("Unknown transport '" + value + "' in " + uri);
                }
                transport = value;
            } else if ("protocol".equals(param[0])) {
                if (!value.equals("diameter")) {
                    throw new UnknownServiceException("Unsupported protocol '" + value + "' in " + uri);
                }
            } else {
                throw new URISyntaxException(uri, "Unknown parameter '" + parts[i] + "'");
            }
        }
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The transport: tcp, sctp or udp. */
    public String getProtocol() {
        return transport;
    }

    @Override
    public String toString() {
        return uri;
    }
}
