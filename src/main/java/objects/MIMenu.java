/*
 * Holds three strings set once by the constructor; getInhalt returns the first constructor
 * argument, mi.
 */
package objects;

public class MIMenu {
	private String type;
	private String name;
	private String mi;

	public MIMenu(String mi, String type, String name) {
		this.type = type;
		this.name = name;
		this.mi = mi;

	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getInhalt() {
		return mi;

	}
}
