package oracle.goldengate.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation for public APIs that allows the reporting of their availability using
 * the reflection APIs.
 * 
 * This annotation may be used to report the availability of public classes or interfaces,
 * nested classes and enumerations, as well as methods and fields.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DocumentedAPI {
    /**
     * The levels of publishing exposed by this annotation
     *
     */
    public static enum Visibility {
        /** The unrestricted access to the Java package or individual declarations.
         * <p>
         * These declarations are intended to be part of the API.
         */
        PUBLIC,
        
        /** Access to the packages or individual declarations is not recommended.
         * <p>
         * These declarations are not intended to be part of the API, or facet of API, provided
         * by the package/application being analyzed.
         */
        INTERNAL,
        
        /** Deprecated features and functional areas.
         * <p>
         * These declarations are not recommended to be part of the API, or facet of API, provided
         * by the package/application being analyzed.
         */
        DEPRECATED,
        
        /**
         * The declaration has not been annotated with its API exposure/availability.
         */
        UNDOCUMENTED,
    }
    
    /** The level of the public exposure of the annotated declaration */
    Visibility level() default Visibility.PUBLIC;
    
    /** A descriptive string for when the declared availability applies */
    String since() default "";
}
