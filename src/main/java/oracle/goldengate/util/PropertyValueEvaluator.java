/*
 * Implementations map a property key and its raw value to an evaluated value of any type.
 */
package oracle.goldengate.util;

public interface PropertyValueEvaluator {

	Object evaluateAndGetValue(String propKey, Object propValue);
	
}
