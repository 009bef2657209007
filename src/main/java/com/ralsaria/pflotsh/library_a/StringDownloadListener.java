package com.ralsaria.pflotsh.library_a;

public interface StringDownloadListener {
	/**
	 * Called with the finished download, named by its key, and its text (null when it failed).
	 */
	void stringDownloaded(DownloadedString downloadedString, String text);
}
