package nl.buildersenperformers.xam.cron;

import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.XamEngine;

/**
 * Stand-in for the host's scheduler, which starts the jobs. Usage:
 * XamCron &lt;dataset&gt; &lt;operation&gt; [name=value ...] runs the operation with the given
 * String parameters through executeAsValueList and prints its rows; XamCron &lt;dataset&gt;
 * prints the dataset's description, documentation and operations.
 */
public class XamCron {

	public static void main(String[] pArgs) throws Exception {
		if (pArgs.length == 0) {
			System.err.println("Usage: XamCron <dataset> [<operation> [name=value ...]]");
			System.exit(2);
		}
		Dataset lDataset = new XamEngine().getDataset(pArgs[0]);
		if (lDataset == null) {
			System.err.println("Unknown dataset: " + pArgs[0]);
			System.exit(1);
		}
		if (pArgs.length == 1) {
			System.out.println(pArgs[0] + ": " + lDataset.getDescription());
			if (lDataset.getDocumentation() != null) {
				System.out.println(lDataset.getDocumentation());
			}
			System.out.println("Operations: " + String.join(", ", lDataset.listOperations()));
			return;
		}
		Operation lOperation = lDataset.getOperation(pArgs[1]);
		if (lOperation == null) {
			System.err.println("Unknown operation: " + pArgs[0] + " " + pArgs[1]);
			System.exit(1);
		}
		for (int i = 2; i < pArgs.length; i++) {
			int lIdx = pArgs[i].indexOf('=');
			if (lIdx < 1) {
				System.err.println("Parameter is not name=value: " + pArgs[i]);
				System.exit(2);
			}
			lOperation.setParameter(pArgs[i].substring(0, lIdx), pArgs[i].substring(lIdx + 1));
		}
		List<Map<String, Object>> lRows = lOperation.executeAsValueList();
		if (lRows == null || lRows.isEmpty()) {
			System.out.println(pArgs[0] + " " + pArgs[1] + ": no rows");
		} else {
			System.out.println(pArgs[0] + " " + pArgs[1] + ": " + lRows.size() + " rows");
			for (Map<String, Object> lRow : lRows) {
				System.out.println(lRow);
			}
		}
	}
}
