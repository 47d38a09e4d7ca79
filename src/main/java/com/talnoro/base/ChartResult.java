package com.talnoro.base;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/** Result that writes the stack's JFreeChart <code>chart</code> as a PNG image of width by height. */
public class ChartResult implements Result {
    private static final long serialVersionUID = 1L;
    private int width;
    private int height;

    public void execute(ActionInvocation invocation) throws Exception {
        JFreeChart chart = (JFreeChart)invocation.getStack().findValue("chart");
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setContentType("image/png");
        OutputStream os = response.getOutputStream();
        ChartUtilities.writeChartAsPNG(os, chart, width, height);
        os.flush();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
