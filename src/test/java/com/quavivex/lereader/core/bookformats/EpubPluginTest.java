/*
 * Checks what the epub format plugin, obtained from PluginManager by file path, reads from an
 * EpubFixture archive: chapter ids in spine order, chapter data, the catalog list, resources
 * addressed by relative or archive path, and the encryption flag. A second test passes a file that
 * holds plain text instead of a zip and expects getPlugin to throw IOException.
 */
package com.quavivex.lereader.core.bookformats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavivex.lereader.core.bookformats.epub.EpubResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class EpubPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsSpineOrderTitlesChaptersAndResources() throws Exception {
        File file = EpubFixture.write(tmp.newFile("b.epub"), EpubFixture.CH1, EpubFixture.CH2);
        // getPlugin picks and opens the plugin from the path; this fixture is written without a
        // key.
        FormatPlugin plugin = PluginManager.getInstance().getPlugin(file.getPath(), null);

        // spine order, not manifest order
        assertEquals(Arrays.asList("c1", "c2"), plugin.getChapterIds());
        // Chapters are looked up by their manifest id, and the data is the chapter's raw XHTML.
        String html = new String(plugin.getChapter("c2").getData(), StandardCharsets.UTF_8);
        assertTrue(html.contains(EpubFixture.CH2));

        ArrayList<Catalog> catalogs = plugin.getCatalogs();
        // Each NCX navPoint yields one catalog; the index is the entry's position, 1 for the
        // second.
        assertEquals(2, catalogs.size());
        assertEquals("第二章", catalogs.get(1).getUrl());
        assertEquals("OEBPS/text/ch2.xhtml", catalogs.get(1).getTitle());
        assertEquals(1, catalogs.get(1).getIndex());

        // hrefs as a chapter writes them, relative with ../
        EpubResource css = plugin.getResource("../styles/book.css");
        assertEquals("p { text-indent: 2em; }", new String(css.getData(), StandardCharsets.UTF_8));
        // The image shows that resources can also be fetched by full archive path. A name not in
        // the archive returns null rather than throwing.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, plugin.getResource("OEBPS/images/a.png").getData());
        assertNull(plugin.getResource("missing.css"));
        // Written with no key and no encryption.xml entry, so the metadata is not marked
        // encrypted.
        assertFalse(plugin.getMetadata().encrypted);
    }

    @Test
    public void fileWithoutContainerFailsToOpen() throws Exception {
        File file = tmp.newFile("bad.epub");
        Files.write(file.toPath(), "not a zip".getBytes());
        // fail() is reached only if getPlugin returns normally; the catch takes only IOException,
        // so any other exception still fails the test.
        try {
            PluginManager.getInstance().getPlugin(file.getPath(), null);
            fail();
        } catch (IOException expected) {
        }
    }
}
