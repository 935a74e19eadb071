package nl.ppmoost.ventureplan2.servlets;

import java.util.Map;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Stand-in for the web application's task runner, a renderer that is not rebuilt here: it refuses
 * a task without a session and logs the task that it runs, but renders nothing.
 */
public class TaskServlet {

	private static Logger log4j = Log4jUtil.createLogger();

	public void execute(int pTaskId, Map<String, String> pParams, String pSession) throws OperationException {
		if (pSession == null || pSession.isEmpty()) {
			throw new OperationException("Task " + pTaskId + " refused: no session");
		}
		log4j.info("Ran task " + pTaskId + " (stand-in: nothing rendered)");
	}
}
