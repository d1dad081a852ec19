/*
 * Static text helpers: blank checks, colouring a range, a keyword or regex matches with
 * ForegroundColorSpan, and building query strings. appendCommonParams gathers customer and device
 * identifiers through buildCommonParams and adds each one through appendParam. appendParam uses
 * parseParams to decide whether to start a query with "?" or extend it with "&".
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * 判断字符串是否为空,若为null,"",空格或"null"，返回true
	 */
	public static boolean isBlank(String str) {
		// Whitespace-only strings and any casing of "null" count as blank, so " NULL " returns
		// true.
		return (null == str || "".equals(str.trim()) || str.trim().compareToIgnoreCase("null") == 0 ? true : false);
	}

	/**
	 * 文字标红显示
	 * @param res Resources
	 * @param content 原文字符串
	 * @param start 标红起始索引
	 * @param len 标红的字符串的长度
	 * @param color 颜色的Id
	 */
	public static Spannable highlightRange(Resources res, String content, int start, int len, int color) {
		if(TextUtils.isEmpty(content) || color<=0){
			return null;
		}
		// The span is shortened to the end of content. For example, with length 10, start 8 and
		// len 5, indices 8 and 9 are coloured. color is a resource id resolved through res.
		len = Math.min(len, content.length() - start);
		SpannableString sst = new SpannableString(content);
		sst.setSpan(new ForegroundColorSpan(res.getColor(color)), start, start+len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return sst;
	}

	/**
	 * 标红指定的关键字
	 * @param res
	 * @param keyword 原文中指定的关键字 （仅限第一个匹配项）
	 * @param color 标红的颜色Id
	 */
	public static Spannable highlightKeyword(Resources res, String content, String keyword, int color){
		if(TextUtils.isEmpty(content) || color<=0 || TextUtils.isEmpty(keyword)){
			return null;
		}
		int start = content.indexOf(keyword);
		if(start < 0){
			// A keyword that is not found returns uncoloured text, whereas empty input or a
			// non-positive color returns null.
			return new SpannableString(content);
		}
		return highlightRange(res, content, start, keyword.length(), color);
	}

	/**
	 * 使用正则表达式标红关键字
	 * @param color 标红的颜色
	 * @param original 原文
	 * @param reg 正则表达式
	 */
	public static SpannableString highlightRegex(int color, String original, String reg){
		SpannableString sst = new SpannableString(original);
		Pattern pt = Pattern.compile(reg);
		Matcher matcher = pt.matcher(sst);
		// Every match is coloured, and color here is a colour value rather than a resource id.
		while(matcher.find()){
			int start = matcher.start();
			int end = matcher.end();
			sst.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sst;
	}

	/**
	 * 判断字符串的最后一个字符是否为中文（全角）字符，空串返回true
	 */
	public static Boolean containsChinese(String content){
		Boolean bool = true;
		if(!StringUtils.isBlank(content)){
			for(int i=0; i< content.length();i++){
				String st = content.substring(i,i+1);
				bool = st.matches("[\u0391-\uffe5]");
			}
		}
		return bool;
	}

	/** 追加参数到url中 **/
	public static String appendParam(String urlPath, String key, String value){
		Map<String, Object> params = parseParams(urlPath);
		if(params == null){
			params = new HashMap<String, Object>(0);
		}
		// When parameters already exist, the pair is added with "&" only if the key is absent. For
		// example, "p?a=1" plus b=2 gives "p?a=1&b=2", while adding a=9 leaves it unchanged. When
		// there are no parsed parameters, a new query starts with "?".
		if(params.size()>0){
			if(params.get(key) == null){
				urlPath += ("&"+key+"="+value);
			}
			return urlPath;
		}else{
			urlPath += ("?"+key+"="+value);
		}
		return urlPath;
	}
	/**
	 * 解析URL中的参数
	 */
	public static Map<String, Object> parseParams(String urlPath){
		Map<String, Object> params = new HashMap<String, Object>(0);
		if(urlPath != null && urlPath.length()>0){
			int idx = urlPath.indexOf("?");
			// A "?" at index 0, or no "?" at all, yields no parameters.
			if(idx<=0){
				return params;
			}
			String line = urlPath.substring(idx+1);
			String[] items = line.split("&");
			if(items.length <= 0){
				return params;
			}
			for(int i=0; i<items.length;i++){
				String[] kv = items[i].split("=");
				// Items without exactly one "=", such as "flag" or "a=b=c", are dropped, and a
				// repeated key keeps its last value.
				if(kv.length==2){
					params.put(kv[0], kv[1]);
				}
			}
			return params;
		}
		return params;
	}
	
	/** 构建通用参数 **/
	public static Map<String, String> buildCommonParams(Context context, String customerId){
		Map<String, String> params = new HashMap<String, String>(0);
		// Only non-blank values are added under the keys custom, imsi, imei and ip, so missing
		// device data just leaves that key out.
		if(!StringUtils.isBlank(customerId)){
			params.put("custom", customerId);
		}
		if(context != null){
			String val = DeviceUtils.getImsi(context);
			if(!StringUtils.isBlank(val)){
				params.put("imsi", val);
			}
			val = DeviceUtils.getImei(context);
			if(!StringUtils.isBlank(val)){
				params.put("imei", val);
			}
			val = DeviceUtils.getIp(context);
			if(!StringUtils.isBlank(val)){
				params.put("ip", val);
			}
		}
		return params;
	}
	/** 将通用参数拼接在url之后 **/
	public static String appendCommonParams(Context context, String customer, String url){
		if(isBlank(url)){
			return url;
		}
		String newUrl = new String(url);
		Map<String, String> params = buildCommonParams(context, customer);
		if(params!=null && params.size()>0){
			Set<String> keys = params.keySet();
			// HashMap iteration order decides the order in which the parameters appear in the url.
			for(String key: keys){
				newUrl = appendParam(newUrl, key, params.get(key));
			}
		}
		return newUrl;
	}
}
