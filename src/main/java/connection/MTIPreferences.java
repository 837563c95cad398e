package connection;

/** 
 * Constants for preferences.
 * Just to be sure, that the same names are used in different classes
 */
public class MTIPreferences {
	/**
	 * These key strings must match wherever they are used, or saved values are not found.
	 */
	public static final String SERVER = "server";
	public static final String USER = "user";
	public static final String MND = "mandant";
}
