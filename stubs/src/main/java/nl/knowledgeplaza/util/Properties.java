package nl.knowledgeplaza.util;

/**
 * Stand-in for the utility library's properties: the dataset properties that the engine hands to a
 * Java dataset.
 */
public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;
}
