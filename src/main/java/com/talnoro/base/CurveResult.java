/*
 * Draws the curves found under "curve" on the value stack into one plot and writes the image bytes
 * straight to the servlet response stream. Width and height come through the setters and stay 0 if
 * never set. Each curve is fitted with an NCGCFitFunction and labelled with its name and
 * description.
 */
package com.talnoro.base;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;
import com.opensymphony.xwork2.util.ValueStack;

import edu.scripps.fl.curves.Curve;
import edu.scripps.fl.curves.NCGCFitFunction;
import edu.scripps.fl.curves.plot.CurvePlot;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

public class CurveResult implements Result {
    private static final long serialVersionUID = 1L;
    private int width;
    private int height;

    public void execute(ActionInvocation invocation) throws Exception {
	ValueStack valueStack = invocation.getStack();
	// The stack must hold a non-null List<Curve> here, otherwise the loop below throws.
	List<Curve> curves = (List<Curve>)valueStack.findValue("curve");
        CurvePlot plot = new CurvePlot();
        plot.setWidth(width);
        plot.setHeight(height);
        for (Curve curve:curves) {
            plot.addCurveAllPoints(curve,new NCGCFitFunction(),curve.getName()+" ("+curve.getCurveDescription()+")");
        }
        HttpServletResponse response = ServletActionContext.getResponse();
        OutputStream os = response.getOutputStream();
        plot.write(os);
        os.flush();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
