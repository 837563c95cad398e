/*
 * A combo box form field holding KVPair entries. In editable mode it is filled from the item's own
 * V children. Otherwise it is filled from the server's option table named by CTKey. getValue
 * returns the key of the selected pair, or the raw text the user typed into the editable box.
 * sendItem always submits it.
 */
package bravavex;

import connection.ConnectionServer;

import de.synetia.mtijava.util.XML;

import interfaces.Formular;

import java.util.ArrayList;

import javax.swing.JComboBox;

import objects.KVPair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MTIComboBox extends JComboBox implements Formular {


	private static final long serialVersionUID = 1L;
	boolean displaykey = false;
	private boolean isAutoSubmit2;

	public MTIComboBox(Element itemEl, ConnectionServer cnct, boolean isAutoSubmit2, boolean isEditable) throws Exception {
		this.isAutoSubmit2 = isAutoSubmit2;
		// displaykey has to be set before loading, because both loaders pass it to every KVPair
		// they create.
		if (itemEl.getAttribute("StyleName").equals("CTKTXT")) {
			displaykey = true;
		}
		
		if (isEditable) {
			setEditable(true);
			loadValues(itemEl);
		} else {
			loadSteuerungsTabelle(itemEl, cnct);
		}
		
		setName(itemEl.getAttribute("Name") + "_1");

	}

	@Override
	public String getValue() {
		String value = "";
		// In editable mode the selection can be a plain String. If nothing is selected, the cast
		// yields null, so getValue returns null.
		Object object = getSelectedItem();
		if (object instanceof KVPair) {
			KVPair pair = (KVPair)object;
			value = pair.getKey();
		}else {
			value = (String)object;
		}
		return value;
	}


	/**
	 * Fills the editable box from the V children of the element.
	 */
	private void loadValues(Element itemEl) {
		ArrayList<Element> vTags = XML.getChildrenElementList(itemEl, "V");
		// The editor first shows the C text. A V marked Slt then overrides it.
		getEditor().setItem(XML.getChildText(itemEl, "C"));
		boolean selected = false;
		for (Element vTag : vTags) {
			KVPair kvPair = new KVPair(vTag.getAttribute("Key"), XML.getTextValue(vTag), displaykey);

			addItem(kvPair);
			// If several V children carry Slt, the last one stays selected.
			if (vTag.hasAttribute("Slt")) {

				setSelectedItem(kvPair);
				selected = true;
			}
		}
		// Without a Slt-marked V, the raw C text is selected and stays in the editor.
		if (!selected) {
			setSelectedItem(XML.getChildText(itemEl, "C"));
		}
	}

	
	/**
	 * Loads the entries from the server's control table named by the CTKey attribute.
	 */
	private void loadSteuerungsTabelle(Element item, ConnectionServer cnct) throws Exception {
		String url = cnct.getMandant() + "/app-mtictl/opt-LSK/NX/"
					+ item.getAttribute("CTKey") + ".xml";
		Document doc = cnct.readDoc(url, false);
		NodeList rNodes = doc.getElementsByTagName("R");
		boolean selected = false;
		for (int i = 0; i < rNodes.getLength(); i++) {
			Element el = (Element) rNodes.item(i);
			NodeList valueNodes = el.getElementsByTagName("C");
			Element key = (Element) valueNodes.item(0);
			Element val = (Element) valueNodes.item(1);
			
				// This lookup does not depend on the row, so every row finds the same direct C
				// child. Numeric values are normalised, so "05" becomes "5" and matches the row
				// key "5".
				Element cEl = XML.getDirectChild(item, "C");
				String ctkey = "";
				String datatype = "";
				 if (cEl != null) {
			         ctkey = cEl.getAttribute("CTKey");
			         datatype = item.getAttribute("DataType");
			     }
				if ("numeric".equals(datatype) && !ctkey.equals("")) {
            		// An empty CTKey (no value chosen yet) stays empty; a non-numeric one throws.
            		int keyInteger = Integer.parseInt(ctkey);
            		ctkey = Integer.toString(keyInteger);
            	}
			// A matching row is added and selected in the same step. Rows keep the server's order.
			if (ctkey.equals(key.getTextContent())) {

				KVPair selectedItem = new KVPair(key.getTextContent(),
						val.getTextContent(), displaykey);
									
				addItem(selectedItem);
				setSelectedItem(selectedItem);
				selected = true;

			}else {
				addItem(new KVPair(key.getTextContent(), val.getTextContent(), displaykey));
			}
		}

		// An entry with an empty key is always appended last. It is selected when no row matched,
		// so getValue then returns "".
		if (!selected) {
			KVPair selectedItem = new KVPair("", "(keine Angaben)", displaykey);
			addItem(selectedItem);
			setSelectedItem(selectedItem);

			
		}else {
			addItem(new KVPair("", "(keine Angaben)", displaykey));
		}
	}

	@Override
	public boolean isAutoSubmit2() {
		return isAutoSubmit2;
	}

	@Override
	public boolean sendItem() {
		
		return true;
	}
}
