/*
 * Builds epub test files as zip archives, writing the entries in a fixed order: mimetype, a
 * container pointing at OEBPS/content.opf, the package with its manifest and spine, the NCX table
 * of contents, two chapters, a stylesheet and a tiny image. The two write overloads differ only in
 * the optional key. The put helpers write text entries as UTF-8, and when a key is given they
 * first pass the bytes through SignUtils.encrypt. Tests read the resulting files back through the
 * format plugin and the read views.
 */
package com.quavivex.lereader.core.bookformats;

import app.util.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a small epub: OPF in OEBPS/, NCX titles, two XHTML chapters sharing a stylesheet, one image. */
public final class EpubFixture {
    /**
     * Default body texts, used by EpubPluginTest when it needs no chapter text of its own.
     */
    public static final String CH1 = "第一章的正文。";
    public static final String CH2 = "第二章的正文。";

    public static File write(File file, String bodyText1, String bodyText2) throws IOException {
        return write(file, bodyText1, bodyText2, null);
    }

    /** With a key, chapters and the stylesheet are encrypted with SignUtils as a protected book's are. */
    public static File write(File file, String bodyText1, String bodyText2, String key) throws IOException {
        // Try-with-resources closes the zip, which finishes the archive; the file is only a
        // complete zip after the block, so it is returned there.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The manifest lists c2 before c1 while the spine lists c1 then c2; a reader that
            // follows the spine reports c1 first, as EpubPluginTest checks.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>书</dc:title></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"css\" href=\"styles/book.css\" media-type=\"text/css\"/>"
                    + "<item id=\"img\" href=\"images/a.png\" media-type=\"image/png\"/>"
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // The second navPoint's src carries a #top fragment, so the catalog entry for chapter
            // two refers to the chapter file plus a fragment rather than the bare manifest href.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>第一章</text></navLabel><content src=\"text/ch1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>第二章</text></navLabel><content src=\"text/ch2.xhtml#top\"/></navPoint>"
                    + "</navMap></ncx>");
            put(zip, "OEBPS/text/ch1.xhtml", chapter(bodyText1), key);
            put(zip, "OEBPS/text/ch2.xhtml", chapter(bodyText2), key);
            // The stylesheet is encrypted along with the chapters whenever a key is given.
            put(zip, "OEBPS/styles/book.css", "p { text-indent: 2em; }", key);
            // Written only for keyed books; the element is empty, so only the entry's presence
            // marks the archive.
            if (key != null) {
                put(zip, "META-INF/encryption.xml", "<encryption/>");
            }
            // The image is written raw and is never encrypted: four bytes, 0x89 followed by the
            // letters P, N and G, which EpubPluginTest compares exactly.
            zip.putNextEntry(new ZipEntry("OEBPS/images/a.png"));
            zip.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        return file;
    }

    private static String chapter(String text) {
        // The link ../styles/book.css is relative to OEBPS/text/, so it resolves to
        // OEBPS/styles/book.css.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"../styles/book.css\"/></head><body><p>" + text + "</p></body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text, null);
    }

    private static void put(ZipOutputStream zip, String name, String text, String key) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // With a null key the UTF-8 bytes go into the entry unchanged.
        zip.write(key == null ? bytes : SignUtils.encrypt(bytes, key));
    }
}
