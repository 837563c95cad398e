/*
 * Turns an XML item element into a checkbox form field. The first constructor makes one box per
 * key/value option and checks it when a C child's CTKey matches the option key. The second makes a
 * single on/off box from the C text. getValue returns the option key or "on", and sendItem passes
 * only checked boxes on for submission.
 */
package bravavex;

import de.synetia.mtijava.util.XML;

import interfaces.Formular;

import javax.swing.JCheckBox;

import objects.KVPair;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MTICheckBox extends JCheckBox implements Formular {

	private static final long serialVersionUID = 1L;
	
	private String value;
	private boolean isAutoSubmit2;
	
	/**
	 * The label is the pair's value. Every C descendant is checked, so any match selects the box.
	 * The name is formularName with no suffix, so all boxes built for one item share it.
	 */
	MTICheckBox(KVPair pair, Element item, String formularName, boolean isAutoSubmit2) {
			super(pair.getValue());
			this.isAutoSubmit2 = isAutoSubmit2;
			
			NodeList cNodes = item.getElementsByTagName("C");
			setSelected(false);
            for (int i = 0; i < cNodes.getLength(); i++) {
            	Element cEl = (Element) cNodes.item(i);
            	String ctkey = "";
            	String datatype = "";
            	 if (cEl != null) {
                     ctkey = cEl.getAttribute("CTKey");
                     // DataType comes from the item, not from the C element. Example: numeric with
                     // CTKey "007" parses to 7, becomes "7", and so matches the key "7".
                     datatype = item.getAttribute("DataType");
                 }
            	if ("numeric".equals(datatype) && !ctkey.equals("")) {
            		// An empty CTKey (no value chosen yet) stays empty; a non-numeric one throws.
            		int keyInteger = Integer.parseInt(ctkey);
            		ctkey = Integer.toString(keyInteger);
            	}
            	if (ctkey.equals(pair.getKey())){
            		setSelected(true);
            	}
            }
	
			setName(formularName);
			value = pair.getKey();

	}
	
	/**
	 * This constructor leaves isAutoSubmit2 at its default of false. The box is selected only when
	 * the C text equals "true", ignoring case.
	 */
	public MTICheckBox(Element item) {
		setSelected(false);
		value = "on";
		if ("true".equalsIgnoreCase(XML.getChildText(item, "C"))) {
			setSelected(true);
		}
		setName(item.getAttribute("Name") + "_1");
	}
	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean sendItem() {
		if (isSelected()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isAutoSubmit2() {
		return isAutoSubmit2;
	}
	
	
}
