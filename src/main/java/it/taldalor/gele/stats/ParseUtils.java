/*
 * Declares an empty class with no fields or methods.
 */
package it.taldalor.gele.stats;

public class ParseUtils {
}
