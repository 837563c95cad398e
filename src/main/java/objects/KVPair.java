package objects;

/**
 * Ein Eintrag einer Steuerungstabelle: Schlüssel und Text. Angezeigt wird der Text, bei
 * StyleName CTKTXT mit dem Schlüssel davor.
 */
public class KVPair {
	private String key;
	private String value;
	private boolean displaykey;

	public KVPair(String key, String value) {
		this(key, value, false);
	}

	public KVPair(String key, String value, boolean displaykey) {
		this.key = key;
		this.value = value;
		this.displaykey = displaykey;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		if (displaykey) {
			// trim drops the space when key or value is empty: key "AT" with value "" shows "AT".
			return (key + " " + value).trim();
		}
		return value;
	}
}
