package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.jqGrid.Select;
import com.talnoro.jqGrid.TableRow;
import com.talnoro.jqGrid.TableRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.NameValue;
import com.opensymphony.xwork2.Action;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ManageType extends Base implements Action {

    // type
    public String id = "0";
    public String name = "";
    public Long type_id = 0L;

    /* JQGRID */
    public GridRows gridRows;
    public TableRows tableRows;
    public long rows;
    public long page;
    public String sidx = "";
    public String sord = "asc";

    // statistics
    public String shipping = "";
    public String technician;
    public String actiondate;
    public List<GridInfo> infoList;
    public String shipped_id = "";

    // site statistics
    public String siteStatType;
    public List<TableRow> table;

    // Services
    private StructureInterface structureService;

    // box report
    private void boxReport(Map<Long, Map<String, Map<String, Long>>> report) {
        for (Map.Entry<Long, Map<String, Map<String, Long>>> entry : report.entrySet()) {
            Map<String, Long> types = new TreeMap<String, Long>();
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                for (Map.Entry<String, Long> type : user.getValue().entrySet()) {
                    String name = type.getKey();
                    Long samples = types.get(name);
                    if (samples == null)
                        types.put(name, type.getValue());
                    else
                        types.put(name, samples + type.getValue());
                }
            }
            GridInfo gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Technician");
            for (Map.Entry<String, Long> type : types.entrySet())
                gridInfo.getCell().add(type.getKey());
            gridInfo.getCell().add("Total");
            infoList.add(gridInfo);
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                long total = 0;
                gridInfo = new GridInfo();
                gridInfo.setCell(new ArrayList<String>());
                gridInfo.getCell().add(user.getKey());
                for (Map.Entry<String, Long> type : types.entrySet()) {
                    Long samples = user.getValue().get(type.getKey());
                    if (samples == null)
                        gridInfo.getCell().add("");
                    else {
                        gridInfo.getCell().add(String.valueOf(samples));
                        total += samples;
                    }
                }
                gridInfo.getCell().add(String.valueOf(total));
                infoList.add(gridInfo);
            }
            long total = 0;
            gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Total");
            for (Map.Entry<String, Long> type : types.entrySet()) {
                gridInfo.getCell().add(String.valueOf(type.getValue()));
                total += type.getValue();
            }
            gridInfo.getCell().add(String.valueOf(total));
            infoList.add(gridInfo);
        }
    }

    private void boxReport(String query) {
        infoList = new ArrayList<GridInfo>();
        ResultSet rs = structureService.query(query);
        if (rs == null)
            return;
        Map<Long, Map<String, Map<String, Long>>> report = new HashMap<Long, Map<String, Map<String, Long>>>();
        try {
            while (rs.next()) {
                Long id = rs.getLong("id");
                Map<String, Map<String, Long>> all_users = report.get(id);
                if (all_users == null) {
                    all_users = new TreeMap<String, Map<String, Long>>();
                    report.put(id, all_users);
                }
                String screenname = rs.getString("screenname");
                Map<String, Long> all_types = all_users.get(screenname);
                if (all_types == null) {
                    all_types = new TreeMap<String, Long>();
                    all_users.put(screenname, all_types);
                }
                all_types.put(rs.getString("type"), rs.getLong("samples"));
            }
            boxReport(report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String boxReport() {
        StringBuilder query = new StringBuilder();
        query.append("select al8.parent_id as id,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st, USE_ActionLog al8, USE_ActionLog al9, USE_StructureGroup sg,");
        query.append("USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2 where al8.parent_id=");
        query.append(Long.valueOf(id));
        query.append(" and al8.actiontype_id=8 and al8.active=true and ");
        query.append("al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true and ");
        query.append("st.structure_id=al9.structure_id and st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and ");
        query.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
        query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
        query.append("group by al8.parent_id,us.screenname,cv2.value");
        boxReport(query.toString());
        return SUCCESS;
    }

    // site report
    private void siteReport(Map<Long, String> names, Map<Long, Map<String, Map<String, Long>>> report) {
        for (Map.Entry<Long, Map<String, Map<String, Long>>> entry : report.entrySet()) {
            Map<String, Long> types = new TreeMap<String, Long>();
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                for (Map.Entry<String, Long> type : user.getValue().entrySet()) {
                    String name = type.getKey();
                    Long samples = types.get(name);
                    if (samples == null)
                        types.put(name, type.getValue());
                    else
                        types.put(name, samples + type.getValue());
                }
            }
            GridInfo gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add(names.get(entry.getKey()));
            gridInfo.getCell().add(String.valueOf(types.size() + 2));
            infoList.add(gridInfo);
            gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Technician");
            for (Map.Entry<String, Long> type : types.entrySet())
                gridInfo.getCell().add(type.getKey());
            gridInfo.getCell().add("Total");
            infoList.add(gridInfo);
            for (Map.Entry<String, Map<String, Long>> user : entry.getValue().entrySet()) {
                long total = 0;
                gridInfo = new GridInfo();
                gridInfo.setCell(new ArrayList<String>());
                gridInfo.getCell().add(user.getKey());
                for (Map.Entry<String, Long> type : types.entrySet()) {
                    Long samples = user.getValue().get(type.getKey());
                    if (samples == null)
                        gridInfo.getCell().add("");
                    else {
                        gridInfo.getCell().add(String.valueOf(samples));
                        total += samples;
                    }
                }
                gridInfo.getCell().add(String.valueOf(total));
                infoList.add(gridInfo);
            }
            long total = 0;
            gridInfo = new GridInfo();
            gridInfo.setCell(new ArrayList<String>());
            gridInfo.getCell().add("Total");
            for (Map.Entry<String, Long> type : types.entrySet()) {
                gridInfo.getCell().add(String.valueOf(type.getValue()));
                total += type.getValue();
            }
            gridInfo.getCell().add(String.valueOf(total));
            infoList.add(gridInfo);
        }
    }

    private void siteReport(String query) {
        infoList = new ArrayList<GridInfo>();
        ResultSet rs = structureService.query(query);
        if (rs == null)
            return;
        Map<Long, String> names = new HashMap<Long, String>();
        Map<Long, Map<String, Map<String, Long>>> report = new HashMap<Long, Map<String, Map<String, Long>>>();
        try {
            while (rs.next()) {
                Long id = rs.getLong("id");
                Map<String, Map<String, Long>> all_users = report.get(id);
                if (all_users == null) {
                    all_users = new TreeMap<String, Map<String, Long>>();
                    report.put(id, all_users);
                    names.put(id, rs.getString("name"));
                }
                String screenname = rs.getString("screenname");
                Map<String, Long> all_types = all_users.get(screenname);
                if (all_types == null) {
                    all_types = new TreeMap<String, Long>();
                    all_users.put(screenname, all_types);
                }
                all_types.put(rs.getString("type"), rs.getLong("samples"));
            }
            siteReport(names, report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String siteReport() {
        StringBuilder query = new StringBuilder();
        if (siteStatType.equals("all")) {
            query.append("select st.division_id as id,dv.name as name,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st,USE_StructureGroup sg,USE_Division dv, USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2");
            query.append(" where st.division_id ");
            query.append(this.inDivision());
            query.append(" and ");
            query.append("st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and dv.division_id=st.division_id and ");
            query.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
            query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
            query.append("group by st.division_id,dv.name,us.screenname,cv2.value");
        } else if (siteStatType.equals("inBox")) {
            query.append("select st.division_id as id,dv.name as name,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st,USE_StructureGroup sg,USE_Division dv, USE_ActionLog al9,USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2");
            query.append(" where st.division_id ");
            query.append(this.inDivision());
            query.append(" and ");
            query.append("st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and dv.division_id=st.division_id and ");
            query.append("st.structure_id=al9.structure_id and al9.actiontype_id=9 and al9.active=true and ");
            query.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
            query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
            query.append("group by st.division_id,dv.name,us.screenname,cv2.value");
        } else {
            int type_id = 0;
            if (siteStatType.equals("inHouse"))
                type_id = 1;
            else if (siteStatType.equals("shipping"))
                type_id = 2;
            query.append("select st.division_id as id,dv.name as name,us.screenname,cv2.value as type, count(st.structure_id) as samples from USE_Structure st,USE_StructureGroup sg,USE_Division dv, ");
            query.append("FWA_Shipping sh,FWA_Reason re,USE_ActionLog al22, USE_Action an,USE_User us, USE_ActionLog al2,USE_ColumnValue cv2");
            query.append(" where st.division_id ");
            query.append(this.inDivision());
            query.append(" and ");
            query.append("st.parent_id=sg.structure_id and sg.structuregroupname_id=12 and dv.division_id=st.division_id and ");
            query.append("st.structure_id=al22.structure_id and al22.actiontype_id=22 and ");
            query.append("al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and re.type_id=");
            query.append(type_id);
            query.append(" and ");
            query.append("sh.action_id=an.action_id and an.user_id=us.user_id and ");
            query.append("st.parent_id=al2.parent_id and al2.actiontype_id=2 and al2.active=true and al2.structure_id=cv2.columnvalue_id and cv2.columnstyle_id=1 ");
            query.append("group by st.division_id,dv.name,us.screenname,cv2.value");
        }
        siteReport(query.toString());
        return SUCCESS;
    }

    // last visited vials
    public String lastVisitedVial() {
        gridRows = new GridRows();
        infoList = new ArrayList<GridInfo>();
        ResultSet rs = structureService.query("select rt.* from USE_UserVisited uv,V_Reports rt where uv.division_id=" + getResearchId() + " and uv.user_id=" + getUser().getUser_id() + " and uv.type_id=3 and " +
                "uv.structure_id=rt.vial_id " +
                "order by " + Util.formatOrder(sidx) + " " + Util.formatOrderDir(sord) + " limit 40");
        if (rs == null)
            return SUCCESS;
        try {
            GridInfo gridInfo = null;
            Map<Long, String> names = new TreeMap<Long, String>();
            while (rs.next()) {
                gridInfo = new GridInfo();
                gridInfo.setCell(new ArrayList<String>());
                infoList.add(gridInfo);
                gridInfo(rs, gridInfo, "content_id");
                String shipped_id = rs.getString("shipped_id");
                if (shipped_id == null) {
                    String path = "";
                    Long plate_id = rs.getLong("plate_id");
                    if (plate_id != null) {
                        path = names.get(plate_id);
                        if (path == null) {
                            path = structureService.containerPath(plate_id);
                            names.put(plate_id, path);
                        }
                    }
                    gridInfo.getCell().add(structureService.rootName());
                    gridInfo.getCell().add(path);
                    gridInfo.getCell().add(path.equals("") ? "" : Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row"))));
                    gridInfo.getCell().add(path.equals("") ? "" : String.valueOf(rs.getInt("col") + 1));
                } else {
                    gridInfo.getCell().add("");
                    gridInfo.getCell().add("");
                    gridInfo.getCell().add("");
                    gridInfo.getCell().add("");
                }
                gridInfo(rs, gridInfo, "documents");
                gridInfo(rs, gridInfo, "barcode");
                gridInfo(rs, gridInfo, "cellline");
                gridInfo(rs, gridInfo, "catalognumber");
                gridInfo(rs, gridInfo, "batch");
                gridInfo(rs, gridInfo, "pbatch");
                gridInfo(rs, gridInfo, "content");
                gridInfo(rs, gridInfo, "technician");
                gridInfo(rs, gridInfo, "actiondate");
                gridInfo.getCell().add(shipped_id == null ? "No" : "Yes");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gridRows.setPage(1L);
        gridRows.setTotal(1L);
        gridRows.setRows(infoList);
        gridRows.setRecords(infoList.size());
        return SUCCESS;
    }

    /* SAMPLES SUMMARY REPORT */
    private String samplesReportFrom(long type_id, List<NameValue> valuesAdd) {
        StringBuilder sql = new StringBuilder();
        sql.append("from USE_Structure st left join USE_ActionLog al22 on st.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true, ");
        sql.append("USE_ActionLog al1,USE_ColumnValue cv1,USE_ColumnStyle cs1,USE_Action an,USE_User us ");
        sql.append("where st.parent_id=" + type_id + " and ");
        sql.append("st.structure_id=al1.parent_id and al1.actiontype_id=4 and al1.active=true and al1.structure_id=cv1.columnvalue_id and ");
        sql.append("cv1.columnstyle_id=cs1.columnstyle_id and cs1.active=true and ");
        sql.append("st.action_id=an.action_id and an.user_id=us.user_id and ");
        sql.append("st.structure_id in ");
        sql.append("(select distinct st.structure_id from USE_Structure st ");
        if (!shipping.equals("")) {
            if (shipping.equals("Yes"))
                sql.append(",USE_ActionLog al22 ");
            else if (shipping.equals("No"))
                ;
        }
        if (technician != null)
            sql.append(",USE_Action an,USE_User us ");
        if (actiondate != null)
            sql.append(",USE_Action an ");
        for (int i = 0; i < valuesAdd.size(); i++)
            sql.append(",USE_ActionLog al" + i + ",USE_ColumnValue cv" + i + ",USE_ColumnStyle cs" + i + " ");
        sql.append("where st.parent_id=" + type_id + " ");
        if (technician != null || actiondate != null)
            sql.append("and st.action_id=an.action_id ");
        // user input inside string literals gets its quotes doubled
        if (technician != null)
            sql.append("and an.user_id=us.user_id and us.screenname='" + technician.replace("'", "''") + "' ");
        if (actiondate != null)
            sql.append("and to_char(an.actiondate,'YYYY-MM-DD HH24:MI') like '%" + actiondate.replace("'", "''") + "%' ");
        if (!shipping.equals("")) {
            if (shipping.equals("Yes"))
                sql.append("and st.structure_id=al22.structure_id and al22.actiontype_id in (22,28) and al22.active=true ");
            else if (shipping.equals("No"))
                sql.append("and st.structure_id not in ( select al22.structure_id from USE_ActionLog al22 where al22.actiontype_id in (22,28) and al22.active=true) ");
        }
        int i = 0;
        for (NameValue nv : valuesAdd) {
            sql.append("and st.structure_id=al" + i + ".parent_id and al" + i + ".actiontype_id=4 and al" + i + ".active=true ");
            sql.append("and al" + i + ".structure_id=cv" + i + ".columnvalue_id and cv" + i + ".columnstyle_id=cs" + i + ".columnstyle_id and cs" + i + ".active=true ");
            sql.append("and cv" + i + ".columnstyle_id=" + nv.getName_id() + " and cv" + i + ".value like '%" + nv.getValue().trim().replace("'", "''") + "%' ");
            i++;
        }
        sql.append(") ");
        return sql.toString();
    }

    public String samplesReportImport() {
        tableRows = new TableRows();
        List<TableRow> table = new ArrayList<>();
        List<NameValue> valuesAdd = new ArrayList<>();
        makeValues(valuesAdd, "value_add_");
        long fields = structureService.getValue("select count(al.structure_id) from USE_ActionLog al, USE_ColumnStyle cs where al.parent_id=" + type_id + " and al.actiontype_id=1 and al.active=true and al.structure_id=cs.columnstyle_id and cs.active=true").longValue() + 3;
        long records = structureService.getValue("select count(st.structure_id) " + samplesReportFrom(type_id, valuesAdd)).longValue() / fields;
        long from = (page - 1) * rows;
        if (!sidx.equals("shipping") && !sidx.equals("technician") && !sidx.equals("actiondate"))
            sidx = sidx.split("_")[2];
        StringBuilder sql = new StringBuilder();
        sql.append("select st.parent_id as type_id,al1.parent_id as row_id,cv1.columnstyle_id as columnstyle_id, cv1.value as value ");
        sql.append(",coalesce(al22.parent_id,0) as shipping, ");
        sql.append("us.screenname as technician,to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as actiondate,");
        if (sidx.equals("shipping"))
            sql.append("coalesce(al22.parent_id,0) as comp ");
        else if (sidx.equals("technician"))
            sql.append("us.screenname as comp ");
        else if (sidx.equals("actiondate"))
            sql.append("to_char(an.actiondate,'YYYY-MM-DD HH24:MI') as comp ");
        else
            sql.append("( select cv.value from USE_ActionLog al,USE_ColumnValue cv,USE_ColumnStyle cs where st.structure_id=al.parent_id and al.actiontype_id=4 and al.active=true and al.structure_id=cv.columnvalue_id and cv.columnstyle_id=" + Long.valueOf(sidx) + " and cv.columnstyle_id=cs.columnstyle_id and cs.active=true ) as comp ");
        sql.append(samplesReportFrom(type_id, valuesAdd));
        sql.append("order by comp " + Util.formatOrderDir(sord) + ",al1.parent_id,cv1.columnstyle_id ");
        sql.append("limit " + (rows * fields) + " offset " + (from * fields));
        ResultSet rs = structureService.query(sql.toString());
        if (rs == null)
            return SUCCESS;
        try {
            List<Select> selects = null;
            while (rs.next()) {
                Long columnstyle_id = rs.getLong("columnstyle_id");
                if (columnstyle_id.longValue() == 14) {
                    TableRow tableRow = new TableRow();
                    selects = new ArrayList<>();
                    tableRow.setRow(selects);
                    table.add(tableRow);
                    selects.add(new Select("row_id", rs.getString("row_id")));
                    selects.add(new Select("technician", rs.getString("technician")));
                    selects.add(new Select("actiondate", rs.getString("actiondate")));
                    selects.add(new Select("shipping", rs.getInt("shipping") > 0 ? "Yes" : "No"));
                    continue;
                } else if (columnstyle_id.longValue() == 15) continue;
                String s = rs.getString("value");
                if (s == null)
                    s = "";
                selects.add(new Select("value_add_" + columnstyle_id, s));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tableRows.setPage(page);
        tableRows.setTotal((records / rows) + 1);
        tableRows.setRows(table);
        tableRows.setRecords(records);
        return SUCCESS;
    }

}
