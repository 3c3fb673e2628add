/*
 * Holds one portal's stored settings: name, host, MAC, login, and whether the login and the portal
 * are in use. A static vector holds the loaded portals, and count and getServer index it by list
 * position, as the settings list does.
 */
package com.cyritor.nuvitv;

import java.util.Vector;

public class Server {
    /** The stored portals in id order, as ServerDatabase last read them. */
    public static final Vector<Server> servers = new Vector<Server>();

    /**
     * SettingActivity passes 0 for a new portal and the old id when editing, so an edit carries
     * the stored id.
     */
    private int id;
    private String servername;
    public String host;
    private String mac, username, password;
    private boolean credentialUsed, active;

    public Server(int id, String servername, String host, String mac, String username, String password,
                  boolean credentialUsed, boolean active) {
        this.id = id;
        this.servername = servername;
        this.host = host;
        this.mac = mac;
        this.username = username;
        this.password = password;
        this.credentialUsed = credentialUsed;
        this.active = active;
    }

    public static int count() {
        return servers.size();
    }

    public static Server getServer(int position) {
        // The position must lie between 0 and count()-1, or Vector.get throws
        // ArrayIndexOutOfBoundsException.
        return servers.get(position);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServername() {
        return servername;
    }

    public String getHost() {
        return host;
    }

    public String getMac() {
        return mac;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isCredetialUsed() {
        return credentialUsed;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
