package oracle.goldengate.util;

/**
 * This is a wrapper class around a {@link RegexReplacer RegexReplacer} instance
 * that handles processing the content with the replacement rules defined in
 * the {@link RegexReplacer RegexReplacer}.
 */
public class ContentRegexReplacer {

    /**
     * Every call is passed straight to this object, so all replacement state lives here and is
     * shared with anyone else holding the same RegexReplacer.
     */
    protected final RegexReplacer impl;

    /**
     * The constructor
     *
     * @param impl contains the replacement rules
     */
    public ContentRegexReplacer(RegexReplacer impl) {
        // The object is stored as given, without a null check; a null here fails on the first
        // call.
        this.impl = impl;
    }

    /**
     * This method simply calls {@link RegexReplacer#addRegexAndReplacement(String, String) RegexReplacer#addRegexAndReplacement(String, String)}
     *
     * @param regex       is the regular expression
     * @param replacement is the replacement expression
     */
    public void addRegexAndReplacement(String regex, String replacement) {
        impl.addRegexAndReplacement(regex, replacement);
    }

    /**
     * This method simply calls {@link RegexReplacer#executeRegexReplacementString(String) RegexReplacer#executeRegexReplacementString(String)}
     *
     * @param source is the content to be processed with the replacement rules
     * @return the updated content
     */
    public String executeRegexReplacementString(String source) {
        return impl.executeRegexReplacementString(source);
    }
}
