/*
 * Holds a book's identity, pricing, file location and reading flags so it can be passed around as
 * a Serializable value. Three static factories fill it from a BookMark or a BookInfo. When a book
 * is not online, each factory derives a local epub path from AppConfig.BOOK_DIR plus the id.
 * formatOf picks a default format from the presence of an external id. getDisplayTitle chooses
 * which LeDou price string to show from the limit type and the promotion price.
 */
package com.quavivex.android.ILYReader.reader;

import android.text.TextUtils;

import com.quavivex.android.ILYReader.bean.BookInfo;
import com.quavivex.android.ILYReader.bean.BookMark;

import app.util.AppConfig;
import app.util.Logger;

import java.io.Serializable;

/**
 * 阅读实体书
 */
public class ReaderBook implements Serializable {

	/**
	 * A fixed value, so Java serialization compares streams against this number rather than one
	 * computed from the class shape.
	 */
	private static final long serialVersionUID = 6567421128337632467L;
	/** 书籍id */
	private String bookId;
	/** 线上id */
	private String outBookId;
	/** 书名 */
	private String bookName;
	/** 作者 */
	private String author;
	/** 书籍分类 */
	private String bookClassify;

	/**
	 * fromBookInfo fills this from serialProp while bookClassify gets the book type;
	 * fromBookMarkDetailed puts the same value in both.
	 */
	private String bookType;
	/** 本地文件地址 */
	private String path;
	/** 是否已购买 */
	private boolean isOrder;
	/** 起步价 */
	private String feeStart;
	/** 价格 */
	private String price;
	/** 促销价格 */
	private String promotionPrice;
	/** 限免价 */
	private String limitPrice;

	/**
	 * A nullable Integer; getDisplayTitle treats null like any type other than 2.
	 */
	private Integer limitType;// 限免类型
	
	/** 起步价(乐豆) */
	private String priceLeDou;
	/** 限免价(乐豆) */
	private String priceLimitLeDou;// 限免价
	/** 促销价(乐豆) */
	private String pricePromotionLeDou;
	
	/** 封面 */
	private String coverPath;
	/** 是否下载完整版书籍 */
	private boolean isDownloadFullVersion;
	/** 书籍格式 */
	private String bookFormatType;
	/** 是否为线上书籍 */
	private boolean isOnline;
	/** 书籍费用类型 */
	private String feeType;
	/** 是否为试读书籍 */
	private boolean isTry = false;

	/**
	 * Returned by getDisplayName; the detailed factories set it to a fixed constant string.
	 */
	private String builder;
	private String bookSource;
//	初始化书籍请求类型
	public int outBookType;
	public int isFee;
	private int cpid;

	public String getBookSource() {
		return bookSource;
	}

	public void setBookSource(String bookSource) {
		this.bookSource = bookSource;
	}

	public int getIsFee() {
		return isFee;
	}

	public void setIsFee(int isFee) {
		this.isFee = isFee;
	}

	public int getCpid() {
		return cpid;
	}

	public void setCpid(int cpid) {
		this.cpid = cpid;
	}
	
	
	public String getFeeType() {
		return feeType;
	}

	public void setFeeType(String feeType) {
		this.feeType = feeType;
	}

	/**
	 * Returns the builder field, not the book name.
	 */
	public String getDisplayName() {
		return builder;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public Integer getLimitType() {
		return limitType;
	}

	public void setLimitType(Integer limitType) {
		this.limitType = limitType;
	}

	public String getPriceLeDou() {
		return priceLeDou;
	}

	public void setPriceLeDou(String priceLeDou) {
		this.priceLeDou = priceLeDou;
	}

	public String getPriceLimitLeDou() {
		return priceLimitLeDou;
	}

	public void setPriceLimitLeDou(String priceLimitLeDou) {
		this.priceLimitLeDou = priceLimitLeDou;
	}

	public String getPricePromotionLeDou() {
		return pricePromotionLeDou;
	}

	public void setPricePromotionLeDou(String pricePromotionLeDou) {
		this.pricePromotionLeDou = pricePromotionLeDou;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getOutBookId() {
		return outBookId;
	}

	public void setOutBookId(String outBookId) {
		this.outBookId = outBookId;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public boolean isTry() {
		return isTry;
	}

	public void setTry(boolean isTry) {
		this.isTry = isTry;
	}

	public String getBookClassify() {
		return bookClassify;
	}

	public void setBookClassify(String bookClassify) {
		this.bookClassify = bookClassify;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isOrder() {
		return isOrder;
	}

	public void setOrder(boolean isOrder) {
		this.isOrder = isOrder;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPromotionPrice() {
		return promotionPrice;
	}

	public void setPromotionPrice(String promotionPrice) {
		this.promotionPrice = promotionPrice;
	}

	public String getLimitPrice() {
		return limitPrice;
	}

	public void setLimitPrice(String limitPrice) {
		this.limitPrice = limitPrice;
	}

	public String getFeeStart() {
		return feeStart;
	}

	public void setFeeStart(String feeStart) {
		this.feeStart = feeStart;
	}

	public boolean isDownloadFullVersion() {
		return isDownloadFullVersion;
	}

	public void setDownloadFullVersion(boolean isDownloadFullVersion) {
		this.isDownloadFullVersion = isDownloadFullVersion;
	}

	public String getBookFormatType() {
		return bookFormatType;
	}

	public void setBookFormatType(String bookFormatType) {
		this.bookFormatType = bookFormatType;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public String getDisplayTitle(){
		// Example: promotion "" and regular "30" gives "30"; if limitType is 2 with limit price
		// "0", the result is "0" whatever the other prices are.
		String displayPrice = !TextUtils.isEmpty(getPricePromotionLeDou())?getPricePromotionLeDou():getPriceLeDou();
		// 限免类型为2时取限免价
		return getLimitType() != null && 2 == getLimitType().intValue() ? getPriceLimitLeDou() : displayPrice;
	}
	
	@Override
	public String toString() {
		// Prints every field and is what the factories write to the debug log.
		return "Book{" + "bookId='" + bookId + '\'' + ", outBookId='"
				+ outBookId + '\'' + ", bookName='" + bookName + '\''
				+ ", author='" + author + '\'' + ", bookClassify='"
				+ bookClassify + '\'' + ", bookType='" + bookType + '\''
				+ ", path='" + path + '\'' + ", isOrder=" + isOrder
				+ ", feeStart='" + feeStart + '\'' + ", price='" + price + '\''
				+ ", promotionPrice='" + promotionPrice + '\''
				+ ", limitPrice='" + limitPrice + '\'' + ", limitType="
				+ limitType + ", priceLeDou='" + priceLeDou + '\''
				+ ", priceLimitLeDou='" + priceLimitLeDou + '\''
				+ ", pricePromotionLeDou='" + pricePromotionLeDou + '\''
				+ ", coverPath='" + coverPath + '\''
				+ ", isDownloadFullVersonBook=" + isDownloadFullVersion
				+ ", bookFormatType='" + bookFormatType + '\'' + ", isOnline="
				+ isOnline + ", feeType='" + feeType + '\'' + ", isTry="
				+ isTry + ", outbookType=" + outBookType + ", isFee="+ isFee + ", mCPID="+ cpid + ", mBuilder='" + builder
				+ '\'' + '}';
	}

	/**
	 * There is no null check on bookMark here, and online state comes from whether the book file
	 * is on disk, not from the caller.
	 */
	public static ReaderBook fromBookMark(BookMark bookMark, boolean isOrder) {
		ReaderBook book = new ReaderBook();
		book.setBookId(bookMark.getContentID());
		book.setBookType(bookMark.getBookType());
		book.setBookFormatType(bookMark.getContentFormatType());
		book.setFeeStart(bookMark.getFeeStart());
		book.setOrder(isOrder);
		// A book counts as online when no local file exists for its content id, so path stays null
		// for online books.
		book.setOnline(!ReaderUtils.bookFileExists(bookMark.getContentID()));
		if (!book.isOnline()) {
			// Content id "123" gives BOOK_DIR + "123.epub".
			book.setPath(AppConfig.BOOK_DIR + bookMark.getContentID()+ ".epub");
		}
		
		book.setPriceLeDou(bookMark.getPriceLeDou());
		book.setPricePromotionLeDou(bookMark.getPromotionPriceLeDou());
		book.setLimitType(bookMark.getLimitType());
		book.setLimitPrice(bookMark.getLimitPriceLeDou());
		book.setAuthor(bookMark.getAuthor());
		book.setBookName(bookMark.getContentName());
		book.setCoverPath(bookMark.getLogoUrl());
		book.setBuilder(bookMark.getBuilder());
		book.setCpid(bookMark.getCpid());

		return book;
	}
	
	/**
	 * Returns null for a null bookmark; unlike fromBookMark, the caller decides the online and
	 * trial flags instead of checking the disk.
	 */
	public static ReaderBook fromBookMarkDetailed(BookMark bookMark, 
			String bookFormatType, boolean isOnline, boolean isTry, int popuOpenBookType) {
		if (bookMark == null) {
			return null;
		}
		ReaderBook book = new ReaderBook();
		book.setBookId(bookMark.getContentID());
		book.setOutBookId(bookMark.getOutBookId());
		
		book.setBookType(bookMark.getBookType());
		book.setBookClassify(bookMark.getBookType());
	
		// An explicit format wins; otherwise the outBookId of the bookmark picks the default.
		book.setBookFormatType(formatOf(bookFormatType, bookMark.getOutBookId()));
		book.setFeeStart(bookMark.getFeeStart());
		book.setFeeType(bookMark.getFeeType());
		book.setOrder(bookMark.getIsOrder());
		book.setIsFee(bookMark.getIsFee());
		book.setBookSource(String.valueOf(bookMark.getSourceType()));

		book.setPriceLeDou(bookMark.getPriceLeDou());
		book.setPricePromotionLeDou(bookMark.getPromotionPriceLeDou());
		book.setPriceLimitLeDou(bookMark.getLimitPriceLeDou());
		book.setLimitType(bookMark.getLimitType());
		book.setAuthor(bookMark.getAuthor());
		book.setBookName(bookMark.getContentName());
		book.setCoverPath(bookMark.getLogoUrl());
		book.setBuilder("quavivex");
		book.setCpid(bookMark.getCpid());
	
		// The open type is copied as given so later code can read it from the public field.
		book.outBookType = popuOpenBookType;
		book.setOnline(isOnline);
		book.setTry(isTry);
		
		// Only local books get a file path; online ones keep a null path.
		if(!isOnline){
			book.setPath(AppConfig.BOOK_DIR+bookMark.getContentID()+ ".epub");
		}
		// Logs the full field dump under the debug tag after every field is set.
		Logger.debug("xzy", book.toString());
		
		return book;
	}

	/**
	 * 未给出格式时按来源定：外部书城的书（有outBookId）为线上文本"2"，其余为epub"1"
	 */
	private static String formatOf(String bookFormatType, String outBookId) {
		// Example: (null, "A9") returns "2", (null, null) returns "1", and ("3", anything) returns
		// "3".
		if (!TextUtils.isEmpty(bookFormatType)) {
			return bookFormatType;
		}
		return TextUtils.isEmpty(outBookId) ? "1" : "2";
	}

	/**
	 * 由BookInfo构建阅读书籍
	 */
	public static ReaderBook fromBookInfo(BookInfo bookInfo,
			String bookFormatType, boolean isOnline, boolean isTry, int popuOpenBookType) {
		if (bookInfo == null) {
			return null;
		}

		ReaderBook book = new ReaderBook();
		book.setBookId(String.valueOf(bookInfo.bookId));
		book.setOutBookId(bookInfo.outBookId);

		// Here the serial property fills bookType and the info's bookType fills bookClassify,
		// unlike the bookmark factory.
		book.setBookType(bookInfo.serialProp);
		book.setBookClassify(bookInfo.bookType);

		book.setBookFormatType(formatOf(bookFormatType, bookInfo.outBookId));
		book.setFeeStart(bookInfo.feeStart);
		book.setFeeType(bookInfo.feeType + "");
		book.setOrder(bookInfo.isOrder);
		book.setIsFee(bookInfo.isFee);
		book.setBookSource(bookInfo.sourceType);

		// The coin prices are turned into strings with String.valueOf, because getDisplayTitle
		// works on the string fields.
		book.setPriceLeDou(String.valueOf(bookInfo.priceCoin));
		book.setPricePromotionLeDou(String.valueOf(bookInfo.promotionPriceCoin));
		book.setPriceLimitLeDou(String.valueOf(bookInfo.limitPriceCoin));
		book.setLimitType(Integer.valueOf(bookInfo.limitType));
		book.setAuthor(bookInfo.author);
		book.setBookName(bookInfo.bookName);
		book.setCoverPath(bookInfo.coverPath);
		book.setBuilder("quavivex");
		book.setCpid(bookInfo.cpid);
	
		book.outBookType = popuOpenBookType;
		book.setOnline(isOnline);
		book.setTry(isTry);
		
		if(!isOnline){
			// The path is built from bookInfo.bookId directly, the same value that was stringified
			// into the bookId field.
			book.setPath(AppConfig.BOOK_DIR+bookInfo.bookId+ ".epub");
		}
		Logger.debug("xzy", book.toString());
		
		return book;
	}
	
}
