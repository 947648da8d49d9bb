/*
 * Stand-in for android.net.http.AndroidHttpClient (removed from the Android platform, absent from
 * android-all 15), built on the served Apache HttpClient: only the members the app calls.
 * Its https scheme uses org.apache.http.conn.ssl.SSLSocketFactory through the old Scheme
 * constructor, as loopj does, because under Robolectric the old Android copies of a few
 * org.apache.http.conn.ssl classes in android-all shadow the 4.5 ones HttpClientBuilder needs.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private final DefaultHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
	}

	/**
	 * New client sending the given User-Agent
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/**
	 * Run a request; the request's own HttpParams (e.g. timeouts) apply.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public ClientConnectionManager getConnectionManager() {
		return mClient.getConnectionManager();
	}

	/**
	 * Release the connections; the client can't be used afterwards.
	 */
	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
