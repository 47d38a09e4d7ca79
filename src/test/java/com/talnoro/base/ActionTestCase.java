package com.talnoro.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.struts2.StrutsSpringTestCase;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import org.apache.struts2.dispatcher.SessionMap;
import org.springframework.mock.web.MockHttpServletResponse;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionProxy;

/**
 * Runs actions through struts.xml and the Spring context on the test database, with one
 * EntityManager open for each test as the web filter keeps one open for each request.
 */
public abstract class ActionTestCase extends StrutsSpringTestCase {

	private EntityManagerFactory emf;
	/** The page the administrator's login opens; the module pages record it, so each test puts it back. */
	private static final String LAST_VISITED = "select lastVisited from USE_UserCategoryDivision where user_id=1 and division_id=1 and action_off_id is null";
	private Object lastVisited;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		emf = applicationContext.getBean(EntityManagerFactory.class);
		TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(emf.createEntityManager()));
		lastVisited = value(LAST_VISITED);
	}

	@Override
	protected void tearDown() throws Exception {
		update("update USE_UserCategoryDivision set lastVisited=" + (lastVisited == null ? "null" : "'" + lastVisited.toString().replace("'", "''") + "'")
				+ " where user_id=1 and division_id=1 and action_off_id is null");
		EntityManagerHolder holder = (EntityManagerHolder) TransactionSynchronizationManager.unbindResource(emf);
		EntityManagerFactoryUtils.closeEntityManager(holder.getEntityManager());
		super.tearDown();
	}

	/** Logs the seeded administrator in, as the login form does. */
	protected String login() throws Exception {
		return run("/ccl", "username", "admin", "password", "admin");
	}

	/** Runs the action of uri with the given name, value pairs as request parameters; returns its result code. */
	protected String run(String uri, String... params) throws Exception {
		return proxy(uri, params).execute();
	}

	protected ActionProxy proxy(String uri, String... params) throws Exception {
		request.removeAllParameters();
		response = new MockHttpServletResponse();
		for (int i = 0; i < params.length; i += 2) request.setParameter(params[i], params[i + 1]);
		return getActionProxy(uri);
	}

	/** Keeps one session over the actions of a test, as a browser does. */
	@Override
	protected void initSession(ActionContext context) {
		context.setSession(new SessionMap(request));
	}

	/** Runs the action of uri, which must succeed, and returns the action to read the fields it filled. */
	@SuppressWarnings("unchecked")
	protected <T> T action(String uri, String... params) throws Exception {
		ActionProxy proxy = proxy(uri, params);
		assertEquals("success", proxy.execute());
		return (T) proxy.getAction();
	}

	/** Runs the action of uri and returns what its result wrote. */
	protected String output(String uri, String... params) throws Exception {
		proxy(uri, params).execute();
		return response.getContentAsString();
	}

	/** One value of the first row of sql, run directly on the database. */
	protected Object value(String sql) throws Exception {
		try (Connection c = applicationContext.getBean(DataSource.class).getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	protected void update(String sql) throws Exception {
		try (Connection c = applicationContext.getBean(DataSource.class).getConnection(); Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}
}
