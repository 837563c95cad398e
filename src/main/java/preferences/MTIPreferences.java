package preferences;

/**
 * Holds the key names for the server, user and mandant settings.
 */
public class MTIPreferences {
	
	public static final String SERVER = "server";
	public static final String USER = "user";
	public static final String MND ="mandant" ;

}
