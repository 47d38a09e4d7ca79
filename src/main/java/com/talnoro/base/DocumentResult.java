/*
 * Sends a stored Document's bytes as a download, finding it through the structure service by the
 * document_id on the value stack. Headers, including a content length equal to the byte array
 * size, are set before the body is written. The filename is the document name with spaces turned
 * into underscores.
 */
package com.talnoro.base;

import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.model.meta.Document;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.io.OutputStream;

import org.apache.struts2.ServletActionContext;

public class DocumentResult implements Result {
    private static final long serialVersionUID = 1L;

    private StructureInterface structureService;
    public void execute(ActionInvocation invocation) throws Exception {
        // String.valueOf accepts any stack value whose text is a number. A missing value becomes
        // the text "null" and fails Long.valueOf.
        Long document_id = Long.valueOf(String.valueOf(invocation.getStack().findValue("document_id")));
        Document document = structureService.find("from Document where document_id="+document_id);
        ServletActionContext.getResponse().setContentType("binary/octet-stream;");
        ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename="+document.getName().replace(' ','_'));
        ServletActionContext.getResponse().setContentLength(document.getContent().length);
        OutputStream os = null;
        // Write errors are printed and rethrown. Whenever the stream was obtained, the finally
        // block flushes and closes it.
        try {
            os = ServletActionContext.getResponse().getOutputStream();
            os.write(document.getContent(), 0, document.getContent().length);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw exp;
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
