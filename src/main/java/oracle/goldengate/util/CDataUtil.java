package oracle.goldengate.util;

public class CDataUtil {
	// Constants //

	/** Marker preceding the CDATA content. */
	private static final String CDATA_OPEN = "CDATA[";

	/** Marker following the CDATA content (last occurrence is used). */
	private static final String CDATA_CLOSE = "]";

	/**
	 * Returns the text between the first "CDATA[" and the last "]"; a null input is returned as
	 * null and a string missing either marker is returned unchanged.
	 */
	public static String unwrapCData(String orig) {
		if (orig == null) {
			return orig;
		}
		int open = orig.indexOf(CDATA_OPEN);
		int close = orig.lastIndexOf(CDATA_CLOSE);
		// A close marker found before the open marker leaves the string as it was.
		if (open >= 0 && close >= 0 && close >= open) {
			return orig.substring(open + CDATA_OPEN.length(), close);
		}
		return orig;
	}
}
