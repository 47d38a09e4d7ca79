package com.talnoro.base;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

import java.io.PrintWriter;

import org.apache.struts2.ServletActionContext;

/**
* Result that writes a value from the stack as JSON using XStream,
* optionally wrapped in a script tag and surrounded by extra text.
* By default the root element alias is "rootElement".
*/
public class Json implements Result {
	
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_PARAM = "alias";
	
	public void execute(ActionInvocation invocation) throws Exception {
	
        ServletActionContext.getResponse().setContentType("text/plain; charset=UTF-8");
        PrintWriter responseStream = ServletActionContext.getResponse().getWriter();

        Object export = invocation.getStack().findValue(exportClass);

		XStream xstream;
		
		xstream = new XStream(new JsonHierarchicalStreamDriver());
		xstream.setMode(XStream.NO_REFERENCES);
		
		if( this.alias == null ) {
			this.alias = "rootElement";
		}
		
		if( export == null ) {
			export = "";
		}
		
		xstream.alias( this.alias, export.getClass() );
		
		// write the JSON output
		if (javascript.equals("1")) responseStream.println("<script type='text/javascript'>");
		responseStream.println(variable);
		responseStream.println(xstream.toXML(export) );
		responseStream.println(callMe);
		if (javascript.equals("1")) responseStream.println("</script>");
		
	}

	/** alias for the root element */
	private String alias = "";

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** stack expression of the object to export */
	private String exportClass = "";

	public String getExportClass() {
		return exportClass;
	}

	public void setExportClass(String exportClass) {
		this.exportClass = exportClass;
	}

	/** text printed before the JSON */
	private String variable = "";

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	/** text printed after the JSON */
	private String callMe = "";

	public String getCallMe() {
		return callMe;
	}

	public void setCallMe(String callMe) {
		this.callMe = callMe;
	}

	/** "1" wraps the output in a script tag */
	private String javascript = "";

	public String getJavascript() {
		return javascript;
	}

	public void setJavascript(String javascript) {
		this.javascript = javascript;
	}

}
