package com.evvazo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * 发送GET请求
     * @param url 地址
     * @param params 查询参数，形如 a=b&c=d
     * @return 返回的内容，没有返回时为null
     */
    public static String request(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url + "?" + params).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 补全url
     * @param url 原url
     * @param pre 完整url应有的开头
     * @param base 不完整时加在前面的地址
     */
    public static String HttpPre(String url, String pre, String base) {
        return url.startsWith(pre) ? url : base + url;
    }
}
