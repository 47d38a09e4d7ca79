/*
 * Acts as a Struts2 `Result` that sends a CSV attachment response. It sets a UTF-8 text/csv
 * content type and names the file by today's date and extension. It then writes the body through
 * the response writer. The extension and export class can be set as properties, and the extension
 * defaults to "csv".
 */
package com.talnoro.base;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.struts2.ServletActionContext;

public class CSV implements Result {

    private static final long serialVersionUID = 1L;

    public void execute(ActionInvocation invocation) throws Exception {
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename="+fileName(extention));
        PrintWriter responseStream = ServletActionContext.getResponse().getWriter();
        responseStream.print("Done");
    }
    /**
     * Unlike `BaseResult.fileName`, the name has no prefix: just the date in
     * `Constants.DATE_FORMAT`, a dot and the given extension.
     */
    private String fileName(String extension) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT);
        return formatter.format(today.getTime())+"."+extension;
    }

    private String extention = "csv";
    public String getExtention() {
        return extention;
    }
    public void setExtention(String extention) {
        this.extention = extention;
    }

    private String exportClass = "";
    public String getExportClass() {
        return exportClass;
    }
    public void setExportClass(String exportClass) {
        this.exportClass = exportClass;
    }


}
