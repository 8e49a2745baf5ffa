/*
 * Tests the default SQL-building methods of DataWareHouseApply with the Redshift templates. One
 * test works on the database named by JDBCClientTest's driver and URL. It creates target and
 * staging tables, stages three rows and builds the aggregate, update, delete, insert and rename
 * statements. It writes them to a file, runs them and checks the merged rows. The other test
 * compares generated text, so commas fall only between written columns and the key conditions are
 * joined with AND.
 */
package oracle.goldengate.util.datawarehouse.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.goldengate.util.JDBCClient;
import oracle.goldengate.util.JDBCClientTest;

public class DataWareHouseApplyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's part of the interface, to reach its default methods. */
	private final DataWareHouseApply apply = new DataWareHouseApply() {
		public String getSQLStaging(String target, String stage, String s3Bucket, Object... keys) { return null; }
		public boolean stage(String target, String stage, boolean createTable, boolean ifNotExists, boolean isTempTable, String[] cols, boolean compress, String fileName, Object... keys) { return false; }
		public boolean merge(String target, String stage, Object... keys) { return false; }
		public boolean mergeWithUpsert(String target, String stage, Object... keys) { return false; }
	};

	private final SQLTemplate sql = RedshiftSQLTemplate.getInstance();
	/**
	 * The single key column "id" drives the join condition, the aggregation and which columns are
	 * left out of SET.
	 */
	private final Set<String> keys = Collections.singleton("id");

	private static void stageRow(PreparedStatement st, String a, String b, int id, int position) throws Exception {
		st.setString(1, a);
		st.setString(2, b);
		st.setInt(3, id);
		st.setInt(4, position);
		st.executeUpdate();
	}

	@Test
	public void mergesStagedChangesIntoTheTarget() throws Exception {
		JDBCClient client = new JDBCClient(JDBCClientTest.DRIVER, JDBCClientTest.URL, "postgres", "");
		try {
			// Dropping first lets the test run again after an earlier failure left tables behind.
			for (String table : new String[] { "dw_target", "dw_stage", "dw_agg", "dw_agg_done" }) {
				client.executeUpdate("DROP TABLE IF EXISTS " + table);
			}
			String target = client.getTableName("public", "dw_target");
			client.executeUpdate("CREATE TABLE " + target + " (a VARCHAR(30), b VARCHAR(30), id INT)");
			PreparedStatement insert = client.prepareStatement("INSERT INTO " + target + " VALUES (?, ?, ?)");
			for (int id = 1; id <= 2; id++) {
				insert.setString(1, "a" + id);
				insert.setString(2, "b" + id);
				insert.setInt(3, id);
				insert.executeUpdate();
			}
			// The staging DDL is given only a, id and position; b is added by the ALTER statements
			// next, so staging matches the target plus a position column.
			client.executeUpdate(apply.getStagingTableDDL(target, "dw_stage", false, true,
					"(a VARCHAR(30), id INT, \"position\" INT)", sql.getSqlStagingTableDDL()));
			for (String alter : apply.getAlterStagingTableDDL("dw_stage", new String[] { "b" }, "\"", sql.getSqlAlterStagingTableDDL())) {
				client.executeUpdate(alter);
			}
			PreparedStatement st = client.prepareStatement("INSERT INTO dw_stage (a, b, id, \"position\") VALUES (?, ?, ?, ?)");
			// Row id 1 changes an existing target row, and id 3 is staged twice, at positions 2
			// and 3, with the later values "a3" and "b3" expected in the target.
			stageRow(st, "a1 new", "b1 new", 1, 1);
			stageRow(st, "a3 old", "b3 old", 3, 2);
			stageRow(st, "a3", "b3", 3, 3);

			StringBuilder where = new StringBuilder();
			// The null lists add no operation filter, so the clause only matches target and
			// aggregate rows on id.
			apply.getWhereClause(target, "dw_agg", keys.iterator(), null, null, "\"", where);
			List<String> sqls = new ArrayList<String>();
			// The order matters. Aggregation keeps one row per key, and the update changes id 1.
			// The delete is given dw_agg as its table, so it removes aggregate rows already in the
			// target, and the insert adds only the rest (id 3). The rename runs last.
			sqls.add(apply.getAggregatedStagingTableDDL("dw_agg", "dw_stage", false, keys, "\"", sql.getSqlAggregatedStagingTableDDL()));
			sqls.add(apply.getSQLUpdateTargetUsingStaged(target, "dw_agg", where.toString(), keys, Arrays.asList("a", "b", "id"), "\"", sql.getSqlUpdateTargetUsingStaged()));
			sqls.add(apply.getSQLDeleteTargetUsingStaged("dw_agg", target, where.toString(), keys, sql.getSqlDeleteTargetUsingStaged()));
			// position is left out of the inserted columns because the target has no such column.
			sqls.add(apply.getSQLInsertTargetUsingStaged(target, "dw_agg", null, "\"", Arrays.asList("a", "b", "id", "position"),
					Collections.singleton("position"), sql.getSqlInsertTargetUsingStaged()));
			sqls.add(apply.getTableRenameSQL("dw_agg", "dw_agg_done", sql.getSqlTableRename()));

			File file = new File(tmp.getRoot(), "merge.sql");
			// With both flags true, the file starts with the header and "begin transaction;", each
			// statement ends with a semicolon, and the last line is "end transaction;".
			assertTrue(apply.generateSQL(sqls, file.getPath(), true, true, "-- merge" + System.lineSeparator()));
			List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
			assertEquals(Arrays.asList("-- merge", "begin transaction;"), lines.subList(0, 2));
			// Index 3 is the update: after the header, begin and the aggregate DDL.
			assertEquals(sqls.get(1) + ";", lines.get(3));
			assertEquals("end transaction;", lines.get(lines.size() - 1));

			for (String statement : sqls) {
				client.executeUpdate(statement);
			}
			// Commit before querying; the rollback in finally only undoes work left uncommitted
			// when a step fails.
			client.commit();

			Statement query = client.execute("SELECT id, a, b FROM " + target + " ORDER BY id");
			ResultSet rs = query.getResultSet();
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getInt(1)).append(':').append(rs.getString(2)).append(':').append(rs.getString(3)).append(' ');
			}
			query.close();
			// id 1 has the staged values, id 2 is untouched and id 3 was inserted from its later
			// position.
			assertEquals("1:a1 new:b1 new 2:a2:b2 3:a3:b3 ", rows.toString());
			assertTrue(client.tableExists("dw_agg_done"));
			assertFalse(client.tableExists("dw_agg"));
		} finally {
			client.rollback();
			client.close();
		}
	}

	@Test
	public void commasStandOnlyBetweenTheWrittenParts() {
		// The key column id is left out of SET when other columns exist, but it is written when it
		// is the only column, as the second case shows.
		assertEquals("UPDATE t  SET \"a\" = s.\"a\",\"b\" = s.\"b\" FROM s WHERE w",
				apply.getSQLUpdateTargetUsingStaged("t", "s", "w", keys, Arrays.asList("a", "b", "id"), "\"", sql.getSqlUpdateTargetUsingStaged()));
		assertEquals("UPDATE t  SET \"id\" = s.\"id\" FROM s WHERE w",
				apply.getSQLUpdateTargetUsingStaged("t", "s", "w", keys, Arrays.asList("id"), "\"", sql.getSqlUpdateTargetUsingStaged()));
		// With position excluded, the list is just "a" and "b" and no stray comma remains.
		assertEquals("INSERT INTO t SELECT  \"a\", \"b\" FROM s",
				apply.getSQLInsertTargetUsingStaged("t", "s", null, "\"", Arrays.asList("a", "b", "position"),
						Collections.singleton("position"), sql.getSqlInsertTargetUsingStaged()));
		StringBuilder where = new StringBuilder();
		// The value "x,y" is split into an IN list of quoted values on the op column, joined after
		// the key conditions with AND.
		apply.getWhereClause("t", "s", Arrays.asList("k1", "k2").iterator(), Arrays.asList("x,y"), Arrays.asList("op"), "\"", where);
		assertEquals("t.\"k1\" = s.\"k1\" AND t.\"k2\" = s.\"k2\" AND s.\"op\" IN ('x','y')", where.toString());
	}
}
