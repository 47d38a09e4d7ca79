/*
 * Tests of the login action at /ccl and of session handling, run through ActionTestCase against
 * the database. The checks read the session attribute user, the action's incorrect message, the
 * redirect and the USE_UserLogged row count. Each test that changes seeded rows restores them in a
 * finally block so the administrator can still log in afterwards.
 */
package com.talnoro.action;

import com.talnoro.base.ActionTestCase;
import com.talnoro.pts.model.User;
import com.opensymphony.xwork2.ActionProxy;

public class LoginTest extends ActionTestCase {

	public void testLoginRedirectsToSamplesAndRecordsTheLogin() throws Exception {
		// Counts rows before logging in, so the check below holds however many logins earlier
		// tests recorded.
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

	public void testUserWithoutSiteOrWithAFailingLoginIsNotLoggedIn() throws Exception {
		// Finds the administrator's active link row for site 1 and closes it by setting
		// action_off_id, so the login finds no site.
		Object ucd = value("select usercategorydivision_id from USE_UserCategoryDivision where user_id=1 and division_id=1 and action_off_id is null");
		update("update USE_UserCategoryDivision set action_off_id=1 where usercategorydivision_id=" + ucd);
		try {
			ActionProxy proxy = proxy("/ccl", "username", "admin", "password", "admin");
			assertEquals("login", proxy.execute());
			assertEquals("No site found. Please contact the administrator.", ((Login) proxy.getAction()).incorrect);
			assertNull(request.getSession().getAttribute("user"));
		} finally {
			// Reopens the row even when an assertion fails, so later tests can still log in.
			update("update USE_UserCategoryDivision set action_off_id=null where usercategorydivision_id=" + ucd);
		}
		// A second category row in the site makes the login's lookup of its row fail.
		Object second = value("insert into USE_UserCategoryDivision (action_id, category_id, division_id, user_id) values (1, 1, 1, 1) returning usercategorydivision_id");
		try {
			assertEquals("login", login());
			assertNull(request.getSession().getAttribute("user"));
		} finally {
			update("delete from USE_UserCategoryDivision where usercategorydivision_id=" + second);
		}
	}

	public void testNoUsernameGivesTheLoginPage() throws Exception {
		assertEquals("login", run("/ccl", "password", "admin"));
	}

	public void testTrialOfSixtyDaysExpires() throws Exception {
		// A login row dated 61 days back is past the sixty days, so the login returns expired;
		// host 'test' marks the row for the cleanup below.
		update("insert into USE_UserLogged (user_id, host, cdate) values (1, 'test', now() - interval '61 days')");
		try {
			assertEquals("expired", run("/ccl", "username", "admin", "password", "admin"));
		} finally {
			update("delete from USE_UserLogged where host='test'");
		}
	}

	public void testActionWithoutUserGoesToLoginAndLogoutEndsTheSession() throws Exception {
		// Without a user in the session the result is login; after logging in the same action
		// succeeds, and after /logout it is login again.
		assertEquals("login", run("/concept"));
		login();
		assertEquals("success", run("/concept"));
		assertEquals("success", run("/logout"));
		assertEquals("login", run("/concept"));
	}
}
