package oracle.goldengate.util;

public class SchemaRegexReplacer extends ContentRegexReplacer {

	public SchemaRegexReplacer(
			RegexReplacer impl) {
		super(impl);
	}
	// Applies the replacement to each dot-separated part of the name and joins them again.
	public String executeRegexReplacementTableName(String tableName) {
		// Input "a.b" yields the replaced "a" and "b" joined with '.'; surrounding whitespace is
		// trimmed first.
		String rtnString="";
		// split drops trailing empty parts, so "a.b." becomes two parts and the trailing dot is
		// lost.
		String[] parts = tableName.trim().split("\\.");
		for (int i=0; i<parts.length; i++) {
			parts[i] = executeRegexReplacementString(parts[i]);
		}
		for (int i=0; i<parts.length; i++) {
			if (i>0) {
				rtnString += ".";
			}
			rtnString += parts[i];
		}
		return rtnString;
	}

}
