/*
 * Holds the four fields of a NETP reply and is built only by parse(). toString() joins them back
 * with commas, without the "+ok=" prefix. setIp lets a caller change the address before the
 * setting is used.
 */
package com.hf.a11.model;

/**
 * The module's transparent transmission setting, as AT+NETP answers it: "+ok=TCP,Server,8899,10.10.100.254".
 */
public class NetworkProtocol {
    private String protocol;
    private String server;
    private int port;
    private String ip;

    /**
     * Returns null when the reply is not a NETP value.
     */
    public static NetworkProtocol parse(String reply) {
        if (reply == null || !reply.startsWith("+ok=")) {
            return null;
        }
        // Cutting the four-character prefix and trimming leaves the comma list; fields past the
        // fourth are ignored.
        String[] values = reply.substring(4).trim().split(",");
        // The port field must be all digits, so parseInt below never sees a sign or spaces.
        if (values.length < 4 || !values[2].matches("\\d+")) {
            return null;
        }
        NetworkProtocol netp = new NetworkProtocol();
        netp.protocol = values[0];
        netp.server = values[1];
        netp.port = Integer.parseInt(values[2]);
        netp.ip = values[3];
        return netp;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        return protocol + "," + server + "," + port + "," + ip;
    }
}
