/*
 * Fetches a book's chapter list in pages, either from the catalog server or, for externally
 * sourced books, from the Unicom API, and keeps paging state between calls. The fetch methods
 * block the calling thread and return raw BookCatalog lists. loadChargedAsync and loadDirectional
 * send callback-based requests, and only loadChargedAsync passes its result, wrapped as
 * ChapterItems, to the listener. The loading, hasMore, loadedCount, volumeIndex and offset fields
 * are shared by all of these paths and by the query methods, so callers check shouldPreload,
 * canLoadMore, canLoadPrevious or canLoadNext before starting another request.
 */
package reader.catalog;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.reader.unicom.AccessTokenUnicom;
import com.quavivex.android.ILYReader.reader.unicom.BookCatalogUnicom;
import com.quavivex.android.ILYReader.reader.unicom.UnicomApiUtil;

import app.util.JsonBean;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogLoader {
    /**
     * Chapters requested per server page, and the unit that roundUpToPageSize rounds to.
     */
    public static final int PAGE_SIZE = 200;
    /**
     * Distance below a page boundary within which roundUpToPageSize adds an extra page.
     */
    public static final int PRELOAD_SIZE = 20;
    
    private ReaderBook reader;
    private int totalCount;
    /**
     * Chapters fetched so far. It is also the start offset for the next loadChargedAsync page;
     * fetchChargedCatalogs replaces it, while the async and page loaders only grow it.
     */
    private int loadedCount;
    /**
     * Next Unicom volume index to request. It starts at 1 and advances after each non-empty Unicom
     * response.
     */
    private int volumeIndex = 1;
    /**
     * Set while a request run by this loader is in progress; shouldPreload and the can-load checks
     * refuse further loads while it is true.
     */
    private boolean loading;
    /**
     * Whether the last response was full enough that more chapters may follow.
     */
    private boolean hasMore;
    /**
     * startOffset and endOffset bound the range loadDirectional has covered, and each response
     * moves them by the number of chapters it held.
     */
    private int startOffset;
    private int endOffset;
    
    private CatalogLoadListener listener;
    
    /**
     * Receives chapters from loadChargedAsync; the list is null when the server returned an empty
     * or null list.
     */
    public interface CatalogLoadListener {
        void onCatalogsLoaded(ArrayList<ChapterItem> catalogs);
    }
    
    public CatalogLoader(ReaderBook reader) {
        this.reader = reader;
    }
    
    public int getLoadedCount() {
        return loadedCount;
    }
    
    /**
     * Whether the reading position is close enough to the end of the loaded catalog to load more.
     */
    public boolean shouldPreload(int currentChapterIndex) {
        if (loading) {
            return false;
        }
        
        // Triggers when the current chapter is within five of the last loaded one: with 200 loaded
        // (last index 199), index 194 gives 199 >= 199 and preloads, while index 193 does not.
        if (hasMore && currentChapterIndex + 5 >= loadedCount - 1) {
            return true;
        }
        
        return false;
    }
    
    public boolean canLoadMore() {
        if (loading) {
            return false;
        }
        
        return hasMore;
    }
    
    /**
     * Rounds the requested size up to a multiple of PAGE_SIZE, adding one more page
     * when the size lies close to the next page boundary.
     */
    private static int roundUpToPageSize(int number) {
        // Adds one page to the quotient, truncates to whole pages, and adds one more page when the
        // remainder exceeds 180. So 150 gives 0.75+1, which is 200; 190 gives 0.95+1+1, which is
        // 400; 400 gives 3, which is 600; and 0 stays 0.
        float tmp = ((float)number / PAGE_SIZE);
        if (tmp > 0) tmp += 1;
        if((number % PAGE_SIZE) > (PAGE_SIZE - PRELOAD_SIZE)) tmp+=1;
        return (int)(tmp) * PAGE_SIZE;
    }
    
    public ArrayList<BookCatalog> fetchChargedCatalogs(String chargeChapterStatus, int size) {
        ArrayList<BookCatalog> bookCatalogList = null;
        // Resets hasMore first, so it stays false if the request fails or the body is empty.
        hasMore = false;
        loading = true;
        
        String url = String.format("http://books.example/reader/book/%s/cataloguesCharged", reader.getBookId());
        try {
            // Always starts from chapter 0, so this call reloads the whole list up to the rounded
            // size.
            GetRequest req = OkHttpUtils.get(url)
                .params("start", "0")
                .params("userId", chargeChapterStatus);
            int getSize = roundUpToPageSize(size);
            req.params("count", String.valueOf(getSize));
            // execute() is synchronous here, so this blocks the calling thread until the server
            // replies.
            Response response = req.execute();
            String result = response.body().string();
            if (!TextUtils.isEmpty(result)) {
                bookCatalogList = parseCatalogs(result);
                // Replaces loadedCount rather than adding to it, because this list starts at
                // chapter 0.
                loadedCount = bookCatalogList.size();
                
                // A response shorter than the rounded request means the server has no more
                // chapters.
                if(bookCatalogList.size() < getSize) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared after the catch, so a failed request does not leave the loader reporting itself
        // busy.
        loading = false;
        return bookCatalogList;
    }
    
    /**
     * Expects a JSON array of chapter objects. id, bookId, name and sequence are required, and if
     * one is missing or the JSON is malformed, the exception is caught and the list keeps only the
     * entries parsed before it, possibly none. Optional keys are copied only when present.
     */
    private ArrayList<BookCatalog> parseCatalogs(String json) {
        ArrayList<BookCatalog> bookCatalogList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                BookCatalog bookCatalog = new BookCatalog();
                bookCatalog.id = object.getString("id");
                bookCatalog.bookId = object.getString("bookId");
                bookCatalog.name = object.getString("name");
                bookCatalog.sequence = object.getInt("sequence");
                
                if(object.has("pid")) {
                    bookCatalog.pid = object.getInt("pid");
                }
                if(object.has("price")) {
                    bookCatalog.price = object.getDouble("price");
                }
                if(object.has("calpoint")) {
                    bookCatalog.calpoint = object.getString("calpoint");
                }
                if(object.has("path")) {
                    bookCatalog.path = object.getString("path");
                }
                if(object.has("priceCoin")) {
                    bookCatalog.priceCoin = object.getString("priceCoin");
                }
                if(object.has("promotionPriceCoin")) {
                    bookCatalog.promotionPriceCoin = object.getString("promotionPriceCoin");
                }
                if(object.has("introduce")) {
                    bookCatalog.introduce = object.getString("introduce");
                }
                if(object.has("status")) {
                    bookCatalog.status = object.getString("status");
                }
                if(object.has("auditStatus")) {
                    bookCatalog.auditStatus = object.getString("auditStatus");
                }
                if(object.has("filterStatus")) {
                    bookCatalog.filterStatus = object.getString("filterStatus");
                }
                if(object.has("createDate")) {
                    bookCatalog.createDate = object.getString("createDate");
                }
                if(object.has("updateDate")) {
                    bookCatalog.updateDate = object.getString("updateDate");
                }
                
                bookCatalogList.add(bookCatalog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookCatalogList;
    }
    
    public ArrayList<BookCatalog> fetchUnicomCatalogs(String chargeChapterStatus, int size) {
        hasMore = false;
        loading = true;
        
        ArrayList<BookCatalog> bookCatalogList = new ArrayList<>();
        
        int getSize = roundUpToPageSize(size);
        
        // The same value is passed for all three token arguments. A code of "0000" means success,
        // and anything else leaves the list empty.
        AccessTokenUnicom getAccessToken = UnicomApiUtil.getUnicomAccessToken(chargeChapterStatus, chargeChapterStatus, chargeChapterStatus);
        if (getAccessToken != null) {
            if ("0000".equals(getAccessToken.getCode())) {
                // Requests the current volumeIndex, using the rounded size as the page size.
                BookCatalogUnicom catalogUnicom = UnicomApiUtil.getUnicomBookCatalog(reader.getOutBookId(), getAccessToken.getAccess_token(), String.valueOf(volumeIndex), String.valueOf(getSize), "0");
                            if (catalogUnicom != null) {
                                if ("0000".equals(catalogUnicom.getCode())) {
                                    if (catalogUnicom.getMessage() != null && catalogUnicom.getMessage().size() > 0) {
                                        // Flattens each returned volume's chapter list into one
                                        // list, keeping the response order.
                                        for (int i = 0; i < catalogUnicom.getMessage().size(); i++) {
                                            for (int k = 0; k < catalogUnicom.getMessage().get(i).getCharpterinfo().size(); k++) {
                                                BookCatalog bookCatalog = catalogUnicom.getMessage().get(i).getCharpterinfo().get(k).toBookCatalog();
                                                bookCatalogList.add(bookCatalog);
                                            }
                                        }
                                        // Advances only when something came back, so a failed call
                                        // asks for the same index next time.
                                        volumeIndex++;
                                    }
                                }
                            }
                        
                }
}
        
        loading = false;
        
        // Unlike fetchChargedCatalogs, this always returns a list, empty on any failure. hasMore
        // is true only if a full rounded page arrived.
        if(bookCatalogList.size() < getSize) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        return bookCatalogList;
    }
    
    /**
     * Requests the next PAGE_SIZE chapters after those already loaded and delivers them, wrapped
     * as ChapterItems, to the listener.
     */
    public void loadChargedAsync(String chargeChapterStatus) {
        String url = String.format("http://books.example/reader/book/%s/cataloguesCharged", reader.getBookId());
        JsonCallback<ArrayList<BookCatalog>> callback = new JsonCallback<ArrayList<BookCatalog>>(new TypeToken<ArrayList<BookCatalog>>(){}.getType()) {
            @Override
            public void onResponse(boolean fromCache, ArrayList<BookCatalog> bookCatalogList, Request req, @Nullable Response response) {
                loading = false;
                if (bookCatalogList != null) {
                    // A full page suggests more chapters remain; loadedCount grows so the next
                    // call starts after this page.
                    hasMore = (bookCatalogList.size() >= PAGE_SIZE);
                    loadedCount += bookCatalogList.size();
                } else {
                    hasMore = false;
                }
                
                if (listener != null) {
                    // wrapBookCatalogs may rewrite calpoints according to the book's fee settings
                    // before the items reach the listener.
                    listener.onCatalogsLoaded(CatalogItem.wrapBookCatalogs(bookCatalogList, reader));
                }
            }
            
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                loading = true;
            }
            
            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // Errors only clear the loading flag; the listener is not called and hasMore keeps
                // its previous value.
                loading = false;
            }
        };
        
        // start is loadedCount, so pages follow one another as long as nothing else changes
        // loadedCount between calls.
        GetRequest req = OkHttpUtils.get(url)
            .params("start", String.valueOf(loadedCount))
            .params("userId", chargeChapterStatus)
            .params("count", String.valueOf(PAGE_SIZE));
        req.execute(callback);
    }
    
    /**
     * Synchronously fetches chapters starting at the offset pageIndex, which is sent as the start
     * parameter. It leaves the loading flag untouched and returns null on an empty body or any
     * exception.
     */
    public ArrayList<BookCatalog> fetchCatalogPage(String chargeChapterStatus, int pageIndex, int startCount) {
        ArrayList<BookCatalog> bookCatalogList = null;
        String url = String.format("http://books.example/reader/book/%s/cataloguesCharged", reader.getBookId());
        try {
            GetRequest req = OkHttpUtils.get(url)
                .params("start", String.valueOf(pageIndex))
                .params("userId", chargeChapterStatus);
           // With startCount 0, no count parameter is sent at all.
           if(startCount != 0){
                req.params("count", String.valueOf(startCount));
           }
            Response response = req.execute();
            String result = response.body().string();
            if (!TextUtils.isEmpty(result)) {
                bookCatalogList = (ArrayList<BookCatalog>) JsonBean.parseList(result,BookCatalog.class);
                // A page ending past the chapters counted so far moves the count to its end.
                loadedCount = Math.max(loadedCount,pageIndex+ bookCatalogList.size());
                // With startCount 0 no size is below it, so any non-empty body sets hasMore to
                // true.
                if(bookCatalogList.size() < startCount) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookCatalogList;
    }
    
    public int getVolumeIndex() {
        return volumeIndex;
    }
    
    /**
     * Synchronously fetches one Unicom catalog page at catalogPageIndex, but still advances
     * volumeIndex after a non-empty response. Paging flags are not changed, and an empty list
     * means the token or catalog call failed or returned nothing.
     */
    public ArrayList<BookCatalog> fetchUnicomPage(String userId, String ignored, int catalogPageIndex, int size) {
        ArrayList<BookCatalog> bookCatalogList = new ArrayList<>();
        
        AccessTokenUnicom getAccessToken = UnicomApiUtil.getUnicomAccessToken(userId, userId, userId);
        if (getAccessToken != null && "0000".equals(getAccessToken.getCode())) {
            BookCatalogUnicom catalogUnicom = UnicomApiUtil.getUnicomBookCatalog(
                reader.getOutBookId(), 
                getAccessToken.getAccess_token(), 
                String.valueOf(catalogPageIndex),
                String.valueOf(size), 
                "0");
            if (catalogUnicom != null && 
                "0000".equals(catalogUnicom.getCode()) &&
                catalogUnicom.getMessage() != null && 
                catalogUnicom.getMessage().size() > 0) {
                for (int i = 0; i < catalogUnicom.getMessage().size(); i++) {
                    for (int k = 0; k < catalogUnicom.getMessage().get(i).getCharpterinfo().size(); k++) {
                        BookCatalog bookCatalog = catalogUnicom.getMessage().get(i).getCharpterinfo().get(k).toBookCatalog();
                        bookCatalogList.add(bookCatalog);
                    }
                }
                volumeIndex ++;
            }
        }
        
        return bookCatalogList;
    }

    /**
     * Extends the covered range by one page, backwards when isPre is true and forwards otherwise,
     * and moves startOffset or endOffset when the response arrives. The listener is not notified.
     */
    public void loadDirectional(String chargeChapterStatus, boolean isPre) {
        String url = String.format("http://books.example/reader/book/%s/cataloguesCharged", reader.getBookId());
        
        JsonCallback<ArrayList<BookCatalog>> callback = new JsonCallback<ArrayList<BookCatalog>>(new TypeToken<ArrayList<BookCatalog>>(){}.getType()) {
            @Override
            public void onResponse(boolean fromCache, ArrayList<BookCatalog> bookCatalogList, Request req, @Nullable Response response) {
                loading = false;                
                if (bookCatalogList != null) {
                    if (isPre) {
                        // Moves the edge by the number of chapters actually received, which can be
                        // fewer than requested.
                        startOffset -= bookCatalogList.size();
                    } else {
                        endOffset += bookCatalogList.size();
                    }
                }
            }
            
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                loading = true;
            }
            
            @Override
            public void onError(boolean fromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(fromCache, call, response, e);
                loading = false;
            }
        };
        
        int start;
        int count;
        
        if (isPre) {
            // Load the page before startOffset, clamped at the beginning of the catalog
            count = PAGE_SIZE;
            start = startOffset - count;
            if (start < 0) start = 0;
            // count shrinks to what lies before startOffset: with startOffset 150, start clamps
            // from -50 to 0 and count becomes 150; with 500, start is 300 and count is 200.
            count = startOffset - start;
        } else {
            // Forward loads always ask for a full page starting right after the covered range.
            start = endOffset;
            count = PAGE_SIZE;
        }
        
        GetRequest req = OkHttpUtils.get(url)
            .params("start", String.valueOf(start))
            .params("userId", chargeChapterStatus)
            .params("count", String.valueOf(count));
        req.execute(callback);
    }
    
    
    public boolean canLoadPrevious() {
        // Earlier chapters exist only while the covered range does not start at chapter 0.
        return !loading && startOffset > 0;
    }
    
    public boolean canLoadNext() {
        return !loading && endOffset < totalCount;
    }

    public void setListener(CatalogLoadListener listener) {
        this.listener = listener;
    }
}
