/*
 * Holds one of two kinds of entry, either a file with two flags or a search string; suche records
 * which constructor built it.
 */
package objects;

public class BackPrev {
	private String file;
	private boolean mitMandant;
	private boolean menu;
	boolean suche;
	private String suchStr;
	
	public BackPrev(String file,boolean mitMandant,boolean menu) {
		this.file = file;
		this.mitMandant = mitMandant;
		this.menu = menu;
		suche = false;
	}
	
	public BackPrev(String suche) {
		this.suche = true;
		suchStr = suche;
	}
	
	
	public String getFile() {
		return file;
	}
	public boolean isMitMandant() {
		return mitMandant;
	}
	public boolean isMenu() {
		return menu;
	}
	
	
}
