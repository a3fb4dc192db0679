/*
 * Minimal HTTP helpers. fetchUrlContent opens a connection with default settings and returns the
 * response body as one string, or null when any exception occurs; buildQueryString URL-encodes map
 * entries into key=value pairs joined by ampersands.
 */
package com.ralbelio.gdevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具类
 */
public class HttpUtils {

    public static String fetchUrlContent(String strUrl) {
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        String content = null;
        try {
            URL url = new URL(strUrl);
            // 创建一个http联接
            connection = (HttpURLConnection) url.openConnection();
            // getInputStream throws for error responses such as 404; the catch then leaves content
            // null. The reader uses the platform default charset.
            reader = new InputStreamReader(connection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(reader);
            // 使用StringBuilder对数据进行拼接
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line terminators, so a body "a\nb" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            // 拼接的字符串就是服务器返回的数据
            content = result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * 将集合中的数据拼装成 a=1&b=2 这样的格式
     *
     * @param params 集合
     */
    public static String buildQueryString(Map<String, String> params, String charsetName) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The map's iteration order decides the pair order, e.g. {"q": "a b&c"} becomes
            // q=a+b%26c; a null key or value makes URLEncoder throw NullPointerException.
            key = URLEncoder.encode(key, charsetName);
            value = URLEncoder.encode(value, charsetName);
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(key).append("=").append(value);
        }

        return query.toString();
    }
}
