/*
 * Presents an EPUB book from one of two sources chosen by openBook: a format plugin over the local
 * file, or, when localMode is set, a server catalog and per-chapter downloads. openBook builds
 * chapterList and queues chapter setup on the UI thread. getChapterHtml then serves each chapter
 * from the plugin and falls back to an encrypted disk cache or the server. The stylesheet and
 * image providers resolve resources from the same two sources, decrypting with the key given to
 * openBook when one is set. catalogLoader fetches further catalog pages, which are appended to
 * chapterList and announced to content listeners.
 */
package com.quavivex.android.ILYReader.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.BookCatalog;
import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.OnlineReadContentInfo;
import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.android.ILYReader.reader.ReaderUtils;
import com.quavivex.lereader.core.bookformats.Chapter;
import com.quavivex.lereader.core.bookformats.FormatPlugin;
import com.quavivex.lereader.core.bookformats.PluginManager;
import com.quavivex.lereader.core.bookformats.epub.EpubResource;
import app.util.Logger;

import util.ImageDecoder;
import app.util.JsonBean;
import app.util.SignUtils;

import htmlstyle.CssStyleResolver;
import htmlstyle.StyleResolver;
import htmlstyle.StyleResourceProvider;

import reader.catalog.CatalogItem;
import reader.catalog.CatalogLoader;
import reader.catalog.ChapterItem;

import user.AccountManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于处理和展示epub格式文件，类似一本电子书，包含了多个章节，展示上需要添加与业务相关图标，业务实现 汇聚了电子书、试读及网络阅读的所有业务处理过程
 */

public class EpubReadView extends BaseHtmlReadView implements CatalogLoader.CatalogLoadListener {
	/**
	 * Stays null when localMode is set, which is why the resource providers check localMode before
	 * using it.
	 */
	private FormatPlugin formatPlugin;
	private ArrayList<ChapterItem> chapterList = new ArrayList<ChapterItem>();
	/**
	 * Key given to openBook. When it is empty, plugin data is used unchanged and
	 * fetchChapterFromServer returns null at once.
	 */
	private String decryptKey;
	/**
	 * Set by openBook when the needed book file is missing (for full books, only together with a
	 * matching display name); stylesheets and images then come by URL through ReaderUtils instead
	 * of the plugin.
	 */
	private boolean localMode;
	private CatalogLoader catalogLoader;

	public EpubReadView(Context context, ReaderBook config, ReadView.ReadViewCallback callback) {
		super(context, config, callback);
		// The loader delivers each page of catalog to onCatalogsLoaded.
		catalogLoader = new CatalogLoader(config);
		catalogLoader.setListener(this);
	}

	@Override
	public void release() {
		super.release();
	}

	private String getUserID() {
		return AccountManager.getInstance().getSavedUserId();
	}

	@Override
	public int openBook(final int chapterIndex, final int chapterOffset, String key) {
		// Return codes: 1 when chapter setup has been queued, -7 when the plugin fails to load, -2
		// when no catalog is found, -1 on any other exception.
		decryptKey = key;
		try {
			String userId = getUserID();
			// Trial copies check only the free file; full books enter localMode only when the file
			// is missing and the display name equals a fixed string.
			if (readerConfig.isTry()) {
				localMode = !ReaderUtils.bookFileExistsFree(readerConfig.getBookId(), true);
			} else {
				localMode = !ReaderUtils.bookFileExists(readerConfig.getBookId()) && "quavivex".equals(readerConfig.getDisplayName());
			}
			// 书籍文件不在本地时不加载插件，目录从服务器获取
			if (!localMode) {
				// 加载电子书插件
				try {
					formatPlugin = PluginManager.getInstance().getPlugin(readerConfig.getPath(), key);
					formatPlugin.getMetadata().bookId = readerConfig.getBookId();
				} catch (Exception e) {
					return -7;
				}
			}
			// 获取目录
			if ("1".equals(readerConfig.getBookType()) || localMode) {
				// The loader receives chapterIndex + 1, so opening chapter 4 passes 5; an empty or
				// null result aborts with -2.
				ArrayList<BookCatalog> catalogs = catalogLoader.fetchChargedCatalogs(userId, chapterIndex + 1);
				if (catalogs != null && catalogs.size() > 0) {
					chapterList = CatalogItem.wrapBookCatalogs(catalogs, readerConfig);
				} else {
					return -2;
				}
			} else {
				// Here localMode is false, so the plugin was loaded above and supplies the table
				// of contents.
				chapterList = CatalogItem.wrapCatalogs(formatPlugin.getCatalogs(), readerConfig);
			}
			if (chapterList == null) {
				return -2;
			}
			// initChapters runs later on the UI thread, so the returned 1 means setup was queued,
			// not finished.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initChapters(chapterList.size(), chapterIndex, chapterOffset);
				}
			});
			return 1;
		} catch (Exception e) {
			Logger.e(logTag, e);
		}
		return -1;
	}

	/**
	 * 获取指定章节的文本内容
	 * 
	 * @param chapterIndex
	 *            章节索引
	 * @return 章节的HTML文本内容
	 */
	@Override
	public String getChapterHtml(int chapterIndex) {
		String epubText = "";
		// 直接从文件中获取
		if (formatPlugin != null) {
			try {
				// Plugin chapter ids are indexed like chapterList. An index past the plugin's list
				// throws and is logged, which leaves the text empty, so the server path runs.
				Chapter chapter = formatPlugin.getChapter(formatPlugin.getChapterIds().get(chapterIndex));
				if (chapter != null) {
					byte[] bytes = null;
					try {
						if (TextUtils.isEmpty(decryptKey)) {
							bytes = chapter.getData();
						} else {
							bytes = chapter.getData();
							
							if(bytes != null && bytes.length>0){
								bytes = SignUtils.decrypt(bytes, decryptKey);
							}
						}
					} catch (Exception e) {
					}
					if (bytes != null) {
						// Decoded with the platform default charset.
						epubText = new String(bytes);
					}
				}
			} catch (Exception e) {
				Logger.e(logTag, e);
			}
		}
		// 再从缓存或服务器获取
		if (TextUtils.isEmpty(epubText)) {
			// Runs when there is no plugin or the plugin gave no text.
			epubText = fetchChapterFromServer(chapterIndex, decryptKey);
		}
		// 适配html文本
		if (!TextUtils.isEmpty(epubText)) {
			// Bare fragments are wrapped in html and body tags so the layout always receives a
			// full document; a null result becomes an empty string.
			if (epubText.indexOf("<html") == -1) {
				epubText = new StringBuffer().append("<html><body>").append(epubText).append("</body></html>").toString();
			}
		} else {
			epubText = "";
		}
		return epubText;
	}

	private String readCachedFile(String key, String pathname) {
		if (pathname == null) return null;
		File file = new File(pathname);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// Reads the whole file in one call sized by available(), decrypts it with the same
				// key used when caching, and decodes it as UTF-8; any failure returns null.
				byte[] data = new byte[fis.available()];
				fis.read(data);
				return ReaderUtils.decodeBytes(SignUtils.decrypt(data, key), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	private String fetchChapterFromServer(int chapterIndex, String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		// 检查缓存
		String path = getContext().getCacheDir() + "/" + readerConfig.getBookId() + "/" + chapterIndex;
		String content = readCachedFile(key, path);
		if (!TextUtils.isEmpty(content)) return content;
		// 获取远程数据
		boolean preload = false;
		content = null;
		String response = null;
		try {
			// The chapter's sequence, not its list index, identifies it to the server; the view
			// size and user id are sent as well.
			String url = "http://books.example/reader/book/" + readerConfig.getBookId() + "/" + chapterList.get(chapterIndex).getSequence() + "/bookContents?width="
					+ getWidth() + "&height=" + getHeight();
			response = OkHttpUtils.get(url).params("userId", getUserID()).params("preload", "true").execute().body().string();
			if (!TextUtils.isEmpty(response)) {
				OnlineReadContentInfo contentInfo = JsonBean.parseObject(response, OnlineReadContentInfo.class);
				content = contentInfo.getBookContents();
				preload = contentInfo.readFlg;
			}
		} catch (Exception e) {
			Logger.e(logTag, e);
		}
		// 缓存远程数据
		if (!TextUtils.isEmpty(content) && preload) {
			byte[] encodedBytes = SignUtils.encrypt(content.getBytes(), key);
			// If encryption yields nothing, null is returned even though content arrived.
			if (encodedBytes == null || encodedBytes.length <= 0) {
				return null;
			}

			File cacheDir = getContext().getCacheDir();
			File bookDir = new File(cacheDir, readerConfig.getBookId());
			if (!bookDir.exists()) {
				bookDir.mkdir();
			}
			File chapterFile = new File(bookDir, "" + chapterIndex);
			FileOutputStream fileWriter = null;
			boolean saved = false;
			try {
				chapterFile.createNewFile();
				fileWriter = new FileOutputStream(chapterFile);
				fileWriter.write(encodedBytes);
				fileWriter.flush();
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
						// 写入失败时删除不完整的缓存文件
						if (!saved) {
							chapterFile.delete();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return content;
	}

	@Override
	protected boolean isBookmarkAvailable(int chapterIndex, int chapterOffset) {
		// Checking a bookmark also triggers a catalog refresh when the loader says the next page
		// should be preloaded.
		if (catalogLoader.shouldPreload(chapterIndex)) {
			refreshContent();
		}
		if (readerCallback != null && chapterIndex < chapterList.size()) {
			// The callback decides the result, given whether the chapter still needs payment.
			return readerCallback.onBookMarkToggle(chapterIndex, chapterList.get(chapterIndex).isPayRequired());
		}
		return false;
	}

	@Override
	public StyleResolver getCssProvider() {
		return cssProvider;
	}

	@Override
	public StyleResourceProvider getDataProvider() {
		return dataProvider;
	}

	/**
	 * Loads stylesheets for the HTML layout: by URL when localMode is set, otherwise from the
	 * plugin, decrypted when a key is set; errors yield null.
	 */
	private CssStyleResolver cssProvider = new CssStyleResolver(new CssStyleResolver.StyleSheetLoader() {
		/** 缓冲区 */
		private int BUFFER_SIZE = 1024;

		@Override
		public String load(String href) {
			if (TextUtils.isEmpty(href)) {
				return null;
			}

			if (localMode) {
				return ReaderUtils.downloadText(href);
			} else {
				try {
					EpubResource resource = formatPlugin.getResource(href);
					byte[] bytes = null;
					if (resource != null) {
						if (TextUtils.isEmpty(decryptKey)) {
							bytes = resource.getData();
						} else {
							bytes = SignUtils.decrypt(resource.getData(), decryptKey);
						}
					}
					if (bytes != null) {
						return new String(bytes);
					}
				} catch (Exception e) {
				}
			}
			return null;
		}
	});

	private StyleResourceProvider dataProvider = new StyleResourceProvider() {

		@Override
		public Context getContext() {
			return EpubReadView.this.getContext().getApplicationContext();
		}

		@Override
		public InputStream openStream(String imgUrl) throws IOException {
			if (TextUtils.isEmpty(imgUrl)) {
				return null;
			}

			// Images come from the same two sources as stylesheets.
			if (localMode) {
				return ReaderUtils.openUrlStream(imgUrl);
			} else {
				EpubResource resource = formatPlugin.getResource(imgUrl);
				if (resource != null) {
					if (!imgUrl.endsWith("") && !imgUrl.endsWith("")) {
						if (TextUtils.isEmpty(decryptKey)) {
							return resource.getInputStream();
						} else {
							return SignUtils.decrypt(resource.getInputStream(), decryptKey);
						}
					}
					// When the book metadata marks it as encrypted and a key is set, the stream is
					// decrypted; otherwise the raw stream is returned.
					if (formatPlugin.getMetadata().encrypted) {
						if (TextUtils.isEmpty(decryptKey)) {
							return resource.getInputStream();
						} else {
							return SignUtils.decrypt(resource.getInputStream(), decryptKey);
						}
					}
					return resource.getInputStream();
				}
				return null;
			}
		}

		@Override
		public boolean exists(String src) {
			// In localMode nothing counts as present, because there is no plugin to look in.
			if (localMode) {
				return false;
			}
			return formatPlugin.getResource(src) != null;
		}

		@Override
		public Drawable getDrawable(final String imgUrl, final StyleResourceProvider.DrawableCallback callback) {
			Resources resources = getResources();
			// The placeholder is returned at once. The real image is decoded on a new thread and
			// passed to callback.onDrawable on the UI thread, as null when decoding fails.
			final Drawable defaultDrawable = resources.getDrawable(R.drawable.manh);
			new Thread(new Runnable() {
				Bitmap bitmap = null;

				@Override
				public void run() {
					// Cancellation is checked only once, before decoding starts.
					if (callback.isCancelled()) {
						return;
					}
					try {
						bitmap = ImageDecoder.decode(getContext(), openStream(imgUrl), new int[] {});
					} catch (Exception e) {
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Drawable result = null;
							if (bitmap != null) {
								result = new BitmapDrawable(getResources(), bitmap);
							}
							callback.onDrawable(result);
						}
					});
				}
			}).start();
			return defaultDrawable;
		}
	};

	/**
	 * 根据新的配置更新阅读，**重点为收费信息**
	 */
	public boolean updateBookConfig(ReaderBook config, final String userId, final Runnable r) {
		// Applies only to the same book; returns true once the background update has started and
		// false otherwise.
		if (config != null && readerConfig.getBookId().equals(config.getBookId())) {
			// 更新线上的状态
			readerConfig = config;
			if (!"1".equals(readerConfig.getBookType()) && !localMode) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String url = "http://books.example/reader/book/" + readerConfig.getBookId() + "?userId=" + userId;
						try {
							String response = OkHttpUtils.get(url).execute().body().string();
							if (!TextUtils.isEmpty(response)) {
								BookInfo info = JsonBean.parseObject(response, BookInfo.class);
								if (info != null) {
									// After the order flag is refreshed, chapters that still
									// require payment are freed when the book is ordered and kept
									// otherwise; chapters that are already free are left alone.
									readerConfig.setOrder(info.isOrder);
									if (chapterList != null && chapterList.size() > 0) {
										for (ChapterItem item : chapterList) {
											if (item.isPayRequired()) {
												item.setPayRequired(!readerConfig.isOrder());
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// r runs on the UI thread even when the request fails.
						if (r != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									r.run();
								}
							});
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Fetches again from page 0 with at least 200 entries, or the current
						// count if larger; for example, 350 loaded chapters request 350.
						ArrayList<BookCatalog> fetchCatalogs = catalogLoader.fetchCatalogPage(getUserID(), 0, Math.max(200, chapterList.size()));
						final ArrayList<ChapterItem> catalogs = CatalogItem.wrapBookCatalogs(fetchCatalogs, readerConfig);
						// The list is read and appended on the UI thread, so it is swapped there too.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (catalogs != null) {
									chapterList.clear();
									chapterList.addAll(catalogs);
								}
								if (r != null) {
									r.run();
								}
							}
						});
					}
				}).start();
			}
			return true;
		}
		return false;
	}

	@Override
	public void refreshContent() {
		// Only books of type "1", or localMode books with more pages to fetch, load further
		// catalog pages; listeners are told before the asynchronous load starts.
		if ("1".equals(readerConfig.getBookType()) || (localMode && catalogLoader.canLoadMore())) {
			notifyContentStart();
			catalogLoader.loadChargedAsync(getUserID());
		}
	}

	@Override
	public void onCatalogsLoaded(ArrayList<ChapterItem> catalogs) {
		// New chapters are appended before listeners see the batch.
		appendChapters(catalogs);
		notifyContentChanged(catalogs);
	}

	@Override
	public void setSelectedPages(List<Integer> selectedPages, boolean selectedState) {
		ArrayList<ChapterItem> catalogs = chapterList;
		// Only a true selectedState changes anything. Fee type "0" frees every chapter; otherwise
		// only chapters whose sequence is in selectedPages are freed.
		if (selectedState && catalogs != null) {
			if ("0".equals(readerConfig.getFeeType())) {
				for (ChapterItem catalogItem : catalogs) {
					catalogItem.setPayRequired(!selectedState);
				}
			} else if (selectedPages != null) {
				for (ChapterItem catalogItem : catalogs) {
					if (selectedPages.contains(catalogItem.getSequence())) {
						catalogItem.setPayRequired(!selectedState);
					}
				}
			}
		}
	}

	@Override
	public void onChapterPositionChanged(int position, int all, int charOffset) {
		super.onChapterPositionChanged(position, all, charOffset);
		// Reaching the last known chapter of a type "1" book requests the next catalog page.
		if (position == getChapterSize() - 1 && "1".equals(readerConfig.getBookType())) {
			// 到达最后一章时，触发一次加载新数据
			refreshContent();
		}
	}

	@Override
	public ArrayList<ChapterItem> getChapterList() {
		return chapterList;
	}

	private void appendChapters(ArrayList<ChapterItem> catalogs) {
		if (catalogs != null && catalogs.size() > 0) {
			// chapterSize is inherited and may still be unset, hence the null check.
			if (chapterSize != null) {
				chapterSize += catalogs.size();
			} else {
				chapterSize = catalogs.size();
			}
			chapterList.addAll(catalogs);
			// The progress tracker is extended by the same count, so its total matches the list.
			if (progressTracker.isEnabled()) {
				progressTracker.addProgress(catalogs.size());
			}
		}
	}

	@Override
	protected int indexOfChapter(ChapterItem chapter) {
		return chapterList.indexOf(chapter);
	}

	@Override
	protected ChapterItem getChapterItem(int index) {
		// Out-of-range indexes yield null, which getChapterTitle turns into an empty title.
		if (index >= 0 && index < chapterList.size()) {
			return chapterList.get(index);
		}
		return null;
	}

	@Override
	protected String getChapterTitle(int index) {
		ChapterItem item = getChapterItem(index);
		if (item != null && !TextUtils.isEmpty(item.getTitle())) {
			return item.getTitle();
		}
		return "";
	}

	@Override
	protected boolean isPreloadEnabled() {
		return false;
	}
}
