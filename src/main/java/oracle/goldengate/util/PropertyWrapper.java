package oracle.goldengate.util;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;

/**
 * A wrapper class to add dynamic "get/set" capabilities to the class of the passed in object.
 */
public class PropertyWrapper implements Serializable {
    private final static Logger logger = LoggerFactory.getLogger(PropertyWrapper.class);

    static {
        // Registers the non-strict BooleanEditor globally for Boolean, so every later
        // PropertyEditorManager lookup for Boolean in this JVM gets it instead of the default
        // editor.
        PropertyEditorManager.registerEditor(Boolean.class, BooleanEditor.class);
    }

    // message strings for reuse and consistency
    private static final String MSG_FAILED_TO_SET_PROPERTY_1s_2s =
        "Failed to set property: %1$s=\"%2$1\".";

    /**
     * Placeholders are property name, value, then class name; callers pass them in that order.
     */
    private static final String MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s =
        "Failed to set property: %1$s:=\"%2$s\" (class: %3$s).";

    /** The object instance being wrapped */
    private transient Object obj;
    /**
     * Only the Class-only constructor leaves obj null; getters and setters invoked on such an
     * instance will fail.
     */
    private Class objClass;
    /**
     * Stays null when built from a Class only, so toString then prints "Class: 'null'".
     */
    private String className;

    /**
     * Transient and final, so a deserialized instance has a null mode and non-STRICT behaviour on
     * missing setters.
     */
    private final transient TypeCheck typeCheckMode;

    /**
     * Creates a new PropertyWrapper instance for the passed in object.
     * Treats type checking as STRICT.
     *
     * @param obj the object instance to wrap
     */
    public PropertyWrapper(Object obj) {
        // STRICT makes setProperty throw ConfigException when no matching setter exists.
        this(obj, TypeCheck.STRICT);
    }

    /**
     * Creates a new PropertyWrapper for the given object with the indicated
     * type checking strategy. Type checking governs whether type mismatches
     * will cause errors or silently fail.
     *
     * @param obj the object to wrap
     * @param strict the type checking mode to use
     */
    public PropertyWrapper(Object obj, TypeCheck strict) {
        this.obj = obj;
        // A null obj fails here with a NullPointerException before any field is set.
        this.objClass = this.obj.getClass();
        this.className = this.objClass.getSimpleName();
        this.typeCheckMode = strict;
        if (logger.isTraceEnabled()) {
            logger.trace(
                new StringBuilder("Dynamically setting properties [")
                          .append(this.typeCheckMode)
                          .append("] on: ")
                          .append(this.className)
                          .toString());
        }
    }

    /**
     * Creates a new Property Wrapper using only the given class. Properties
     * can only be discovered for the given target but none can be set.
     *
     * @param c the class of the target object for which to discover properties
     */
    public PropertyWrapper(Class c) {
        // obj and className stay null; only discovery methods such as getSettableProperties are
        // usable.
        this.objClass = c;
        this.typeCheckMode = TypeCheck.STRICT;
    }

    @Override
    public String toString() {
        // Rebuilds the string on every entry; the map is sorted by property name because
        // getProperties returns a TreeMap.
        String s = new StringBuilder("Class: '").append(this.className).append("'").toString();

        for (Map.Entry<String, Object> e : getProperties().entrySet()) {
            s =
                new StringBuilder(s).append("\n\t {'")
                                    .append(e.getKey())
                                    .append("',")
                                    .append("   '")
                                    .append(e.getValue())
                                    .append("'}")
                                    .toString();
        }

        return s;
    }

    /**
     * A little helper method to encapsulate the logic for finding settable properties
     * on the specified class.
     * 
     * @return A TreeMap with properties (name, value) pairs.
     */
    private final Map<String, Object> loadProperties(String optionPrefix) {

        if (optionPrefix == null) {
            optionPrefix = "";
        }

        // TreeMap keeps the result sorted by property name, so output order is stable.
        Map<String, Object> props = new TreeMap<String, Object>();
        Method[] methods = this.objClass.getMethods();

        // first check for getters, which result in property name/value pairs
        for (Method method : methods) {
            String methodName = method.getName();
            Class type = method.getReturnType();

            // Getters are handled before setters within one method, but a setter seen earlier may
            // have put a null entry; a later getter overwrites it with the value.
            if (isGetter(method)) {
                // found a getter, add it's name to the map and move on
                try {
                    // Invoking on a null obj (Class-only wrapper) throws here, and the exception
                    // is only logged, so the property is skipped.
                    Object value = method.invoke(obj);
                    // Null getter values and values no editor can render are left out, not stored
                    // as null.
                    if (value != null) {
                        String strValue = convertToString(value, type);
                        if (strValue != null) {
                            props.put(methodToPropertyName(optionPrefix, method), strValue);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(
                        new StringBuilder("Couldn't get property on '").append(this.objClass)
                                                                                .append("', method '")
                                                                                .append(methodName)
                                                                                .append("'; Exception: ")
                                                                                .append(e).toString());
                    logger.warn(
                        new StringBuilder("Couldn't set property on '").append(this.objClass)
                                                                                     .append("', method '").append(methodName)
                                                                                     .append("'; Exception: ").append(e)
                                                                                     .toString());
                }
            } else if (isSetter(method)) {
                // Only adds a null placeholder, so an existing getter value is never replaced by a
                // setter-only entry.
                if (!props.containsKey(methodToPropertyName(optionPrefix, method))) {
                    props.put(methodToPropertyName(optionPrefix, method), null);
                }
            }
        }

        return props;
    }



    /**
     * A little helper method to encapsulate the logic for finding settable properties
     * on the specified class.
     * 
     * @return A TreeMap with properties (name, value) pairs.
     */
    public final Map<String, Object> getSettableProperties() {

        Map<String, Object> props = new TreeMap<String, Object>();
        Method[] methods = this.objClass.getMethods();

        // get props
        for (Method method : methods) {
            if (isSetter(method)) {
                // The check uses the unprefixed name but the put uses the prefixed one, so the
                // check never matches and duplicates simply overwrite with null.
                if (!props.containsKey(methodToPropertyName("", method))) {
                    // Keys come out as e.g. "gg.handler.{name}.maxFileSize" for setMaxFileSize, a
                    // template for handler configuration keys.
                    props.put(methodToPropertyName("gg.handler.{name}.", method), null);
                }
            }
        }

        return props;
    }

    /**
     * A little helper method to encapsulate the logic for finding getters, which indicate that it is
     * a settable property on the object
     * 
     * @param method Method the method to examine 
     * @return boolean true if the method is a getter
     */
    private static boolean isGetter(Method method) {
        String methodName = method.getName();
        Class type = method.getReturnType();
        Class[] parms = method.getParameterTypes();

        boolean ret = false;

        // Any name starting with "get" or "is" counts, including getClass, but getClass is
        // filtered out only if no editor handles Class.
        if ((methodName.startsWith("get") || methodName.startsWith("is")) // check for any get/is
                && parms.length == 0 // check for no parms, e.g. get()
                && //
                type != null // return type _is_ something
                && isSettableType(type)) {
            ret = true;
        }

        return ret;
    }

    /**
    * A little helper method to encapsulate the logic for finding setters, which indicate that it is
    * a settable property on the object
    * 
    * @param method Method the method to examine 
    * @return boolean true if the method is a setter
    */
    private static boolean isSetter(Method method) {
        String methodName = method.getName();
        Class[] parms = method.getParameterTypes();
        // Guards against zero-argument "set" methods; a null type is rejected by isSettableType.
        Class arg_0 = (parms.length > 0) ? parms[0] : null;

        boolean ret = false;

        if (methodName.startsWith("set") // a setter
            && parms.length == 1 // a single parm
            && isSettableType(arg_0)) { // parm is of a settable type
            ret = true;
        }

        return ret;
    }

    /**
     * Returns a map of property-value pairs for the object being wrapped.
     *
     * @return the Map supporting the object
     */
    public Map<String, Object> getProperties() {
        return loadProperties("");
    }


    /**
     * Returns a map of property-value pairs for the object being wrapped.
     *
     * @return the Map supporting the object
     */
    public Map<String, Object> getProperties(String prefix) {
        return loadProperties(prefix);
    }


    /**
     * The first character after the get/set/is prefix is lowercased: "getMaxSize" gives prefix +
     * "maxSize", "isEnabled" gives prefix + "enabled".
     */
    private static String methodToPropertyName(String prefix, Method m) {
        String mName = m.getName();
        if (prefix == null) {
            prefix = "";
        }
        int offset = 0;
        // Matching is case-insensitive, so a method named "Settle" is also cut at 3.
        if (mName.toLowerCase().startsWith("set") || mName.toLowerCase().startsWith("get")) {
            offset = 3;
        } else {
            if (mName.toLowerCase().startsWith("is")) {
                offset = 2;
            } else {
                // Checks debug but logs at warn, so this message appears only when debug is
                // enabled.
                if (logger.isDebugEnabled()) {
                    logger.warn(new StringBuilder("named property, not prefixed by 'get', 'set' or 'is': ")
                                        .append(m.toGenericString())
                                        .toString());
                }
            }
        }
        int x = offset;
        // A bare "get", "set" or "is" name makes substring(x, y) throw
        // StringIndexOutOfBoundsException.
        int y = offset + 1;

        return new StringBuilder(prefix).append(mName.substring(x, y).toLowerCase())
                                        .append(mName.substring(y))
                                        .toString();
    }

    /**
     * Sets property values based on the input, applying only the properties
     * whose names start with the given prefix.
     *
     * @param newProps the new property values to apply to the object being
     *            wrapped (Map<String, String>)
     * @param optionPrefix the prefix the properties need to match in order to be applied
     */
    public void setProperties(Map<?, ?> newProps, String optionPrefix) {
        for (Map.Entry<?, ?> e : newProps.entrySet()) {
            String propName = e.getKey().toString();
            // A null optionPrefix throws NullPointerException here; an empty prefix applies every
            // entry.
            if (propName.startsWith(optionPrefix)) {
                setProperty(propName, e.getValue());
            }
        }
    }

    /**
     * Sets property values based on the input.
     *
     * @param newProps the new property values to apply to the object being
     *            wrapped (Map<String, String>)
     */
    public void setProperties(Map<?, ?> newProps) {
        for (Map.Entry<?, ?> e : newProps.entrySet()) {
            // Stops at the first failing property; entries already applied are not rolled back.
            setProperty(e.getKey().toString(), e.getValue());
        }
    }

    /**
     * Sets the indicated property to the given value by finding the setter and calling it.
     * Property names are derived by removing the 'set' prefix from setter names and lowercasing
     * the first letter.
     * 
     * Converts Strings to their appropriate destination with help from the JavaBeans API
     * PropertyEditors.
     *
     * @param propName the name of the property to set
     * @param val the new value for the property
     * @throws ConfigException if setting the property fails
     */
    public void setProperty(String propName, Object val) throws ConfigException {

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("Attempt to setProperty: ").append(propName).toString());
        }

        // Lookup ignores anything before the last '.', so "gg.handler.h1.fileName" finds
        // setFileName.
        Method m = findMethod(MethodType.SET, propName);

        if (m == null) {
            String msg =
                String.format(MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s,
                              propName,
                              val,
                              obj.getClass().getName());
            if (logger.isDebugEnabled() == true) {
                logger.debug(msg);
            }

            // LENIENT silently skips unknown properties after the debug log.
            if (this.typeCheckMode == TypeCheck.STRICT) {
                throw new ConfigException(msg);
            }

            return;
        }

        // findMethod only returns SET methods with exactly one parameter, so index 0 is always
        // present.
        Class parmClass = m.getParameterTypes()[0];

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("Setting property on '").append(objClass)
                                                       .append("': '")
                                                       .append(propName)
                                                       .append("'='")
                                                       .append(val)
                                                       .append("'")
                                                       .toString());
            }

            // Conversion is skipped only for an exact class match; a subclass of the parameter
            // type is still routed through convert.
            if ((val != null) && (val.getClass() != parmClass)) {
                // convert returns null when neither an editor nor the URI case applies, so the
                // setter may then receive null.
                val = convert(val, parmClass);

                if (logger.isDebugEnabled()) {
                    logger.debug(
                        new StringBuilder(" => for property '").append(propName)
                                                 .append("', converted to argument '")
                                                 .append(((val != null) ? val.getClass().getName() : "null"))
                                                 .append("' to: '")
                                                 .append(val)
                                                 .append("'")
                                                 .toString());
                }
            }
            //Evaluate the Property Value
            Object evaluatedValue = evaluateAndGetValue(propName, val);
            //Set the evaluated value in the method instead of raw property value.
            m.invoke(obj, evaluatedValue == null ? val : evaluatedValue);
        } catch (InvocationTargetException e) {
            String msg = String.format(MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s,
                                       propName,
                                       val,
                                       objClass);
            // InvocationTargetException usually has a null message; the cause's text is in the
            // logged stack trace.
            if (e.getMessage() != null) {
                msg =
                    new StringBuilder(msg).append(". Message: '")
                                          .append(e.getMessage())
                                          .append("'.")
                                          .toString();
            }
            logger.warn(msg, e);
            throw new ConfigException(msg, e);
        } catch (Exception e) {
            String msg = String.format(MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s,
                                       propName,
                                       val,
                                       objClass);
            // Hints at trailing whitespace, for example "true " or "10\t", which editors often
            // reject.
            if ((val != null) && (val.toString().matches(".*\\s$"))) {
                msg =
                    new StringBuilder(msg).append(" This error could be caused by whitespace at the end of the value.")
                                          .toString();
            }
            logger.warn(msg);
            throw new ConfigException(msg, e);
        }
    }

    /**
     * Tries each PropertyValueEvaluators entry in declaration order with a fresh instance and
     * returns the first non-null result, or null if none applies.
     */
    public Object evaluateAndGetValue(String key, Object propertyValue) throws Exception {
        Object object = null;
        PropertyValueEvaluators[] evaluators = PropertyValueEvaluators.values();
        PropertyValueEvaluator evaluator;        
        for (PropertyValueEvaluators propertyValueEvaluator : evaluators) {
            // newInstance requires a public no-argument constructor; failures propagate and
            // surface as ConfigException in setProperty.
            evaluator = (PropertyValueEvaluator) propertyValueEvaluator.getEvaluatorClass().newInstance();
            object = evaluator.evaluateAndGetValue(key, propertyValue);
            if ( object != null ) {
                break;
            }
        }
        return object;
    }

    /**
     * Converts the argument 'val' to the requested 'type' using a PropertyEditor,
     * or by constructing a URI when the type is URI.
     *
     * @param val the value to be converted
     * @param type the type to convert to
     * @return an instance of 'type' representing or initially set by 'val'
     * @throws URISyntaxException in case of error converting a String to a URI
     * @throws Exception other errors
     */

    private static Object convert(Object val, Class type) throws URISyntaxException, Exception {
                
        // Editors are shared by PropertyEditorManager lookups, so setAsText followed by getValue
        // is done back to back.
        PropertyEditor editor = findEditor(type);


        if (editor != null) {
            editor.setAsText(val.toString());
            return editor.getValue();
        }           
        
        else if (type == URI.class) {
            // Only reached when no editor exists for URI; a malformed string throws
            // URISyntaxException.
            return new URI(val.toString());
        }
        
        return null;
    }

    /**
     * Find a PropertyEditor that can handle this class.  It turns out that the Java bean
     * PropertyEditorManager (at least with the default editors) have trouble finding an editor
     * for certain enums.  These are still important for user properties, so there needs to
     * a means of locating enum editors.
     * @param type
     * @return a PropertyEditor object that can handle this class
     */

    private static PropertyEditor findEditor(Class type) {        
        PropertyEditor editor = null;
        try {
            logger.debug(new StringBuilder("Attempt to find PropertyEditor for type= ").append(type.getName()).toString());
            // The manager's lookup can fail for some enum types, hence the enum fallback below.
            editor = PropertyEditorManager.findEditor(type);
        } catch (Exception e) {
            logger.debug(new StringBuilder("First attempt to find PropertyEditor for type= ").append(type.getName()).append(", Exception: ").append(e).toString());            
        }
        
        if (editor == null) {
            // Runs for every type without an editor, not just enums; a non-enum is expected to
            // make the constructor throw, giving null.
            editor = findEnumEditor(type);
        }
        
        logger.debug(new StringBuilder("Done searching for PropertyEditor for type= ").append(type.getName()).append(": ").append(editor).toString());
        return editor;                
    }
    
    /**
     * Find a PropertyEditor that can handle this class as an enum.  This does NOT test
     * whether the class is an enum; failures to create the editor are logged.
     * 
     * @param type
     * @return the enum editor, or null if none could be created
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static PropertyEditor findEnumEditor(Class type) {        
        PropertyEditor editor = null;
        try {
            
            logger.debug(new StringBuilder("Second attempt to find PropertyEditor for type= ").append(type.getName()).toString());

            // Any exception from construction is swallowed and reported as a null editor.
            editor = new EnumPropertyEditor(type);
        } catch (Exception e) {
            logger.debug(new StringBuilder(" ...Exception finding PropertyEditor for type= ").append(type.getName()).append(": ").append(e).toString());
        }        
        logger.debug(new StringBuilder(" ...Result of second attempt to find PropertyEditor for type= ").append(type.getName()).append(": ").append(editor).toString());
        
        return editor;                
    }


    /**
     * "Converts" a val to a String representation for a given type by using a PropertyEditor.
     * 
     * The given type is used to look for and load an editor, which is then set to 'val'
     * and whose getAsText result is returned.
     * 
     * If no appropriate editor for the type is found, a URI is rendered with its toString;
     * any other value yields null.
     *
     * @param val the value to find string rendition for
     * @param type the type of the 'val' -- used as the type parameter for the property editor
     * @return a String rendition of val, or null if it could not be converted
     */

    private static String convertToString(Object val, Class type) throws URISyntaxException, Exception {

        // Uses the getter's declared return type, not the runtime class of val.
        PropertyEditor editor = findEditor(type);
        
        if (editor != null) {
            editor.setValue(val);
            return editor.getAsText();
        } else if (type == URI.class) {
            // Only reached when no editor exists for URI; the cast holds because type is URI.
            return ((URI) val).toString();
        }

        return null;
    }

    /**
     * Takes a property name (which should have been derived from a setter or getter name) and
     * reverses that process to returns the method name that would be produced by mapping the property
     * back to a method name and picking the given set or get variation.
     * 
     * Only the part after the last '.' of the property name is used.
     * 
     * @param setOrGet the type of method we're looking for
     * @param prop the property to map
     * @return method name
     */
    private String propertyToMethod(MethodType setOrGet, String prop) {
        // i > 0 means a name starting with '.' keeps the dot; "a.b.maxSize" gives "maxSize".
        int i = prop.lastIndexOf('.');
        String s = (i > 0) ? prop.substring(i + 1) : prop;
        // An empty last segment, such as "gg.handler.", throws StringIndexOutOfBoundsException
        // here.
        s = s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
        s = setOrGet.toString() + s;
        return s;
    }

    /**
     * Finds an appropriate method for setting or getting the indicated property. Scans the object using
     * name matching assumptions.
     * 
     * @param setOrGet the type of method we're looking for
     * @param propName the name of the property to be matched
     * @return the Method or null if no property could be found
     */
    private Method findMethod(MethodType setOrGet, String propName) {
        String mName = propertyToMethod(setOrGet, propName);
        Method retMethod = null;

        Method[] allMethods = this.objClass.getMethods();

        for (int i = 0; i < allMethods.length; i++) {
            Method method = allMethods[i];

            // Name matching is case-insensitive, so "setfilename" and "setFileName" both match
            // "setFileName".
            if (method.getName().equalsIgnoreCase(mName)) {
                Class[] params = method.getParameterTypes();
                Class retType;

                switch (setOrGet) {
                    case SET:
                        if ((params.length == 1) && isSettableType(params[0])) {
                            // With overloads, the first one getMethods returns wins; that order is
                            // not specified, so the choice can vary.
                            if (retMethod == null) {
                                retMethod = method;
                            } else {
                                logger.warn(new StringBuilder("more than one SET method found for property '")
                                        .append(propName)
                                        .append("': ")
                                        .append(method)
                                        .toString());
                            }
                        }

                        break;
                    case GET:
                        retType = method.getReturnType();

                        if ((params.length == 0) && isSettableType(retType)) {
                            if (retMethod == null) {
                                retMethod = method;
                            } else {
                                logger.warn(new StringBuilder("more than one GET method found for property '")
                                        .append(propName)
                                        .append("': ")
                                        .append(method)
                                        .toString());
                            }
                        }

                        break;
                    default:
                        // Unreachable with the two current MethodType values; only checked when
                        // assertions are enabled.
                        assert (false) : "Only setters and getters are supported for property types";
                }
            }
        }

        return retMethod;
    }

    private static boolean isSettableType(Class clazz) {
        if (clazz == null) {
            return false;
        } else {
            boolean result = false;
            // Looks up an editor, including the enum fallback, on every call, and this runs for
            // every method scanned.
            PropertyEditor e = findEditor(clazz);

            if (e != null) {
                result = true;
            } else if ((clazz == URI.class) || (clazz == Boolean.class)) {
                result = true;
            }

            return result;
        }
        
    }

    /**
     * Factored out setter/getter aspect to distinguish usage
     */
    enum MethodType {
        /**
         * toString returns the method-name prefix, which propertyToMethod prepends directly.
         */
        SET("set"), GET("get");

        private String s;

        MethodType(String s) {
            this.s = s;
        }

        @Override
        public String toString() {
            return this.s;
        }
    }

    /**
     * Custom boolean editor instance to operate in non-strict mode
     */
    public static class BooleanEditor extends CustomBooleanEditor {
        public BooleanEditor() {
            // false keeps an empty string from becoming null; any text not matching a known
            // boolean value is rejected.
            super(false);
        }
    }

    /**
     * Enumerated type to control type mismatch handling
     */
    public enum TypeCheck {
        /**
         * STRICT throws on a missing setter; LENIENT ignores it.
         */
        STRICT, LENIENT;
    }
}
