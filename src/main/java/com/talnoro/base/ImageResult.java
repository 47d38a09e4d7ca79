/*
 * Sends the stored bytes of the Image whose id is on the value stack as a file download named
 * after that id.
 */
package com.talnoro.base;

import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.model.meta.Image;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.io.OutputStream;

import org.apache.struts2.ServletActionContext;

public class ImageResult implements Result{

	private static final long serialVersionUID = 1L;
	private StructureInterface structureService;
	
	public void execute(ActionInvocation invocation) throws Exception {
		// The stack value is inserted into the query text; the image must exist, as its id and
		// content are read below.
		Image image = structureService.find("from Image where image_id="+invocation.getStack().findValue("image_id"));
	       
        ServletActionContext.getResponse().setContentType("binary/octet-stream;");
        ServletActionContext.getResponse().setHeader("Content-Disposition",
                "attachment; filename=" + image.getImage_id());
        // Content-Length is the byte array's length, so the client knows the full download size.
        ServletActionContext.getResponse().setContentLength(image.getContent().length);
 
        OutputStream os = null;
        try {
            os = ServletActionContext.getResponse().getOutputStream();
            os.write(image.getContent(), 0, image.getContent().length);
        } catch (Exception e) {
			e.printStackTrace();
			// Errors are logged and rethrown; the finally block still flushes and closes the
			// stream.
			throw e;
		} finally {
            if (os!=null) {
                os.flush();
                os.close();
            }
        }
	}

	public StructureInterface getStructureService() {
		return structureService;
	}

	public void setStructureService(StructureInterface structureService) {
		this.structureService = structureService;
	}

}
