package nl.ppmoost.ventureplan2.servlets;

import java.util.Map;

import nl.buildersenperformers.xam.engine.OperationException;

/**
 * Stand-in for the web application's task runner, which renders a task's document.
 */
public class TaskServlet {

	public void execute(int pTaskId, Map<String, String> pParams, String pSession) throws OperationException {
	}
}
