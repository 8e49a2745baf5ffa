package oracle.goldengate.util;

import java.io.Serializable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to escape the specified strings.
 *
 */
public class EscapeString
implements Serializable {
    
    private static final String INITIAL_CHARS_TO_MATCH = "\\\\\n\r\f";
    
    /**
     * Pattern matching a backslash, "\n", "\r" or "\f".
     * The backslash appears twice in the string literal so the regex sees an escaped backslash.
     */
    private Pattern pattern = Pattern.compile("([" + INITIAL_CHARS_TO_MATCH + "])");
    
    /**
     * Build regular expression searching for characters
     */
    public void setEscapeCharacters(Set<String> chars)
    {
        // A null or empty set keeps the current pattern rather than resetting it to the default.
        if(chars==null || chars.size()==0){
            return;
        }
        
        StringBuilder escapeChars = new StringBuilder();
        escapeChars.append("([");
        escapeChars.append(INITIAL_CHARS_TO_MATCH);
        for (String escapeChar : chars){
            
            /** Only single-character delimiters are allowed */
            if(escapeChar.length()>1){
                throw new ConfigException("Delimiter length cannot be more than one character. Found delimiter [" + escapeChar + "]");
            }
            
            // Quoted, so that "-", "]" or "^" match only themselves inside the character class.
            escapeChars.append(Pattern.quote(escapeChar));
        }
        escapeChars.append("])");
        pattern = Pattern.compile(escapeChars.toString());
    }

    public String escape(String inputString)
    {
        if(inputString==null){
            return null;
        }
        /* Prepend each occurrence matched in pattern with an additional '\' */
        Matcher m = pattern.matcher(inputString);
        // The replacement puts a backslash before the matched character, for example "a,b" with
        // "," set becomes "a\,b".
        return m.replaceAll("\\\\$1");  
    }
}
