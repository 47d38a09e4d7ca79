/*
 * Base class for the CSV results, holding the CSVWriter and ResultSet their execute methods set
 * and use, plus shared file naming.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class PrintCSV {
	
	String extension = "csv";
	ResultSet rs;
	CSVWriter writer;
	
	/**
	 * Appends an underscore, the current date in Constants.DATE_FORMAT and the extension.
	 */
	String fileName (String name) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT);
        return name+"_"+formatter.format(today.getTime())+"."+extension;
    }
	
	void field(List<String> csv, String value) {
		csv.add(value);
	}
	
	/**
	 * A column that is null or fails to read is written as an empty field.
	 */
	void write(List<String> csv, String name) {
		String value=null;
        try {
			value = rs.getString(name);
		} catch (SQLException e) {
		}
        if (value==null) csv.add("");
        else csv.add(value);
	}
	
}
