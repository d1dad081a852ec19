/*
 * Adapts two chapter representations, a format-level Catalog and a server-side BookCatalog, to the
 * ChapterItem interface so reader code can treat either the same way. Each accessor reads from
 * whichever backing object is present, with a fixed preference per property, and most setters
 * write straight into that object. Price and the pay flag also keep a local value. The static wrap
 * methods build item lists from raw catalog lists and mark each chapter's pay status from the
 * book's fee settings, using isChargeable and getFirstPaidChapter to find where charging starts.
 */
package reader.catalog;

import android.text.TextUtils;

import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.lereader.core.bookformats.Catalog;

import java.util.ArrayList;

import user.AccountManager;

public class CatalogItem implements ChapterItem {
    private Catalog catalog;

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    private BookCatalog bookCatalog;
    /**
     * Last price passed to setPrice, so getPrice still has a value when only a BookCatalog backs
     * this item.
     */
    private Integer priceCache;
    /**
     * Pay flag set through setPayRequired; for Catalog-only items it is the only thing
     * isPayRequired reads besides the account state.
     */
    private boolean payOverride;

    public CatalogItem(Catalog catalog, BookCatalog bookCatalog) {
        setCatalog(catalog);
        setBookCatalog(bookCatalog);
    }

    @Override
    public Catalog getCatalog() {
        return catalog;
    }

    public BookCatalog getBookCatalog() {
        return bookCatalog;
    }

    public void setBookCatalog(BookCatalog bookCatalog) {
        this.bookCatalog = bookCatalog;
    }

    /**
     * A Catalog keeps the lock state in its expanded flag. Without one, a BookCatalog whose name
     * is null or empty counts as locked, and an item with neither backing object is unlocked.
     */
    @Override
    public boolean isLocked() {
        if(catalog != null){
            return catalog.isExpanded();
        }else if(bookCatalog != null){
            return TextUtils.isEmpty(bookCatalog.getName());
        }
        return false;
    }

    @Override
    public void setLocked(boolean lock) {
        // Only a Catalog can store the lock; for BookCatalog-only items the call is ignored and
        // isLocked keeps following the name.
        if(catalog != null){
            catalog.setExpanded(lock);
        }
    }

    @Override
    public Catalog getParent() {
        return catalog!=null?catalog.getParent():null;
    }

    @Override
    public void setParent(Catalog catalog) {
        if(this.catalog != null){
            this.catalog.setParent(catalog);
        }
    }

    @Override
    public int getSequence() {
        // Unlike getPath and getTitle, this prefers the BookCatalog: its sequence wins, then the
        // Catalog index, then 0 when neither exists.
        return bookCatalog!=null?bookCatalog.getSequence():catalog!=null?catalog.getIndex():0;
    }

    @Override
    public void setSequence(int sequence) {
        // Writes only to the object getSequence reads first, so a set followed by a get returns
        // the same value.
        if(bookCatalog != null){
            bookCatalog.setSequence(sequence);
        }else if(catalog != null){
            catalog.setIndex(sequence);
        }
    }

    @Override
    public String getPath() {
        // The path is kept in the Catalog's title field; the BookCatalog path is used only when no
        // Catalog backs the item.
        return catalog!=null?
                catalog.getTitle():
                bookCatalog!=null?
                        bookCatalog.getPath()
                        :null;
    }

    @Override
    public void setPath(String path) {
        if(catalog != null){
            catalog.setTitle(path);
        }else if(bookCatalog != null){
            bookCatalog.setPath(path);
        }
    }

    @Override
    public String getTitle() {
        // Uses the Catalog's URL field as the title when it is non-empty, otherwise the
        // BookCatalog name. An item whose Catalog URL is empty and that has no BookCatalog returns
        // null.
        return catalog!=null&&!TextUtils.isEmpty(catalog.getUrl())?
                catalog.getUrl():
                bookCatalog!=null?
                        bookCatalog.getName()
                        :null;
    }

    @Override
    public void setTitle(String title) {
        // Only a Catalog can hold a title; for BookCatalog-only items getTitle keeps returning the
        // BookCatalog name.
        if(catalog != null){
            catalog.setUrl(title);
        }
    }

    /**
     * Volume id, end page and word count map to the Catalog's start offset, end offset and level.
     * Without a Catalog they read as null, null and 0, and their setters do nothing.
     */
    @Override
    public Integer getVolumeId() {
        return catalog!=null?catalog.getStartOffset():null;
    }

    @Override
    public void setVolumeId(Integer volumeId) {
        if(catalog != null){
            catalog.setStartOffset(volumeId);
        }
    }

    @Override
    public Integer getEndPage() {
        return catalog!=null?catalog.getEndOffset():null;
    }

    @Override
    public void setEndPage(Integer endPage) {
        if(catalog != null){
            catalog.setEndOffset(endPage);
        }
    }

    @Override
    public int getWordCount() {
        return catalog!=null?catalog.getLevel():0;
    }

    @Override
    public void setWordCount(int wordCount) {
        if(catalog != null){
            catalog.setLevel(wordCount);
        }
    }

    @Override
    public Integer getPrice() {
        // The Catalog offset takes priority and priceCache answers only when no Catalog exists;
        // because setPrice writes both, they agree after any setPrice call.
        return catalog!= null?catalog.getOffset() : priceCache;
    }

    @Override
    public void setPrice(Integer price) {
        if(catalog != null){
            catalog.setOffset(price);
        }
        priceCache = price;
    }

    @Override
    public boolean isPayRequired() {
        // Returns false whenever the account reports not expired. Otherwise a chapter needs
        // payment if its BookCatalog calpoint is "1" or the local override is set, and a
        // Catalog-only item uses the override alone.
        return !AccountManager.getInstance().isNotExpired() && (bookCatalog!=null? "1".equals(bookCatalog.getCalpoint()) || payOverride : payOverride);
    }

    @Override
    public void setPayRequired(boolean isPayRequired) {
        // Stores the flag locally and mirrors it into the BookCatalog calpoint as "1" or "0", both
        // of which isPayRequired reads.
        this.payOverride = isPayRequired;
        if(bookCatalog != null){
            bookCatalog.setCalpoint(isPayRequired?"1":"0");
        }
    }

    @Override
    public String getLeDouPrice() {
        return bookCatalog!=null?bookCatalog.getPriceLeDou():null;
    }

    @Override
    public String getId() {
        return bookCatalog!=null?String.valueOf(bookCatalog.getId()):null;
    }

    @Override
    public void setId(String id) {
        if(bookCatalog != null){
            bookCatalog.setId(id);
        }
    }

    @Override
    public String getPid() {
        return bookCatalog!=null?String.valueOf(bookCatalog.getPid()):null;
    }

    @Override
    public void setPid(String pid) {
        if(bookCatalog != null){
            // Integer.parseInt throws NumberFormatException for a null or non-numeric pid, but
            // only when a BookCatalog is present.
            bookCatalog.setPid(Integer.parseInt(pid));
        }
    }
    public String getSequenceString() {
        // Reads the sequence field directly and returns null, not "0", when no BookCatalog exists.
        return bookCatalog!=null?String.valueOf(bookCatalog.sequence):null;
    }

    private int cachedSequence;
    
    /**
     * Wraps a list of Catalog objects as ChapterItems, marking chapters from the first paid one on as paid.
     */
    public static ArrayList<ChapterItem> wrapCatalogs(ArrayList<Catalog> catalogs, ReaderBook reader) {
        // Null or empty input yields null rather than an empty list, so callers must check for
        // null.
        if (catalogs == null || catalogs.size() <= 0) return null;

        ArrayList<ChapterItem> list = new ArrayList<>();
        // Only books whose display name is "quavivex" get per-chapter pay marking; every other
        // catalog is marked free.
        if ("quavivex".equals(reader.getDisplayName())) {
            // Integer.MAX_VALUE means no chapter is charged, either because the book is not
            // chargeable or because its fee start could not be parsed.
            int firstChargeChapter = isChargeable(reader) ? getFirstPaidChapter(reader) : Integer.MAX_VALUE;
            boolean allFree = (firstChargeChapter == Integer.MAX_VALUE);

            for (int i = 0, size = catalogs.size(); i < size; i++) {
                Catalog rootCatalog = catalogs.get(i);
                CatalogItem item = new CatalogItem(rootCatalog, null);

                if (allFree) {
                    item.setPayRequired(false);
                } else {
                    // A chapter is paid only when its index is above firstChargeChapter: with
                    // firstChargeChapter 10, index 10 stays free and index 11 is paid.
                    item.setPayRequired(rootCatalog.getIndex() >= (firstChargeChapter + 1));
                }
                list.add(item);
            }
        } else {
	   		for (Catalog catalog: catalogs) {
	   			CatalogItem item = new CatalogItem(catalog,null);
	   			item.setPayRequired(false);
	            list.add(item);
	   		}
		}
        return list;
    }
    
    /**
     * Wraps a list of BookCatalog objects as ChapterItems, setting their calpoint flag.
     */
    public static ArrayList<ChapterItem> wrapBookCatalogs(ArrayList<BookCatalog> bookCatalogs, ReaderBook reader) {
        if (bookCatalogs == null || bookCatalogs.size() <= 0) return null;

        ArrayList<ChapterItem> list = new ArrayList<>();
        
        // Pay status is recomputed only when the fee type is "0"; for any other fee type each
        // BookCatalog keeps the calpoint it arrived with.
        if ("0".equals(reader.getFeeType())) {
            int firstChargeChapter = isChargeable(reader) ? getFirstPaidChapter(reader) : Integer.MAX_VALUE;
            boolean allFree = (firstChargeChapter == Integer.MAX_VALUE);

            // A book with a non-empty external id and outBookType 0 is treated as entirely free,
            // whatever its fee start says.
            if (!TextUtils.isEmpty(reader.getOutBookId()) && reader.outBookType == 0) {
                allFree = true;
            }

            for (int i = 0, size = bookCatalogs.size(); i < size; i++) {
                BookCatalog bookCatalog = bookCatalogs.get(i);

                if (allFree) {
                    // Rewrites calpoint on the caller's BookCatalog objects in place, so the input
                    // list changes as well.
                    bookCatalog.setCalpoint("0");
                } else {
                    // Here the comparison includes the fee start itself: with firstChargeChapter
                    // 10, sequence 10 already gets "1".
                    bookCatalog.setCalpoint(bookCatalog.getSequence() >= firstChargeChapter ? "1" : "0");
                }
                list.add(new CatalogItem(null, bookCatalog));
            }
        } else {
            for (BookCatalog bookCatalog:bookCatalogs) {
                list.add(new CatalogItem(null, bookCatalog));
            }
        }
        return list;
    }
    
    /**
     * A book counts as chargeable when it has not been ordered and its limit type is null or any
     * value other than 1.
     */
    public static boolean isChargeable(ReaderBook reader) {

        return !reader.isOrder() && !"0".equals(null) &&
                (reader.getLimitType() == null || 1 != reader.getLimitType());
    }
    
    /**
     * Returns the first paid chapter, given either as a number or as a path like "...chapterN.ext".
     */
    public static int getFirstPaidChapter(ReaderBook reader) {

        String chargeStart = reader.getFeeStart();
        try {
            // A plain number is taken as the chapter directly.
            return Integer.parseInt(chargeStart);
        } catch (Exception e) {
            try {
                // Otherwise takes the text between the last "chapter" and the last dot, so
                // "files/chapter12.txt" gives 12. A null fee start or text that does not fit
                // throws, and the exception is swallowed so the method returns Integer.MAX_VALUE.
                return Integer.valueOf(chargeStart.substring(chargeStart.lastIndexOf("chapter") + 7, chargeStart.lastIndexOf(".")));
            } catch (Exception e1) {
            }
        }

        return Integer.MAX_VALUE;
    }
}
