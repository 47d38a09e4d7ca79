/*
 * Builds export file names as prefix, "_", today's date in `Constants.DATE_FORMAT`, then "." and
 * the extension, e.g. "report_<date>.csv".
 */
package com.talnoro.base;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BaseResult {
    protected String fileName(String str) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT);
        return str+"_"+ formatter.format(today.getTime())+"."+extention;
    }
    private String extention = "csv";
    public String getExtention() {
        return extention;
    }
    public void setExtention(String extention) {
        this.extention = extention;
    }

}
