/*
 * Static helpers that turn configuration text into typed values and turn values back into text.
 * They cover delimited lists, "key(value, ...)" mapping strings, camel-case identifiers, size and
 * time strings, elapsed-time reports and base64. The class has no instances and no mutable state.
 * The only shared settings are the two base64 flags, which are read from system properties once
 * when the class loads and logged at debug level by the static initializer. stringToMap and
 * castToInt reject bad input with ConfigException. The camel-case converters take a bit mask of
 * the LOWER_FIRST, REPLACE_BADCHAR, OMIT_BADCHAR and NORMALIZE flags, then apply optional var-arg
 * options in order.
 */
package oracle.goldengate.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class Convert {

	private static final Logger logger = LoggerFactory.getLogger(Convert.class);
	
	/**
	 * Logged when the bit mask sets both OMIT_BADCHAR and REPLACE_BADCHAR; OMIT_BADCHAR wins
	 * because it is checked last.
	 */
	private static final String MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE =
			"Convert to CamelCase: options OMIT_BADCHAR and REPLACE_BADCHAR are mutually exclusive. Ignoring REPLACE_BADCHAR, using OMIT_BADCHAR.";
	
	/**
	 * Logged when a String var-arg supplies a replacement character while replacement is off; %s
	 * receives that character.
	 */
	private static final String MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE_1s =
			"Convert to CamelCase: options OMIT_BADCHAR and REPLACE_BADCHAR are mutually exclusive."+
			" Ignoring REPLACE_BADCHAR=\"%s\", using OMIT_BADCHAR.";

	/**
	 * Formatted with the rejected mapping string, both when the whole string fails the syntax
	 * check and when a single token splits into too many parts.
	 */
	private static final String MSG_UNABLE_TO_PARSE_MAPPING_STRING_1s = 
			"Unable to parse mapping string, \"%s\".  "+
			"Expected syntax: \"key(value, value, ...), key(...), ...\".";

	private static final String MSG_UNABLE_TO_SORT_ELEMENTS_NOT_COMPARABLE_1s =
			"Unable to sort elements of the list; the elememts are not comparable. Element type: %s";
	
	
	/**
	 * Read once at class initialization. "sun" in any case in the oracle.goldengate.base64
	 * property selects the JDK MIME encoder in base64encode. Any other value, or no property,
	 * selects commons-codec. Setting the property later has no effect.
	 */
	public static final boolean useSunEncoder = System.getProperty("oracle.goldengate.base64", "default").equalsIgnoreCase("sun");
	/**
	 * Consulted only when the commons-codec encoder is in use: "true" in any case makes it wrap
	 * output into lines, and anything else gives one unbroken line.
	 */
	public static final boolean useChunkedEncoder = System.getProperty("oracle.goldengate.base64.chunk", "false").equalsIgnoreCase("true");
	/**
	 * CR LF pair handed to the non-wrapping commons-codec encoder as its line separator.
	 */
	protected static final byte[] CHUNK_SEPARATOR = {(byte) '\r',
		(byte) '\n',};

	/**
	 * The flags are distinct single bits, so they combine with | in the options argument of
	 * toCamelCase, e.g. LOWER_FIRST | NORMALIZE = 9.
	 */
	public static final int LOWER_FIRST = 1;
	public static final int REPLACE_BADCHAR = 2;
	public static final int OMIT_BADCHAR = 4;
	public static final int NORMALIZE = 8;

	static {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder()
				.append("Using base64 encoder:  ")
				.append(useSunEncoder ? java.util.Base64.class.getName() : Base64.class.getName())
				.append(" [chunk output? ")
				.append(useChunkedEncoder)
				.append("]")
				.toString());
		}
	}
	
	/**
	 * All members are static; the private constructor prevents instances.
	 */
	private Convert(){}
	
	/**
	 * Narrows a long to an int and throws ConfigException when val is above valid_max or outside
	 * the int range. msg_1d_2d, if given, is a format that takes the long value as %1$d and the
	 * violated limit as %2$d; null selects the default text. Example: castToInt(150, 100, null)
	 * throws "Given value (150) exceeds the maximum allowable value (100)."
	 */
	public static int castToInt(long val, int valid_max, String msg_1d_2d) {
		int exceededMax = 0;
		boolean doThrow = false;
		// valid_max is checked first, so a value above both it and Integer.MAX_VALUE reports
		// valid_max as the limit.
		if (val > valid_max) {
			exceededMax = valid_max;
			doThrow = true;
		} else if (val > Integer.MAX_VALUE) {
			exceededMax = Integer.MAX_VALUE;
			doThrow = true;
		} else if (val < Integer.MIN_VALUE) {
			exceededMax = Integer.MIN_VALUE;
			doThrow = true;
		}
		
		
		if (doThrow) {
			String rawMsg = (msg_1d_2d != null ? msg_1d_2d : "Given value (%1$d) exceeds the maximum allowable value (%2$d).");
			String fmtMsg = String.format(rawMsg, val, exceededMax);
			throw new ConfigException(fmtMsg);
		}
		
		return (int)val;
	}
	
	/**
	 * Shortens str for logs. A string longer than maxLen keeps its first 80% of maxLen characters
	 * plus enough of its last characters to reach maxLen, joined by "[...]". Example: length 20
	 * with maxLen 10 gives headerSz 8 and tailSz 2, so the result is 8 + 5 + 2 = 15 characters;
	 * the marker does not count against maxLen.
	 */
	public static String getSummary(String str, int maxLen) {
		String summary;
		String header, trailer, delim;
		int msgLen = str.length();
		if (msgLen <= maxLen) {
			summary = str;
		} else {
			// The cast truncates toward zero: maxLen 7 gives 5 header and 2 tail characters.
			int headerSz = (int)(maxLen * 0.80);
			int tailSz = maxLen - headerSz;
			header = str.substring(0, headerSz);
			delim = "[...]";
			trailer = str.substring(msgLen - tailSz);
			summary = header + delim + trailer;
		}
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder()
				.append("Message summary(").append(maxLen).append("): ")
				.append("length=").append(msgLen)
				.append(", summary=").append(summary)
				.toString());
		}
		return summary;
	}
	/**
	 * Joins the elements' toString values with ", ". The separator starts empty so none comes
	 * before the first element, and an empty array gives "".
	 */
	public static String arrayToString(Object[] args) {
		String ret = "";
		String sep = "";
		for (Object str : args) {
			ret += sep + str.toString();
			sep = ", ";
		}
		return ret;
	}

	public static String listToString(Collection<?> args) {
		return listToString(args, ", ");
	}
	
	/**
	 * Same joining as arrayToString but with a caller-chosen separator, in the collection's
	 * iteration order.
	 */
	public static String listToString(Collection<?> args, String separator) {
	
		String ret = "";
		String sep = "";
		for (Object str : args) {
			ret += sep + str.toString();
			sep = separator;
		}
		return ret;
	}

	/**
	 * Splits on the regular expression regExpDelim, trims each piece and drops empty ones, so "a,
	 * b;;c" with "[,;]" gives [a, b, c]. A null string yields an empty list rather than an
	 * exception.
	 */
	public static ArrayList<String> stringToArray(String strList, String regExpDelim) {
		ArrayList<String> list = new ArrayList<String>();
		if (strList != null) {
		
			String[] values = strList.split(regExpDelim);
			for (int i = 0; i < values.length; i++) {
				String s = values[i].trim();
				if (s.length() > 0) {
					list.add(s);
				}
			}
			return list;
		}
		return list;
	}
	
	public static ArrayList<String> stringToArray(String strList) {
		// Commas and semicolons both act as separators.
		String regExpDelim = "[,;]";
		return stringToArray(strList, regExpDelim);
	}
	
	/**
	 * Convenience form that builds both keys and values through Util.StringFactory instances; the
	 * four-argument stringToMap holds the parsing rules.
	 */
	public static Map stringToMap(String mapStr, Map map) {
		return stringToMap(mapStr, map, 
				Util.StringFactory.getInstance(), 
				Util.StringFactory.getInstance());
	}
	
	public static String mapToString(Map<?, ?> map) {
		return mapToString(map, ", ");
	}
	/**
	 * Renders each entry as key=value in the map's iteration order, joined by separator; an empty
	 * map gives "".
	 */
	public static String mapToString(Map<?, ?> map, String separator) {
	
		String ret = "";
		String sep = "";
		for (Map.Entry<?, ?> e : map.entrySet()) {
			ret += sep + e.getKey() + "=" + e.getValue();
			sep = separator;
		}
		return ret;
	}
	
	/**
	 * Parses "key(v1, v2, ...), key(...)" into map, adding each key's values to a TreeSet stored
	 * under that key. The whole string is first checked against the grammar. It is then cut at
	 * each ')', and each piece is cut at '(' to get the key text and its value list. The factories
	 * build keys and values from that text after all spaces, commas and semicolons are removed.
	 * Example: with factories that produce Strings, "a(2,1), b(3)" yields a -> [1, 2] and b ->
	 * [3]. Returns the map it was given.
	 */
	public static <K, V> Map stringToMap(String mapStr, Map map, Util.Factory<K> keyClass, Util.Factory<V> valueClass) {
		// Key text is one or more characters other than parentheses, so a leading space or comma,
		// as in ", b", is allowed.
		String tab = "[^()]+";
		// The values, commas included: a repeat of comma groups inside would only give the
		// matcher more ways to backtrack through on a malformed string.
		String col = "[^()]*";
		String re = tab +"\\("+ col +"\\)";
		// One group, then any number of further groups, each preceded by a comma. matches()
		// requires the whole string to fit, so text after the last ')', even a lone comma, is
		// rejected.
		re = re + "(," + re + ")*";
		Pattern pattern = Pattern.compile(re);
		Matcher matcher = pattern.matcher(mapStr);
		boolean matchFound = matcher.matches();
		if (!matchFound) {
			String errMsg = String.format(MSG_UNABLE_TO_PARSE_MAPPING_STRING_1s, mapStr);
			logger.warn(errMsg);
			throw new ConfigException(errMsg);
		}
		
		// String.split drops trailing empty strings, so the text after the final ')' adds no
		// token: "a(1),b(2)" gives "a(1" and ",b(2".
		String[] tkns = mapStr.split("\\)");
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder()
			.append("tokenize: rexexp=").append(re)
			.append(", String=\"").append(mapStr).append("\"")
			.toString());
		}
	
		for (String tkn: tkns) {
			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder()
					.append("token: \"").append(tkn).append("\", ").toString());
			}
			String[] entry = tkn.split("\\(");
			// Leftover separators from the previous group, such as the leading "," of ",b", are
			// stripped here along with all spaces, so "my key" becomes "mykey".
			String ctorArg = entry[0].replaceAll("[;, ]", "");
			K key = keyClass.create(ctorArg, String.class);

			// Existing entries must already be SortedSets. Because they are reused, a key repeated
			// in the string, or already present in map, accumulates values, and duplicate values
			// collapse.
			SortedSet<V> list = (SortedSet<V>) map.get(key);
			
			if (list == null) {
				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder("creating a new list for key ")
					.append(key)
					.toString());
				}
				// TreeSet orders values by their natural ordering, which is why values that are
				// not Comparable are refused below.
				list = new TreeSet<V>();
				map.put(key, list);
			}
				if (logger.isTraceEnabled()) {
					logger
						.trace(new StringBuilder()
								.append("mapEntry(len=")
								.append(entry.length)
								.append("): \"")
								.append(key)
								.append("\" => adding values. ")
								.append("Existing list: ")
								.append(listToString(list)).toString());
				}
			// A group with empty parentheses, e.g. the token "a(", splits to one element because
			// the empty text after '(' is dropped, so the key is registered with an empty set.
			if (entry.length == 1 || entry.length == 2) {
				if (entry.length == 2) {
					// Values are separated by commas or semicolons; the text between two adjacent
					// separators still reaches the factory, as an empty string.
					String[] cEntry = entry[1].split("[;,]");
					for (String val : cEntry) {
						String valCtorArg = val.replaceAll("[;, ]", "");
						V value = valueClass.create(valCtorArg, String.class);
						// A null value also fails this test and is reported as "(null)".
						if (value instanceof Comparable) {
							boolean b = list.add(value);
							if (logger.isTraceEnabled()) {
								logger.trace(String.format(" key='%s', value='%s' (added? %s) new list: %s", key, value, b, listToString(list)));
							}
						} else {
							String msg = String.format(MSG_UNABLE_TO_SORT_ELEMENTS_NOT_COMPARABLE_1s, value == null ? "(null)" : value.getClass().getName());
							logger.warn(msg);
							throw new ConfigException(msg);
						}
						
						
					}
				}

			} else {
				String errMsg = String.format(MSG_UNABLE_TO_PARSE_MAPPING_STRING_1s, mapStr);
				logger.warn(errMsg);
				throw new ConfigException(errMsg);
			}
			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder(" values for key='")
				.append(key)
				.append("', length=")
				.append(list.size()).toString());
			}
		}
		return map;
	}    
	
	
	/**
	 * Convert to camelcase
	 * 
	 * @param s the string to convert
	 * @return a string where two or more adjacent upper-case letters are considered an acronym and processed accordingly.
	 * Each word is separated by punctuation or whitespace, and words, acronyms, and numbers are pasted together into a single token.
	 */
	public static String toCamelCase(String s) {
		
		// Defaults to OMIT_BADCHAR with no other options, so the first word is capitalized and the
		// case of every other letter is kept.
		return toCamelCase(s, OMIT_BADCHAR); 
		
	}
	
	/**
	 * Formats the first max entries of arr as "[a, b, ...]"; max 0 gives "[]".
	 */
	private static String toString(int[] arr, int max) {
		String ret = null;
		for (int i = 0; i < max; i++) {
			if (ret == null) {
				ret = new StringBuilder()
					.append("[").append(Integer.toString(arr[i]))
					.toString();
			} else {
				ret = new StringBuilder()
					.append(ret).append(", ").append(Integer.toString(arr[i]))
					.toString();
			}
		}
		return ret == null ? "[]" : ret + "]";

	}
	
	/**
	 * Builds an identifier from s. It splits at every ASCII punctuation or whitespace character,
	 * splits each word again at internal case changes, and concatenates the pieces with each first
	 * letter upper-cased. Example: "XMLParser my_table" gives the pieces XML, Parser, my, table
	 * and the result "XMLParserMyTable"; NORMALIZE gives "XmlParserMyTable" and LOWER_FIRST gives
	 * "xmlParserMyTable". Returns null when s has no word characters, e.g. "" or "--".
	 */
	public static String toCamelCase(String s, int options, Object ... moreOptions) {
		
		boolean lowerFirst 		= false;
		boolean replaceBadChar 	= false;
		boolean normalize 		= false;
		
		char replaceChar = '_';
		
		if ((options & LOWER_FIRST) > 0) {
			lowerFirst = true;
			if (logger.isTraceEnabled()) {
				logger.trace("setting lowerFirst=true, using bitwise option");
			}
		}
		if ((options & NORMALIZE) > 0) {
			normalize = true;
			if (logger.isTraceEnabled()) {
				logger.trace("setting normalize=true, using bitwise option");
			}
		}
		if ((options & REPLACE_BADCHAR) > 0) {
			replaceBadChar = true;
			if (logger.isTraceEnabled()) {
				logger.trace("setting replaceBadChar=true, using bitwise option");
			}
		}
		// Evaluated after REPLACE_BADCHAR, so setting both bits leaves replacement off and logs
		// the warning.
		if ((options & OMIT_BADCHAR) > 0) {
			if (replaceBadChar) {
				logger.warn(MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE);
			}
			replaceBadChar = false;
			if (logger.isTraceEnabled()) {
				logger.trace("setting replaceBadChar=true, using bitwise option");
			}
		}
		// check the var-arg options
		for (Object o : moreOptions) {
			// Var-args are applied after the bit mask and in order, so a later option overrides an
			// earlier one. An Integer must equal a single flag; a combined value such as 3 matches
			// no case and is ignored.
			if (o instanceof Integer) {
				Integer option = (Integer)o;
				switch (option){
				case LOWER_FIRST: {
					lowerFirst = true; 
					if (logger.isTraceEnabled()) {
						logger.trace("setting lowerFirst=true, using var-arg option");
					}
					break;
					}
				case NORMALIZE: {
                    normalize = true; 
                    if (logger.isTraceEnabled()) {
                        logger.trace("setting normalize=true), using var-arg option");
                    }
                    break;
				}
				case REPLACE_BADCHAR: { 
					replaceBadChar = true;
					if (logger.isTraceEnabled()) {
						logger.trace("setting replaceBadChar=true, using var-arg option");
					}					
					break;
					}
				case OMIT_BADCHAR: { 
					replaceBadChar = false;
					if (logger.isTraceEnabled()) {
						logger.trace("setting omitChar (replaceBadChar=false), using var-arg option");
					}
					break;
				}
				}
			} else if (o instanceof String) {
				// alternative replacement character(s)
				replaceChar = ((String)o).charAt(0);
				// Checked when the String is reached, so whether the warning appears depends on
				// REPLACE_BADCHAR having been set by the mask or by an earlier var-arg.
				if (!replaceBadChar) {
					logger.warn(String.format(MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE_1s, replaceChar));
				}
			}
		}

		// \p{Punct} and \p{Space} are Java's ASCII POSIX classes; adjacent separators produce
		// empty strings, which the loop below skips.
		String[] words = s.split("[\\p{Punct}\\p{Space}]"); // split is a regexp; need double escapes 
		ArrayList<String> wordList = new ArrayList<String>();
		int wordCount = 0;
		
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder()
				.append("string='").append(s).append("'")
				.toString());
		}
		
		
		for (String w: words) {
			if (w.length() == 0) {
				logger.trace("skipping zero-length 'word'...");
				continue;
				
			}
			wordCount++;
			int maxSubWords = 0;
			// Holds the start index of each sub-word after the first; at most length - 2 starts
			// are recorded, so the array cannot overflow.
			int[] wordOffsets = new int[w.length()];
			char[] chrArray = w.toCharArray(); 			// easy access

			boolean nextCharLower = false;
			boolean prevCharLower = false;
			
			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder()
					.append("   word[").append(wordCount).append("]='").append(w).append("'")
					.toString());
			}

			// Only indices 1 to length - 2 are examined, so words shorter than three characters
			// are never split and neither the first nor the last character can start a sub-word. A
			// boundary at k needs an upper-case letter that is followed by a lower-case one or
			// comes after a non-upper-case character. At k = 1 only the following character
			// counts, because prevCharLower starts false. Example: in "XMLParser" only k = 3 ('P'
			// before 'a') qualifies, giving "XML" and "Parser".
			for (int k = 1; k < chrArray.length - 1; k ++) {   // depend on having at least three characters
				boolean charUpper = Character.isUpperCase(chrArray[k]);
				
				char nextChar = (k == chrArray.length - 1 ? '-' : chrArray[k + 1]);
				nextCharLower = (k == chrArray.length - 1) ? false : Character.isLowerCase(nextChar);

				// an upper-case letter starts a new sub-word when it is followed by a lower-case
				// letter or preceded by a character that is not upper-case

				if (charUpper && (nextCharLower || prevCharLower)) {
					// record the start of the new sub-word
					wordOffsets[maxSubWords] = k;
					maxSubWords++;
				} 
				// Digits and other non-letters count as "lower" for the next step, so "v2Table"
				// splits into "v2" and "Table".
				prevCharLower = ! charUpper;
			}
			int begin = 0;
			int end = 0;
			String tmp = "";
			// Runs maxSubWords + 1 times. Each pass takes the text from the previous boundary to
			// the next one, and the last pass runs to the end of the word.
			for (int k = 0; k <= maxSubWords; k++) {
				end = (k == maxSubWords) ? chrArray.length : wordOffsets[k];
				tmp = w.substring(begin,  end);
				
				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder()
						.append("  [").append(k)
						.append("] {").append(begin).append(", ").append(end).append("}")
						.append("=> ").append(tmp).toString());
				}		
				wordList.add(tmp);
				
				begin = end;
			}
		}
		
		// Stays null until the first non-empty piece, which is the only piece LOWER_FIRST affects;
		// if no piece is added, the method returns null.
		String ret = null;  // first iteration is special
		for (String x : wordList) {
			if (x.length() == 0 ) {
				logger.trace("in list, skipping");
				continue;
			}
			// LOWER_FIRST lower-cases the whole first piece, so NORMALIZE adds nothing to it.
			if (ret == null) {
				// this is the first one, sort of. Special case.
				if (lowerFirst) {
					// make sure the first word is all lower case
					ret = x.toLowerCase();  
				} else {
					// make sure the first word is capitalized
					if (normalize) {
						// NORMALIZE lower-cases everything after the first letter, turning an
						// acronym piece like "XML" into "Xml".
						ret = x.substring(0,1).toUpperCase() + x.substring(1).toLowerCase();
					} else {
						ret = x.substring(0,1).toUpperCase() + x.substring(1);
					}	
				}
			} else {
				if (normalize) {
					// this is NOT the first one
					ret += x.substring(0, 1).toUpperCase() + x.substring(1).toLowerCase();
				} else {
					// this is NOT the first one
					ret += x.substring(0, 1).toUpperCase() + x.substring(1);
				}
			}
		}


		return ret;

	}
		
	/**
	 * Simpler variant that does not split words at case changes. Each word keeps its letters, and
	 * only its first character changes: it is upper-cased, or lower-cased for the first non-empty
	 * word under LOWER_FIRST. With NORMALIZE, an upper-case letter that follows an upper-case
	 * letter in the input is lower-cased, so "XML parser" gives "XmlParser" (or "XMLParser"
	 * without it). Input with no word characters gives "" rather than null.
	 */
	static String toCamelCase2(String s, int options, Object ... moreOptions) {
		
		boolean lowerFirst = false;
		boolean replaceBadChar = false;
		boolean normalize = false;
		char replaceChar = '_';
		
		if ((options & LOWER_FIRST) > 0) {
			lowerFirst = true;
			logger.trace("setting lowerFirst=true, using bitwise option");
		}
		if ((options & NORMALIZE) > 0) {
			normalize = true;
			logger.trace("setting normalize=true, using bitwise option");
		}
		if ((options & REPLACE_BADCHAR) > 0) {
			replaceBadChar = true;
			logger.trace("setting replaceBadChar=true, using bitwise option");
		}
		if ((options & OMIT_BADCHAR) > 0) {
			if (replaceBadChar) {
				logger.warn(MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE);
			}
			replaceBadChar = false;
			logger.trace("setting replaceBadChar=true, using bitwise option");
		}
		// check the var-arg options
		for (Object o : moreOptions) {
			if (o instanceof Integer) {
				Integer option = (Integer)o;
				switch (option){
				case LOWER_FIRST: {
					lowerFirst = true; 
					logger.trace("setting lowerFirst=true, using var-arg option");
					break;
					}
				case NORMALIZE: {
				    normalize = true; 
				    logger.trace("setting normalize=true), using var-arg option");
				    break;
				}
				case REPLACE_BADCHAR: { 
					replaceBadChar = true;
					logger.trace("setting replaceBadChar=true, using var-arg option");
					break;
					}
				case OMIT_BADCHAR: { 
					replaceBadChar = false;
					logger.trace("setting omitChar (replaceBadChar=false), using var-arg option");
					break;
					}
				}
			} else if (o instanceof String) {
				// alternative replacement character(s)
				replaceChar = ((String)o).charAt(0);
				if (!replaceBadChar) {
					logger.warn(String.format(MSG_CAMELCASE_OPTIONS_OMIT_BADCHAR_AND_REPLACE_BADCHAR_MUTUALLY_EXCLUSIVE_1s, replaceChar));
				}
			}
		}

		
		String[] words = s.split("[\\p{Punct}\\p{Space}]");
		
		String ret = "";
		int wordNum = 0;
		
		for (int w = 0; w < words.length; w++) {
			boolean wordDone = false;
			boolean lastCharIsUpper = false;
			String tmpS = words[w];
			char[] word = tmpS.toCharArray();
			// Empty pieces from adjacent separators are not counted, so LOWER_FIRST applies to the
			// first real word.
			if (word.length > 0) {
				wordNum++;
			}
			for (int c = 0; (c < word.length) && !wordDone; c++) {
				char ch = word[c];
				boolean charIsUpper = Character.isUpperCase(ch);
				if (c == 0) {
					// first character -- uppercase, unless this is the first word and lowerFirst is set
					lastCharIsUpper = true;
					if ((wordNum == 1) && lowerFirst) 
						word[c] = Character.toLowerCase(ch);
					else
						word[c] = Character.toUpperCase(ch);
				} else if (normalize && lastCharIsUpper && charIsUpper){
					word[c] = Character.toLowerCase(ch);
				}
				// Tracks the input character's case rather than the rewritten one, so a run of
				// capitals is still detected after earlier letters in it were lowered.
				lastCharIsUpper = charIsUpper;
			}
			ret += new String(word);
		}	
		if (logger.isTraceEnabled()) {
			String test = arrayToString(words);
			logger.trace(new StringBuilder()
				.append("convert to camelcase: ").append(s).append(" => ").append(ret)
				.append(", tokens: ").append(test)
				.toString());
		}
		return ret;
	}
	
	/**
	 * Convert a file size string (a number followed by a size unit) to an equivalent number of bytes
	 * @param fileSizeStr the file size string
	 * @return  the equivalent number of bytes for number+scale given
	 * @throws ConfigException if the number format is bad
	 */
	public static long parseFileSize(String fileSizeStr)
			throws ConfigException {
		
		// Units.SIZE separates the number from the unit, and the unit then scales the number to
		// bytes.
		long num = Units.SIZE.getNumberPart(fileSizeStr);
		Units.SIZE unit = Units.SIZE.getUnitPart(fileSizeStr);
		return unit.toBytes(num);
	}
	
	/**
	 * Same split as parseFileSize but through Units.TIME, returning milliseconds.
	 */
	public static long parseTime(String timeStr)
			throws ConfigException {
		
		long num = Units.TIME.getNumberPart(timeStr);
		Units.TIME unit = Units.TIME.getUnitPart(timeStr);
		return unit.toMillis(num);
	}
	
	/**
	 * Like parseTime(String), except that defaultUnits is also passed to the unit lookup.
	 */
	public static long parseTime(String timeStr, Units.TIME defaultUnits)
			throws ConfigException {
		
		long num = Units.TIME.getNumberPart(timeStr);
		Units.TIME unit = Units.TIME.getUnitPart(timeStr, defaultUnits);
		return unit.toMillis(num);
	}
	
	/**
	 * Converts nanoseconds to whole milliseconds by truncating: 999_999 gives 0, 1_000_000 gives 1
	 * and 2_500_000 gives 2; negative input gives 0.
	 */
	public static final long toMillis(long nano) {
		return nano < 1_000_000 ?	// 10^^6 
			0 	: 					// 0 - <1 millis returns 0
			(nano == 1_000_000) ? 	// 10^^6
				1					// exactly one milli
				: nano / 1_000_000; // 10^^6 - anything else truncates.
	}
	
	/**
	 * Treats duration as milliseconds already elapsed by measuring it from time 0.
	 */
	public static String formatElapsedTime(long duration) {
	
		return formatElapsedTime(duration, 0);
	}
	
	/**
	 * Subtracts two nanosecond readings and formats the difference; sub-millisecond and negative
	 * differences show as 0 ms.
	 */
	public static String formatElapsedTimeNano(long laterTime, long beginTime) {
	
		//
		// note: this truncates to milliseconds
		//
		return formatElapsedTime(toMillis(laterTime - beginTime));
	}

	
	public static String formatElapsedTimeNano(long duration) {
	
		//
		// note: this truncates to milliseconds
		//
		return formatElapsedTime(toMillis(duration));
	}

	
	/**
	 * Formats laterTime - beginTime, in milliseconds and clamped at 0, as "[N day(s) ]H:MM:SS.mmm"
	 * followed by running totals. Example: 3_723_456 ms gives sec 3723, min 62 and hr 1, so the
	 * output is "1:02:03.456 [total = 3723 sec = 62 min = 1 hr ]". 500 ms gives "0:00:00.500
	 * [total = 500 ms ]".
	 */
	public static String formatElapsedTime(long laterTime, long beginTime) {
	
		long duration = Math.max(0, laterTime - beginTime);
		// Each larger unit is a whole count of the one below and stays 0 until that one passes its
		// limit, so hr is 0 below 60 minutes.
		long sec = duration > 999 ? duration / 1000 : 0;
		long min = sec > 59 ? sec / 60 : 0;
		long hr = min > 59 ? min / 60 : 0;
		long day = hr > 23 ? hr / 24 : 0;
		// Because sec is a whole number of seconds, this leaves the remaining 0 to 999
		// milliseconds.
		long millis = duration - (sec * 1000); 
		long mod_sec = sec > 0 ? sec % 60 : 0;
		long mod_min = min > 0 ? min % 60 : 0;
		long mod_hr = hr > 0 ? hr % 24 : 0;
		// Days appear only from 24 hours on, with "day" for exactly one. The hour field is the
		// remainder after whole days, so 25 hours prints "1 day 1:00:00.000".
		String timeStamp = 
				(day == 0 ? "" : (day == 1 ? day + " day " : day + " days "))
				+ String.format("%d:%02d:%02d.%03d", mod_hr, mod_min, mod_sec, millis); 
		timeStamp = timeStamp
			+ " [total " 
			+ ( sec == 0 ? ("= " + duration + " ms ") : "") 
			+ ( sec > 0 ? ("= " + sec + " sec ") : "") 
			+ ( min > 0 ? ("= " + min + " min ") : "") 
			+ ( hr > 0 ? ("= " + hr + " hr ") : "")
			+ "]";
		return timeStamp;
		
	}
	
	/**
	 * Encodes bytes as base64 text with the encoder chosen at class load. The JDK branch wraps
	 * lines at 76 characters with the platform line separator. The commons-codec branch wraps at
	 * 76 with CR LF when chunking is on and otherwise produces one line.
	 */
	public static String base64encode(byte[] b) {
		String base64_result;
	
		if (Convert.useSunEncoder) {
			base64_result = java.util.Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(b);
		} else {
			Base64 b64 = 
					(useChunkedEncoder ? new Base64(false) : 
						new Base64(0, CHUNK_SEPARATOR, false));
				
			byte[] tmpB = b64.encode(b);
			// Base64 output is ASCII, so decoding the bytes as UTF-8 yields the same characters.
			base64_result = org.apache.commons.codec.binary.StringUtils.newStringUtf8(tmpB);
		}
		return base64_result;
	}


}
