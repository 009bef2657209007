package com.ralsaria.pflotsh.library_a;

/** A finished text download, named by the key its requester gave. */
public class DownloadedString {
	/**
	 * Final, and set once from the key the requester passed.
	 */
	public final String key;

	public DownloadedString(String key) {
		this.key = key;
	}
}
