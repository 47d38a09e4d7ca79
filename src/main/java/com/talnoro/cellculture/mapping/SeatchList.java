/*
 * Groups a list of Search entries under one name, so several suggestion lists can be sent
 * together.
 */
package com.talnoro.cellculture.mapping;

import java.util.List;

/** A named list of title values. */
public class SeatchList {

	private String name;
	/**
	 * The list stays null until set.
	 */
	private List<Search> search;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Search> getSearch() {
		return search;
	}

	public void setSearch(List<Search> search) {
		this.search = search;
	}
}
