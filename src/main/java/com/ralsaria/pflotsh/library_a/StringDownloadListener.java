package com.ralsaria.pflotsh.library_a;

public interface StringDownloadListener {
	/**
	 * Called with a downloaded string and a tag naming its sender.
	 */
	void stringDownloaded(DownloadedString s, String sender);
}
