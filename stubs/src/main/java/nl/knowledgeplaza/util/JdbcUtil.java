package nl.knowledgeplaza.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the utility library's JDBC helpers.
 */
public class JdbcUtil {

	public static void execute(Connection pConn, String pSql) throws SQLException {
		try (Statement lStatement = pConn.createStatement()) {
			lStatement.execute(pSql);
		}
	}
}
