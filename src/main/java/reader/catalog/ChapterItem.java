/*
 * Common view of one table-of-contents entry, with getter and setter pairs for sequence, title,
 * path, lock and pay state, price and ids, so reader code need not know which catalog type backs
 * it. getLeDouPrice and getCatalog are read-only.
 */
package reader.catalog;

import com.quavivex.lereader.core.bookformats.Catalog;

public interface ChapterItem {
     Catalog getCatalog();
    void setSequence(int sequence);
    void setVolumeId(Integer volumeId);
    void setPath(String path);
    void setLocked(boolean isLocked);
    void setWordCount(int wordCount);
    void setParent(Catalog pCatalog);
    void setEndPage(Integer endPage);
    void setTitle(String urlTitle);
    void setPayRequired(boolean isPayRequired);
    void setPrice(Integer offset);
    void setId(String id);
    boolean isLocked();
    Catalog getParent();
    int getSequence();
    String getPath();
    String getTitle();
    Integer getVolumeId();
    Integer getEndPage();
    int getWordCount();
    Integer getPrice();
    boolean isPayRequired();
    String getLeDouPrice();
    String getId();
    String getPid();
    void setPid(String pid);
}
