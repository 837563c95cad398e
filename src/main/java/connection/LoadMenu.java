/*
 * Turns XML documents into menu data. The constructor turns each "mnd" element of a document into
 * a Mandant and keeps the element itself in a second list at the same index. The static loadMenu
 * overloads turn each "MI" element into an MIMenu. The source is either a document read through
 * ConnectionServer, a given document or one element. None of them rethrows: failures are printed
 * and the list as built so far is returned.
 */
package connection;

import de.synetia.mtijava.util.XML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import objects.MIMenu;
import objects.Mandant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoadMenu {
	/**
	 * Index i here and in mandantenElementListe refer to the same "mnd" element; the setters
	 * replace each list alone, so callers must keep them paired.
	 */
	private ArrayList<Mandant> mandantenListe;
	private ArrayList<Element> mandantenElementListe;
	
	public LoadMenu(Document doc) throws IOException, Exception {
		loadMandanten(doc);
	}

	private void loadMandanten(Document doc) {		
		NodeList descNodes;
		descNodes = doc.getElementsByTagName("mnd");

		// A document without "mnd" elements leaves both lists empty, not null.
		mandantenListe = new ArrayList<Mandant>();
		mandantenElementListe = new ArrayList<Element>();
		for (int i = 0; i < descNodes.getLength(); i++) {
			Element el = (Element) descNodes.item(i);
			Mandant mo = new Mandant(XML.getTextValue(el), el.getAttribute("path"), el.getAttribute("icon"));
			mandantenListe.add(mo);
			mandantenElementListe.add(el);
		}
	}

	public ArrayList<Mandant> getMandantenListe() {
		return mandantenListe;
	}

	public void setMandantenListe(ArrayList<Mandant> mandantenListe) {
		this.mandantenListe = mandantenListe;
	}

	public ArrayList<Element> getMandantenElementListe() {
		return mandantenElementListe;
	}

	public void setMandantenElementListe(
			ArrayList<Element> mandantenElementListe) {
		this.mandantenElementListe = mandantenElementListe;
	}
	
	public static List<MIMenu> loadMenu(ConnectionServer cnct, String file, boolean mandantVorhanden) {
		List<MIMenu> miList = null;
		try {
			// "menu.xml" and "/menu.xml" resolve to the same path.
			if (!file.startsWith("/")){
				file = "/" + file;
			}
			Document doc = null;			
			if (mandantVorhanden) {
				doc = cnct.readDoc(file, false);
			} else {
				// Without a given mandant the current one is prefixed, e.g. mandant "A" and
				// "/menu.xml" give "/A/menu.xml".
				String url = "/" + cnct.getMandant() + file;
				doc = cnct.readDoc(url, false);
			}
	
			NodeList descNodes = doc.getElementsByTagName("MI");
			miList = new ArrayList<MIMenu>();
			for (int i = 0; i < descNodes.getLength(); i++) {
				Element el = (Element) descNodes.item(i);
				MIMenu mi = new MIMenu(XML.getTextValue(el), el.getAttribute("Type"), el.getAttribute("Name"));
				miList.add(mi);
			}
			return miList;
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return miList;
	}
	
	public static List<MIMenu> loadMenu(Document doc) {
		List<MIMenu> miList = null;
		try {
			
			NodeList descNodes = doc.getElementsByTagName("MI");
			miList = new ArrayList<MIMenu>();
			for (int i = 0; i < descNodes.getLength(); i++) {
				Element el = (Element) descNodes.item(i);
				MIMenu mi = new MIMenu(XML.getTextValue(el), el.getAttribute("Type"), el.getAttribute("Name"));
				miList.add(mi);
			}
			return miList;
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return miList;
	}
	
	public static List<MIMenu> loadMenu(ConnectionServer cnct, Element page) {
		// The list exists before anything can fail, so this overload never returns null;
		// getElementsByTagName searches all descendants of page, not only its children.
		List<MIMenu> miList = new ArrayList<MIMenu>();
		try {

			NodeList descNodes = page.getElementsByTagName("MI");
			miList = new ArrayList<MIMenu>();
			for (int i = 0; i < descNodes.getLength(); i++) {
				Element el = (Element) descNodes.item(i);
				MIMenu mi = new MIMenu(descNodes.item(i).getTextContent(),
						el.getAttribute("Type"), el.getAttribute("Name"));
				miList.add(mi);
			}
			return miList;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return miList;
	}

	/**
	 * Returns the same list object as getMandantenListe.
	 */
	public ArrayList<Mandant> getMandanten() {
		return mandantenListe;
	}
	
}
