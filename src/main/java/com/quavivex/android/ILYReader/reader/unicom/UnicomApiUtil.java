/*
 * Calls a remote reading service over HTTPS GET to obtain login tokens, token and bind state,
 * content details, chapter lists, chapter text and series-pay state, and turns each JSON reply
 * into a typed object. Every fetch method follows the same path. It reads the current timestamp
 * and hashes it with fixed client values into a lowercase passcode. It hands these and its own
 * arguments to a matching params builder, appends the query to a fixed endpoint URL and parses the
 * body with JsonBean. The builders only join strings and share no state; each fetch blocks its
 * caller until the reply is read and returns null when the body is empty or any step throws.
 */
package com.quavivex.android.ILYReader.reader.unicom;

import android.net.Uri;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.reader.ReaderUtils;

import app.util.JsonBean;
import app.util.Md5Util;

import java.util.Locale;

/**
 * Only static methods and no fields, so calls need no setup and no particular order, and may run
 * from any thread that is allowed to do network I/O.
 */
public class UnicomApiUtil {

   /**
    * Requests an access token for a user given by the caller's own user id, sign name and
    * nickname. The sign name is replaced by its MD5 hash before sending, so the raw value never
    * enters the URL. Returns null when the reply body is empty or any exception is thrown along
    * the way.
    */
   public static AccessTokenUnicom getUnicomAccessToken(String othUserId, String othSignName, String othNickName) {
      // Read once so that the timestamp hashed into the passcode and the timestamp field sent in
      // the query are the same value.
      String curTimestamp = ReaderUtils.currentTimeStamp();
      // The passcode is the MD5 of the timestamp joined with two fixed strings, lower-cased with a
      // fixed locale so the result does not depend on the device's language setting.
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      othSignName = Md5Util.md5(othSignName);
      // String.valueOf(2005) and String.valueOf(1) give "2005" and "1", sent as clientid and
      // keyversion. The arguments are all Strings, so a swapped order would still compile; it must
      // follow the builder's parameter order exactly.
      String params = getUnicomAccessTokenParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, othUserId, othSignName, othNickName, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/user/container/11?" + params;
      AccessTokenUnicom response = null;
      try {
         // execute() hands back the response itself, so this line blocks until the whole body has
         // been read. Any exception from the network, reading the body or parsing is caught below
         // and only printed.
         String json = OkHttpUtils.get(url).execute().body().string();
         // TextUtils.isEmpty treats both null and "" as empty, so either skips parsing and leaves
         // response null.
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,AccessTokenUnicom.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Asks about the state of an existing access token, sending only the common fields plus
    * access_token.
    */
   public static AccessTokenStateInfo getUnicomAccessTokenState(String accessToken) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      // Same passcode recipe as every other request; a change to it must be made in each method,
      // since none of them share a helper.
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomAccessTokenStateParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/user/tokenstate/11?" + params;
      AccessTokenStateInfo response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,AccessTokenStateInfo.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;   
   }

   /**
    * Fetches details of one content item named by cntIndex, authorised by the caller's access
    * token.
    */
   public static ContentInfoUnicom getUnicomContentInfo(String cntIndex, String accessToken) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomContentInfoParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, cntIndex, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/cnt/contentinfo/11?" + params;
      ContentInfoUnicom response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,ContentInfoUnicom.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Fetches one page of a content item's chapter list. pageNum, pageCount and sortType are passed
    * through as strings without any checks, so their ranges are left to the service.
    */
   public static BookCatalogUnicom getUnicomBookCatalog(String cntIndex, String accessToken, String pageNum, String pageCount, String sortType) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomBookCatalogParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, cntIndex, pageNum, pageCount, sortType, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/cnt/chapters/11?" + params;
      BookCatalogUnicom response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,BookCatalogUnicom.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Reuses the token-state params builder, so this query carries exactly the same fields as
    * getUnicomAccessTokenState and differs only in the endpoint path.
    */
   public static BindStateInfoUnicom getUnicomBindStateInfo(String accessToken) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomAccessTokenStateParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/user/bindstate/11?" + params;
      BindStateInfoUnicom response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,BindStateInfoUnicom.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Fetches the text of one chapter, located by content index, chapter index, volume index and
    * chapter sequence number, all passed as strings.
    */
   public static ContentTextInfoUnicom getUnicomContentTextInfo(String cntIndex, String accessToken, String chapterAllIndex, String volumeAllIndex, String chapterSeNo) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomContentTextParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, cntIndex, chapterAllIndex, volumeAllIndex, chapterSeNo, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/cnt/contenttext/11?" + params;
      ContentTextInfoUnicom response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,ContentTextInfoUnicom.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Sends a lock_type value for one content item to the updateseriespay endpoint and parses the
    * reply as a CommonInfoUnicom.
    */
   public static CommonInfoUnicom updateSeriesPay(String accessToken, String cntIndex, String lockType) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomUpdateSeriesPayParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, cntIndex, lockType, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/charge/updateseriespay/11?" + params;
      CommonInfoUnicom response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,CommonInfoUnicom.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Reads the series-pay state of one content item for the given token; its query has the same
    * fields as the content-info query but comes from a separate builder.
    */
   public static SeriesPayStateInfo getUnicomSeriesPaysSate(String cntIndex, String accessToken) {
      String curTimestamp = ReaderUtils.currentTimeStamp();
      String passcode = Md5Util.md5(curTimestamp + "20051" + "YOUR_CLIENT_SECRET").toLowerCase(Locale.CHINA);
      String params = getUnicomSeriesPayStateParams(curTimestamp, String.valueOf(2005), String.valueOf(1), passcode, accessToken, cntIndex, "YOUR_CHANNEL_ID");
      String url = "https://iread.wo.com.cn/rest/apiread/charge/seriespaystate/11?" + params;
      SeriesPayStateInfo response = null;
      try {
         String json = OkHttpUtils.get(url).execute().body().string();
         if (!TextUtils.isEmpty(json))
         {
            response = JsonBean.parseObject(json,SeriesPayStateInfo.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return response;
   }

   /**
    * Joins the fields into a query string in a fixed order, each written as name=value and
    * separated by '&', with no trailing separator. Values are appended as given, without
    * percent-encoding, and a null value appears as the text "null".
    */
   public static String getUnicomBookCatalogParams(String timestamp, String clientid, String keyVersion, String passcode, String accessToken, String cntindex, String page_num, String page_count, String sort_type, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("access_token=").append(accessToken).append("&");
      params.append("cntindex=").append(cntindex).append("&");
      params.append("page_num=").append(page_num).append("&");
      params.append("page_count=").append(page_count).append("&");
      params.append("sort_type=").append(sort_type).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }


   /**
    * Same shape as the catalog builder, with chapterallindex, volumeallindex and chapterseno in
    * place of the paging and sort fields.
    */
   public static String getUnicomContentTextParams(String timestamp, String clientid, String keyVersion, String passcode, String accessToken, String cntindex, String chapterallindex, String volumeallindex, String chapterseno, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("access_token=").append(accessToken).append("&");
      params.append("cntindex=").append(cntindex).append("&");
      params.append("chapterallindex=").append(chapterallindex).append("&");
      params.append("volumeallindex=").append(volumeallindex).append("&");
      params.append("chapterseno=").append(chapterseno).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }


   /**
    * Adds lock_type after cntindex; like the other builders, it leaves channelid last.
    */
   public static String getUnicomUpdateSeriesPayParams(String timestamp, String clientid, String keyVersion, String passcode, String accessToken, String cntindex, String lock_type, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("access_token=").append(accessToken).append("&");
      params.append("cntindex=").append(cntindex).append("&");
      params.append("lock_type=").append(lock_type).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }


   /**
    * For example, ("t","2005","1","p","a","c","ch") gives
    * "timestamp=t&clientid=2005&keyversion=1&passcode=p&access_token=a&cntindex=c&channelid=ch".
    */
   public static String getUnicomSeriesPayStateParams(String timestamp, String clientid, String keyVersion, String passcode, String accessToken, String cntindex, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("access_token=").append(accessToken).append("&");
      params.append("cntindex=").append(cntindex).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }

   /**
    * Returns the same string as getUnicomSeriesPayStateParams for the same arguments.
    */
   public static String getUnicomContentInfoParams(String timestamp, String clientid, String keyVersion, String passcode, String accessToken, String cntindex, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("access_token=").append(accessToken).append("&");
      params.append("cntindex=").append(cntindex).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }

   /**
    * Only builder that percent-encodes values. Uri.encode escapes the three oth_ fields, so a
    * nickname such as "a b&c" is sent as "a%20b%26c" and cannot split the query. The other fields
    * go in unescaped.
    */
   public static String getUnicomAccessTokenParams(String timestamp, String clientid, String keyVersion, String passcode, String othUserid, String othSignName, String othNickName, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("oth_userid=").append(Uri.encode(othUserid)).append("&");
      params.append("oth_sign_name=").append(Uri.encode(othSignName)).append("&");
      params.append("oth_nick_name=").append(Uri.encode(othNickName)).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }

   /**
    * Smallest builder: the four common fields, the token and the channel id. It is shared by the
    * token-state and bind-state requests.
    */
   public static String getUnicomAccessTokenStateParams(String timestamp, String clientid, String keyVersion, String passcode, String accessToken, String channelid) {
      StringBuffer params = new StringBuffer();
      params.append("timestamp=").append(timestamp).append("&");
      params.append("clientid=").append(clientid).append("&");
      params.append("keyversion=").append(keyVersion).append("&");
      params.append("passcode=").append(passcode).append("&");
      params.append("access_token=").append(accessToken).append("&");
      params.append("channelid=").append(channelid);
      return params.toString();
   }

}
