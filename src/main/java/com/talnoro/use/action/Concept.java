/*
 * Struts2 action whose execute always returns SUCCESS, doing no work itself.
 */
package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.opensymphony.xwork2.Action;

public class Concept extends Base implements Action {
	public String execute() {
		return SUCCESS;
    }
}
