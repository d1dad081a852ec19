/*
 * Keeps a user's system bookmarks in step between the local bookmark store and a remote reader
 * service, each call doing its network work off the calling thread. pullFromServer downloads the
 * server list and reconciles local completed marks with it. pushToServer posts the rows that
 * queryDeletedByUser returns one at a time. deleteFromServer sends an asynchronous batch delete.
 * All local reads and writes go through the BookMarkDao instance for the application context.
 */
package app.bookmark;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.callback.StringCallback;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.SystemBookMarkAddResponseInfo;
import com.quavivex.android.ILYReader.bean.SystemBookMarkResponseInfo;
import com.quavivex.android.ILYReader.callback.TaskListener;
import com.quavivex.android.ILYReader.reader.ReaderUtils;

import bookmark.BookMarkDao;

import app.util.StringUtils;
import app.util.JsonBean;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SystemBookMarkSync {

	private static SystemBookMarkSync instance;

	private SystemBookMarkSync() {

	}

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public static synchronized SystemBookMarkSync getInstance() {
		if (instance == null)
			instance = new SystemBookMarkSync();
		return instance;
	}

	/**
	 * 下载服务器上的系统书签到本地
	 */
	public void pullFromServer(final String userId, final TaskListener listener) {
		// With no user ID nothing runs, and the listener gets neither onStart nor onFinish.
		if (TextUtils.isEmpty(userId)) {
			return;
		}

		if (listener != null) {
			// onStart fires on the caller's thread before the worker thread starts, while onFinish
			// and onError fire on the worker thread.
			listener.onStart();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://api.books.example/reader/systemMark/query?" + buildQuery(userId, "0");
				try {
					String body = OkHttpUtils.get(url).execute().body().string();
					// An empty body skips all local changes but still reaches onFinish below.
					if (!TextUtils.isEmpty(body)) {
						List<SystemBookMarkResponseInfo> serverSystemBookMarkInfos = (ArrayList<SystemBookMarkResponseInfo>) JsonBean.parseList(body, SystemBookMarkResponseInfo.class);
						List<BookMark> loginCompletedBookMarks = BookMarkDao.getInstance(App.getInstance()).queryCompletedByUser(userId);
						// First pass: each local completed mark whose content ID is not in the
						// server list is deleted, so only books the server still knows survive.
						for (BookMark bookMark : loginCompletedBookMarks) {
							Logger.d("dev", "bookName =:" + bookMark.contentName + " Position:" + bookMark.getPosition());

							if (!containsServerMark(serverSystemBookMarkInfos, bookMark)) {
								Logger.d("dev", "delete:" + bookMark.contentName);
								BookMarkDao.getInstance(App.getInstance()).deleteCompleted(bookMark);
							}
						}

						// Second pass: each server entry becomes a BookMark with status 1 and
						// bookmark type 0 and is upserted, keyed by whatever exists() compares.
						for (SystemBookMarkResponseInfo info : serverSystemBookMarkInfos) {
							BookMark bookMark = new BookMark();
							bookMark.setStatus(1);
							bookMark.setContentID(info.getBookId());
							bookMark.setBookmarkType(0);
							bookMark.setBookmarkID(info.getBookMarkId());
							bookMark.setContentName(info.getBookName());
							bookMark.setLogoUrl(info.getCoverPath());
							bookMark.setUserID(userId);
							bookMark.setDecodeKey(info.getBookKey());
							bookMark.setBookmarkName(info.getBookName());
							bookMark.setBuilder("acme");
							// Fee type "0" gives book type "0", ordered unless it is a probation
							// copy; e.g. probationFlg true gives isOrder false and probationFlg 1.
							// Any other fee type gives book type "1", not ordered.
							if ("0".equals(info.getFeeType())) {
								bookMark.setBookType("0");
								bookMark.setIsOrder(!info.getProbationFlg());
							} else {
								bookMark.setBookType("1");
								bookMark.setIsOrder(false);
							}
							bookMark.setProbationFlg(info.getProbationFlg() ? 1 : 0);
							bookMark.setAuthor(info.getAuthor());
							bookMark.setChapterID(info.getChapterId());
							bookMark.setSequence(info.getSequence());
							bookMark.setPosition(info.getPosition());

							bookMark.setFeeType(info.getFeeType());
							bookMark.setSourceType(info.getSourceType());
							bookMark.setUpdateStatus(info.getUpdateStatus());
							bookMark.setUpdateTime(info.getUpdateTime());
							bookMark.setFeeStart(info.getFeeStart());
							bookMark.setIsFee(info.getIsFee());
							bookMark.setOutBookId(info.getOutBookId());
							bookMark.setFilePath(info.getFilePath());
							bookMark.setLimitType(info.getLimitType());

							if (BookMarkDao.getInstance(App.getInstance()).exists(bookMark)) {
								Logger.d("dev", "updateBookmark_login");
								BookMarkDao.getInstance(App.getInstance()).update(bookMark);
							} else {
								Logger.d("dev", "addBookmark_login");
								// Creation and recent-read times are set only on insert, so an
								// update keeps the local row's existing timestamps.
								bookMark.setCreateTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
								bookMark.setRecentReadTime(ReaderUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
								BookMarkDao.getInstance(App.getInstance()).insert(bookMark);
							}
						}
					}

					if (listener != null) {
						listener.onFinish();
					}
				} catch (Exception e) {
					// A failure anywhere, network or parse, ends the whole pull, and local changes
					// already made stay in place.
					if (listener != null) {
						listener.onError(e);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 把本地的系统书签上传到服务器
	 */
	public void pushToServer(final String userId) {
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each row is posted in its own request, and a failure on one mark is only logged,
				// so the loop goes on to the next.
				List<BookMark> loginDeletedBookMarks = BookMarkDao.getInstance(App.getInstance()).queryDeletedByUser(userId);
				for (BookMark bookMark : loginDeletedBookMarks) {
					PostRequest postRequest = OkHttpUtils.post("https://api.books.example/reader/systemMark/addOrUpdate").params("userId", userId).params("bookId", bookMark.getContentID()) // bookId
							.params("sequence", String.valueOf(bookMark.getChapterID()))
							.params("chapterId", String.valueOf(bookMark.getChapterID()))
							.params("source", "0")
							// 手机端固定传值0
							.params("position", String.valueOf(bookMark.getPosition()))
							// 阅读进度
							.params("markSequence", "1");
					try {
						String body = postRequest.execute().body().string();
						if (!TextUtils.isEmpty(body)) {
							SystemBookMarkAddResponseInfo resObject = JsonBean.parseObject(body, SystemBookMarkAddResponseInfo.class);
							if (resObject != null) {
								Logger.d("dev", "groupId:" + resObject.getGroupId());
								if (resObject.getCode() == 0) {
									// On code 0 the local row takes the server's bookmark ID and
									// group ID and is set to status 1.
									bookMark.setBookmarkID(resObject.getBookMarkId());
									bookMark.setStatus(1);
									bookMark.setGroupId(resObject.getGroupId());
									BookMarkDao.getInstance(App.getInstance()).update(bookMark);
								} else {
									if (!StringUtils.isBlank(resObject.getDesc())) {
										final String desc = resObject.getDesc();
										// A Toast has to be shown on the main thread, so the
										// server's message is posted to the main handler.
										App.getMainHandler().post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(App.getInstance(), desc, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
						}
					} catch (Exception e) {
						Logger.e("dev", "SyncSysBookMarkListModel exception occur>> " + e.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * 根据systemIds删除服务器端的系统书签
	 */
	public void deleteFromServer(final String systemIds, final String userId, StringCallback callback) {
		// Runs asynchronously through the callback. systemIds is sent exactly as given, so the
		// caller builds the ID list.
		OkHttpUtils.delete("https://api.books.example/reader/systemMark/batchDelete")
				.params("systemIds", systemIds)
				.params("userId", userId)
				.content("删除")
				.execute(callback);
	}

	/**
	 * Matches on content ID against each server entry's book ID, but only when the local mark has
	 * both a user ID and a bookmark ID. A mark missing either is never found, so the pull deletes
	 * it.
	 */
	private boolean containsServerMark(List<SystemBookMarkResponseInfo> all, BookMark item) {
		if (all == null || item == null) {
			return false;
		}

		for (SystemBookMarkResponseInfo info : all) {
			// 不为空且内容相同，返回true
			if (!TextUtils.isEmpty(item.getUserID()) && !TextUtils.isEmpty(item.getBookmarkID())) {
				if (item.getContentID().equals(info.getBookId())) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Same test as containsServerMark, applied to a list of local marks instead of server entries.
	 */
	public boolean containsBookMark(List<BookMark> bookMarks, BookMark item) {
		if (bookMarks == null || item == null) {
			return false;
		}

		for (BookMark bookMark : bookMarks) {
			if (!TextUtils.isEmpty(item.getUserID()) && !TextUtils.isEmpty(item.getBookmarkID())) {
				if (item.getContentID().equals(bookMark.getContentID())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Requests one page from index 0 with count Integer.MAX_VALUE (2147483647), so the server
	 * returns every mark in a single response.
	 */
	private String buildQuery(String userId, String source) {
		StringBuilder b = new StringBuilder();
		b.append("userId=").append(userId);
		b.append("&source=").append(source);
		b.append("&start=").append(0);
		b.append("&count=").append(Integer.MAX_VALUE);
		return b.toString();
	}
}
