/*
 * Region record whose length starts at 1 and flag at 0.
 */
package com.talnoro.use.mapping.container;

public class Region {
	public int length = 1;
	public int flag;
}
