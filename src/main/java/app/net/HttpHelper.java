/*
 * Sends HTTP requests over HttpURLConnection and wraps each response in an HttpResult. GET
 * requests build the URL from the query and read the response directly. All other methods go
 * through send, which uses createConnection, then writeBody to gzip the query into the request
 * body, then readResponse. Both paths share openConnection for setup and timeouts, and
 * readResponse collects the code, headers, body and message. Each call logs the request, then the
 * response with its duration.
 */
package app.net;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import network.ConnectionHelper;

public abstract class HttpHelper
{	
	private static final String TAG = "HttpHelper";
	
	private static final String CHARSET = "UTF-8";
	
	private static final String ENCODING_GZIP = "gzip";
	
	/**
	 * Both timeouts are in milliseconds; 120000 is two minutes. The first is the connect timeout
	 * and the second the read timeout.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 120000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 120000;
	
	public static HttpResult delete(String url, String query) throws IOException {
		 return deleteWithOptions(url,query,"json",DEFAULT_CONNECTION_TIMEOUT,DEFAULT_SOCKET_TIMEOUT);
	}
	
	// The content type is only logged; the request is always sent as json.
	public static HttpResult deleteWithOptions(String url, String query, String contentType, int connectionTimeout, int socketTimeout) throws IOException {
		
		Logger.log(TAG,"Server DELETE call: url: "+url+" content type: "+contentType+" query: "+query);
		// An empty, non-null map adds no headers beyond the defaults set in createConnection.
		Map<String,String> map = new HashMap<String,String>();
		Logger.log(TAG, "Using new delete query");
		
		return send(url,"DELETE",query,"json",connectionTimeout,socketTimeout,map);
	}
	
	public static HttpResult get(String url) throws IOException {
		return getWithOptions(url, null, DEFAULT_CONNECTION_TIMEOUT,
				DEFAULT_SOCKET_TIMEOUT, "json");
	}

	public static HttpResult getWithOptions(String url, String query,
			int connectionTimeout, int socketTimeout, String acceptType)
			throws IOException {

		if (query != null && !query.equals("")) {
			url = url + "?" + query;
		}
		long curTimestamp = System.currentTimeMillis();
		Logger.log(TAG, "Server GET call | timestamp: " + curTimestamp
				+ "\nmethod: GET url: " + url + " accept type: " + acceptType);

		HttpURLConnection connection = openConnection(url, connectionTimeout,
				socketTimeout);
		// An acceptType of "json" produces "Accept: application/json".
		connection.addRequestProperty("Accept", "application/" + acceptType);
		connection.setRequestProperty("Accept-Charset", CHARSET);
		connection.setRequestProperty("Accept-Encoding", ENCODING_GZIP);

		// Reading the response code here is what sends the GET request.
		HttpResult r = readResponse(connection);
		long totalTimeMillis = System.currentTimeMillis() - curTimestamp;
		Logger.log(TAG, "Server GET response | original timestamp: " + curTimestamp
				+ " duration: " + totalTimeMillis + "\nmethod: GET url: " + url
				+ "\nresponse code: " + r.getCode() + " message: "
				+ r.getMessage() + "\nresponse: " + r.getBody());
		return r;
	}

	/**
	 * Tolerates null, and ignores any failure on close.
	 */
	private static void closeQuietly(OutputStream c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}
	
	private static HttpURLConnection createConnection(String url, int connectionTimeout, int socketTimeout, String contentType, Map<String, String> headers) throws IOException {
		
		HttpURLConnection connection;
		
		connection = openConnection(url, connectionTimeout, socketTimeout);
		
		connection.setRequestProperty("Accept-Charset", CHARSET);
		connection.setRequestProperty("Content-Type", "application/" + contentType);
		connection.setRequestProperty("Content-Encoding", ENCODING_GZIP);
		connection.setRequestProperty("Accept-Encoding", ENCODING_GZIP);
		
		// Caller headers are set after the defaults, so one with the same name replaces the
		// default value.
		if (headers != null) {
			for (String headerName : headers.keySet()) {
				String headerValue = headers.get(headerName);
				connection.setRequestProperty(headerName, headerValue);
			}
		}

		// Needed before getOutputStream can be used in writeBody.
		connection.setDoOutput(true);

		Logger.log(TAG, "Created connection for " + url);
		return connection;
	}
	
	private static HttpURLConnection openConnection(String url, int connectionTimeout, int socketTimeout) throws IOException {
		// If the URL's protocol is not served by an HttpURLConnection, the cast below throws
		// ClassCastException.
		URLConnection urlConnection = new URL(url).openConnection();
		ConnectionHelper.prepare(urlConnection);
		HttpURLConnection connection;
		connection = (HttpURLConnection) urlConnection;
		connection.setReadTimeout(socketTimeout);
		connection.setConnectTimeout(connectionTimeout);
		return connection;
	}
	
	private static HttpResult readResponse(HttpURLConnection connection) throws IOException {
		HttpResult r = new HttpResult();
		
		r.setCode(ConnectionHelper.getResponseCode(connection));
		r.setHeaders(connection.getHeaderFields());
		// A code of 400 or more reads the error stream, so a 404 still yields the server's error
		// body.
		r.setBody(readBody(connection, ConnectionHelper.getResponseCode(connection) >= 400));
		r.setMessage(connection.getResponseMessage());
			
		return r;
	}
	
	
	/**
	 * Returns "" when there is no stream, which happens for example when an error response has no
	 * body. Lines are joined without separators because readLine strips them, so "a\nb" becomes
	 * "ab". Bytes are decoded with the platform default charset.
	 */
	private static String readBody(HttpURLConnection connection, boolean useErrorStream) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream in;
		if (useErrorStream) {
			in = connection.getErrorStream();
		} else {
			in = ConnectionHelper.getInputStream(connection);
		}
		if (in == null) {
			return "";
		}

		Logger.log(TAG, "Received response: "+connection.getContentEncoding());
		// The gzip wrapper is used only when the response's Content-Encoding says gzip, compared
		// case-insensitively.
		if (ENCODING_GZIP.equalsIgnoreCase(connection.getContentEncoding())) {
			Logger.log(TAG, "Received gzip input from connection");
			in = new GZIPInputStream(in);
		} else {
			Logger.log(TAG, "Received non gzip input from connection");
		}

		BufferedReader r = new BufferedReader(new InputStreamReader(
				in));

		String line;

		try {
			while (null != (line = r.readLine())) {
				sb.append(line);
			}
		} finally {
			// Closing the stream hands the connection back for reuse.
			r.close();
		}

		return sb.toString();
	}

	/**
	 * The query is encoded as UTF-8 and gzipped, matching the Content-Encoding header. A null
	 * query sends an empty body. The output is closed before the response is read.
	 */
	private static HttpResult writeBody(HttpURLConnection connection, String query) throws IOException {
		OutputStream out = ConnectionHelper.getOutputStream(connection);
		try {
			out = ConnectionHelper.getOutputStream(connection);
			if (query != null) {
				out.write(gzip(query.getBytes(CHARSET)));
			}
			
		} finally {
			closeQuietly(out);
		}

		return readResponse(connection);
	}

	/**
	 * The stream must be closed before toByteArray so the gzip trailer is written. Without that
	 * step the returned bytes would be truncated.
	 */
	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(data);
		gz.flush();
		gz.close();
		return bos.toByteArray();
	}
	
	public static HttpResult postWithOptions(String url, String query, String contentType, int connectionTimeout, int socketTimeout) throws IOException {
		// Null headers mean only the defaults from createConnection are sent.
		return send(url,"POST",query,contentType,connectionTimeout,socketTimeout,null);
	}
	
	public static HttpResult post(String url, String query) throws IOException {
		return postWithOptions(url, query, "json", DEFAULT_CONNECTION_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
	}
	
	/**
	 * Any HTTP method can be used, with a json content type and the default timeouts.
	 */
	public static HttpResult request(String url, String method, String query) throws IOException {
		return send(url,method,query,"json",DEFAULT_CONNECTION_TIMEOUT,DEFAULT_SOCKET_TIMEOUT,null);
	}
	
	public static HttpResult send(String url, String method, String query, String contentType, int connectionTimeout, int socketTimeout, Map<String,String> headers) throws IOException {
		long curTimestamp = System.currentTimeMillis();
		Logger.log(TAG,"Server call | timestamp: "+curTimestamp+"\nmethod: "+method+" url: "+url+" content type: "+contentType+"\nquery: "+query);
		HttpURLConnection connection = createConnection(url, connectionTimeout, socketTimeout, contentType, headers);
		// This must run before writeBody opens the streams, because the method cannot change once
		// the connection is made. An unsupported method name throws ProtocolException.
		connection.setRequestMethod(method);
		HttpResult r = writeBody(connection, query);
		// The duration covers connection setup, the upload and reading the full body.
		long totalTimeMillis = System.currentTimeMillis() - curTimestamp; 
		Logger.log(TAG,"Server response | original timestamp: "+curTimestamp+" duration: "+totalTimeMillis+"\nmethod: "+method+" url: "+url+"\nresponse code: "+r.getCode()+" message: "+r.getMessage()+"\nresponse: "+r.getBody());
		return r;
	}
	
	/**
	 * A mutable holder that readResponse fills in order: code, headers, body, message.
	 */
	public static class HttpResult {
		private int code;
		/**
		 * Holds the raw map from getHeaderFields, which maps each header name to a List of its
		 * values.
		 */
		private Map headers;
		private String message;
		private String body;

		public int getCode() {
			return code;
		}

		public String getHeader(String headerName) {
			// If setHeaders was never called, headers is null and this lookup throws
			// NullPointerException.
			List headerValues = getHeaderValues(headerName);

			if (headerValues != null && !headerValues.isEmpty()) {
				// Returns the last value when a header repeats. For example, values ["a","b"] give
				// "b".
				return (String) headerValues.get(headerValues.size() - 1);
			}

			return null;
		}

		public List getHeaderValues(String headerName) {
			return (List) headers.get(headerName);
		}

		public String getMessage() {
			return message;
		}

		public String getBody() {
			return body;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public void setHeaders(Map headers) {
			this.headers = headers;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setBody(String response) {
			this.body = response;
		}

		@Override
		public String toString() {
			return "httpResponseCode = " + code + " , httpResponseMessage = "
					+ message + " , serverResponseMessage = " + body;
		}

	} // End of HttpResult
	
}
