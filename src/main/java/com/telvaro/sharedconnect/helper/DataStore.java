/*
 * Static fields that let one screen hand a chosen network to the next.
 */
package com.telvaro.sharedconnect.helper;

import com.telvaro.sharedconnect.model.FriendNetwork;
import com.telvaro.sharedconnect.model.MyNetwork;

public class DataStore {
    public static MyNetwork myNetwork;
    public static FriendNetwork friendNetwork;
}
