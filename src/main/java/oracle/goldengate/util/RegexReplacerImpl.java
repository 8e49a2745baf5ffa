package oracle.goldengate.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The plain {@link RegexReplacer}: the rules are kept in the order they are added, each pattern
 * is compiled once, and they are applied in turn with replaceAll.
 */
public class RegexReplacerImpl implements RegexReplacer {

	/**
	 * Each pattern sits at the same index as its replacement in the list below; both lists only
	 * grow, together.
	 */
	private final List<Pattern> regexes = new ArrayList<Pattern>();
	private final List<String> replacements = new ArrayList<String>();

	@Override
	public void addRegexAndReplacement(String oneRegex, String oneReplacementString) {
		regexes.add(Pattern.compile(oneRegex));
		replacements.add(oneReplacementString);
	}

	@Override
	public String executeRegexReplacementString(String aString) {
		String result = aString;
		for (int i = 0; i < regexes.size(); i++) {
			// Each rule works on the output of the previous one, so the order rules were added in
			// changes the result.
			result = regexes.get(i).matcher(result).replaceAll(replacements.get(i));
		}
		return result;
	}
}
