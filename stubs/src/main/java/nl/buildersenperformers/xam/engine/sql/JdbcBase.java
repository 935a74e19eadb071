package nl.buildersenperformers.xam.engine.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host engine's JDBC base class. It hands out plain PostgreSQL driver
 * connections (autocommit off) for the settings jdbc.url, jdbc.user and jdbc.password; the pool
 * name is kept for the log only. returnConnection closes the connection, so work that was not
 * committed is rolled back.
 */
public class JdbcBase {

	private static Logger log4j = Log4jUtil.createLogger();

	protected String iJdbcPool = null;

	public void initPool(String pPoolName) {
		iJdbcPool = pPoolName;
	}

	public Connection getConnection() throws OperationException {
		ConfigurationProperties lConf = ConfigurationProperties.get();
		try {
			Connection lConn = DriverManager.getConnection(lConf.get("jdbc.url"), lConf.get("jdbc.user"), lConf.get("jdbc.password"));
			lConn.setAutoCommit(false);
			return lConn;
		} catch (SQLException e) {
			throw new OperationException("Could not connect for pool " + iJdbcPool, e);
		}
	}

	public void returnConnection(Connection pConn) {
		try {
			pConn.close();
		} catch (SQLException e) {
			log4j.warn("Could not close connection of pool " + iJdbcPool, e);
		}
	}
}
