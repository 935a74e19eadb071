package nl.buildersenperformers.xam.engine.logging;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host engine's process logger: writes the start and complete lines of a step,
 * with its level, through log4j.
 */
public class ProcessLogger {

	private Logger iLogger;

	public ProcessLogger(Class<?> pClass) {
		iLogger = Logger.getLogger("process." + pClass.getName());
	}

	public void start(String pStep) {
		start(pStep, 1);
	}

	public void start(String pStep, int pLevel) {
		iLogger.info("start [" + pLevel + "] " + pStep);
	}

	public void complete(String pStep) {
		complete(pStep, 1);
	}

	public void complete(String pStep, int pLevel) {
		iLogger.info("complete [" + pLevel + "] " + pStep);
	}
}
