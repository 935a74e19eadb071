package nl.buildersenperformers.xam.engine.logging;

/**
 * Stand-in for the host engine's process log: hands out a ProcessLogger per class.
 */
public class ProcessLogManager {

	public static ProcessLogger getLogger(Class<?> pClass) {
		return new ProcessLogger(pClass);
	}
}
