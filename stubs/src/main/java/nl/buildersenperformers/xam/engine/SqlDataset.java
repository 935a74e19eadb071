package nl.buildersenperformers.xam.engine;

import java.util.ArrayList;
import java.util.List;

import nl.knowledgeplaza.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host engine's SQL dataset: each operation element of its definition is a named
 * SQL statement with :name parameters. getRead is the operation Read.
 */
public class SqlDataset implements Dataset {

	private Element iDefinition;

	public SqlDataset(Element pDefinition) {
		iDefinition = pDefinition;
	}

	private NodeList operations() {
		return iDefinition.getElementsByTagName("operation");
	}

	@Override
	public Operation getOperation(String pOperation) throws OperationException {
		for (int i = 0; i < operations().getLength(); i++) {
			Element lOp = (Element) operations().item(i);
			if (lOp.getAttribute("name").equals(pOperation)) {
				return new SqlOperation(iDefinition.getAttribute("name") + "." + pOperation, lOp.getTextContent().trim());
			}
		}
		return null;
	}

	@Override
	public List<String> listOperations() {
		List<String> lRetVal = new ArrayList<>();
		for (int i = 0; i < operations().getLength(); i++) {
			lRetVal.add(((Element) operations().item(i)).getAttribute("name"));
		}
		return lRetVal;
	}

	@Override
	public Operation getCreate() throws OperationException {
		return getOperation("Create");
	}

	@Override
	public Operation getRead() throws OperationException {
		return getOperation("Read");
	}

	@Override
	public Operation getUpdate() throws OperationException {
		return getOperation("Update");
	}

	@Override
	public Operation getDelete() throws OperationException {
		return getOperation("Delete");
	}

	@Override
	public Operation getList() throws OperationException {
		return getOperation("List");
	}

	@Override
	public void setProperties(Properties pProperties) {
	}

	@Override
	public String getDescription() {
		return iDefinition.getAttribute("description");
	}

	@Override
	public String getDocumentation() {
		return null;
	}
}
