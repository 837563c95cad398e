/*
 * Holds a name, path and icon that are set once in the constructor and only read afterwards.
 * toString returns the name, so any string-based display shows it.
 */
package objects;

public class Mandant {

	private String mandant;
	private String pfad;
	private String icon;
	
	public Mandant(String name,String pfad, String icon){
		this.mandant=name;
		this.pfad=pfad;
		this.icon=icon;
	}
	
	
	/**
	 * @return the pfad
	 */
	public String getPath() {
		return pfad;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}
	
	public String getMandant() {
		return mandant;
	}
	
	@Override
	public String toString() {
		return mandant;
	}
}
