/*
 * Rebuilds the test database from db/schema.sql plus any statements given, runs single SQL
 * strings, and reads query results back as comma-joined strings for assertions. Each public method
 * creates its own JobsDatabase, takes a connection from JdbcBase and gives it back with
 * returnConnection in a finally block.
 */
package nl.lanmenix.jobs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.sql.JdbcBase;

/**
 * Test helper: reloads db/schema.sql into the test database (jdbc.url, set by the build) and runs
 * plain SQL on it.
 */
public class JobsDatabase extends JdbcBase {

	public static void reset(String... pSql) throws Exception {
		JobsDatabase lDb = new JobsDatabase();
		// Drop, create and schema load are sent as one statement string; the schema path is
		// resolved against the working directory.
		lDb.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public; "
				+ new String(Files.readAllBytes(Paths.get("db/schema.sql")), "UTF-8"));
		for (String lSql : pSql) {
			lDb.execute(lSql);
		}
	}

	public static void sql(String pSql) throws Exception {
		new JobsDatabase().execute(pSql);
	}

	/** The rows of a query, each row as its values joined by a comma. */
	public static List<String> rows(String pQuery) throws Exception {
		JobsDatabase lDb = new JobsDatabase();
		Connection lConn = lDb.getConnection();
		try (Statement lStatement = lConn.createStatement(); ResultSet lRs = lStatement.executeQuery(pQuery)) {
			List<String> lRows = new ArrayList<>();
			while (lRs.next()) {
				List<String> lValues = new ArrayList<>();
				for (int i = 1; i <= lRs.getMetaData().getColumnCount(); i++) {
					// getString gives null for an SQL NULL, and String.join writes that as the
					// text null, so expected rows look like "1,-10.50,null,null".
					lValues.add(lRs.getString(i));
				}
				lRows.add(String.join(",", lValues));
			}
			return lRows;
		} finally {
			lDb.returnConnection(lConn);
		}
	}

	private void execute(String pSql) throws Exception {
		Connection lConn = getConnection();
		try (Statement lStatement = lConn.createStatement()) {
			lStatement.execute(pSql);
			// Each call commits its own string; on an SQLException it rolls back that string's
			// work and rethrows, so a failing extra statement in reset does not undo the schema
			// load before it.
			lConn.commit();
		} catch (SQLException e) {
			lConn.rollback();
			throw e;
		} finally {
			returnConnection(lConn);
		}
	}
}
