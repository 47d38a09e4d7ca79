/*
 * Six query string fragments, each defaulting to an empty string.
 */
package com.talnoro.jqGrid;

public class QueryParameters {
	public String from1="";
	public String from2="";
	public String where="";
	public String query="";
	public String fromGrid="";
	public String whereGrid="";
}
