/*
 * Stores a user's book digests (highlighted passages with notes) in the local book_digests SQLite
 * table and mirrors changes to a notes server over HTTP POST. A row is keyed by content id,
 * chapter id, position and user id; its action is 1 for an edit, 0 for a pending delete and -1
 * when an add is posted, and its status becomes 1 after a server success and -1 after a failure.
 * Public save, insert and remove calls write locally first and, when sync is requested, post to
 * the server. The async callbacks then write the server id and status back with sync turned off,
 * so they never post again. syncDigests later resends all status -1 rows in one batch, and
 * fetchDigests pulls the server's copies into the table.
 */
package app.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.google.gson.Gson;
import com.quavivex.android.ILYReader.bean.AddBookDigestInfo;
import com.quavivex.android.ILYReader.bean.BookDigests;
import com.quavivex.android.ILYReader.bean.CommonResultInfo;
import com.quavivex.android.ILYReader.bean.DigestResponse;
import com.quavivex.android.ILYReader.bean.SyncDigestResponse;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import app.util.StringUtils;
import bookmark.AppDbHelper;
import bookmark.DatabaseConfig;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 摘要（批注）管理器
 */


public class DigestManager {
    /**
     * Single shared manager, created lazily by getInstance; every caller works through the same
     * database helper.
     */
    private static DigestManager instance;

    /**
     * Each table helper below asks this for the writable database on every call instead of holding
     * one open.
     */
    private AppDbHelper dbHelper;

    /**
     * 单例模式。
     *
     * @param context
     *            the context
     * @return the instance
     */
    public static synchronized DigestManager getInstance(Context context) {
        // The class lock makes the null check and the creation one step, so two threads cannot
        // build two managers. The application context is kept rather than the caller's, so the
        // singleton does not hold on to an activity.
        if (instance == null) {
            instance = new DigestManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Instantiates a new digests helper.
     * <p>
     * DigestManager构造函数。
     *
     * @param context
     *            the context
     */
    private DigestManager(Context context) {
        // Database settings are read only on the first call; the context passed to later
        // getInstance calls is ignored.
        DatabaseConfig databaseConfig = new DatabaseConfig(context);
        dbHelper = new AppDbHelper(databaseConfig);
    }

    /**
     * Matches one digest by book, chapter and position; callers append the user condition. Only
     * the content id has its quotes doubled. For content id O'Neil, chapter 3 and position 120 the
     * text is content_id = 'O''Neil' AND chapters_id = '3' AND position = '120'.
     */
    private String buildDigestWhere(BookDigests info) {
        // 单引号转义，避免拼接进SQL语句时出错
        return String.format(" content_id = '%1$s' AND chapters_id = '%2$s' AND position = '%3$s' ",
                String.valueOf(info.getContentId()).replace("'", "''"), info.getChaptersId(), info.getPosition());
    }

    /**
     * 建立一个where语句。
     *
     * @param values
     *            列名与值交替排列
     * @return where语句，参数个数不为偶数时返回null
     */
    public static String buildWhereClause(Object... values) {
        // Arguments are read as column, value pairs. For ("content_id", "12", "userid", "a'b") the
        // loop runs twice and builds content_id = '12' AND userid = 'a''b'. A null array or an odd
        // count returns null, and an empty array returns the empty string. Values pass through
        // String.valueOf, so numbers become quoted text and a null value becomes 'null'.
        String result = null;

        if (values == null || values.length % 2 != 0)
            return result;

        result = "";
        for (int i = 0; i < values.length / 2; i++) {
            // 单引号转义，避免拼接进SQL语句时出错
            String value = String.valueOf(values[i * 2 + 1]).replace("'", "''");
            if (i == 0)
                result += values[i * 2] + " = '" + value + "'";
            else
                result += " AND " + values[i * 2] + " = '" + value
                        + "'";
        }

        return result;
    }

    /**
     * Returns null when the database is not open; every caller checks for null and must close the
     * cursor it gets. A null where clause matches every row.
     */
    private Cursor queryDigests(String whereClause, String sortOrder) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if(database == null || !database.isOpen()){
            return null;
        }
        return database.query("book_digests",
                null, whereClause, null, null, null, sortOrder);
    }

    /**
     * Returns the new row id, or -1 for null values, a database that is not open, or an exception
     * from insert, which is printed and swallowed.
     */
    private final long insertRow(ContentValues values) {
        if (values == null)
            return -1;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if(database == null || !database.isOpen()){
            return -1;
        }

        long rowid = -1;
        try {
            rowid = database.insert("book_digests", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowid;
    }

    /**
     * Returns the number of rows deleted, or -1 when the database is not open. A null where clause
     * removes every row, which clearDigests relies on.
     */
    private final int deleteRows(String whereClause) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if(database == null || !database.isOpen()){
            return -1;
        }

        return database.delete("book_digests", whereClause, null);
    }

    /**
     * Returns the number of rows changed, or -1; saveDigest treats anything not above 0 as no
     * match.
     */
    private final int updateRows(ContentValues values, String whereClause) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if(database == null || !database.isOpen()){
            return -1;
        }

        return database.update("book_digests", values, whereClause, null);
    }

    /**
     * 保存一条摘要。默认会同步服务器。
     *
     * @param info
     * @return the int
     */
    public int saveDigest(BookDigests info) {
        return saveDigest(info, true);
    }

    /**
     * 保存一条评论（摘要）。
     *
     * @param info
     *            评论信息。
     * @return the int
     */
    public int saveDigest(BookDigests info, boolean syncUpdate) {
        // This overload only updates an existing row with the same book, chapter, position and
        // user and never inserts. A digest not yet stored gives 0 and nothing is posted.
        if (info == null)
            return 0;

        String where = buildDigestWhere(info) + " AND "
                + buildWhereClause("userid", "" + info.getUserID());

        ContentValues values = info.toContentValues();

        // The server is contacted only when at least one row changed; the -1 from a closed
        // database also skips it.
        int result = updateRows(values, where);

        if (result > 0 && syncUpdate) {
            // The action is set on the object being posted only. The row just written keeps the
            // caller's action until a response handler saves it again.
            info.setAction(1);

            // A caller's copy may lack the server id, so it is read from the stored row, which
            // already holds the values written above.
            if (TextUtils.isEmpty(info.getServerId())) {
                BookDigests bookInfo = findDigest(info);
                if (bookInfo != null) {
                    info.setServerId(bookInfo.getServerId());
                }
            }

            // With no server id the server has never confirmed this digest, so it is posted as an
            // add rather than an update.
            if (TextUtils.isEmpty(info.getServerId())) {
                info.setAction(-1);
                postAddDigest(info);
            } else {
                postUpdateDigest(info);
            }
        }
        return result;
    }

    /**
     * 正常摘要信息查询。
     *
     * @param info
     *            摘要信息
     * @return the digests
     */
    public BookDigests findDigest(BookDigests info) {
        BookDigests result = null;

        String where = buildDigestWhere(info) + " AND "
                + buildWhereClause("userid", "" + info.getUserID());

        // Returns the first row matching book, chapter, position and user, or null when nothing
        // matched or the database is not open.
        Cursor cursor = queryDigests(where, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new BookDigests();
                result.fromCursor(cursor);
                // Like every reader here, passes the colour field loaded by fromCursor back
                // through setBGColor.
                result.setBGColor(result.mBGColor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * 删除一条摘要。默认同步到服务器。
     *
     * @param info
     *            摘要信息。
     * @return the int
     */
    public int removeDigest(BookDigests info) {
        return removeDigest(info, true);
    }

    /**
     * 删除一条摘要。
     *
     * @param info
     *            摘要信息。
     * @return the int
     */
    public int removeDigest(BookDigests info, boolean syncUpdate) {
        // A digest without a user id is left alone and 0 is returned.
        if (info == null || TextUtils.isEmpty(info.getUserID()))
            return 0;

        // With sync off the row is deleted for good. The delete response handler takes this path
        // once the server confirms, or when the digest never reached the server.
        if (!syncUpdate) {
            return deleteRows(buildDigestWhere(info) + " AND "
                    + buildWhereClause("userid", "" + info.getUserID()));
        }

        // The server id is needed to address the remote delete, so it is read from the stored row
        // when the caller's copy lacks it.
        if (TextUtils.isEmpty(info.getServerId())) {
            BookDigests bookInfo = findDigest(info);
            if (bookInfo != null) {
                info.setServerId(bookInfo.getServerId());
            }
        }

        // 删除状态，只设置action为当前的删除，不做真正的数据库删除，等待服务器反馈结果。
        info.setAction(0);
        // Saving with action 0 keeps the row but hides it from the readers below. Sync is off
        // here, so saveDigest does not post an update as well.
        int result = saveDigest(info, false);
        // The delete is posted only when the soft delete matched a row. syncUpdate is always true
        // at this point because the false case returned above.
        if (result > 0 && syncUpdate) {
            postDeleteDigest(info);
        }

        return result;
    }

    /**
     * 存储摘要。
     *
     * @param info
     *            the info
     */
    public void storeDigest(BookDigests info) {
        storeDigest(info, true);
    }

    public void storeDigest(BookDigests info, boolean syncUpdate) {
        if (info == null)
            return;

        // Updates the row when the key already exists, otherwise inserts it; fetchDigests calls
        // this with sync off.
        boolean exist = existsDigest(info);
        if (exist) {
            saveDigest(info, syncUpdate);
        } else {
            insertDigest(info, syncUpdate);
        }
    }

    /**
     * Gets the digests by content.
     * <p>
     * 获得书籍摘要信息。
     *
     * @param contentId
     *            书籍id
     * @return the digest by content
     */
    public ArrayList<BookDigests> getDigestsByContent(String userId, String contentId) {
        // Passing -1 makes getDigestsByChapter drop the chapter filter.
        return getDigestsByChapter(userId, contentId, -1);
    }

    /**
     * Gets the digests by chapter.
     * <p>
     * 获得书籍摘要信息。可根据章节定位。
     *
     * @param userId
     * @param contentId
     *            书籍id
     * @param chaptersId
     *            章节id
     * @return the digest by chapter
     */
    public ArrayList<BookDigests> getDigestsByChapter(String userId, String contentId, int chaptersId) {
        Cursor cursor = null;
        ArrayList<BookDigests> vector = new ArrayList<BookDigests>();
        if (TextUtils.isEmpty(contentId) || TextUtils.isEmpty(contentId))
            return null;

        // A chapter id of 0 or more narrows the query to that chapter; a negative one returns the
        // whole book. A null userId turns into the text "null" when joined to the empty string.
        if (chaptersId >= 0) {
            cursor = queryDigests(
                    buildWhereClause("content_id", contentId, "chapters_id", chaptersId, "userid", "" + userId), null);
        } else {
            cursor = queryDigests(
                    buildWhereClause("content_id", contentId, "userid"
                            , "" + userId), null);
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                BookDigests info;
                do {
                    info = new BookDigests();
                    info.fromCursor(cursor);
                    info.setBGColor(info.mBGColor);
                    // Rows with action 0 are soft-deleted digests waiting for the server and are
                    // left out.
                    if (info.getAction() != 0) {
                        vector.add(info);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return vector;
    }

    /**
     * 获得该用户的全部摘要信息
     *
     * @param user
     *            用户名。
     * @return the all digest info by user
     */
    public ArrayList<BookDigests> getDigestsByUser(String user) {
        ArrayList<BookDigests> allDigest = new ArrayList<BookDigests>();
        Cursor cursor = queryDigests(buildWhereClause("userid", "" + user),
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                BookDigests digests;
                do {
                    digests = new BookDigests();
                    digests.fromCursor(cursor);
                    digests.setBGColor(digests.mBGColor);
                    // Pending deletes and rows with no book id are skipped; the rest span every
                    // book of this user.
                    if (digests.getAction() != 0
                            && !TextUtils.isEmpty(digests.getContentId())) {
                        allDigest.add(digests);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return allDigest;
    }


    /**
     * 判断该摘要信息是否存在。
     * <p>
     * 判断摘要信息存在的判据是同用户，同书籍，同章节，同位置
     * </p>
     *
     * @param info
     *            摘要信息。
     * @return true, if successful
     */
    public boolean existsDigest(BookDigests info) {
        boolean result = false;

        String where = buildDigestWhere(info) + " AND "
                + buildWhereClause("userid", "" + info.getUserID());

        Cursor cursor = queryDigests(where, null);

        if (cursor != null) {
            // moveToFirst is true only when at least one row matched. A database that is not open
            // reads as not existing, so storeDigest would try to insert.
            result = cursor.moveToFirst();
            cursor.close();
        }

        return result;
    }

    /**
     * 添加摘要。默认同步到服务器。
     *
     * @param info
     *            评论信息。
     */
    public boolean addDigest(BookDigests info) {
        return insertDigest(info, true);
    }

    /**
     * 添加摘要。
     *
     * @param info
     *            添加一条摘要。
     */
    public boolean insertDigest(BookDigests info, boolean syncUpdate) {
        if (info == null)
            return false;

        insertRow(info.toContentValues());

        // As in saveDigest, action -1 is set only on the posted object. The inserted row keeps the
        // action that came with info until the add response is saved.
        if (syncUpdate) {
            info.setAction(-1);
            postAddDigest(info);
        }

        return true;
    }


    public ArrayList<BookDigests> getPendingDigests(String userId, String contentId) {
        // Pending means status -1, which the response handlers set after a server failure. Unlike
        // the readers above, rows with action 0 are included, so failed deletes are resent by
        // syncDigests.
        Cursor c = queryDigests(
                buildWhereClause("status", -1, "content_id", "" + contentId, "userid", "" + userId),
                null);

        ArrayList<BookDigests> result = new ArrayList<BookDigests>();
        if (c != null) {
            if (c.moveToFirst()) {
                BookDigests digests;
                do {
                    digests = new BookDigests();
                    digests.fromCursor(c);
                    result.add(digests);
                } while (c.moveToNext());
            }

            c.close();
        }
        return result;
    }

    public ArrayList<BookDigests> getPendingDigests(String userId) {
        // Same as above, but across every book of the user.
        Cursor c = queryDigests(buildWhereClause("status", -1, "userid", "" + userId),
                null);

        ArrayList<BookDigests> result = new ArrayList<BookDigests>();
        if (c != null) {
            if (c.moveToFirst()) {
                BookDigests digests;
                do {
                    digests = new BookDigests();
                    digests.fromCursor(c);
                    result.add(digests);
                } while (c.moveToNext());
            }

            c.close();
        }
        return result;
    }

    /**
     * 批量删除。
     *
     * @param deletes
     *            批量删除集合。
     */
    public int removeDigests(ArrayList<BookDigests> deletes) {
        if (deletes == null || deletes.size() == 0)
            return 0;

        // Each digest is deleted locally by book, chapter, position and user. Nothing is posted to
        // the server, and the return value is 0 whatever was deleted.
        for (BookDigests info : deletes) {
            String where = buildDigestWhere(info) + " AND "
                    + buildWhereClause("userid", "" + info.getUserID());
            deleteRows(where);
        }

        return 0;
    }

    /**
     * 清除全部摘要。
     * <p>
     * 调用改方法时，要谨慎，因为此操作会将所有用户的摘要都清除。慎用！
     * </p>
     */
    public int clearDigests() {
        return deleteRows(null);
    }

    /**
     * 添加摘要请求。
     *
     * @param digest
     *            the info
     */
    private void postAddDigest(final BookDigests digest) {
        // Digests without a user id are never posted.
        if (digest == null || TextUtils.isEmpty(digest.getUserID()))
            return;
        String url = "http://i.notes.example/app/note/add";

        PostRequest request = OkHttpUtils.post(url);
        // No noteId is passed, so the add carries only the digest's own fields.
        fillDigestParams(request, digest, null);

        request.execute(new JsonCallback<AddBookDigestInfo>(AddBookDigestInfo.class) {
            @Override
            public void onResponse(boolean isFromCache, AddBookDigestInfo response,
                                   Request request, @Nullable Response errorResponse) {
                handleResponse(isFromCache, response, request, errorResponse);
            }

            private void handleResponse(boolean isFromCache, AddBookDigestInfo response,
                                        Request request, Response errorResponse) {
                // The action is reset to -1 even when the response is null. In that case nothing
                // is saved, and the row keeps its earlier status.
                digest.setAction(-1);

                if (response == null)
                    return;

                if (response.isSuccess()) {
                    // The returned note id becomes the server id, so later edits go to update and
                    // later deletes go to the delete request.
                    digest.setServerId(response.getNoteId() + "");
                }

                // Status 1 marks the add as done, and -1 queues it for syncDigests. Saving with
                // sync off writes this back without posting again.
                digest.setStatus(response.isSuccess() ? 1 : -1);
                saveDigest(digest, false);
            }
        });

    }

    private void fillDigestParams(PostRequest request, BookDigests digest, String noteId) {
        // Sends the digest's key, text and colour. end is position plus count, so position 120
        // with count 30 sends start 120 and end 150. clientNoteId is the object's hashCode.
        request.params("userId", digest.getUserID())
                .params("bookId", digest.getContentId())
                .params("chapterId", String.valueOf(digest.getChaptersId()))
                .params("sequence", String.valueOf(1112))
                .params("start", String.valueOf(digest.getPosition()))
                .params("end", String.valueOf(digest.getPosition() + digest.getCount()))
                .params("sourceContent", digest.getContent())
                .params("noteContent", digest.getMsg())
                .params("clientNoteId", String.valueOf(digest.hashCode()))
                .params("updateDate", String.valueOf(digest.getDate()))
                .params("backColor", String.valueOf(digest.getBGColor()));
        // noteId is added only when non-blank; postUpdateDigest uses it to name the server note to
        // change.
        if (!StringUtils.isBlank(noteId)) {
            request.params("noteId", noteId);
        }
    }

    /**
     * Post delete digest.
     *
     * @param digest
     *            摘要。
     */
    private void postDeleteDigest(final BookDigests digest) {
        if (digest == null || TextUtils.isEmpty(digest.getUserID()))
            return;
        String serverId = digest.getServerId();
        // With no server id there is nothing to delete remotely, so the soft-deleted row is
        // removed locally right away.
        if (TextUtils.isEmpty(serverId)) {
            removeDigest(digest, false);
            return;
        }

        String url = "http://i.notes.example/app/note/delete/" + serverId;

        JsonCallback<CommonResultInfo> jsonCallback = new JsonCallback<CommonResultInfo>(CommonResultInfo.class) {
            @Override
            public void onResponse(boolean isFromCache, CommonResultInfo response, Request request, @Nullable Response errorResponse) {
                handleResponse(isFromCache, response, request, errorResponse);
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                // Errors are handled like a failed response, so the row stays as a pending delete
                // with status -1.
                handleResponse(isFromCache, null, null, response);
            }

            private void handleResponse(boolean isFromCache, CommonResultInfo response, Request request, Response errorResponse) {
                boolean success = response == null ? false : response.isSuccess();
                digest.setStatus(success ? 1 : -1);
                // A confirmed delete removes the row for good. Otherwise action 0 and status -1
                // are saved, which hides the row from readers and queues it for syncDigests.
                digest.setAction(0);
                if (success) {
                    removeDigest(digest, false);
                } else {
                    saveDigest(digest, false);
                }

            }
        };
        PostRequest request = OkHttpUtils.post(url);
        // The server id is sent both in the URL path and as the noteId parameter.
        request.params("noteId", serverId);
        request.execute(jsonCallback);
    }

    /**
     * Post update digest.
     *
     * @param digest
     *            the info
     */
    private void postUpdateDigest(final BookDigests digest) {
        if (digest == null || TextUtils.isEmpty(digest.getUserID()))
            return;
        String url = "http://i.notes.example/app/note/update";

        PostRequest request = OkHttpUtils.post(url);
        // Passing the server id adds noteId, so the server gets the note to change along with the
        // new fields.
        fillDigestParams(request, digest, digest.getServerId());

        request.execute(new JsonCallback<CommonResultInfo>(CommonResultInfo.class) {
            @Override
            public void onResponse(boolean isFromCache, CommonResultInfo response,
                                   Request request, @Nullable Response errorResponse) {
                handleResponse(isFromCache, response, request, errorResponse);
            }

            private void handleResponse(boolean isFromCache, CommonResultInfo response,
                                        Request request, Response errorResponse) {
                // Only onResponse is overridden here. A null response counts as a failure, and the
                // edit is saved with action 1 and status -1 so syncDigests resends it.
                boolean success = response == null ? false : response.isSuccess();
                digest.setAction(1);
                digest.setStatus(success ? 1 : -1);
                saveDigest(digest, false);
            }
        });

    }

    /**
     * 获取所有摘要
     *
     * @param userId
     * @param contentId
     */
    public void fetchDigests(String userId, String contentId) {
        // Nothing is requested without both a user id and a book id.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(contentId)) {
            return;
        }

        PostRequest postRequest = OkHttpUtils.post("http://i.notes.example/app/note/search");
        postRequest.params("userId", userId);
        if (!StringUtils.isBlank(contentId)) {
            postRequest.params("bookId", contentId);
        }

        // The anonymous TypeToken subclass keeps the List<DigestResponse> element type, so Gson
        // can parse the JSON array into typed objects.
        postRequest.execute(new JsonCallback<List<DigestResponse>>(new TypeToken<List<DigestResponse>>() {
        }.getType()) {
            @Override
            public void onResponse(boolean isFromCache, List<DigestResponse> response, Request request, @Nullable Response errorResponse) {
                handleResponse(isFromCache, response, request, errorResponse);
            }

            private void handleResponse(boolean isFromCache, List<DigestResponse> response, Request request, Response errorResponse) {
                // A null response leaves the list empty, so nothing is stored.
                ArrayList<BookDigests> digestsList = new ArrayList<>();
                if (response != null) {
                    for (DigestResponse digestResponse : response) {
                        BookDigests digests = digestResponse.toBookDigest();
                        digestsList.add(digests);
                    }
                }
                // Each server note is stored with sync off. It updates a local row with the same
                // key or inserts a new one, so pulling never posts back. Notes without a book id
                // are dropped.
                for (BookDigests digests : digestsList) {
                    if (TextUtils.isEmpty(digests.getContentId())) {
                        continue;
                    }
                    storeDigest(digests, false);
                }
            }
        });
    }

    /**
     * 同步摘要
     *
     * @param userId
     * @param contentId 如果没有contentId就同步所用。有就只同步该contentId
     */
    public void syncDigests(final String userId, String contentId) {
        // Without a user there is nothing to send.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        List<BookDigests> digestsList;
        // With a book id only that book's pending rows are sent; otherwise every pending row of
        // the user.
        if (!TextUtils.isEmpty(contentId)) {
            digestsList = getPendingDigests(userId, contentId);
        } else {
            digestsList = getPendingDigests(userId);
        }

        if (digestsList == null || digestsList.size() <= 0) {
            return;
        }

        final ArrayList<DigestResponse> responses = new ArrayList<>();
        // Each pending digest is wrapped with its list index as its serial. The reply repeats that
        // serial, so the handler can tell which digest each result belongs to.
        for (int i = 0; i < digestsList.size(); i++) {
            responses.add(new DigestResponse(digestsList.get(i), i, userId));
        }
        // The whole batch goes as one JSON string in the list form field.
        String list = new Gson().toJson(responses);

        final String syncUrl = "http://i.notes.example/app/note/sync";

        JsonCallback<List<SyncDigestResponse>> jsonCallback = new JsonCallback<List<SyncDigestResponse>>(new TypeToken<List<SyncDigestResponse>>() {
        }.getType()) {
            @Override
            public void onResponse(boolean isFromCache, List<SyncDigestResponse> response, Request request, @Nullable Response errorResponse) {
                handleResponse(isFromCache, response, request, errorResponse);
            }

            private void handleResponse(boolean isFromCache, List<SyncDigestResponse> response, Request request, Response errorResponse) {
                if (response != null && !response.isEmpty()) {
                    for (int j = 0; j < response.size(); j++) {
                        SyncDigestResponse syncDigestResponse = response.get(j);
                        String serialStr = syncDigestResponse.getSerial();
                        // Serials that are empty, not a number, or outside the sent list are
                        // skipped. With three digests sent, serial "1" maps to the second digest
                        // and serial "3" is ignored.
                        if (TextUtils.isEmpty(serialStr))
                            continue;
                        int serial;
                        try {
                            serial = Integer.parseInt(serialStr.trim());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (serial < 0 || serial >= responses.size())
                            continue;
                        // A fresh BookDigests is built from the wrapper that was sent. saveDigest
                        // finds its row again by book, chapter, position and user.
                        BookDigests bookDigest = responses.get(serial).toBookDigest();
                        String result = syncDigestResponse.getResult();
                        // For an add, result carries the new server id, and a non-empty one marks
                        // the row as synced. Entries with no result stay at status -1 and go out
                        // again on the next sync.
                        if (syncDigestResponse.getAction().equals("add")) {
                            if (!TextUtils.isEmpty(result)) {
                                bookDigest.setServerId(result);
                                bookDigest.setStatus(1);
                                saveDigest(bookDigest, false);
                            }
                        } else {
                            // Other actions count as done only when result is the text true;
                            // anything else leaves the row pending.
                            if (!TextUtils.isEmpty(result) && result.equals("true")) {
                                bookDigest.setStatus(1);
                                saveDigest(bookDigest, false);
                            }
                        }
                    }
                }
            }
        };

        PostRequest postRequest = OkHttpUtils.post(syncUrl);
        postRequest.params("list", list);
        postRequest.execute(jsonCallback);

    }
}
