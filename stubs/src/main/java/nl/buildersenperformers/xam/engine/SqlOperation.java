package nl.buildersenperformers.xam.engine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import nl.buildersenperformers.xam.engine.sql.JdbcBase;
import nl.buildersenperformers.xam.engine.sql.NamedParameterStatement;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host engine's SQL operation. Each execute runs the statement on its own
 * connection and commits it. Parameters that the statement does not name are ignored, and a named
 * parameter that was not set is bound as NULL. A result is handed back as a disconnected row set.
 */
public class SqlOperation extends JdbcBase implements Operation {

	private static Logger log4j = Log4jUtil.createLogger();

	private String iName;
	private String iSql;
	private Map<String, Object> iParams = new HashMap<>();

	public SqlOperation(String pName, String pSql) {
		iName = pName;
		iSql = pSql;
	}

	@Override
	public ResultSet executeAsResultset() throws OperationException {
		Connection lConn = getConnection();
		try {
			NamedParameterStatement lStatement = new NamedParameterStatement(lConn, iSql);
			for (String lName : lStatement.getParameterNames()) {
				lStatement.setObject(lName, iParams.get(lName));
			}
			if (log4j.isDebugEnabled()) {
				log4j.debug(iName + ": " + lStatement);
			}
			CachedRowSet lResult = null;
			if (lStatement.execute()) {
				lResult = RowSetProvider.newFactory().createCachedRowSet();
				lResult.populate(lStatement.getStatement().getResultSet());
			}
			lConn.commit();
			return lResult;
		} catch (SQLException e) {
			throw new OperationException(iName + " failed: " + e.getMessage(), e);
		} finally {
			returnConnection(lConn);
		}
	}

	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		List<Map<String, Object>> lRows = new ArrayList<>();
		ResultSet lRs = executeAsResultset();
		try {
			while (lRs != null && lRs.next()) {
				ResultSetMetaData lMeta = lRs.getMetaData();
				Map<String, Object> lRow = new LinkedHashMap<>();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					lRow.put(lMeta.getColumnLabel(i), lRs.getObject(i));
				}
				lRows.add(lRow);
			}
		} catch (SQLException e) {
			throw new OperationException(iName + " failed: " + e.getMessage(), e);
		}
		return lRows;
	}

	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		Map<String, List<Object>> lColumns = new LinkedHashMap<>();
		for (Map<String, Object> lRow : executeAsValueList()) {
			for (Map.Entry<String, Object> lValue : lRow.entrySet()) {
				lColumns.computeIfAbsent(lValue.getKey(), k -> new ArrayList<>()).add(lValue.getValue());
			}
		}
		return lColumns;
	}

	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
	}

	@Override
	public void setParameter(String pName, List<Object> pValue) {
	}

	@Override
	public Operator getOperator(String pName) {
		return null;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean supportsResultset() {
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public void setProperties(Properties pProperties) {
	}

	@Override
	public void setDataset(Dataset pDataset) {
	}

	@Override
	public String getDescription() {
		return iName;
	}
}
