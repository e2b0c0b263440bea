/*
 * Stand-in for the ONEST SDK's OnestClientFactory: hands out an Onest on the store that hostAddr names.
 */
package com.onest.client;

import com.onest.auth.PropertiesCredentials;

import java.io.File;

public class OnestClientFactory {
    private static final OnestClientFactory INSTANCE = new OnestClientFactory();

    private String hostAddr;

    public static OnestClientFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void setFactoryInfo(PropertiesCredentials credentials, String hostAddr) {
        this.hostAddr = hostAddr;
    }

    /**
     * The store on this machine has one location, so both flags lead to the same folder.
     */
    public synchronized Onest getLocation(boolean external, boolean secure) {
        return new Onest(new File(hostAddr));
    }
}
