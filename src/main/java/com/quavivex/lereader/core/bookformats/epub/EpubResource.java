/*
 * Wraps one zip entry without reading it. Each getInputStream call opens a new stream over the
 * shared ZipFile. getData drains one stream into a byte array and closes it even when reading
 * fails.
 */
package com.quavivex.lereader.core.bookformats.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * epub 压缩包中的一个文件（样式、图片、章节）
 */
public class EpubResource {
    private final ZipFile zip;
    private final ZipEntry entry;

    EpubResource(ZipFile zip, ZipEntry entry) {
        this.zip = zip;
        this.entry = entry;
    }

    public InputStream getInputStream() throws IOException {
        return zip.getInputStream(entry);
    }

    public byte[] getData() throws IOException {
        InputStream in = getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and it does not return 0 for a non-empty buffer,
            // so the loop reads everything.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
