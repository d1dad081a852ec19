/*
 * Keeps a local bookmark database in step with a remote bookmark service, through a single shared
 * instance. The user-tag methods send asynchronous OkHttpUtils requests whose JsonCallback
 * handlers write the replies into BookMarkDB. The system-bookmark path runs blocking requests on a
 * new thread in a fixed order. It first pushes locally created groups, then pushes pending
 * deletions and uploads, and then pulls the cloud bookmark and group lists and reconciles the
 * local rows and groups against them. Every path shares the BookMarkDB and GroupDatabase
 * singletons, and an empty bookmark ID on a local row means the server has not assigned one.
 */
package app.bookmark;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.google.gson.Gson;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookGroupMarkResponse;
import com.quavivex.android.ILYReader.bean.BookMark;
import com.quavivex.android.ILYReader.bean.BookMarkResponse;
import com.quavivex.android.ILYReader.bean.CommonResultInfo;
import com.quavivex.android.ILYReader.bean.GroupMessage;
import com.quavivex.android.ILYReader.bean.SystemBookMarkAddResponseInfo;
import com.quavivex.android.ILYReader.bean.SystemBookMarkGroupResponseInfo;
import com.quavivex.android.ILYReader.bean.SystemBookMarkResponseInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import bookmark.BookMarkDB;
import bookmark.GroupDatabase;

import app.util.JsonBean;
import app.util.Logger;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 书签管理类
 * 
 */
public class BookMarkManager {

	private static final String TAG = "";

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static BookMarkManager instance;

	private BookMarkManager() {
	}

	/**
	 * The method is synchronized so two threads calling it for the first time cannot create two
	 * instances.
	 */
	public static synchronized BookMarkManager getInstance() {
		if (instance == null) {
			instance = new BookMarkManager();
		}
		return instance;
	}

	/**
	 * 查找书签
	 */
	public boolean isBookMarked(String userId, String contentId) {
		// Any record found for this content and user pair counts as a bookmark, whatever its
		// status or soft-delete flag.
		BookMark firstBookmark = BookMarkDB.getInstance(App.getInstance()).findRecord(contentId, userId);
		if (firstBookmark != null)
			return true;
		return false;
	}

	/**
	 * 添加书签
	 */
	public void uploadBookMark(final BookMark mark) {
		// A null mark sends nothing. Otherwise the request is asynchronous, so the method returns
		// before the reply, and the callback later stores the server's tag id on the same mark
		// object.
		if (mark == null) {
			return;
		}

		// The callback parses the body into BookMarkResponse, and onResponse casts it and forwards
		// it to the typed handler below.
		JsonCallback callback = new JsonCallback(
				BookMarkResponse.class) {

			@Override
			public void onResponse(boolean isFromCahce, Object t,
								   Request request, @Nullable Response response) {
				onBookMarkResponse(isFromCahce, (BookMarkResponse) t, request,
						response);
			}

			public void onBookMarkResponse(boolean isFromCahce,
										   final BookMarkResponse response, Request request,
										   @Nullable Response response1) {
				if (response == null) {
					return;
				}

				if (response != null) {
					BookMarkDB bookMarkDB = BookMarkDB.getInstance(App.getInstance());
					BookMark record = null;
					// Only marks of type 0 are looked up locally. In both branches the mark gets
					// the returned tag id and status 1 and is passed to restore.
					if (mark.getBookmarkType() == 0) {
						record = bookMarkDB.findRecord(mark.getContentID(),
								mark.getUserID());
					}
					if (record != null) {
						mark.setBookmarkID(response.getUserTagId());
						mark.setStatus(1);
						bookMarkDB.restore(mark);
					} else {
						mark.setBookmarkID(response.getUserTagId());
						mark.setStatus(1);
						BookMarkDB.getInstance(App.getInstance()).restore(mark);
					}
				}
			}
		};

		// Chapter id and position are sent as decimal strings, and sourceType is always "0".
		OkHttpUtils
				.post("http://i.bookapp.example/api/userBookTag")
				.params("userId", mark.getUserID())
				.params("bookId", mark.getContentID())
				.params("tagName", mark.getBookmarkName())
				.params("chapterId", String.valueOf(mark.getChapterID()))
				.params("sourceType", "0")
				.params("position", String.valueOf(mark.getPosition()))
				.execute(callback);

	}

	/**
	 * 删除书签
	 */
	public void deleteBookMark(BookMark mark) {
		if (mark == null)
			return;
		// A mark without a bookmark ID is swapped for the database copy from find, which may carry
		// the server-assigned ID.
		if (TextUtils.isEmpty(mark.getBookmarkID())) {
			mark = BookMarkDB.getInstance(App.getInstance()).find(mark);
		}
		final String bookmarkId = mark.getBookmarkID();
		// An ID that is still empty means the server never acknowledged this mark, so only the
		// local row is removed and no request is made.
		if (TextUtils.isEmpty(bookmarkId)) {
			BookMarkDB.getInstance(App.getInstance()).deleteBookmark(mark);
		} else {
			String url = "http://i.bookapp.example/api/userBookTag/delete/" + bookmarkId;
			// The final copy lets the anonymous callback capture the mark, because the mark
			// parameter may have been reassigned above.
			final BookMark toDelete = mark;

			JsonCallback callBack = new JsonCallback(
					CommonResultInfo.class) {

				@Override
				public void onResponse(boolean isFromCahce, Object t,
									   Request request, @Nullable Response response) {
					onDeleteResponse(isFromCahce, (CommonResultInfo) t, request,
							response);
				}

				public void onDeleteResponse(boolean isFromCahce,
											 CommonResultInfo response, Request request,
											 @Nullable Response response1) {
					// The local row is removed only after the server reports success. On a null or
					// failed reply the row stays as it is.
					if (response != null && response.isSuccess()) {
						BookMarkDB.getInstance(App.getInstance()).deleteBookmark(
								toDelete);
					}
				}
			};

			OkHttpUtils.post(url).params("userBookTagId", bookmarkId)
					.execute(callBack);
		}

	}

	/**
	 * 从云端拉取书签
	 */

	public void downloadBookMarks(final String userId, String contentId) {
		// Without a user id no request is made.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		GetRequest request = null;
		// With a content id, only that book's tags are fetched. Otherwise the user's whole tag
		// list is requested from offset 0.
		if (!TextUtils.isEmpty(contentId)) {
			request = OkHttpUtils.get("http://i.bookapp.example/api/userBookTag/bookTags")
					.params("userId", userId).params("bookId", contentId);
		} else {
			request = OkHttpUtils.get("http://i.bookapp.example/api/userBookTag/userTags")
					.params("userId", userId).params("start", "0")
					.params("count", "");
		}

		JsonCallback callBack = new JsonCallback(
				new TypeToken<List<BookMarkResponse>>() {
				}.getType()) {

			@Override
			public void onResponse(boolean isFromCahce, Object t,
								   Request request, @Nullable Response response) {
				onListResponse(isFromCahce, (List<BookMarkResponse>) t, request,
						response);
			}

			public void onListResponse(boolean isFromCahce,
									   List<BookMarkResponse> response, Request request,
									   @Nullable Response response1) {
				// A null or empty reply writes nothing to the database.
				if (response == null || response.isEmpty()) {
					return;
				}
				List<BookMark> list = new ArrayList<>();
				for (BookMarkResponse s : response) {
					list.add(s.toBookMark());
				}

				// Each downloaded mark is stored as type 1 with status 1 and no soft delete, and
				// the caller's user id fills in when the server omitted one.
				for (BookMark bm : list) {
					bm.setBookmarkType(1);
					bm.setStatus(1);
					bm.setSoftDelete(0);
					if (TextUtils.isEmpty(bm.getUserID())) {
						bm.setUserID(userId);
					}
					BookMarkDB.getInstance(App.getInstance()).insertIfAbsent(
							bm);
				}
			}
		};

		request.execute(callBack);

	}

	/**
	 * 将本地书签与云端同步
	 */
	public void syncBookMarks(final String userId, String contentId,
							  Runnable runnable) {
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		// The completion task is held softly, so the callback runs it only if it has not been
		// cleared by the time the reply arrives.
		final SoftReference<Runnable> runnableRef = new SoftReference<>(runnable);
		List<BookMark> list = null;
		// The content id selects whether the candidates cover one book or every bookmark of the
		// user.
		if (!TextUtils.isEmpty(contentId)) {
			list = BookMarkDB.getInstance(App.getInstance())
					.getDeletedBookmarksForContent(userId, contentId);
		} else {
			list = BookMarkDB.getInstance(App.getInstance())
					.getDeletedBookmarksForUser(userId);
		}
		if (list == null) {
			return;
		}
		final List<BookMarkResponse> listRequest = new ArrayList<BookMarkResponse>();

		// Soft-deleted marks that never got a server ID are deleted locally and not sent. Every
		// other mark becomes a request entry, and its position argument is listRequest.size()
		// before the add, so it equals its index. For records A (soft-deleted, no ID), B and C, A
		// is deleted, B gets 0 and C gets 1.
		for (int i = 0; i < list.size(); i++) {
			BookMark bm = list.get(i);
			if (bm.getSoftDelete() == 1
					&& TextUtils.isEmpty(bm.getBookmarkID())) {
				BookMarkDB.getInstance(App.getInstance()).deleteBookmark(bm);
			} else {
				listRequest.add(new BookMarkResponse(list.get(i),
						listRequest.size(), bm.getUserID()));
			}
		}
		// When nothing is left to send, no request is made and the completion task is never run.
		if (listRequest.size() <= 0) {
			return;
		}

		JsonCallback callBack = new JsonCallback(
				new TypeToken<List<BookMarkResponse>>() {
				}.getType()) {

			@Override
			public void onResponse(boolean isFromCahce, Object t,
								   Request request, @Nullable Response response) {
				onSyncResponse(isFromCahce, (List<BookMarkResponse>) t, request,
						response);
			}

			public void onSyncResponse(boolean isFromCahce,
									   List<BookMarkResponse> response, Request request,
									   @Nullable Response response1) {
				if (response == null || response.isEmpty()) {
					return;
				}
				for (int i = 0; i < response.size(); i++) {
					BookMarkResponse res = response.get(i);
					// The server echoes the client tag id, which indexes listRequest to pair each
					// result with its request. A result with clientTagId 1 maps back to C in the
					// example above.
					int index = res.getClientTagId();
					BookMarkResponse req = listRequest.get(index);
					// Only results whose action is "true" are applied. A request entry marked
					// "delete" is removed locally, and any other entry is stored with the server
					// ID, the caller's user id and status 1.
					if (res.getAction().equals("true")) {
						if (req.getAction().equals("delete")) {
							BookMarkDB.getInstance(App.getInstance())
									.deleteBookmark(req.toBookMark());
						} else {
							BookMark bm = req.toBookMark();
							bm.setBookmarkID(res.getUserBookTagId());
							bm.setUserID(userId);
							bm.setStatus(1);
							BookMarkDB.getInstance(App.getInstance())
									.restore(bm);
						}
					}
				}
				// The task runs only after a non-empty reply has been applied, because a null or
				// empty reply returns above.
				Runnable runnable = runnableRef.get();
				if (runnable != null) {
					runnable.run();
				}
			}
		};

		// The whole request list is serialized into one JSON string and sent as the single "list"
		// parameter.
		String json = new Gson().toJson(listRequest);

		OkHttpUtils.post("http://i.bookapp.example/api/userBookTag/sync")
				.params("list", json).execute(callBack);
	}

	/**
	 * The method returns at once. The new thread runs group push, bookmark push and cloud pull in
	 * that order, using blocking requests.
	 */
	public void syncSystemBookMarks(final String userId) {
		if (TextUtils.isEmpty(userId)) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				// 第一步 ： 先检测本地是否有新建的分组并同步
				List<GroupMessage> groups = GroupDatabase.getInstance().getGroups(userId);
				// A group id of zero or less marks a group created locally. When the server
				// returns a positive id, that id replaces the local one in GroupDatabase and in
				// the bookmarks through setGroup. This runs before step two reads the records, so
				// uploads can carry server group ids.
				if (groups != null) {
					for (GroupMessage group : groups) {
						if (group.groupId <= 0) {// 说明是新建的组，那么需要同步更新到服务端
							try {
								String url = "http://i.bookapp.example/api/systemMarkGroup";
								PostRequest request = OkHttpUtils
										.post(url).params("userId", userId)
										.params("groupName", group.groupName)
										.params("source", "1");

								String result = request.execute().body()
										.string();
								if (!TextUtils.isEmpty(result)) {
									SystemBookMarkAddResponseInfo responseInfo = JsonBean
											.parseObject(
													result,
													SystemBookMarkAddResponseInfo.class);
									if (responseInfo != null
											&& responseInfo.groupId > 0) {
										GroupDatabase.getInstance().replaceGroupId(userId,
												responseInfo.groupId,
												group.groupId);
										BookMarkDB
												.getInstance(App.getInstance())
												.setGroup(userId,
														group.groupId,
														responseInfo.groupId);
									}
								}
							} catch (Exception e) {
								// A failure on one group is only printed, and the loop goes on to
								// the remaining groups.
								e.printStackTrace();
							}
						}
					}
				}
				// 第二步：将本地的书签和云端的进行同步
				List<BookMark> records = BookMarkDB.getInstance(App.getInstance()).getDeletedRecords(userId);
				// With no records the thread ends here, so step three's cloud pull is skipped too.
				if (records == null)
					return;
				if (records.size()==0){
					return;
				}
				List<BookMark> toUploadRecords = new ArrayList<>();
				List<BookMark> toDeleteRecords = new ArrayList<>();
				// Soft-deleted marks without an ID are removed locally. Soft-deleted marks with an
				// ID go to the delete list, and live marks go to the upload list. Marks without a
				// content id join neither list.
				for (int i = 0; i < records.size(); i++) {
					BookMark record = records.get(i);
					if (record.getSoftDelete() == 1) {
						if (TextUtils.isEmpty(record.getBookmarkID())) {
							// 已删除，但是因为没有同步结果，所以数据库直接删除，不用同步了
							BookMarkDB.getInstance(App.getInstance()).removeRecord(record);
						} else {
							if (!TextUtils.isEmpty(record.getContentID())) {
								toDeleteRecords.add(record);
							}
						}
					} else {
						if (!TextUtils.isEmpty(record.getContentID())) {
							toUploadRecords.add(record);
						}
					}
				}
				if (toDeleteRecords.size() > 0) {
					// 着手去执行删除操作
					for (BookMark uid : toDeleteRecords) {
						// One request is sent per record, each with a one-element id array. The
						// local row is removed only on a reported success, so a failed deletion is
						// retried on a later run.
						String[] ids = new String[1];
						ids[0] = uid.getBookmarkID();
						String url = "http://i.bookapp.example/api/systemMark/batchDelete?"
								+ buildSystemIdsParam(userId,
								ids);
						try {
							String result = OkHttpUtils
									.get(url).execute().body().string();
							if (!TextUtils.isEmpty(result)) {
								CommonResultInfo resultinfo = JsonBean
										.parseObject(
												result,
												CommonResultInfo.class);
								boolean isSuccess = resultinfo != null ? resultinfo.isSuccess() : false;
								if (isSuccess) {
									BookMarkDB.getInstance(App.getInstance())
											.removeRecord(uid);
								}
							}

						} catch (Exception e) {
							Logger.error(
									TAG,"SyncSysBookMarkListModel exception occur>> "
											+ e.toString());
						}
					}
				}
				if (toUploadRecords.size() > 0) {
					// 着手去执行新增或修改操作
					for (BookMark uid : toUploadRecords) {
						// Marks whose builder is "other" are never uploaded, and their local rows
						// are left unchanged.
						if ("other".equals(uid.getBuilder())) {
							// 其他来源的书籍不上传
						} else {
							String url = "http://i.bookapp.example/api/systemMark/addOrUpdate";
							// The chapter id is sent as both sequence and chapterId, and groupId
							// is added only when it is positive.
							PostRequest request = OkHttpUtils.post(url)
									.params("userId", uid.getUserID())
									.params("bookId", uid.getContentID())
									.params("sequence", String.valueOf(uid.getChapterID()))
									.params("chapterId", String.valueOf(uid.getChapterID()))
									.params("source", "0")
									.params("position",
											String.valueOf(uid.getPosition()))
									.params("markSequence", "1");
							if (uid.groupId > 0) {
								request.params("groupId",
										String.valueOf(uid.groupId));
							}
							try {
								String result = request.execute().body()
										.string();

								if (!TextUtils.isEmpty(result)) {
									SystemBookMarkAddResponseInfo info = JsonBean
											.parseObject(
													result,
													SystemBookMarkAddResponseInfo.class);
									if (info != null) {
										// Code 0 means success. The mark then takes the returned
										// ID, status 1 and soft delete 0, and is written back with
										// syncBookmark.
										if (info
												.getCode() == 0) {
											uid.setBookmarkID(info
													.getBookMarkId());
											uid.setStatus(1);
											uid.setSoftDelete(0);
											BookMarkDB.getInstance(
													App.getInstance())
													.syncBookmark(uid);
										}

									}
								}
							} catch (Exception e) {
								Logger.error(
										TAG,
										"SyncSysBookMarkListModel exception occur>> "
												+ e.toString());
							}
						}
					}
				}

				// 第三步 从云端拉取数据
				pullSystemBookMarks(userId);

			}
		}).start();
	}

	/**
	 * 构造删除书签参数
	 *
	 * @param systemIds 云端书签ids
	 */
	private String buildSystemIdsParam(String userId, String[] systemIds) {

		// The IDs are joined with commas and the user id is appended. For ["a","b"] and user u the
		// result is "systemIds=a,b&userId=u", and an empty array gives "systemIds=&userId=u".
		StringBuilder ids = new StringBuilder();
		ids.append("systemIds=");
		StringBuffer idsBuffer = new StringBuffer();
		if (systemIds.length > 0) {
			idsBuffer.append(systemIds[0]);
		}
		for (int i = 1; i < systemIds.length; i++) {
			idsBuffer.append("," + systemIds[i]);
		}

		ids.append(idsBuffer.toString());

		ids.append("&userId=" + userId);

		return ids.toString();
	}


	/**
	 * Matching is by bookmark ID only. A local mark with an empty user id or an empty bookmark ID
	 * never matches, so it is treated as absent from the cloud.
	 */
	private boolean containsBookMark(List<SystemBookMarkResponseInfo> bms,
									 BookMark bm) {
		if (bms == null || bm == null) {
			return false;
		}
		for (SystemBookMarkResponseInfo bk : bms) {
			if (!TextUtils.isEmpty(bm.getUserID())
					&& !TextUtils.isEmpty(bm.getBookmarkID())) {
				if (bm.getBookmarkID().equals(bk.getBookMarkId())) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * 构造查询书签参数
	 */
	private String buildQueryParams(String userId, String source) {
		// For user u and source "0" the result is "userId=u&source=0&start=0&count=2147483647",
		// which asks for the whole list in one page.
		StringBuilder sb = new StringBuilder();
		sb.append("userId=");
		sb.append(userId);
		sb.append("&source=");
		sb.append(source);

		sb.append("&");
		sb.append("start=0");
		sb.append("&");
		sb.append("count="+Integer.MAX_VALUE);
		return sb.toString();
	}

	/**
	 * Makes blocking calls and is invoked only from background threads. Bookmarks are reconciled
	 * first, and groups second.
	 */
	private void pullSystemBookMarks(String userId) {
		// 3.1 获取云端的找书签列表
		BookMarkDB.getInstance(App.getInstance()).hasBookmarksForUser(userId);
		String url = "http://i.bookapp.example/api/systemMark/query?"
				+ buildQueryParams(userId, "0");
		ArrayList<SystemBookMarkResponseInfo> cloudBookMarks = null;
		try {
			// Any failure leaves cloudBookMarks null, which skips the whole bookmark
			// reconciliation below, so a network error deletes nothing locally.
			String result = OkHttpUtils.get(url).execute().body().string();
			if (!TextUtils.isEmpty(result)) {
				cloudBookMarks = (ArrayList<SystemBookMarkResponseInfo>) JsonBean
						.parseList(result,
								SystemBookMarkResponseInfo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 3.2 云端已不存在的本地书签列表
		ArrayList<BookMark> localDelBookMarks = new ArrayList<BookMark>();
		// 3.3获取本地的书签:如果书签不在云端，1.如果状态不是-1需要删除。2.如果是-1 ，跳过
		List<BookMark> localBookmarks = BookMarkDB.getInstance(App.getInstance()).getNonOtherRecords(userId,null);

		if (cloudBookMarks != null) {
			if (localBookmarks != null) {
				for (BookMark bk : localBookmarks) {
					// A local mark is queued for removal when the cloud lacks it, its status is
					// not -1 and it is not soft-deleted. Pending deletions are kept so the next
					// push can send them.
					if (!containsBookMark(cloudBookMarks, bk)
							&& bk.getStatus() != -1
							&& bk.getSoftDelete() != 1) {
						localDelBookMarks.add(bk);
					}
				}
			}
			// Each cloud entry is merged as a type 0 bookmark with status 1. A feeType of "0"
			// gives bookType "0", and any other value, including null, gives "1".
			if (cloudBookMarks.size() > 0) {
				for (int i = 0; i < cloudBookMarks.size(); i++) {
					SystemBookMarkResponseInfo info = cloudBookMarks.get(i);
					BookMark syncBm = new BookMark();
					syncBm.setStatus(1);
					syncBm.setContentID(info.getBookId());
					syncBm.setBookmarkType(0);
					syncBm.setBookmarkID(info.getBookMarkId());
					syncBm.setContentName(info.getBookName());
					syncBm.setLogoUrl(info.getCoverPath());
					syncBm.setUserID(userId);
					syncBm.setDecodeKey(info.getBookKey());
					syncBm.setBuilder("quavivex");
					if ("0".equals(info.getFeeType())) {
						syncBm.setBookType("0");
					} else {
						syncBm.setBookType("1");
					}
					BookMarkDB.getInstance(App.getInstance())
							.mergeBookmark(syncBm);
				}
			}
			// 对于云端不存在的 ，删除本地记录
			for (BookMark bk : localDelBookMarks) {
				// Removals run only after every cloud entry has been merged.
				BookMarkDB.getInstance(App.getInstance()).removeRecord(bk);
			}
		}

		// 3.4.0 同步本地的分组列表信息
		url = "http://i.bookapp.example/api/systemMarkGroup/queryAll?"
				+ buildUserParams(userId, "0");
		ArrayList<SystemBookMarkGroupResponseInfo> cloudGroups = null;
		try {
			String result = OkHttpUtils.get(url).execute().body().string();
			if (!TextUtils.isEmpty(result)) {
				cloudGroups = (ArrayList<SystemBookMarkGroupResponseInfo>) JsonBean
						.parseList(result,
								SystemBookMarkGroupResponseInfo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When the group list cannot be fetched or parsed, the local groups are left untouched.
		if (cloudGroups == null) {// 拉取失败了

		} else {
			// 3.4.1 云端返回了分组信息（本地将其清空）
			GroupDatabase.getInstance().clearGroups();
			if (cloudGroups.size() > 0) {
				// 通过得到的云端分组列表里面的分组ids来遍历拉取每个分组下的书籍
				List<String> cloudBookIds = new ArrayList<String>();
				for (SystemBookMarkGroupResponseInfo info : cloudGroups) {
					// Non-default groups are removed and skipped, and groups reporting no books
					// are skipped without being saved.
					if (info.isDefault == 0) {// 不是默认的分组，从本地移除
						GroupDatabase.getInstance().removeGroup(info.groupId);
						continue;
					}
					if (info.bookTotal <= 0) {
						continue;
					}
					// 3.4.2 获取分组信息并保存到本地
					String bookMarkGroupSuffix = "http://i.bookapp.example/api/systemMarkGroup/";
					GroupMessage message = new GroupMessage();
					message.groupId = info.groupId;
					message.groupName = info.groupName;
					message.defaultType = info.isDefault;
					message.createTime = info.createTime;
					message.setUserID(userId);
					String unNamePlaceHolder = "";
					if (!TextUtils.isEmpty(info.groupName)
							&& info.groupName.contains(unNamePlaceHolder)) {
						try {
							int nameNumber = Integer
									.parseInt(info.groupName
											.substring(info.groupName
													.indexOf(unNamePlaceHolder)
													+ unNamePlaceHolder
													.length()));
							message.unNameNumber = nameNumber;
						} catch (Exception e) {
						}
					}
					// The group is saved before its books are fetched, so it persists even if the
					// book request below fails.
					GroupDatabase.getInstance().saveGroup(message);
					// 获取云端分组里面的书籍
					String urlSuffix1 = bookMarkGroupSuffix + info.groupId
							+ "?"
							+ buildGroupParams(userId, info.groupId, "");

					BookGroupMarkResponse groupinfo = null;
					try {
						// The group's book list is fetched with a blocking request. An empty
						// source leaves the source parameter out, so the query is only
						// "userId=...&groupId=...".
						String result = OkHttpUtils.get(urlSuffix1)
								.execute().body().string();
						if (!TextUtils.isEmpty(result)) {
							groupinfo = JsonBean.parseObject(result,
									BookGroupMarkResponse.class);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 3.4.3 在云端有书籍的
					if (groupinfo != null) {
						List<SystemBookMarkResponseInfo> bookInGroupinfos = groupinfo.systemMarks;
						if (bookInGroupinfos != null
								&& bookInGroupinfos.size() > 0) {
							for (SystemBookMarkResponseInfo bookInfo : bookInGroupinfos) {
								// Each book in the group is moved to that group's id locally, and
								// its book id is recorded as covered by a cloud group.
								BookMarkDB.getInstance(App.getInstance())
										.updateGroupId(userId,
												bookInfo.getBookId(),
												info.getGroupId());
								// 3.4.4 记录云端分组下的书籍
								cloudBookIds.add(bookInfo.getBookId());
							}
						}
					}
				}
				// Reassignment happens only when at least one cloud group returned books. Local
				// marks not in any fetched group, and not already queued for removal, are moved to
				// the default group with their status unchanged.
				if (cloudBookIds.size() > 0) {
					// 3.4.5
					// 在得到的云端分组列表里面没有的，那么是不在云端的分组下面的，甚至没有该分组。将对应的本地书籍移动到默认的分组下
					localBookmarks.removeAll(localDelBookMarks);
					for (BookMark bk : localBookmarks) {
						if (!cloudBookIds.contains(bk.getContentID())) {
							BookMarkDB
									.getInstance(App.getInstance())
									.setGroupId(userId, bk.getContentID(),
											GroupDatabase.getInstance().getDefaultGroupId(),
											bk.getStatus());
						}
					}
				}
			}
		}
	}

	/**
	 * 构建分组下拉取书籍参数
	 */
	private String buildGroupParams(String userId, int groupId, String source) {

		// For user u, group 7 and an empty source the result is "userId=u&groupId=7". The source
		// pair is added only when it is non-empty.
		StringBuilder sb = new StringBuilder();
		sb.append("userId=");
		sb.append(userId);
		sb.append("&groupId=");
		sb.append(groupId);
		if (!TextUtils.isEmpty(source)) {
			sb.append("&source=");
			sb.append(source);
		}
		return sb.toString();
	}

	/**
	 * 构建书籍分组参数
	 */
	private String buildUserParams(String userId, String source) {
		// For user u and source "0" the result is "userId=u&source=0", and an empty source gives
		// "userId=u".
		StringBuilder sb = new StringBuilder();
		sb.append("userId=");
		sb.append(userId);
		if (!TextUtils.isEmpty(source)) {
			sb.append("&source=");
			sb.append(source);
		}
		return sb.toString();
	}

	/**
	 * 在后台线程中从云端拉取书签
	 *
	 * @param userId
	 */
	public void refreshSystemBookMarks(final String userId) {
		// Runs only the pull step on a new thread, so local groups and bookmarks are not pushed
		// first.
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 直接从云端拉取数据并同步本地
				pullSystemBookMarks(userId);
			}
		}).start();
	}


}
