package nl.buildersenperformers.xam.engine.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host engine's statement with :name parameters. Each :name becomes a JDBC
 * placeholder; "::" casts and text inside quotes are left alone.
 */
public class NamedParameterStatement {

	private PreparedStatement iStatement;
	private Map<String, List<Integer>> iIndexes = new LinkedHashMap<>();

	public NamedParameterStatement(Connection pConn, String pSql) throws SQLException {
		iStatement = pConn.prepareStatement(parse(pSql));
	}

	private String parse(String pSql) {
		StringBuilder lSql = new StringBuilder(pSql.length());
		char lQuote = 0;
		int lIndex = 1;
		for (int i = 0; i < pSql.length(); i++) {
			char c = pSql.charAt(i);
			if (lQuote != 0) {
				if (c == lQuote) {
					lQuote = 0;
				}
			} else if (c == '\'' || c == '"') {
				lQuote = c;
			} else if (c == ':' && i + 1 < pSql.length() && pSql.charAt(i + 1) == ':') {
				lSql.append("::");
				i++;
				continue;
			} else if (c == ':' && i + 1 < pSql.length() && Character.isJavaIdentifierStart(pSql.charAt(i + 1))) {
				int j = i + 1;
				while (j < pSql.length() && Character.isJavaIdentifierPart(pSql.charAt(j))) {
					j++;
				}
				iIndexes.computeIfAbsent(pSql.substring(i + 1, j), k -> new ArrayList<>()).add(lIndex++);
				lSql.append('?');
				i = j - 1;
				continue;
			}
			lSql.append(c);
		}
		return lSql.toString();
	}

	/** The parameter names in the order of their first use. */
	public List<String> getParameterNames() {
		return new ArrayList<>(iIndexes.keySet());
	}

	public void setObject(String pName, Object pValue) throws SQLException {
		for (int lIdx : indexes(pName)) {
			iStatement.setObject(lIdx, pValue);
		}
	}

	public void setInt(String pName, int pValue) throws SQLException {
		for (int lIdx : indexes(pName)) {
			iStatement.setInt(lIdx, pValue);
		}
	}

	private List<Integer> indexes(String pName) throws SQLException {
		List<Integer> lIndexes = iIndexes.get(pName);
		if (lIndexes == null) {
			throw new SQLException("Parameter not found: " + pName);
		}
		return lIndexes;
	}

	public PreparedStatement getStatement() {
		return iStatement;
	}

	public ResultSet executeQuery() throws SQLException {
		return iStatement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return iStatement.executeUpdate();
	}

	public boolean execute() throws SQLException {
		return iStatement.execute();
	}

	@Override
	public String toString() {
		return iStatement.toString();
	}
}
