/*
 * Fetches URL bodies over HTTP and returns them as strings. An instance holds the per-request
 * settings (timeout and the XML header flag) and the last failure; the chained setters run before
 * getUrlRequest, which wraps the private get. The static helpers build a fresh instance for each
 * call. Failures come back as an empty string instead of an exception. postRequestAlgola sends
 * name/value pairs inside a JSON body by POST, and isHostNotAvailableException sorts a caught
 * exception into the "network up, host failing" case.
 */
package com.brivitor.stickerpackstg.utils;

import com.brivitor.stickerpackstg.App;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

public class NetUtils {
    /**
     * Milliseconds. get uses it for both the connect and read timeouts, while postRequestAlgola
     * uses it only for connecting. The default is 15 s.
     */
    int timeout = 15000;
    private boolean XML_REQUEST = false;
    /**
     * Only getUrlRequest writes this: it clears it at the start and sets it on failure. The static
     * helpers and postRequestAlgola leave it untouched.
     */
    private Exception mLastException = null;

    /**
     * Uses a throwaway instance with default settings, so any exception is dropped with it and the
     * caller only sees "" on failure.
     */
    public static String getRequest(String url) {
        return new NetUtils().getUrlRequest(url);
    }

    public NetUtils() {
    }

    /**
     * Returns this so settings can be chained before the request.
     */
    public NetUtils withTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public NetUtils setXMLRequest(boolean XML_REQUEST) {
        this.XML_REQUEST = XML_REQUEST;
        return this;
    }

    public Exception getLastException() {
        return mLastException;
    }

    private void reset() {
        mLastException = null;
    }

    //Возвращает пустую строку в случае ошибки
    public String getUrlRequest(String url) {
        // Clears the previous call's exception so a success leaves getLastException null.
        reset();
        try {
            return get(url);
        } catch (SocketTimeoutException e) {
            // Timeouts are recorded silently, while every other failure is also logged and sent to
            // analytics.
            mLastException = e;
        } catch (Exception e) {
            mLastException = e;
            e.printStackTrace();
            MyLog.log(e);
            Analytics.sendError("Error while getting url", e);
        }
        return "";
    }

    /**
     * Issues a GET through get with a 5 s timeout and the X-Requested-With header. Failures are
     * logged but not stored, and the method returns "".
     */
    public static String getRequestXML(String url) {
        MyLog.log("request post: " + url);
        NetUtils netUtils = new NetUtils();
        netUtils.setXMLRequest(true);
        netUtils.withTimeout(5000);
        try {
            return netUtils.get(url);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.log(e);
            Analytics.sendError("Error while getting xml url", e);
        }
        return "";
    }

    public String postRequestAlgola(String url, String... params) {
        HttpURLConnection http = null;

        long start_time = System.currentTimeMillis();
        MyLog.log("Request url " + url);

        try {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            // Pairs alternating names and values, so ("q","x","n","5") gives "q=x&n=5". Values are
            // joined without URL-encoding. With an odd count, params[i + 1] throws and the catch
            // below returns "".
            while (i < params.length) {
                sb.append(params[i] + "=" + params[i + 1]);
                i += 2;
                if (i < params.length) {
                    sb.append("&");
                }
            }
            // The joined string is placed verbatim as the value of "params".
            String json_str = String.format("{\"params\":\"%s\"}", sb.toString());
            // Uses the platform default charset, and Content-Length is taken from this byte count
            // rather than the character count.
            byte[] postDataBytes = json_str.getBytes();
            URL link = new URL(url);
            http = (HttpURLConnection) link.openConnection();
            // No read timeout is set here, unlike in get.
            http.setConnectTimeout(timeout);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
            http.setRequestProperty("Content-Language", "en-US");
            http.setUseCaches(false);
            http.setDoInput(true);
            http.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(http.getOutputStream());
            wr.write(postDataBytes);
            wr.flush();
            wr.close();

            InputStream in = http.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer sbe = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Each line is kept with a '\r' after it; trim removes the final one.
                sbe.append(line).append('\r');
            }
            reader.close();

            MyLog.log("elapsed time " + url + " " + (System.currentTimeMillis() - start_time));

            return sbe.toString().trim();
        } catch (Exception e) {
            MyLog.log("elapsed time " + url + " " + (System.currentTimeMillis() - start_time));
            e.printStackTrace();
            Analytics.sendError("Error while getting post url", e);
            return "";
        } finally {
            // Releases the connection whether the request succeeded or failed.
            if (http != null)
                http.disconnect();
        }
    }

    private String get(String url) throws IOException {
        long start_time = System.currentTimeMillis();
        MyLog.log("Request url " + url);

        String UA = "Mozilla/5.0 (Linux; Android; TelegramStickersApp Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19";
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setRequestProperty("User-Agent", UA);
        con.setRequestProperty("Accept-Encoding", "gzip,deflate,lzma,sdch");
        if (XML_REQUEST) {
            con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        }
        con.setRequestMethod("GET");

        // Forces the request to be sent so the headers below can be read; the status value itself
        // is ignored. For error statuses, getInputStream throws next; a 404 gives the
        // FileNotFoundException that isHostNotAvailableException checks for.
        con.getResponseCode();


        boolean gzip = false;
        String ce = con.getHeaderField("Content-Encoding");
        // Case-insensitive substring match, so a header such as "x-gzip" also selects
        // decompression.
        if (ce != null && ce.toLowerCase().contains("gzip")) {
            gzip = true;
        }
        BufferedInputStream in = null;
        InputStream in1 = con.getInputStream();
        if (gzip) {
            in = new BufferedInputStream(new GZIPInputStream(in1));
        } else {
            in = new BufferedInputStream(in1);
        }
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr);

        String line = "";
        StringBuffer response = new StringBuffer();
        // Lines are appended without separators, so line breaks in the body are lost.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        MyLog.log("elapsed time " + url + " " + (System.currentTimeMillis() - start_time));

        return response.toString();
    }

    /**
     * True only when all three hold: there is an exception, Utils.isConnected is true for the app
     * context, and the exception is a timeout, a FileNotFoundException or an unknown host. A null
     * exception returns false before the connectivity check runs.
     */
    public static boolean isHostNotAvailableException(Exception e) {
        return e != null
                && Utils.isConnected(App.getContext())
                && (e instanceof SocketTimeoutException
                || e instanceof FileNotFoundException || e instanceof UnknownHostException);
    }
}
