package nl.buildersenperformers.xam.engine;

/**
 * Stand-in for the host engine's operator type. The jobs only name it as a return type.
 */
public interface Operator {
}
