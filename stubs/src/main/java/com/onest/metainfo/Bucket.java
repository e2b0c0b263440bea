/*
 * Stand-in for the ONEST SDK's Bucket: a bucket's name.
 */
package com.onest.metainfo;

public class Bucket {
    private final String name;

    public Bucket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
