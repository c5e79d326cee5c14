/*
 * Turns a content type into a physical file; may throw IOException.
 */
package net.evvemex.ima.vfs;

import java.io.IOException;

import galteza.io.Physical_file;

public interface MimeType
{
    public Physical_file toFile(String contentType) throws IOException;
}
