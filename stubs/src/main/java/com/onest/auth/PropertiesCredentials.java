/*
 * Stand-in for the ONEST SDK's PropertiesCredentials: reads the area's settings from a stream.
 */
package com.onest.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesCredentials {
    private final Properties properties = new Properties();

    public PropertiesCredentials(InputStream in) throws IOException {
        properties.load(in);
    }

    public String getOnestHostAddr() {
        return properties.getProperty("hostAddr");
    }
}
