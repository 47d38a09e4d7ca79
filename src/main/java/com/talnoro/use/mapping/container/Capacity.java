/*
 * Public-field holder tying a container and its parent to a list of regions.
 */
package com.talnoro.use.mapping.container;

import java.util.List;

public class Capacity {
	public long container_id;
	public long parent_id;
	/**
	 * Null until assigned; nothing here creates the list.
	 */
	public List<Region> regions;
}
