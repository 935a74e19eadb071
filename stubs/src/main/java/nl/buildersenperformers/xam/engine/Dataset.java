package nl.buildersenperformers.xam.engine;

import java.util.List;

import nl.knowledgeplaza.util.Properties;

/**
 * Stand-in for the host engine's dataset interface: a named set of operations.
 */
public interface Dataset {

	Operation getCreate() throws OperationException;

	Operation getRead() throws OperationException;

	Operation getUpdate() throws OperationException;

	Operation getDelete() throws OperationException;

	Operation getList() throws OperationException;

	List<String> listOperations();

	Operation getOperation(String pOperation) throws OperationException;

	void setProperties(Properties pProperties);

	String getDescription();

	String getDocumentation();
}
