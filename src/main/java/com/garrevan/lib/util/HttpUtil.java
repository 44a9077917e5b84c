/*
 * Sends HTTP requests through one shared, pooled Apache HttpClient and returns the response body
 * as a string, or null when the status is not 200 or an exception occurs. get, delete and post add
 * APIKey, timestamp and key headers. httpRequest picks the method and headers from an HttpParam,
 * and mallPost sends plain form fields with none of them. Responses go through getResponse, which
 * returns text bodies and drops text/html; when an HttpParam is given, it saves other content to a
 * file and returns a small JSON with the file name. mallPost instead reads every body as UTF-8
 * text.
 */
package com.garrevan.lib.util;

import com.google.gson.Gson;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.domain.MTalkResultVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 向服务器发送请求， get、post、delete方式
 */
public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    // The maximum number of active connections allowed.客户端可以创建的最大tcp连接数。
    public static final int MAX_TOTAL_CONNECTIONS = 20;
    // The maximum number of active connections allowed for a given route.
    // 限制主机最大tcp连接数
    public static final int MAX_ROUTE_CONNECTIONS = 400;
    public static final int WAIT_TIMEOUT = 1000; // 1s
    private static final String CHARSET = "UTF-8"; // Default_Http_Encoding
    /**
     * Both timeouts are 10 000 ms and are read only once, when the shared client is first built.
     */
    private static int SOCKET_TIMEOUT = 10 * 1000; // 默认socket连接超时
    private static int CONNECTION_TIMEOUT = 10 * 1000; // 默认端口连接超时

    /**
     * Formats the current local time as yyyy-MM-dd'T'HH:mm:ss using Global's locale, so Global's
     * context must already be set. The same string feeds both the timestamp header and the key
     * digest, so each request takes it from a single call.
     */
    private static String getTime() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Global.instance()
                .getLocale());
        Date date = new Date();
        return dateFormatter.format(date);
    }

    /**
     * 按照Singleton的设计模式，设计的一个保证在整个系统中只有一个HttpClient的实例
     */
    private static class SingletonHttpClient {

        /**
         * The static block runs the first time getHttpClient touches this class, so the client and
         * its pool are built lazily, once, and shared by every request.
         */
        private static HttpParams params;
        private static ClientConnectionManager conMgr;
        public static HttpClient customerHttpClient;

        static {
            // HTTP/1.1 with UTF-8 content, the Expect: 100-continue handshake enabled and a fixed
            // browser user-agent string.
            params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, CHARSET);
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpProtocolParams
                    .setUserAgent(
                            params,
                            "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
            // With 20 connections pool-wide and 400 per route, the pool-wide cap of 20 is the one
            // reached first, even for a single host.
            ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
            ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS);
            ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
            ConnManagerParams.setTimeout(params, WAIT_TIMEOUT); // 设置从ConnManager管理的连接池中取出连接的超时时间，如果超过这个时间，拿不到可用连接，会抛出ConnectionPoolTimeoutException
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT); // 建立连接超时
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

            // 支持HTTP、HTTPS两种模式
            SchemeRegistry schReg = new SchemeRegistry();
            // Plain sockets on port 80 for http and the library's default SSL socket factory on
            // port 443 for https; no other scheme is registered.
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslF = SSLSocketFactory.getSocketFactory();
            schReg.register(new Scheme("https", sslF, 443));

            // 使用线程安全的连接管理来创建HttpClient
            conMgr = new ThreadSafeClientConnManager(params, schReg);
            // The thread-safe manager lets this one client serve requests from several threads at
            // once.
            customerHttpClient = new DefaultHttpClient(conMgr, params);

        }
    }

    /**
     * 得到HttpClient的实例
     */
    public static HttpClient getHttpClient() {
        return SingletonHttpClient.customerHttpClient;
    }

    /**
     * 功能描述:发起get方法的http请求 参数描述:url，http请求连接 返回结果:webContent，请求结果
     */
    public static String get(String url) {
        Log.i(TAG, "Get url:" + url);

        HttpClient client = getHttpClient();
        HttpGet get = new HttpGet(url);
        String webContent = null;
        try {
            // The key header is Util.md5 over the same timestamp string followed by "MobileApp",
            // with 16 as the second argument, so key and timestamp always pair up.
            get.setHeader("APIKey", Global.instance().getUser().getAPIkey());
            String time = getTime();
            get.setHeader("key", Util.md5(time + "MobileApp", 16));
            get.setHeader("timestamp", time);

            HttpResponse response = client.execute(get);
            // Only a 200 response is read. Any other status leaves webContent null and aborts the
            // request so the pooled connection is given back.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // A null HttpParam means non-text content is never saved and yields null.
                webContent = getResponse(response, null);
            } else {
                get.abort();
            }
            Log.i(TAG, "Get response: " + webContent);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
            get.abort();
        }
        return webContent;
    }

    /**
     * 功能描述:发起delete方法的http请求 参数描述:url，http请求连接 返回结果:webContent，请求结果
     */
    public static String delete(String url) {
        // Same headers, status check and null results as get, but sent with the DELETE method.
        Log.i(TAG, "Delete url:" + url);

        HttpClient client = getHttpClient();
        HttpDelete delete = new HttpDelete(url);
        String webContent = null;
        try {
            delete.setHeader("APIKey", Global.instance().getUser().getAPIkey());
            String time = getTime();
            delete.setHeader("key", Util.md5(time + "MobileApp", 16));
            delete.setHeader("timestamp", time);

            HttpResponse response = client.execute(delete);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                webContent = getResponse(response, null);
            } else {
                delete.abort();
            }
            Log.i(TAG, "Delete response: " + webContent);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
            delete.abort();
        }
        return webContent;
    }

    /**
     * 功能描述:发起post方法的http请求 参数描述:url:http请求连接, jsonParams:请求的传递的参数json字符串 返回结果:webContent，请求结果
     */
    public static String post(String url, String jsonParams, boolean needApiKey) {
        HttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);
        String webContent = null;

        try {
            Log.i(TAG, "Post url:" + url);
            if (jsonParams != null)
                Log.i(TAG, "params=" + jsonParams);
            // The body is always form-encoded in UTF-8 with format=json, plus params only when
            // jsonParams is non-null. For example, jsonParams {"a":1} is sent as
            // format=json&params=%7B%22a%22%3A1%7D.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("format", "json"));
            if (jsonParams != null)
                nvps.add(new BasicNameValuePair("params", jsonParams));
            String timestamp = getTime();
            post.setEntity(new UrlEncodedFormEntity(nvps, CHARSET));
            // APIKey is sent only when needApiKey is true; timestamp and key are always added.
            if (needApiKey)
                post.setHeader("APIKey", Global.instance().getUser().getAPIkey());
            post.setHeader("timestamp", timestamp);
            post.setHeader("key", Util.md5(timestamp + "MobileApp", 16));
            HttpResponse response = client.execute(post);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                webContent = getResponse(response, null);
            } else {
                post.abort();
            }
            Log.i(TAG, "Post response: " + webContent);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
            post.abort();
        }
        return webContent;
    }

    /**
     * 功能描述:发起post方法的http请求 参数描述:url:http请求连接, jsonParams:请求的传递的参数json字符串 返回结果:webContent，请求结果
     */
    public static String post(String url, String jsonParams) {
        // Convenience form that always includes the APIKey header.
        return post(url, jsonParams, true);
    }

    /**
     * 按httpParam中的方法(post/delete/get)发起http请求，返回请求结果，失败返回null。
     * 
     * @param httpParam 请求参数
     * @param number 请求序号，仅用于日志
     */
    public static String httpRequest(HttpParam httpParam, int number) {
        // A missing URL is rejected before any request object is built, returning null.
        String url = httpParam.getUrl();// 链接地址。
        if (url == null) {
            Log.e(TAG, "Load url为空.");
            return null;
        }

        HttpClient client = getHttpClient();// 创建客户端。

        String method = httpParam.getMethod();// 获取方法。
        Log.i(TAG, "Load " + method + " url[" + number + "]:" + url);

        HttpRequestBase httpRequest = null;

        // Method names match case-sensitively: only "post" and "delete" are recognised, so "POST",
        // null or anything else becomes a GET.
        if ("post".equals(method)) { // post

            httpRequest = new HttpPost(url);
        } else if ("delete".equals(method)) {
            httpRequest = new HttpDelete(url);

        } else {
            httpRequest = new HttpGet(url);
        }

        try {
            // Only a POST carries a body, built as in post(); the same check guards the cast to
            // HttpPost.
            if ("post".equals(method)) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("format", "json"));
                if (httpParam.getJsonParams() != null) {
                    nvps.add(new BasicNameValuePair("params", httpParam.getJsonParams()));
                    Log.i(TAG, "params=" + httpParam.getJsonParams());
                }
                ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nvps, CHARSET));
            }
            // Unlike get and post, only the timestamp header is sent unconditionally; APIKey and
            // key are each added only if the HttpParam asks for them.
            String time = getTime();
            httpRequest.setHeader("timestamp", time);// 添加时间戳。
            if (httpParam.isNeedApikey()) {// 不需要则为空。
                httpRequest.setHeader("APIKey", Global.instance().getUser().getAPIkey());
            }
            if (httpParam.isNeedKey()) {// 不需要则为空。
                httpRequest.setHeader("key", Util.md5(time + "MobileApp", 16));
            }

            HttpResponse response = client.execute(httpRequest);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                // The HttpParam is passed on so that non-text responses can be written to the file
                // it describes.
                return getResponse(response, httpParam);

            } else {
                httpRequest.abort();
            }

        } catch (final Exception e) {
            Log.e(TAG, e.getMessage() + "  url=" + url);
            httpRequest.abort();
        }
        return null;

    }

    /**
     * 读取响应内容：文本直接返回，text/html返回null，其他内容作为文件保存后返回文件名json。
     */
    private static String getResponse(HttpResponse response, HttpParam param) throws IllegalStateException,
            IOException {

        // Defaults of UTF-8 and text/json mean a response without a Content-Type header is read as
        // text.
        String webCharset = "utf-8";
        String webContent = null;
        String contentType = "text/json";
        Header contentHeader = response.getFirstHeader("Content-Type");
        if (contentHeader != null) {
            contentType = contentHeader.getValue();
            // The charset is whatever follows the last '=', trimmed; "application/json;
            // charset=GBK" gives "GBK".
            if (contentType != null && contentType.toLowerCase(Global.instance().getLocale()).indexOf("charset") != -1) {
                webCharset = contentType.substring(contentType.lastIndexOf("=") + 1).trim();
            }
        }

        // 网络响应的输入流。
        InputStream is = response.getEntity().getContent();
        Log.i(TAG, "ContentType=" + contentType);

        // Text means the type mentions "text" or "/json" but not text/html. So application/json
        // and text/plain are read as text, while image/png goes to the file branch.
        if ((contentType.contains("text") || contentType.contains("/json")) && !contentType.contains("text/html")) { // 文本。
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, webCharset));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Each line is prefixed with a newline and the first one is removed afterwards, so
            // lines a and b give "a" newline "b". Line breaks become plain newlines and a final
            // trailing newline is not kept.
            while ((line = reader.readLine()) != null) {
                sb.append("\n").append(line);
            }

            if (response != null && response.getEntity() != null) {
                // Consuming the entity finishes reading it so the pool can reuse the connection.
                response.getEntity().consumeContent();
            }
            webContent = sb.toString().replaceFirst("\n", "");

        } else if (contentType.contains("text/html")) {
            // HTML bodies are discarded and reported as null.
            webContent = null;
        } else if (param != null) { // 图片。
            String contentName = null;
            // One more than the reported length, so an unknown length of -1 becomes 0.
            long contentSize = response.getEntity().getContentLength() + 1;

            Header disposition = response.getFirstHeader("Content-Disposition"); // 返回的文件头：文件名。
            if (disposition != null) {
                String content = disposition.getValue();
                // With Content-Disposition "attachment; filename=pic.jpg" the name is pic.jpg. A
                // disposition without "filename" leaves the name null.
                if (content != null && content.toLowerCase(Global.instance().getLocale()).indexOf("filename") != -1) {
                    contentName = content.substring(content.lastIndexOf("=") + 1).trim();
                }
            } else {// 如果没有返回文件头，则根据请求路径来生成文件名。
                // Without that header the name is the last URL segment; for example, a URL ending
                // in /img/a.png gives a.png.
                contentName = param.getUrl().substring(param.getUrl().lastIndexOf("/") + 1);
            }

            // lastPathSegment runs after Util.getSimpleNameOfPic, so any directory part is
            // stripped before the name is used for a file.
            contentName = lastPathSegment(Util.getSimpleNameOfPic(contentName));
            // 检查是否已下载过此文件。
            if (param.isExsitNoDown() && FileUtil.sdcardFileExist(param.getPath(), contentName)) {
                Log.i(TAG, "文件" + contentName + "存在无需下载.");
                is.close(); // 手动关闭流。
                return "{\"success\":1,\"fileName\":\"" + contentName + "\"}";

            } else {
                // A null name, from the header or from lastPathSegment, skips saving, and the
                // method ends with a null result.
                if (contentName != null && param != null) {
                    // A save value of 0 writes to the sdcard location described by the HttpParam,
                    // after recording the name in it. Any other value writes to flash storage
                    // under the name alone.
                    if (param.getSave() == 0) {
                        param.setFileName(contentName);
                        FileUtil.writeSdcardFile(contentSize, is, param);
                    } else {
                        FileUtil.writeFlashFile(contentName, is);
                    }
                    is.close(); // 手动关闭流。
                    return "{\"success\":1,\"fileName\":\"" + contentName + "\"}";
                }
            }
        }
        // Reached for text, HTML and unsaved content alike; the stream is closed in each case
        // before returning.
        is.close(); // 手动关闭流。
        return webContent;
    }

    /**
     * 只保留文件名本身，去掉其中的目录部分。
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Cuts after whichever separator comes last, '/' or '\', so "a/b\c.png" gives "c.png". An
        // empty result, "." or ".." returns null, since none of these is a usable file name.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String fileName = name.substring(index + 1);
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            return null;
        }
        return fileName;
    }

    /** 从URL中获取版本信息 */
    public static MTalkResultVersion getLatestVersionInfo(String checkUrl) {
        // A failed request gives a null string, and Gson returns null for null input, so callers
        // must handle a null result.
        String result = HttpUtil.get(checkUrl);
        // 解析APK更新信息
        Gson gson = new Gson();
        return gson.fromJson(result, MTalkResultVersion.class);
    }

    /**
     * 功能描述:发起post方法的http请求 对商城交互接口使用 参数描述:url:http请求连接, paramsMap:请求的传递的参数 返回结果:webContent，请求结果
     */
    public static String mallPost(String url, Map<String, String> paramsMap) {
        HttpClient client = getHttpClient();
        HttpPost post = new HttpPost(url);
        String webContent = null;

        try {
            Log.i(TAG, "Post url:" + url);
            // Each map entry becomes a UTF-8 form field, and no APIKey, timestamp or key headers
            // are added. A null map sends an empty form.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            if (paramsMap != null) {
                for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                    nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));

                }
            }
            Log.i(TAG, "nvps=" + nvps);
            post.setEntity(new UrlEncodedFormEntity(nvps, CHARSET));
            HttpResponse response = client.execute(post);
            Log.i(TAG, "Post response: " + response);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // getMallContent ignores the Content-Type, so HTML or binary responses also come
                // back as text.
                webContent = getMallContent(response);
            } else {
                post.abort();
            }
            Log.i(TAG, "Post webContent: " + webContent);
        } catch (final Exception e) {
            Log.e(TAG, e.getMessage());
            post.abort();
        }
        return webContent;
    }

    private static String getMallContent(HttpResponse response) throws IllegalStateException, IOException {
        // Always decodes as UTF-8, whatever charset the response headers give. Lines are joined
        // with newlines as in getResponse.
        String webCharset = "utf-8";

        // 网络响应的输入流。
        InputStream is = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, webCharset));
        StringBuffer sb = new StringBuffer("");
        String line = "";
        while ((line = reader.readLine()) != null) {
            sb.append("\n").append(line);
        }

        if (response != null && response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
        return sb.toString().replaceFirst("\n", "");
    }

}
