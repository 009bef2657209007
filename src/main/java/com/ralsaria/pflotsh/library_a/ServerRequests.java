package com.ralsaria.pflotsh.library_a;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads from the radar server off the main thread and hands the results to the main thread.
 * Every address that starts with the server prefix is sent to the server the system property
 * {@link #SERVER_PROPERTY} names instead (default: the prefix itself).
 */
public class ServerRequests {
	/**
	 * Read on every call to resolve, so it may be set at any time before a request, as the tests
	 * do.
	 */
	public static final String SERVER_PROPERTY = "pflotsh.server";
	public static final String SERVER_PREFIX = "https://radarapp.example";
	private static final String TAG = "ServerRequests";
	private static ServerRequests instance;

	/** Receives the body of a finished download, or null when it failed. */
	public interface DataListener {
		void loaded(byte[] data);
	}

	/**
	 * At most four downloads run at once; further requests wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Sizes are counted in bytes, so the cache holds up to 8 MiB of answers and drops the least
	 * recently used first.
	 */
	private final LruCache<String, byte[]> cache = new LruCache<>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, byte[] value) {
			return value.length;
		}
	};
	/** Whether the last finished request got an HTTP answer at all. */
	public volatile boolean serverReached = true;
	/** Raised by cancelAll; downloads started before it deliver nothing. */
	private volatile int generation;

	public static synchronized ServerRequests getInstance() {
		if (instance == null) instance = new ServerRequests();
		return instance;
	}

	/** The address with the server prefix replaced by the configured server. */
	public static String resolve(String url) {
		if (!url.startsWith(SERVER_PREFIX)) return url;
		return System.getProperty(SERVER_PROPERTY, SERVER_PREFIX) + url.substring(SERVER_PREFIX.length());
	}

	/**
	 * The key only travels back to the listener in the DownloadedString. Text is null when the
	 * download failed.
	 */
	public void downloadString(StringDownloadListener listener, String key, String url) {
		request(url, null, false, data -> {
			String text = data == null ? null : new String(data, StandardCharsets.UTF_8);
			listener.stringDownloaded(new DownloadedString(key), text);
		});
	}

	/**
	 * GET (postBody null) or POST a form body; with useCache a GET answer is kept and served again
	 * until clearCache.
	 */
	public void request(String url, String postBody, boolean useCache, DataListener listener) {
		// Taken before the work is queued, so a cancelAll at any later point drops this answer.
		final int started = generation;
		// The cache is keyed by the address as given, before resolve.
		byte[] cached = useCache ? cache.get(url) : null;
		if (cached != null) {
			// Even a cached answer is posted, so the listener always runs later on the main thread
			// and never inside request.
			mainHandler.post(() -> listener.loaded(cached));
			return;
		}
		executor.execute(() -> {
			byte[] data = fetch(url, postBody);
			// Failed downloads are not cached, so the next request tries the server again.
			if (data != null && useCache) cache.put(url, data);
			mainHandler.post(() -> {
				if (started == generation) listener.loaded(data);
			});
		});
	}

	private byte[] fetch(String url, String postBody) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
			// Only the LruCache above keeps answers; the HTTP layer keeps none.
			connection.setUseCaches(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (postBody != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(postBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			// Any HTTP answer, even an error code, counts as reached. Only an exception clears the
			// flag.
			serverReached = true;
			// Only 200 delivers a body; every other code gives the listener null.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "HTTP " + code + " for " + url);
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				return out.toByteArray();
			}
		} catch (Exception e) {
			serverReached = false;
			Log.e(TAG, "Download failed: " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public void clearCache() {
		cache.evictAll();
	}

	/** Drops the answers of every download under way. */
	public void cancelAll() {
		generation++;
	}

	/** Stops the download threads; the next getInstance starts anew. */
	public void shutdown() {
		cancelAll();
		// cancelAll runs first, so downloads that still finish after the interrupt deliver
		// nothing.
		executor.shutdownNow();
		synchronized (ServerRequests.class) {
			// Cleared only if this is still the singleton, so shutting down an older instance
			// leaves a newer one in place.
			if (instance == this) instance = null;
		}
	}
}
