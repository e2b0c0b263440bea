/*
 * Stand-in for the ONEST SDK's OnestObject: a stored object's content.
 */
package com.onest.metainfo;

import java.io.InputStream;

public class OnestObject {
    private final InputStream objectContent;

    public OnestObject(InputStream objectContent) {
        this.objectContent = objectContent;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
