package nl.buildersenperformers.xam.engine.dataset.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;

/**
 * Stand-in for the host engine's typed list: runs an operation and maps each row onto a new T,
 * filling the fields whose @Column name is a column of the result. Create it as an anonymous
 * subclass, new ListGeneric&lt;T&gt;(op) {}, so that T can be read at runtime.
 */
public class ListGeneric<T> {

	private Operation iOperation;

	public ListGeneric(Operation pOperation) {
		iOperation = pOperation;
	}

	@SuppressWarnings("unchecked")
	public List<T> execute() throws OperationException {
		Class<T> lType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		List<T> lList = new ArrayList<>();
		ResultSet lRs = iOperation.executeAsResultset();
		if (lRs == null) {
			return lList;
		}
		try {
			ResultSetMetaData lMeta = lRs.getMetaData();
			Map<String, Integer> lColumns = new HashMap<>();
			for (int i = 1; i <= lMeta.getColumnCount(); i++) {
				lColumns.put(lMeta.getColumnLabel(i).toLowerCase(), i);
			}
			while (lRs.next()) {
				T lRow = lType.getDeclaredConstructor().newInstance();
				for (Class<?> c = lType; c != null; c = c.getSuperclass()) {
					for (Field lField : c.getDeclaredFields()) {
						Column lColumn = lField.getAnnotation(Column.class);
						Integer lIdx = lColumn == null ? null : lColumns.get(lColumn.name().toLowerCase());
						if (lIdx != null) {
							lField.setAccessible(true);
							lField.set(lRow, value(lRs, lIdx, lField.getType()));
						}
					}
				}
				lList.add(lRow);
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new OperationException("Could not map rows onto " + lType.getName(), e);
		}
		return lList;
	}

	private Object value(ResultSet pRs, int pIdx, Class<?> pType) throws SQLException {
		if (pType == int.class || pType == Integer.class) {
			return pRs.getInt(pIdx);
		} else if (pType == boolean.class || pType == Boolean.class) {
			return pRs.getBoolean(pIdx);
		} else if (pType == String.class) {
			return pRs.getString(pIdx);
		}
		return pRs.getObject(pIdx);
	}
}
