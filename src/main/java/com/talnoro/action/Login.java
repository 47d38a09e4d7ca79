/*
 * Runs a Struts2 sign-in. `ccl` first enforces a 60-day window measured from the earliest
 * `use_userlogged` row. It then authenticates the user and fills the session with the user, the
 * division and several per-user numbers. It chooses a redirect url and records the login with the
 * client host. `logout` clears session keys both before a new user is stored and on every failure
 * path. The session map and `structureService` must both be injected before `ccl` runs.
 */
package com.talnoro.action;

import com.talnoro.base.Constants;
import com.talnoro.base.Util;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.pts.model.User;
import com.talnoro.pts.model.UserCategoryDivision;
import com.talnoro.pts.model.UserLogged;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.model.Division;
import com.opensymphony.xwork2.Action;

import java.util.List;
import java.util.Map;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.SessionAware;

public class Login implements Action, SessionAware {

    @Override
    public String execute() {
        return "success";
    }
    
    /**
     * Returns "expired", LOGIN or SUCCESS. "Days Left" is written to the session before
     * credentials are checked, so it is set even when login fails.
     */
    public String ccl() {
        try {
            // Seconds between now and the earliest `cdate`; SQL `min` over no rows gives null, so
            // `f` is null while the table is empty.
            Double f = structureService.getDoubleValue("select EXTRACT(EPOCH FROM now())-EXTRACT(EPOCH FROM min(cdate)) from use_userlogged");
            if(f != null) {
                // Whole days are cut by integer division: `f` = 950000 s gives 950000/86400 = 10
                // days, so `daysLeft` = 50.
                daysLeft = 60L - f.longValue()/86400L;
                // Day 60 and later give 0 or less, so login is refused before credentials are even
                // read.
                if(daysLeft <=0L) return "expired";
            }
            // With no login rows yet, the full 60 days is reported.
            if(f != null) getLongSession().put("Days Left", daysLeft); else getLongSession().put("Days Left", 60L);
            if(username==null || password==null) return LOGIN;
            // The password goes through `Util.incode` before the lookup, so the stored value must
            // be in that same form.
            User user= structureService.authenticate(username, Util.incode(password)); 
            if(user==null) {
                incorrect = "Incorrect Username or Password";
                return LOGIN;
            }else{
                // Removes any previous user's keys before the new user is stored.
                logout();
                getSession().put("user", user);
                Division division = structureService.getDivision(user.getUser_id());
                if(division == null) {
                    // The user was already put in the session, so it is removed again before
                    // returning.
                    logout();
                    incorrect = "No site found. Please contact the administrator.";
                    return LOGIN;
                }
                getDivisionSession().put("research", division);
                // Picks the user's active row for this division, the one whose `action_off_id` is
                // null.
                UserCategoryDivision ucd = (UserCategoryDivision) structureService.find("from UserCategoryDivision where user_id="+user.getUser_id()+" and division_id="+division.getDivision_id()+" and action_off_id is null");
                getLongSession().put("UserCategory", ucd.getCategory_id());
                getLongSession().put("LastVisited", ucd.getContainer_id());
                // The row's `project_id` is kept in the session as SampleBoxPosition, defaulting
                // to 0 when absent.
                Long sampleBoxPosition = ucd.getProject_id();
                if(sampleBoxPosition==null) sampleBoxPosition = 0L;
                getLongSession().put("SampleBoxPosition", sampleBoxPosition);
                // Null or empty last page falls back to "/batches?type=3".
                if(ucd.getLastVisited() == null || ucd.getLastVisited().equals(""))
                    url = "/batches?type=3";
                else url = ucd.getLastVisited();
                setElement(user.getName());
                UserLogged ul = new UserLogged();
                ul.setUser_id(user.getUser_id());
                ul.setHost(ServletActionContext.getRequest().getRemoteHost());
                getStructureService().persist(ul);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logout();
            return LOGIN;
        }
        return SUCCESS;
    }
    public String logout() {
        session.remove(Constants.User);
        session.remove(Constants.Sample);
        session.remove(Constants.Cell);
        session.remove(Constants.MenuPage);
        return SUCCESS;
    }
    
    public String element = "";
    
    /**
     * `username` and `password` are read by `ccl`; `incorrect` and `daysLeft` are set by it for
     * the view.
     */
    public String username;
    public String password;
    public Long daysLeft;
    public String incorrect;
    public String getElement() {
        return element;
    }
    public void setElement(String element) {
        this.element = element;
    }
    @Override
    public void setSession(Map session) {
        this.session = session; 
    }
    /**
     * These getters return the one raw session map under different generic views; nothing checks
     * the element types.
     */
    public Map<String, Long> getLongSession() {
        return session;
    }
    public Map<String, User> getSession() {
        return session;
    }
    public Map<String, List<ProcedureType>> getProceduresSession() {
        return session;
    }
    public Map<String, Division> getDivisionSession() {
        return session;
    }
    private Map session;
    
    public String url;
    private StructureInterface structureService;

    public StructureInterface getStructureService() {
        return structureService;
    }

    public void setStructureService(StructureInterface structureService) {
        this.structureService = structureService;
    }
}
