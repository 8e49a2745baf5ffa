/*
 * Declares registering a regex with its replacement and applying replacements.
 */
package oracle.goldengate.util;

public interface RegexReplacer {

	public void addRegexAndReplacement(String oneRegex, String oneReplacementString);
	public String executeRegexReplacementString(String aString);
	
}
