/*
 * Streams a CSV report of cell actions as a download. The header has seven fixed columns, then one
 * column per action name from the structure service. A SQL filter clause is built from optional
 * value-stack parameters, and its ? placeholders are bound later in the same order they were
 * appended. Result rows arrive ordered by action, and consecutive rows for one action are folded
 * into a single CSV line, with each value placed under its action-name column.
 */
package com.talnoro.base;

import au.com.bytecode.opencsv.CSVWriter;

import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Column;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.ServletActionContext;
import org.hibernate.ejb.HibernateEntityManager;

public class CellReportExport extends PrintCSV implements Result {
    private static final long serialVersionUID = 1L;

    /**
     * Must be injected before execute, because it supplies both the action-name columns and the
     * entity manager whose JDBC connection runs the report query.
     */
    private StructureInterface structureService;

    public void execute(ActionInvocation invocation) throws Exception {
        ServletActionContext.getResponse().setContentType("text/csv; charset=UTF-8");
        ServletActionContext.getResponse().setHeader("Content-Disposition", "attachment; filename="+fileName("PlateReport"));
	writer = new CSVWriter(ServletActionContext.getResponse().getWriter());
        List<String> csv = new ArrayList<String>();
        List<Column> actionNames = new ArrayList<Column>();
        // Fills actionNames in place. Its order fixes the trailing header columns, and the padding
        // loop below walks this same list, so data values line up with the header.
        structureService.getActionNames(actionNames);
        csv.add("Project");
        csv.add("Cell Id");
        csv.add("Thaw Date");
        csv.add("Passage#");
        csv.add("Action");
        csv.add("Technician");
        csv.add("Action Date");
        for(Column actionName:actionNames) {
            csv.add(actionName.getName());
        }
	writer.writeNext(csv.toArray(new String[0]));
        csv.clear();
        // reportaction and reportuser must be present on the stack, because the > 0 checks unbox
        // them. A value of 0 turns that filter off.
        Long research_id = (Long)invocation.getStack().findValue("research_id");
        Long reportaction = (Long)invocation.getStack().findValue("reportaction");
        Long reportuser = (Long)invocation.getStack().findValue("reportuser");
        String reportline = (String)invocation.getStack().findValue("reportline");
        String reportpassage = (String)invocation.getStack().findValue("reportpassage");
        String startdate = (String)invocation.getStack().findValue("startdate");
        String enddate = (String)invocation.getStack().findValue("enddate");
        StringBuilder str = new StringBuilder();
        if (reportaction > 0) {
            str.append("and a.actiontype_id="+reportaction+" ");
        }
        if (reportuser > 0) {
            str.append("and us.user_id="+reportuser+" ");
        }
        // Only the line and the two date filters use ? placeholders. The action, user and passage
        // values are concatenated into the SQL text.
        if (reportline!= null && !reportline.equals("")) {
            str.append(" and c.cellline like ? ");
        }
        if (reportpassage!= null && !reportpassage.equals("")) {
            // reportpassage is parsed as an Integer first, so non-numeric text throws
            // NumberFormatException. The subquery keeps cells having an active Split or Delivery
            // value equal to that number.
            str.append("and a.cell_id in (select an.cell_id from CCT_ActionValue av, CCT_Action an where av.value='"+new Integer(reportpassage)+"' and av.active=true and (av.actionname_id="+Constants.Split+" or av.actionname_id="+Constants.Delivery+") and av.action_id=an.action_id) ");
        }
        
        if (startdate != null && !startdate.equals("")) {
            str.append("and a.actiondate >= to_timestamp(?,'YYYY-MM-DD') ");
        }
        if (enddate != null && !enddate.equals("")) {
            str.append("and a.actiondate <= to_timestamp(?,'YYYY-MM-DD') ");
        }

        // Runs plain SQL on the Hibernate session's JDBC connection. The ordering by action id is
        // what lets the loop below group rows per action.
        PreparedStatement statement = ((HibernateEntityManager)structureService.getEntityManager()).getSession().connection().prepareStatement(
                "select c.cell_id,c.cellline,c.name as cellid,c.parent_id,c.cellline_id,a.action_id,"+Constants.adate+" as actiondate,at.name as action,"+
                "(select av.value from CCT_ActionValue av,CCT_Action an where av.active=true and (av.actionname_id="+Constants.Thaw+" or av.actionname_id="+Constants.Seeding+") and av.action_id=an.action_id and an.cell_id=a.cell_id ) as thowdate,"+
                "(select av.value from CCT_ActionValue av,CCT_Action an where av.active=true and (av.actionname_id="+Constants.Split+" or av.actionname_id="+Constants.Delivery+") and av.action_id=an.action_id and an.cell_id=a.cell_id ) as passage,"+
                "an.actionname_id,an.name,av.value,us.screenname from "+
                "CCT_Action a,CCT_Cell c,CCT_ActionType at,CCT_ActionName an,CCT_ActionValue av,USE_User us where c.division_id="+research_id+" and "+
                "a.cell_id=c.cell_id and "+
                "at.actiontype_id=a.actiontype_id and an.actiontype_id=a.actiontype_id and "+
                "av.action_id=a.action_id and av.actionname_id=an.actionname_id and av.active=true and us.user_id=a.user_id "+
                str.toString()+
                "order by a.action_id,at.position,an.position,an.actionname_id ");
        // The index advances only for filters that were appended. For example, with just a line
        // and an end date, the line binds to 1 and the end date to 2.
        int stt = 1;
        if (reportline!= null && !reportline.equals("")) {
            statement.setString(stt++,'%'+reportline+'%');
        }
        if (startdate != null && !startdate.equals("")) {
            statement.setString(stt++,startdate);
        }
        if (enddate != null && !enddate.equals("")) {
            statement.setString(stt++,enddate);
        }
        ResultSet rs = statement.executeQuery();
        // save holds the action id of the line being built, and 0 means none has started yet. i
        // counts how many actionNames slots that line has already filled.
        Long save = 0l;
        int i = 0;
        if (rs != null) {
            while(rs.next()) {
                Long actionname_id = rs.getLong("actionname_id");
                if (actionname_id == 7) {
                    continue;
                }
                Long action_id = rs.getLong("action_id");
                // A new action id writes the previous line, except for the first row, then starts
                // a new line with the fixed columns and resets the cursor.
                if (!action_id.equals(save)) {
                    if (save != 0) {
                        writer.writeNext(csv.toArray(new String[0]));
                        csv.clear();
                    }
                    save = action_id;
                    csv.add(rs.getString("cellline"));
                    csv.add(rs.getString("cellid"));
                    csv.add(rs.getString("thowdate"));
                    csv.add(rs.getString("passage"));
                    csv.add(rs.getString("action"));
                    csv.add(rs.getString("screenname"));
                    csv.add(rs.getString("actiondate"));
                    i = 0;
                }
                // pad empty cells up to the column of this action name
                while (i < actionNames.size()) {
                    // Example: action-name ids [10,11,12], a row for 12 with i=0 adds "", "" and
                    // then the value, leaving i=3. An id not found after i pads the rest of the
                    // line, and its value is dropped.
                    if (actionNames.get(i).getColumn_id().equals(actionname_id)) {
                        csv.add(rs.getString("value"));
                        i++;
                        break;
                    } else {
                        csv.add("");
                    }
                    i++;
                }
            }
            rs.close();
        }
        statement.close();
	// Writes the last line. If no data rows came back, this writes an empty record after the
	// header.
	writer.writeNext(csv.toArray(new String[0]));
        csv.clear();
    }

    public StructureInterface getStructureService() {
        return structureService;
    }

    public void setStructureService(StructureInterface structureService) {
        this.structureService = structureService;
    }

}
