package com.bt.voiceapps.ova.arc.model;

import java.util.List;

/**
 * One page of a paged list. nextLink is null on the last page.
 */
public class Page<T> {
	private List<T> content;
	private String nextLink;

	public List<T> getContent() {
		return content;
	}

	public String getNextLink() {
		return nextLink;
	}
}
