/*
 * Read-only shape of one friend_networks entry as Gson fills it; the field names must match the
 * JSON keys, and the two flags stay ints as sent.
 */
package com.telvaro.sharedconnect.model;

public class FriendNetwork {
    private int id;
    private String ssid;
    private String password;
    private String sender_name;
    private int is_locked;
    private int is_downloaded;

    public int getId() {
        return id;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getSender_name() {
        return sender_name;
    }

    public int getIs_locked() {
        return is_locked;
    }

    public int getIs_downloaded() {
        return is_downloaded;
    }
}
