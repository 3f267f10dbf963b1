/*
 * Keeps one process-wide pool of HTTP connections for server calls. instance() builds the
 * singleton lazily, with a Config whose timeouts come from EversafeApplicationConfig. Each
 * getHttpClient() call builds a new lightweight client on that same pool. Calling release() on
 * each response returns its connection to the pool. shutdown() closes the pool and clears the
 * singleton, so the next instance() builds a fresh one.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.http.HttpResponse;
import zalvevik.external.org.apache.http.client.HttpClient;
import zalvevik.external.org.apache.http.client.config.RequestConfig;
import zalvevik.external.org.apache.http.client.methods.HttpRequestBase;
import zalvevik.external.org.apache.http.impl.client.HttpClients;
import zalvevik.external.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import zalvevik.external.org.apache.http.util.EntityUtils;
import zalvevik.external.org.apache.log4j.Logger;

/**
 * eversafe 서버 호출에 쓰는 HTTP connection pool.
 */
public class ConnectionManager {
	static final String TAG = ConnectionManager.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(ConnectionManager.class);

	/**
	 * Must be volatile so the double-checked locking in instance() never hands another thread a
	 * partly built object.
	 */
	private static volatile ConnectionManager instance = null;

	public static ConnectionManager instance() {
		if (instance == null) {
			synchronized (ConnectionManager.class) {
				if (instance == null)
					instance = new ConnectionManager(new Config());
			}
		}
		return instance;
	}

	public static void shutdown() {
		synchronized (ConnectionManager.class) {
			if (instance != null) {
				logger.info(TAG + "shutdown");
				// Closing the pool ends every pooled connection, so clients built from this
				// instance earlier can no longer send requests.
				instance.pool.close();
				instance = null;
			}
		}
	}

	public static class Config {
		static class Field {
			static final String connect_timeout = "eversafe.connection.connectTimeout";
		}

		volatile RequestConfig requestConfig;

		public Config() {
			onConfigChanged();
		}

		public void onConfigChanged() {
			// The 5000 ms default applies when the key is missing. A non-numeric value makes the
			// parse throw before timeout is reassigned, so it also keeps 5000.
			int timeout = 5000;
			try {
				timeout = Integer.parseInt(EversafeApplicationConfig.instance().getProperties()
						.getProperty(Field.connect_timeout, String.valueOf(timeout)).trim());
			} catch (Exception e) {
				logger.error(TAG + e.getMessage(), e);
			}
			// One value covers the connect, pool-lease and socket-read timeouts; "3000" gives 3 s
			// for each.
			requestConfig = RequestConfig.custom().setConnectTimeout(timeout)
					.setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build();
		}
	}

	public Config config;
	final PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();

	protected ConnectionManager(Config config) {
		this.config = config;
	}

	public HttpClient getHttpClient() {
		// The shared flag keeps closing this client from closing the pool. The request config is
		// read here, so a reload only affects clients built afterwards.
		return HttpClients.custom().setConnectionManager(pool).setConnectionManagerShared(true)
				.setDefaultRequestConfig(config.requestConfig).build();
	}

	public void abort(HttpRequestBase request) {
		if (request != null)
			request.abort();
	}

	/**
	 * Consuming what is left of the body returns the connection to the pool. Null is ignored, so
	 * this can run in a finally block.
	 */
	public void release(HttpResponse response) {
		if (response != null)
			EntityUtils.consumeQuietly(response.getEntity());
	}
}
