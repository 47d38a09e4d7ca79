package com.talnoro.base;

import com.talnoro.pts.model.User;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

/**
 * Hands every UserAware action the user that Login put in the session, and sends the request to
 * the login page when there is none.
 */
public class UserInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = 1L;

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		Object action = invocation.getAction();
		if (action instanceof UserAware) {
			User user = (User) invocation.getInvocationContext().getSession().get(Constants.User);
			if (user == null) return Action.LOGIN;
			((UserAware) action).setUser(user);
		}
		return invocation.invoke();
	}
}
