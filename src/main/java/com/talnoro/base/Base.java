/*
 * Serves as a shared base for actions, bundling three kinds of helpers. One set turns request
 * parameters whose names start with a given prefix into `NameValue`, map or `ImportBarcode`
 * entries. Another set keeps navigation state (type, menu page, procedure, task, research division
 * and so on) in the session map. Each getter reads the session when the key exists and otherwise
 * returns its field default. Each setter writes both the session and the field. The last set
 * builds SQL text from the injected user and the session's research division, and reads the
 * id/name result rows into `TypeName` lists.
 */
package com.talnoro.base;

import com.talnoro.pts.model.User;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.TypeName;
import com.talnoro.use.mapping.container.ImportBarcode;
import com.talnoro.use.model.Division;
import com.opensymphony.xwork2.ActionContext;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.SessionAware;

public class Base implements UserAware, SessionAware {
    /**
     * Prints the current time, formatted with `Constants.DATE_FORMAT_NOW`, to standard output.
     */
    public void now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_NOW);
        System.out.println(sdf.format(cal.getTime()));
    }
    /**
     * Pads values below ten: 7 gives "07", 12 gives "12".
     */
    public String addZero(Long value) {
        return value<10?"0"+value:""+value;
    }
    /**
     * Keeps only the comma-separated parts that parse as int: "3,a,5" gives "3,5", and " 5" with a
     * space is dropped. The `next` flag prevents a leading comma.
     */
    public String checkParameters(String parameters) {
        String[] parts = parameters.split(",");
        StringBuilder save = new StringBuilder();
        boolean next = false;
        for(String s: parts) {
            try {
                Integer.valueOf(s);
                if(next) save.append(","); else next = true;
                save.append(s);
            }catch(Exception ex) {
            }
        }
        return save.toString();
    }
    /**
     * Trims whitespace, then removes at most one `c` from each end: "  ,a,b, " with ',' gives
     * "a,b". A lone "," becomes "" and the length check skips the second test.
     */
    public String trimChar(String value, Character c) {
        String str = value.trim();
        if(str.length()>0 && str.charAt(0)==c) str = str.substring(1);
        if(str.length()>0 && str.charAt(str.length()-1)==c) str = str.substring(0, str.length()-1);
        return str;
    }
    /**
     * Returns "" when no research division is in the session.
     */
    public String getSiteName() {
        if(getStringSession().containsKey(Constants.Research)) 
            return getDivisionSession().get(Constants.Research).getName();
        else return "";
                
    }
    /**
     * The key suffix must be numeric, or `Long.valueOf` throws.
     */
    private void makeValue(List<NameValue> values, String key, String value) {
        NameValue nv = new NameValue();
        nv.setName_id(Long.valueOf(key));
        nv.setValue(value);
        values.add(nv);
    }
    private void makeNameValue(List<NameValue> values, String key, String value) {
        NameValue nv = new NameValue();
        nv.setName(key);
        nv.setValue(value);
        values.add(nv);
    }
    private void makeValue(Map<Long, NameValue> values, Long key, String value) {
        NameValue nv = new NameValue();
        nv.setName_id(key);
        nv.setValue(value);
        values.put(key, nv);
    }
    /**
     * For each parameter named prefix plus a longer suffix, only the first value is kept: with
     * name "val", "val12=abc" gives `name_id` 12 and value "abc". Order follows the parameter
     * map's iteration.
     */
    public void makeValues(List<NameValue> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name)) {
                String[] vals = (String[])keys.getValue(); 
                makeValue(values, key.substring(name.length()), vals[0]);
            }
        }
    }
    /**
     * Adds one entry per non-empty value, so a repeated parameter gives several entries sharing
     * one `name_id`.
     */
    public void makeValuesAll(List<NameValue> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name)) {
                String[] vals = (String[])keys.getValue();
                for(String s: vals) {
                    if(!s.equals("")) {
                        makeValue(values, key.substring(name.length()), s);
                    }
                }
            }
        }
    }
    /**
     * Like `makeValues`, but the suffix is kept as a text name rather than parsed.
     */
    public void makeNameValues(List<NameValue> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            String[] vals = (String[])keys.getValue(); 
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name))
                makeNameValue(values, key.substring(name.length()), vals[0]);
        }
    }
    /**
     * Suffixes that parse to the same number, such as "v012" and "v12", collapse to one key, and
     * the later one iterated wins.
     */
    public void makeNameValues(Map<Long, String> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            String[] vals = (String[])keys.getValue(); 
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name))
                values.put(Long.valueOf(key.substring(name.length())), vals[0]); 
        }
    }
    /**
     * The TreeMap orders results by numeric suffix: loc3, loc10 and loc2 come out as 2, 3, 10.
     */
    public void makeLocations(List<NameValue> values, String name) {
        Map<Long, NameValue> save = new TreeMap<Long, NameValue>();
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            String[] vals = (String[])keys.getValue(); 
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name))
               makeValue(save, Long.valueOf(key.substring(name.length())), vals[0]);
        }
        for(Map.Entry<Long, NameValue> entry: save.entrySet())
            values.add(entry.getValue());
        
    }
    /**
     * Joins all values of a parameter with tabs, so ["a","b"] gives "a\tb". Entries whose value is
     * not a `String[]` are skipped.
     */
    public void makeValuesMap(List<NameValue> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            if(keys.getValue() instanceof String[]) {
                String[] vals = (String[]) keys.getValue();
                StringBuilder save = new StringBuilder();
                boolean fl = false;
                for(String s: vals) {
                    if(fl) save = save.append("\t"); 
                    fl = true;
                    save = save.append(s);
                }
                if(key.length()>name.length() && key.substring(0, name.length()).equals(name)) 
                    makeValue(values, key.substring(name.length()), save.toString());
            }
        }
    }
    /**
     * Tab-joins values like `makeValuesMap`, but keeps the suffix as a text name.
     */
    public void makeNameValuesMap(List<NameValue> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            if(keys.getValue() instanceof String[]) {
                String[] vals = (String[]) keys.getValue();
                StringBuilder save = new StringBuilder();
                boolean fl = false;
                for(String s: vals) {
                    if(fl) save = save.append("\t"); 
                    fl = true;
                    save = save.append(s);
                }

                if(key.length()>name.length() && key.substring(0, name.length()).equals(name)) {
                    makeNameValue(values, key.substring(name.length()), save.toString());
                }
            }
        }
    }
    /**
     * Inverts the pair: the value becomes the key and the suffix becomes the value, so "sel7=42"
     * puts 42→7. Equal values overwrite each other.
     */
    public void makeValuesSelected(Map<Long, Long> values, String name) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            String[] vals = (String[])keys.getValue(); 
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name))
                values.put(Long.valueOf(vals[0]), Long.valueOf(key.substring(name.length()))); 
        }
    }
    /**
     * Each matching key is "prefix" + row + "_" + col; with prefix "bc", "bc2_4" gives row 2 and
     * col 4. Every match is added to `values` even when a conflict is found. A key sent more than
     * once marks its well, labelled by the character of `Constants.ROW` at the row index plus
     * col+1 padded to two digits (row 2, col 4 gives that character plus "05"). A barcode seen
     * under two keys is also collected. Returns false and appends an HTML message when either set
     * is non-empty.
     */
    public boolean makeImportBarcode(List<ImportBarcode> values, String name, StringBuilder message) {
        Map<?, ?> parameters = ActionContext.getContext().getParameters();
        Iterator<?> iter = parameters.entrySet().iterator();
        Set<String> barcodes = new HashSet<String>();
        Set<String> duplicatedWells = new HashSet<String>();
        Set<String> duplicatedBarcodes = new HashSet<String>();
        
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            String key = (String)keys.getKey();
            String[] vals = (String[])keys.getValue(); 
            if(key.length()>name.length() && key.substring(0, name.length()).equals(name)) {
                ImportBarcode importBarcode = new ImportBarcode();
                String[] tmp = key.substring(name.length()).split("_");
                importBarcode.setRow(Integer.valueOf(tmp[0]));
                importBarcode.setCol(Integer.valueOf(tmp[1]));
                importBarcode.setBarcode(vals[0]);
                values.add(importBarcode);
                if(vals.length > 1) {
                    int col = Integer.valueOf(tmp[1])+1;
                    duplicatedWells.add(Character.toString(Constants.ROW.charAt(Integer.valueOf(tmp[0])))+(col<10?"0"+col:col)); 
                }
                if(!barcodes.add(vals[0])) duplicatedBarcodes.add(vals[0]);
            }
        }
        if(duplicatedWells.size()>0 || duplicatedBarcodes.size()>0) {
            message.append("Please resolve conflict:");
            for(String well: duplicatedWells) message.append("<br>Duplicated well "+well);
            // Barcodes come from the request, so they are HTML-escaped; well labels are built from
            // numbers.
            for(String barcode: duplicatedBarcodes) message.append("<br>Duplicated barcode "+StringEscapeUtils.escapeHtml4(barcode));
            return false;
        }else return true;
    }
    
    /**
     * Rebuilds the servlet path and query string; several values of one parameter are concatenated
     * with no separator, so a=[1,2] gives "a=12".
     */
    public String getServletPath() {
        StringBuilder path = new StringBuilder();
        path.append(ServletActionContext.getRequest().getServletPath()+"?");
        Map<?, ?> map = ServletActionContext.getRequest().getParameterMap();
        Iterator<?> iter = map.entrySet().iterator();
        boolean next = false;
        while (iter.hasNext()) {
            Map.Entry<?, ?> keys = (Map.Entry<?, ?>) iter.next();
            path.append((next?"&":"")+keys.getKey()+"=");
            String[] values = (String[])keys.getValue();
            for(String value: values) {
                path.append(value);
            }
            next = true;
        }
        return path.toString();
    }
    /**
     * Defaults returned by the getters below while the session lacks the matching key.
     */
    private Long type = 0L;
    private Long menuPage = 0L;
    private Long procedure = 0L;
    private Long request = 0L;
    private Long task = 1L;
    private Long lastVisited = 0L;
    private Long sampleBoxPosition = 0L;
    private Long userCategory = 0L;
    private Long selectedVial;
    private Long shippedVial;
    
    public Boolean config_subject = Constants.CONFIG_SUBJECT;
    
    /**
     * The key is tested through the untyped view and read through the Long view; a key present
     * with a null value returns null.
     */
    public Long getType() {
        if(getStringSession().containsKey(Constants.Type)) type = getLongSession().get(Constants.Type);
        return type;
    }
    public void setType(Long type) {
        getLongSession().put(Constants.Type, type);
        this.type = type;
    }
    public Long getMenuPage() {
        if(getStringSession().containsKey(Constants.MenuPage)) menuPage = getLongSession().get(Constants.MenuPage);
        return menuPage;
    }
    public void setMenuPage(Long menuPage) {
        getLongSession().put(Constants.MenuPage, menuPage);
        this.menuPage = menuPage;
    }
    public Long getProcedure() {
        if(getStringSession().containsKey(Constants.Procedure)) procedure = getLongSession().get(Constants.Procedure);
        return procedure;
    }

    public void setProcedure(Long procedure) {
        getLongSession().put(Constants.Procedure, procedure);
        this.procedure = procedure;
    }

    public Long getRequest() {
        if(getStringSession().containsKey(Constants.Request)) request = getLongSession().get(Constants.Request);
        return request;
    }

    public void setRequest(Long request) {
        getLongSession().put(Constants.Request, request);
        this.request = request;
    }

    public Long getTask() {
        if(getStringSession().containsKey(Constants.Task)) task = getLongSession().get(Constants.Task);
        return task;
    }

    public void setTask(Long task) {
        getLongSession().put(Constants.Task, task);
        this.task = task;
    }
    public void setResearch(Division division) {
        getDivisionSession().put(Constants.Research, division);
    }
    
    /**
     * Both research getters return null when no division is in the session.
     */
    public Division getResearch() {
        if(getStringSession().containsKey(Constants.Research)) return getDivisionSession().get(Constants.Research);
        else return null;
    }
    public Long getResearchId() {
        if(getStringSession().containsKey(Constants.Research)) return getDivisionSession().get(Constants.Research).getDivision_id();
        else return null;
    }
    public Long getLastVisited() {
        if(getStringSession().containsKey(Constants.LastVisited)) lastVisited = getLongSession().get(Constants.LastVisited);
        return lastVisited;
    }
    public void setLastVisited(Long lastVisited) {
        getLongSession().put(Constants.LastVisited, lastVisited);
        this.lastVisited = lastVisited;
    }
    public Long getSampleBoxPosition() {
        if(getStringSession().containsKey(Constants.SampleBoxPosition)) sampleBoxPosition = getLongSession().get(Constants.SampleBoxPosition);
        return sampleBoxPosition;
    }
    public void setSampleBoxPosition(Long sampleBoxPosition) {
        getLongSession().put(Constants.SampleBoxPosition, sampleBoxPosition);
        this.sampleBoxPosition = sampleBoxPosition;
    }
    public Long getUserCategory() {
        if(getStringSession().containsKey(Constants.UserCategory)) userCategory = getLongSession().get(Constants.UserCategory);
        return userCategory;
    }
    public void setUserCategory(Long userCategory) {
        getLongSession().put(Constants.UserCategory, userCategory);
        this.userCategory = userCategory;
    }
    /**
     * Returns null when no selection map is in the session.
     */
    public Map<Long, Long> getSelectedSamples() {
        if(getStringSession().containsKey(Constants.SelectedSamples)) return getSelectedSession().get(Constants.SelectedSamples);
        return null;
    }
    public Long getSelectedVial() {
        if(getStringSession().containsKey(Constants.SelectedVial)) selectedVial = getLongSession().get(Constants.SelectedVial);
        return selectedVial;
    }
    public void setSelectedVial(Long selectedVial) {
        getLongSession().put(Constants.SelectedVial, selectedVial);
        this.selectedVial = selectedVial;
    }

    public Long getShippedVial() {
        if(getStringSession().containsKey(Constants.ShippedVial)) shippedVial = getLongSession().get(Constants.ShippedVial);
        return shippedVial;
    }
    public void setShippedVial(Long shippedVial) {
        getLongSession().put(Constants.ShippedVial, shippedVial);
        this.shippedVial = shippedVial;
    }

    /**
     * Sample and cell live only in the session, with no backing field.
     */
    public void setSample(Long sample) {
        getLongSession().put(Constants.Sample, sample);
    }
    public Long getSample() {
        if(getStringSession().containsKey(Constants.Sample)) return getLongSession().get(Constants.Sample);
        else return null;
    }
    public void setCell(Long cell) {
        getLongSession().put(Constants.Cell, cell);
    }
    public Long getCell() {
        if(getStringSession().containsKey(Constants.Cell)) return getLongSession().get(Constants.Cell);
        else return null;
    }
    /**
     * Builds the locations query for the current division. It returns the columnstyle-11 values of
     * structures linked to the division by an active actiontype-5 log, except those the current
     * user has an open actiontype-43 entry for, sorted by value. Both the user and the research
     * division are concatenated in as numbers.
     */
    public String locationsQuery() {
        return "select vv1.parent_id as id,vv1.value as title from USE_ActionLog al5,V_Value vv1 where al5.structure_id not in ("
               +"select al43.structure_id from USE_ActionLog al43 where al43.parent_id="+getUser().getUser_id()+" and "
                  +"al43.structure_id=al5.structure_id and al43.actiontype_id=43 and al43.action_off_id is null) and "
               +"al5.parent_id="+getResearchId()+" and al5.actiontype_id=5 and al5.active=true and al5.structure_id=vv1.parent_id and vv1.columnstyle_id=11 "
                  +"order by vv1.value";
    }
    /**
     * Returns a fragment to append after a column, matching any division in the user's open
     * category-division rows.
     */
    public String inDivision() {
        return " in (select ucd.division_id from USE_UserCategoryDivision ucd where ucd.user_id="+getUser().getUser_id()+" and ucd.action_off_id is null"+") ";
    }
    /**
     * Selects id/name pairs for the division's structures in group `id`, reached through active
     * actiontype-2 logs with names from columnstyle 1. The column aliases match those
     * `shortTypeNames` reads.
     */
    public String shortGroup(Long id) {
        return "select al1.parent_id as id, cv.value as name from USE_Structure st, USE_StructureGroup sg, USE_ActionLog al1, USE_ColumnValue cv"+
               " where st.division_id="+getResearchId()+" and st.structure_id=sg.structure_id and sg.structuregroupname_id="+id+
                 " and sg.structure_id=al1.parent_id and al1.active=true and al1.actiontype_id=2"+
                 " and al1.structure_id=cv.columnvalue_id and cv.columnstyle_id=1";
    }
    /**
     * A null `rs` returns 0 without touching the list. An exception keeps the rows read so far,
     * and the count includes entries already in the list before the call.
     */
    public int shortTypeNames(ResultSet rs, List<TypeName> typenames) {
        if(rs==null) return 0;
        try {
            while(rs.next()) {
                TypeName tn = new TypeName();
                tn.setType_id(rs.getLong("id"));
                tn.setName(rs.getString("name"));
                typenames.add(tn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typenames.size();
    }
    /**
     * Needs `setUser` to have run first.
     */
    public String getConcept_name() {
        return user.getName();
    }

    @Override
    public void setUser(User user) {
        this.user = user;        
    }
    public User getUser() {
        return user;
    }

    private User user;
    public Long daysLeft;
    public String message = "";
    /**
     * Reads the "Days Left" value stored at sign-in, else keeps the field.
     */
    public Long getDaysLeft() {
        if(getStringSession().containsKey("Days Left")) daysLeft = getLongSession().get("Days Left");
        return daysLeft;
    }
    @Override
    public void setSession(Map<String, Object> session) {
        this.session = session; 
    }
    /**
     * The same raw session under typed views; the casts are unchecked, so a wrong value type
     * surfaces as a ClassCastException where it is read.
     */
    public Map<String, String> getStringSession() {
        return session;
    }
    public Map<String, Long> getLongSession() {
        return session;
    }
    public Map<String, Division> getDivisionSession() {
        return session;
    }
    public Map<String, Map<Long, Long>> getSelectedSession() {
        return session;
    }
    private Map session;
    public int nav = 0;    
}
