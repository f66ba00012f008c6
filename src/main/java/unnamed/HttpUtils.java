/*
 * Opens an HTTP GET for a URL and returns a buffered body stream only when the server answers 200.
 * Any other status or exception yields null, after disconnecting the connection if one was opened.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Milliseconds, used for both the connect and the read timeout, so a stalled server fails
     * after 15 seconds.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Blocking GET. The body stream on HTTP 200 (the caller closes it), else null.
     */
    public static InputStream openStream(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return new BufferedInputStream(connection.getInputStream());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }
}
