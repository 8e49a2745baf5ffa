package oracle.goldengate.util;

public class Units {

    public static enum SIZE {

        /**
         * Factors build on the previous constant, so declaration order matters; GB is 1073741824,
         * which still fits in an int.
         */
        B(1), KB(1024), MB(1024 * KB.factor), GB(1024 * MB.factor);
        final int factor;
        final String shortUnit;

        SIZE(int f) {
            factor = f;
            // Short suffix is the first letter: "K" for KB, "B" for B.
            shortUnit = name().substring(0, 1);
        }

        public String suffix() {
            return shortUnit;
        }

        public String longSuffix() {
            return name();
        }

        /**
         * Multiplies in long, so 5 GB gives 5368709120 without int overflow.
         */
        long toBytes(long val) {
            return val * factor;
        }

        /**
         * Given a size such as '4096kb' or '10MB', pars off the string portion
         * that has the units. In this example, 'kb' and 'MB' respectively.
         *
         * @param s
         * @return The size unit
         */
        public static SIZE getUnitPart(String s) {
            // Strips only leading spaces and digits; "4096kb" leaves "kb", which findUnit
            // uppercases to match KB.
            String unitStr = s.replaceFirst(" *[0-9]* *", "");
            return findUnit(unitStr);
        }

        /**
         * Return the number portion of the string. The counterpart to
         * {@link #getUnitPart}. For values such as '4Mb' it will return 4, or
         * '17K' for 17, etc.
         *
         * @param s
         * @return The numeric value of the portion of the string
         */
        public static long getNumberPart(String s) {
            // Removes letters and spaces; "10 MB" gives 10. Other characters such as '.' make
            // parseLong throw NumberFormatException.
            String num = s.replaceAll("[a-zA-Z ]", "");
            return Long.parseLong(num);
        }

        public static SIZE findUnit(String s) {
            SIZE ret = SIZE.B;

            // Null or blank input means bytes.
            if (s == null) {
                return ret;
            }
            s = s.trim().toUpperCase();
            if (s.length() > 0) {
                boolean found = false;
                for (SIZE u : values()) {
                    // Accepts the one-letter or full name, case-insensitively: "k", "KB" and "kb"
                    // all match KB.
                    if (u.suffix().equals(s) || u.longSuffix().equals(s)) {
                        ret = u;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new ConfigException(
                        "Unable to parse unit of size: '" + s + "'");
                }
            }
            return ret;
        }

        /**
         * The shortcut version of the enum, same as calling {@link #suffix()}.
         *
         * @return the short unit suffix
         */
        @Override
        public String toString() {
            return suffix();
        }

    };

    public static enum TIME {

        /**
         * A factor of -1 marks nanoseconds, which toMillis converts through Convert instead of
         * multiplying.
         */
        ns(-1, "ns", new String[]{"ns", "nanos?", "nanoseconds?"}),
        ms(1, "ms", new String[]{"ms", "millis?", "milliseconds?"}),
        tenths(100, "tenths", new String[]{"tenth", "tenths?", "tenths? of a second"}),
        second(1000, "s", new String[]{"s", "secs?", "seconds?"}),
        minute(60 * second.factor, "m", new String[]{"m", "mins?", "minutes?"}),
        hour(60 * minute.factor, "h", new String[]{"h", "hrs?", "hours?"}),
        /**
         * Each factor builds on the one before, so order matters; day is 86400000 milliseconds.
         */
        day(24 * hour.factor, "d", new String[]{"d", "days?"}), ;
        private final int factor;
        private final String shortUnit;
        private final String[] unitNames;

        TIME(int f, String shortName, String[] validInputs) {
            factor = f;
            shortUnit = shortName;
            unitNames = validInputs;
        }

        public String suffix() {
            return shortUnit;
        }

        /**
         * Check if the passed string matches one of the acceptable time unit
         * names for this TIME instance.
         *
         */
        public boolean isValid(String s) {
            if (s == null || s.length() == 0) {
                return false;
            }
            s = s.trim().toLowerCase();

            for (String u : unitNames) {
                // Entries are regular expressions matched against the whole trimmed, lowercased
                // string, so "secs" matches "secs?".
                if (s.matches(u)) {
                    return true;
                }
            }
            return false;
        }

        public String fullName() {
            return name();
        }

        public long toMillis(long val) {
            // Multiplies in int before widening to long, so large values can wrap; "tenths" times
            // 3 gives 300 ms.
            return factor > 0 ? factor * val : Convert.toMillis(val);
        }
        
        /**
         * Given a time string such as '4 days' or '10s', pars off the string portion
         * that has the units. In this example, 'days' and 's' respectively.
         *
         * @param s
         * @param defaultUnit The default time unit to return if no unit is given
         * @return The time unit
         */
        public static TIME getUnitPart(String s, TIME defaultUnit) {
            // "10 minutes" leaves "minutes"; a string with only digits leaves "", so the default
            // unit applies.
            String unitStr = s.replaceFirst(" *[0-9]* *", "");
            return findUnit(unitStr, defaultUnit);
        }
        
        public static TIME getUnitPart(String s) {
            return getUnitPart(s, TIME.ms );
        }
        
        /**
         * Return the number portion of the string. The counterpart to
         * {@link #getUnitPart(String)}. For values such as '4 mins' it will return 4, or
         * '17s' for 17, etc.
         *
         * @param s
         * @return The numeric value of the portion of the string
         */
        public static int getNumberPart(String s) {
            // Only letters and spaces are removed; "4 mins" gives 4. A decimal point or minus sign
            // after letters makes parseInt throw.
            String num = s.replaceAll("[a-zA-Z ]", "");
            return Integer.parseInt(num);
        }        
        
        /**
         * See {@link #findUnit(java.lang.String, TIME) findUnit},
         * with ms (milliseconds) as the unit returned when s is null or blank.
         * @param s
         * @return the matching time unit
         */
        public static TIME findUnit(String s){
            return findUnit(s, ms);
        }
        
        /**
         * Find the time unit named by the passed string. If the string is null
         * or blank, the default given by the defaultUnit parameter is returned;
         * if it names no known unit, a ConfigException is thrown.
         * @param s
         * @param defaultUnit
         * @return the matching time unit
         */
        public static TIME findUnit(String s, TIME defaultUnit) {
            if (s==null || s.trim().length() == 0) {
                return defaultUnit;
            }
            TIME ret = null;
            // Values are scanned in declaration order and the first match wins, so "m" resolves to
            // minute, never to ms.
            for (TIME unit : values()) {
                if (unit.isValid(s)) {
                        ret = unit;
                        break;
                    }
                }
            
            if (ret == null) {
                throw new ConfigException(
                    "Could not parse unit of time: '" + s + "'");
            }
            return ret;
        }

        @Override
        public String toString() {
            return suffix();
        }
    };
}
