package oracle.goldengate.util;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link java.beans.PropertyEditor} for converting Strings to enumeration instances.
 * 
 * <p>
 * Strings will be converted in an enumeration instance according to the current enumeration
 * denoted by the class instantiating it.
 * </p>
 * <p>
 * The choices available will be the ones returned by {@link #getTags()}, and any of them
 * will be converted to the enumeration instance by {@link #getValue()} and {@link #setValue(Enum)}
 * </p>
 * 
 * <p>
 * Matching is case-insensitive if the exact string is not a valid enumeration name.
 * </p>
 *
 */
public class EnumPropertyEditor<E extends Enum<E>> extends PropertyEditorSupport {
    
    private static final Logger logger = LoggerFactory.getLogger(EnumPropertyEditor.class);
    
    /** The enumeration class to convert Strings in */
    private final Class<E> enumClass;
    
    /** The list of valid enumeration Strings */
    private final String [] tags;
    
    /**
     * Create a <code>PropertyEditor</code> for enumerations.
     * 
     * @param e the enumeration class whose values the editor will produce
     */
    public EnumPropertyEditor(Class<E> e) {
        this.enumClass = e;
        
        /* Get the string representation of all the enumeration values for PropertyEditor */
        EnumSet<E> all = EnumSet.allOf(enumClass);
        
        // Tags follow the declaration order of the enum constants, as EnumSet iterates in that
        // order.
        tags = new String[all.size()];
        int i = 0;
        for(E val : all) {
            tags[i++] = val.name();
        }
    }
    
    @Override
    public String[] getTags() {
        return tags;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public E getValue() {
        return (E) super.getValue();
    }
    
    public void setValue(E value) {
        super.setValue(value);
    }
    
    @Override
    public void setAsText(String str){
        // First conversion error, reported if no guess matches the enum
        IllegalArgumentException ex = null;
        String warningMessage = null;
        int attempt = 0;
 
        /**
         * Lookup the string representation within the enum definition
         * The string can be specified in lowercase (case insensitive search)
         */ 
        ArrayList<String> guessList = new ArrayList<String>();
        // The exact input is tried first, so a name matching exactly always wins over
        // case-insensitive matches.
        guessList.add(str);
        for (String s : getTags()) {
            if (s.equalsIgnoreCase(str)) {
                guessList.add(s);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Look for string [" + str + "] using options {" 
                    + Convert.listToString(guessList) + "}, in enum: " + enumClass);
        }
        for(String guess : guessList) {
            try{
                attempt++;
                if (logger.isDebugEnabled()) {
                    logger.debug("Attempt to convert string '" +str+"' for enum '" 
                            + enumClass + "' " 
                            + "(attempt " + attempt + " of " + guessList.size() + "). " 
                            + " Valid options are: {" 
                            + Convert.arrayToString(getTags()) + "}. ");
                }
                setValue(Enum.valueOf(enumClass,guess));
                if (logger.isDebugEnabled()) {
                    logger.debug("converted string '" + str + "' for enum '"
                            + enumClass.getSimpleName() + "' "
                            + "=> match '" + guess + "' => enum " + getValue());
                }
                return;
            }catch(IllegalArgumentException e){
                // Only the first failure is kept and reported, since later guesses differ from the
                // input only in case.
                if (ex == null) {
                    ex = e;
                    warningMessage = 
                            "Unable to convert string '" +str+"' for enum '" 
                            + enumClass.getSimpleName() + "'. "
                            + " Valid options are: {" 
                            + Convert.arrayToString(getTags()) + "}. "
                            + "(Details: " + e.getLocalizedMessage() + ")";
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to convert string '" +str+"' for enum '" 
                            + enumClass.getSimpleName() + "' "
                            + "(attempt " + attempt + " of " + guessList.size() + "). " 
                            + " Valid options are: {" 
                            + Convert.arrayToString(getTags()) + "}. "
                            + "(Details: " + e.getLocalizedMessage() + "). " 
                            + "Eventually may report the following warning, if no enum is found " 
                            + warningMessage);
                }
            }
        }
        // A null input is tried and fails too, so it also ends here with the value reset to null
        // and an IllegalArgumentException.
        if (ex != null) {
            setValue(null);
            logger.warn(warningMessage);
            throw new IllegalArgumentException( 
                    "Unknown value '" +str+"' for enumeration '" 
                    +enumClass.getSimpleName()+"'", ex);
        }
    }
    
    @Override
    public String getAsText(){        
        E val = getValue();
        // A null value gives null text rather than an exception.
        return val == null ? null : getValue().name();
    }
}
