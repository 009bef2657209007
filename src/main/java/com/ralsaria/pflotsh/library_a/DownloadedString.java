package com.ralsaria.pflotsh.library_a;

/** A finished text download: the key its requester gave, the address and the text (null on failure). */
public class DownloadedString {
	public final String key;
	public final String url;
	public final String text;

	public DownloadedString(String key, String url, String text) {
		this.key = key;
		this.url = url;
		this.text = text;
	}
}
