/*
 * Read-only shape of one my_networks entry, filled by Gson through matching field names.
 */
package com.telvaro.sharedconnect.model;

public class MyNetwork {
    private int id;
    private String ssid;
    private String password;

    public int getId() {
        return id;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
