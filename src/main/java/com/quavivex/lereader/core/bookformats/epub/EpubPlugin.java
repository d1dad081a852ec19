/*
 * Opens an epub zip once and builds every index in the constructor. container.xml names the OPF
 * file, the manifest maps ids to zip paths, the spine fixes the chapter order, and an NCX or else
 * a nav document fills the path-to-title map. All later calls only read those maps and the
 * ZipFile, which stays open for the plugin's life. getCatalogs joins spine order with the titles,
 * and getResource normalizes a path and falls back to a suffix search over the entries.
 */
package com.quavivex.lereader.core.bookformats.epub;

import com.quavivex.lereader.core.bookformats.Catalog;
import com.quavivex.lereader.core.bookformats.Chapter;
import com.quavivex.lereader.core.bookformats.FormatPlugin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * epub 插件：container.xml 指向 OPF，OPF 的 spine 给出章节顺序，NCX（或 EPUB3 nav）给出章节标题
 */
public class EpubPlugin implements FormatPlugin {
    private final ZipFile zip;
    private final Metadata metadata = new Metadata();
    /** spine 顺序的章节 id */
    private final List<String> chapterIds = new ArrayList<String>();
    /** 清单 id -> 压缩包内路径 */
    private final HashMap<String, String> hrefs = new HashMap<String, String>();
    /** 压缩包内路径 -> 标题 */
    private final HashMap<String, String> titles = new HashMap<String, String>();

    public EpubPlugin(String path) throws IOException {
        zip = new ZipFile(path);
        try {
            // first searches all descendants, so the first rootfile anywhere in container.xml
            // wins. If there is none, the null causes a NullPointerException, which the catch
            // below turns into an IOException.
            Element rootfile = first(parse("META-INF/container.xml").getDocumentElement(), "rootfile");
            String opfPath = rootfile.getAttribute("full-path");
            // The directory prefix keeps its trailing slash, e.g. OEBPS/content.opf gives OEBPS/.
            // An OPF at the zip root gives an empty prefix, and manifest hrefs are resolved
            // against it.
            String opfDir = opfPath.lastIndexOf('/') < 0 ? "" : opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
            Element opf = parse(opfPath).getDocumentElement();
            String navHref = null;
            HashMap<String, String> mediaTypes = new HashMap<String, String>();
            for (Element item : children(first(opf, "manifest"), "item")) {
                String href = resolve(opfDir, item.getAttribute("href"));
                hrefs.put(item.getAttribute("id"), href);
                mediaTypes.put(item.getAttribute("id"), item.getAttribute("media-type"));
                // contains matches nav anywhere inside the properties attribute. When several
                // items match, the last one overwrites navHref.
                if (item.getAttribute("properties").contains("nav")) {
                    navHref = href;
                }
            }
            Element spine = first(opf, "spine");
            for (Element itemref : children(spine, "itemref")) {
                // Spine entries whose idref has no manifest item are dropped, so every id in
                // chapterIds maps to a path in hrefs.
                if (hrefs.containsKey(itemref.getAttribute("idref"))) {
                    chapterIds.add(itemref.getAttribute("idref"));
                }
            }
            String ncxHref = hrefs.get(spine.getAttribute("toc"));
            if (ncxHref == null) {
                // The fallback for a spine with no usable toc scans by NCX media type. HashMap
                // iteration order is unspecified, so with several NCX items the one kept is
                // arbitrary.
                for (String id : mediaTypes.keySet()) {
                    if ("application/x-dtbncx+xml".equals(mediaTypes.get(id))) {
                        ncxHref = hrefs.get(id);
                    }
                }
            }
            // Only one navigation source is read: NCX titles win, and the nav document is used
            // only when no NCX was found.
            if (ncxHref != null) {
                readNcx(ncxHref);
            } else if (navHref != null) {
                readNav(navHref);
            }
            // Only the presence of encryption.xml is checked; its contents are not parsed.
            metadata.encrypted = zip.getEntry("META-INF/encryption.xml") != null;
        } catch (IOException e) {
            zip.close();
            throw e;
        } catch (Exception e) {
            zip.close();
            throw new IOException("bad epub: " + path, e);
        }
    }

    private void readNcx(String ncxHref) throws Exception {
        // lastIndexOf gives -1 for a file at the zip root, so substring(0, 0) yields an empty
        // directory.
        String dir = ncxHref.substring(0, ncxHref.lastIndexOf('/') + 1);
        // navPoints come in document order, nested ones included, so an outer point is seen before
        // its children and its title is the one putTitle keeps.
        NodeList points = parse(ncxHref).getElementsByTagNameNS("*", "navPoint");
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            Element label = first(point, "navLabel");
            Element content = first(point, "content");
            if (label != null && content != null) {
                // A navLabel without a text element makes first return null, and the call throws;
                // the constructor reports that as IOException.
                putTitle(resolve(dir, content.getAttribute("src")), first(label, "text").getTextContent());
            }
        }
    }

    private void readNav(String navHref) throws Exception {
        String dir = navHref.substring(0, navHref.lastIndexOf('/') + 1);
        // Every a element in the nav document counts, in document order, whatever section of the
        // nav document it sits in.
        NodeList links = parse(navHref).getElementsByTagNameNS("*", "a");
        for (int i = 0; i < links.getLength(); i++) {
            Element a = (Element) links.item(i);
            putTitle(resolve(dir, a.getAttribute("href")), a.getTextContent());
        }
    }

    private void putTitle(String href, String title) {
        // The fragment is dropped, so all anchors inside one file share one title, e.g.
        // text/ch1.xhtml#s2 is stored under text/ch1.xhtml.
        int hash = href.indexOf('#');
        String file = hash < 0 ? href : href.substring(0, hash);
        // 同一文件的多个导航点取第一个
        if (!titles.containsKey(file)) {
            titles.put(file, title.trim());
        }
    }

    /**
     * A missing entry throws IOException naming it, and the stream is closed even when parsing
     * fails. Namespace awareness is needed because every lookup matches by local name through
     * getElementsByTagNameNS.
     */
    private Document parse(String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("missing " + name);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        InputStream in = zip.getInputStream(entry);
        try {
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * Depth-first over all descendants, not only direct children, in any namespace; returns null
     * when nothing matches.
     */
    private static Element first(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * Direct element children only, matched by local name so any namespace prefix is accepted;
     * text and comment nodes are skipped.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** 把相对 dir 的 href 化为压缩包内路径（处理 ./ 与 ../） */
    static String resolve(String dir, String href) {
        // Example: dir OEBPS/text/ and href ../images/a.png join to OEBPS/text/../images/a.png.
        // The .. removes text, giving OEBPS/images/a.png. A leading slash ignores dir, a .. above
        // the root is dropped, and the empty segments from a double slash vanish.
        String path = href.startsWith("/") ? href.substring(1) : dir + href;
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (part.length() > 0 && !".".equals(part)) {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() > 0 ? "/" : "").append(part);
        }
        return sb.toString();
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public List<String> getChapterIds() {
        // Returns the internal list itself, so a caller that modifies it changes this plugin's
        // chapter order.
        return chapterIds;
    }

    @Override
    public Chapter getChapter(String chapterId) {
        // An unknown id gives a null href, which getResource turns into a null resource.
        EpubResource resource = getResource(hrefs.get(chapterId));
        if (resource == null) {
            return null;
        }
        try {
            return new Chapter(resource.getData());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ArrayList<Catalog> getCatalogs() {
        ArrayList<Catalog> catalogs = new ArrayList<Catalog>();
        // The list is rebuilt on every call, one entry per spine chapter, indexed by spine
        // position. A chapter with no navigation entry gets null in the field that carries its
        // title.
        for (int i = 0; i < chapterIds.size(); i++) {
            String href = hrefs.get(chapterIds.get(i));
            Catalog catalog = new Catalog();
            catalog.setIndex(i);
            catalog.setTitle(href);
            catalog.setUrl(titles.get(href));
            catalogs.add(catalog);
        }
        return catalogs;
    }

    /**
     * 按路径查找资源：先按压缩包内路径，再按去掉 ../ 后的相对路径匹配文件名结尾
     */
    @Override
    public EpubResource getResource(String href) {
        if (href == null) {
            return null;
        }
        // Normalizes the request with an empty dir, e.g. ./images/../a.png becomes a.png, and a
        // leading slash is stripped.
        String path = resolve("", href);
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // The fallback takes the first entry, in zip order, whose name ends with a slash plus
            // the path, so images/a.png finds OEBPS/images/a.png. Requiring the slash means xa.png
            // never matches a.png.
            while (entries.hasMoreElements() && entry == null) {
                ZipEntry e = entries.nextElement();
                if (e.getName().endsWith("/" + path)) {
                    entry = e;
                }
            }
        }
        // Each call makes a new wrapper over the shared ZipFile.
        return entry == null ? null : new EpubResource(zip, entry);
    }
}
