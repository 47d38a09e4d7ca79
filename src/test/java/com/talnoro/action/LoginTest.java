package com.talnoro.action;

import com.talnoro.base.ActionTestCase;
import com.talnoro.pts.model.User;
import com.opensymphony.xwork2.ActionProxy;

public class LoginTest extends ActionTestCase {

	public void testLoginRedirectsToSamplesAndRecordsTheLogin() throws Exception {
		long before = ((Number) value("select count(*) from USE_UserLogged")).longValue();
		assertEquals("success", login());
		assertEquals("/batches?type=3", response.getRedirectedUrl());
		assertEquals("admin", ((User) request.getSession().getAttribute("user")).getName());
		assertEquals(before + 1, ((Number) value("select count(*) from USE_UserLogged")).longValue());
	}

	public void testWrongPasswordIsRefused() throws Exception {
		ActionProxy proxy = proxy("/ccl", "username", "admin", "password", "wrong");
		assertEquals("login", proxy.execute());
		assertEquals("Incorrect Username or Password", ((Login) proxy.getAction()).incorrect);
		assertNull(request.getSession().getAttribute("user"));
	}

	public void testNoUsernameGivesTheLoginPage() throws Exception {
		assertEquals("login", run("/ccl", "password", "admin"));
	}

	public void testTrialOfSixtyDaysExpires() throws Exception {
		update("insert into USE_UserLogged (user_id, host, cdate) values (1, 'test', now() - interval '61 days')");
		try {
			assertEquals("expired", run("/ccl", "username", "admin", "password", "admin"));
		} finally {
			update("delete from USE_UserLogged where host='test'");
		}
	}

	public void testActionWithoutUserGoesToLoginAndLogoutEndsTheSession() throws Exception {
		assertEquals("login", run("/concept"));
		login();
		assertEquals("success", run("/concept"));
		assertEquals("success", run("/logout"));
		assertEquals("login", run("/concept"));
	}
}
