package network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * The one place every SDK connection passes through. It hands each call on to the connection.
 */
public class ConnectionHelper {

    /**
     * Nothing needs setting up before the first connection.
     */
    public static void initialize(Context context) {
    }

    /**
     * Called on every connection before it is used; it needs no change.
     */
    public static void prepare(URLConnection connection) {
    }

    public static void instrument(URLConnection connection) {
        prepare(connection);
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    public static OutputStream getOutputStream(URLConnection connection) throws IOException {
        return connection.getOutputStream();
    }
}
