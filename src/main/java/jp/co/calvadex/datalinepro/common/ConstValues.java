/*
 * Holds the app's shared constants. These are date formats tied to the Japanese locale, the Tokyo
 * time zone, URL roots, download file-name patterns and a read size. It also keeps two-way maps
 * between booleans and the strings "1"/"0", which the static block fills. Nested classes group the
 * code values. The SparseIntArray mapping classes are created empty, and nothing in this file
 * fills them.
 */
package jp.co.calvadex.datalinepro.common;

import android.util.SparseIntArray;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ConstValues {

	/**
	 * No time zone is set on these formats, so they use the device default rather than TIME_ZONE
	 * unless a caller sets one. YMD1 yields 8 digits, YMD2 8 characters with slashes, and YMDHMS
	 * 14 digits.
	 */
	public static final SimpleDateFormat FORMAT_YMD1 = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);

	public static final SimpleDateFormat FORMAT_YMD2 = new SimpleDateFormat("yy/MM/dd", Locale.JAPANESE);

	public static final SimpleDateFormat FORMAT_YMDHMS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);

	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

	/**
	 * Filled in the static block with false to "0" and true to "1".
	 */
	public static final HashMap<Boolean, String> BOOL_TO_STR_MAPPING = new HashMap<Boolean, String>();

	/**
	 * Assigned only in the static block, as the inverse of BOOL_TO_STR_MAPPING. Looking up any
	 * string other than "0" or "1" returns null.
	 */
	public static final HashMap<String, Boolean> STR_TO_BOOL_MAPPING;

	public static final String WEB_ROOT_URL_PATH = "http://web.example/sp/webapp/";
	public static final String DOWNLOAD_ROOT_URL_PATH = "http://download.example/sp/webapp/";

	/**
	 * For String.format with four positional arguments. Note the underscore kept just before
	 * ".txt".
	 */
	public static final String DOWNLOAD_FILE = "DataDownload_%1$s_%2$s_%3$s_%4$s_.txt";

	public static final String DOWNLOAD_FILE_TEMP = "DataDownloadTemp_%1$s.txt";

	/**
	 * Prefix shared by both DOWNLOAD_FILE and DOWNLOAD_FILE_TEMP.
	 */
	public static final String DOWNLOAD_FILE_PART = "DataDownload";

	public static final int READ_MAX_SIZE = 4096;

	/**
	 * チケット暗号化Key値
	 */
	public static final String TICKET_SECRET_KEY = "REPLACE_WITH_KEY";
	public static final String TICKET_IV_PARAMETER = "REPLACE_WITH_IV_";

	public static final class BOOL {
		public static final String ON = "1";
		public static final String OFF = "0";
		public static final int I_ON = 1;
		public static final int I_OFF = 0;
	}

	public static final class HANDLE {
		public static final int LEFT = 0;
		public static final int RIGHT = 1;
	}

	public static final class IMPORTED_CAR {
		public static final int DEALER = 1;
		public static final int CONCURRENT = 2;
	}

	public static final class DRIVE {
		public static final String WD4 = "1";
	}

	public static final class RYUSAYU_FLG {
		public static final String RAKUSATU = "0";
		public static final String RYUSATU = "1";
	}

	/**
	 * Same value that Utiliry.convertYear returns on a parse failure.
	 */
	public final static int NONE_ID = Integer.MIN_VALUE;	/* IDが無いことを意味する */


	/**
	 * Each mapping class pairs an ID array with a FLG array. All of them start empty.
	 */
	public static class HANDLE_MAPPING {
		public static final SparseIntArray ID = new SparseIntArray();
		public static final SparseIntArray FLG = new SparseIntArray();
	}

	public static class IMPORTED_CAR_MAPPING {
		public static final SparseIntArray ID = new SparseIntArray();
		public static final SparseIntArray FLG = new SparseIntArray();
	}

	public static class NAVIGATION_MAPPING {
		public static final SparseIntArray ID = new SparseIntArray();
		public static final SparseIntArray FLG = new SparseIntArray();
	}

	public static class LEATHER_MAPPING {
		public static final SparseIntArray ID = new SparseIntArray();
		public static final SparseIntArray FLG = new SparseIntArray();
	}

	public static class SR_MAPPING {
		public static final SparseIntArray ID = new SparseIntArray();
		public static final SparseIntArray FLG = new SparseIntArray();
	}

	public static final class NOTIFICATION {
		/**
		 * Not final, so the value can be reassigned at run time.
		 */
		public static int DATA_DOWNLOAD = 1;
	}

	static {
		// Static initializers run in text order, so both maps exist by the time this block runs.
		BOOL_TO_STR_MAPPING.put(false, BOOL.OFF);
		BOOL_TO_STR_MAPPING.put(true, BOOL.ON);
		STR_TO_BOOL_MAPPING = new HashMap<String, Boolean>();
		STR_TO_BOOL_MAPPING.put(BOOL.OFF, false);
		STR_TO_BOOL_MAPPING.put(BOOL.ON, true);
	}
}
