/*
 * Static entry points that hand straight on to GGDateFormat's factories: a pattern, the default
 * pattern, or a caller-supplied parser and formatter pair.
 */
package oracle.goldengate.format;

import java.text.Format;

public class FormatterFactory {

    public static GGDateFormat getDateInstance(String fmt) {
        return GGDateFormat.getInstance(fmt);
    }
    
    public static GGDateFormat getDateInstance() {
        return GGDateFormat.getInstance();        
    }
    
    public static GGDateFormat getDateInstance(Format customParser, Format customFormatter) {
        return GGDateFormat.getInstance(customParser, customFormatter);
    }
    
}
