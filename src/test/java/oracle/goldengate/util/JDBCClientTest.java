/*
 * Exercises JDBCClient against a live database. Before each test it connects with a fixed user and
 * an empty password, drops the test table and commits; after each test it closes the client. The
 * tests cover DDL and DML with commit and rollback, name quoting, table lookup by several name
 * forms, and ConfigException for a bad driver or database.
 */
package oracle.goldengate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the PostgreSQL server named by the system property ggutil.jdbc.url. */
public class JDBCClientTest {

	/**
	 * A system property can override the URL; the default points at a local server.
	 */
	public static final String URL = System.getProperty("ggutil.jdbc.url", "jdbc:postgresql://localhost:5432/ggutil_test");
	public static final String DRIVER = "org.postgresql.Driver";

	private JDBCClient client;

	@Before
	public void connect() throws Exception {
		client = new JDBCClient(DRIVER, URL, "postgres", "");
		// The connection is expected not to auto-commit (row two is rolled back below), so the
		// drop is committed explicitly.
		client.executeUpdate("DROP TABLE IF EXISTS jc_items");
		client.commit();
	}

	@After
	public void close() {
		client.close();
	}

	@Test
	public void runsStatementsAndCommitsOrRollsBack() throws Exception {
		String table = client.getTableName("public", "jc_items");
		// getTableName wraps each part in double quotes.
		assertEquals("\"public\".\"jc_items\"", table);
		assertFalse(client.tableExists(table));
		// DDL reports 0 affected rows.
		assertEquals(0, client.executeUpdate("CREATE TABLE " + table + " (id INT, name VARCHAR(20))"));
		PreparedStatement insert = client.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, "one");
		assertEquals(1, client.executeUpdate(insert));
		client.commit();
		insert.setInt(1, 2);
		insert.setString(2, "two");
		client.executeUpdate(insert);
		// Row two is never committed, so the select below must see row one only.
		client.rollback();
		insert.close();

		Statement st = client.execute("SELECT id, name FROM " + table);
		ResultSet rs = st.getResultSet();
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertEquals("one", rs.getString(2));
		assertFalse(rs.next());
		st.close();
		// A failing statement is expected to yield null rather than throw; the rollback after it
		// ends the failed transaction.
		assertNull(client.execute("SELECT * FROM no_such_table"));
		client.rollback();
	}

	@Test
	public void tellsWhetherATableExists() throws Exception {
		client.executeUpdate("CREATE TABLE jc_items (id INT)");
		client.commit();
		assertTrue(client.tableExists("jc_items"));
		assertTrue(client.tableExists("\"public\".\"jc_items\""));
		// A three-part name that starts with the database name is also found.
		assertTrue(client.tableExists("ggutil_test.public.jc_items"));
		assertFalse(client.tableExists("public.jc_missing"));
		assertFalse(client.tableExists("other_schema.jc_items"));
	}

	@Test
	public void aBadDriverOrServerIsAConfigException() {
		try {
			new JDBCClient("no.such.Driver", URL, "postgres", "");
			fail("bad driver accepted");
		} catch (ConfigException expected) {
		}
		try {
			// The regex replaces the last path segment, which is the database name, and keeps any
			// query string.
			new JDBCClient(DRIVER, URL.replaceFirst("/[^/?]*(\\?|$)", "/no_such_database$1"), "postgres", "");
			fail("bad database accepted");
		} catch (ConfigException expected) {
		}
	}
}
