/*
 * Signs each request before it is sent. onBefore adds a random nonce and a timestamp in seconds,
 * joins all URL parameters sorted by key into a key=value string, and adds the SignUtils signature
 * of that string as sign.
 */
package com.quavivex.android.ILYReader.callback;

import com.android.http.okhttp.okhttputils.model.HttpParams;
import com.android.http.okhttp.okhttputils.request.BaseRequest;

import app.util.SignUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SignedCallback<T> extends ObjectCallback<T> {
    /**
     * Nonce characters come only from digits and lowercase letters.
     */
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        signParams(request.getParams());
    }

    /**
     * 对请求参数进行签名
     */
    private void signParams(HttpParams params) {
        // 生成nonce和timestamp
        params.put("nonce", randomString(6 + RANDOM.nextInt(8)));
        // Unix time in seconds, found by dividing milliseconds by 1000, stored as a string.
        params.put("timestamp", System.currentTimeMillis() / 1000 + "");

        // 参数按字典序排序
        StringBuilder sb = new StringBuilder();
        // Each value is a list appended through its toString, so for a usual list a key a holding
        // x adds a=[x]&.
        for (Map.Entry<String, List<String>> stringListEntry : sortParams(params.urlParamsMap).entrySet()) {
            sb.append(stringListEntry.getKey()).append("=")
                    .append(stringListEntry.getValue()).append("&");
        }
        // Removes the trailing & left by the last loop pass.
        sb.delete(sb.length() - 1, sb.length());

        // sign is added only after the string is built, so it is not part of what gets signed.
        params.put("sign", SignUtils.sign(sb.toString()));
    }

    /**
     * 生成指定长度的随机字符串
     */
    private String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        // The caller passes 6 plus nextInt(8), so the length is from 6 to 13.
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * 参数按key排序
     */
    private Map<String, List<String>> sortParams(ConcurrentHashMap<String, List<String>> map) {
        // String.compareTo orders by character code, so uppercase keys sort before lowercase ones,
        // e.g. Z before a.
        Comparator comp = new Comparator<String>() {
            @Override
            public int compare(String str1, String str2) {
                return str1.compareTo(str2);
            }
        };
        // Copying into a TreeMap gives a sorted copy and leaves the request's own map unchanged.
        TreeMap<String, List<String>> treeMap = new TreeMap<>(comp);
        for (Map.Entry entry : map.entrySet()) {
            treeMap.put((String) entry.getKey(), (List<String>) entry.getValue());
        }

        return treeMap;
    }

}
