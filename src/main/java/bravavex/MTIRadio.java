/*
 * A radio group form field built from the server's option table named by CTKey. Each R row becomes
 * a JRadioButton labelled with the pair's text and named after the row key. Buttons are laid out
 * three per column. A button starts selected when its key equals the CTKey of the item's first C
 * descendant. getValue returns the name of the selected button, or "" if none is selected.
 * sendItem is true only when some button is selected.
 */
package bravavex;

import connection.ConnectionServer;

import interfaces.Formular;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import layout.GBC;

import objects.KVPair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MTIRadio extends JPanel implements Formular {
	private static final long serialVersionUID = 1L;

	/**
	 * Radio Buttons
	 */

	private ButtonGroup group = new ButtonGroup();
	private boolean isAutoSubmit2;
	


	public MTIRadio(Element itemEl, ConnectionServer cnct, boolean isAutoSubmit2) throws Exception {
		super(new GridBagLayout());
		this.isAutoSubmit2 = isAutoSubmit2;
		setName(itemEl.getAttribute("Name") + "_1");
		
		int x = 0;
		int y = 0;
		int count = 0;
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		String url = cnct.getMandant() + "/app-mtictl/opt-LSK/NX/"
					+ itemEl.getAttribute("CTKey") + ".xml";
		Document doc = cnct.readDoc(url, false);
		NodeList rNodes = doc.getElementsByTagName("R");
		for (int i = 0; i < rNodes.getLength(); i++) {
			Element el = (Element) rNodes.item(i);
			NodeList valueNodes = el.getElementsByTagName("C");
			Element key = (Element) valueNodes.item(0);
			Element val = (Element) valueNodes.item(1);
			KVPair kvpair = new KVPair(key.getTextContent(), val.getTextContent());
			String ctkey = "";
				// The same first C is looked up for every row. Its CTKey is compared to the row
				// key exactly as written, with no numeric normalisation.
				NodeList cNodes = itemEl.getElementsByTagName("C");
				Element cEl = (Element) cNodes.item(0);
				if (cEl != null) {
	                 ctkey = cEl.getAttribute("CTKey");
	             }
	                JRadioButton button;
	                if (ctkey.equals(kvpair.getKey())){
                   button = new JRadioButton(kvpair.toString(), true);
	                }else {
	                	button = new JRadioButton(kvpair.toString(), false);
	               
	                }
	            // The button's name carries the row key, which getValue returns.
	            button.setName(key.getTextContent());
	            group.add(button);
					  
	         buttonPanel.add(button,	new GBC(x, y).setWeight(0.7, 0.0).setAnchor(GridBagConstraints.LINE_START).setInsets(0,0, 0, 0).setFill(GridBagConstraints.NONE));
	         // getX uses the y from before this step, so it must run before getY.
	         x = getX(x, y);
				y = getY(y);
				if (count < 3) {
					count++;
				}
		}

		add(buttonPanel, new GBC(0, 0).setWeight(1.0, 1.0).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.NONE));

	}
	
	public int getY(int y) {
		if (y < 2) {
			return y + 1;
		}else {
			if (y == 2) {
				return 0;
			}else {
				return -1;
			}
		}
	}

	public int getX(int x, int y) {
		if (y == 2) {
			return x + 1;
		}else {
			return x;
		}
	}

	@Override
	public String getValue() {
		JRadioButton button = getSelectedButton(this.group);
		if (button != null) {
			return button.getName();
		}else {
			return "";
		}
	}


	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public ButtonGroup getGroup() {
		return group;
	}
	
	/**
	 * Returns the first selected button in the group, or null when none is selected or the group
	 * is empty. The cast holds because only JRadioButtons are added.
	 */
	public JRadioButton getSelectedButton(ButtonGroup group) {
	      for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
	        AbstractButton b = e.nextElement();
	        if (b.isSelected()) {
	          return (JRadioButton) b;
	        }
	      }
	      return null;
	    }

	@Override
	public boolean isAutoSubmit2() {
		return isAutoSubmit2;
	}

	@Override
	public boolean sendItem() {
		JRadioButton button = getSelectedButton(this.group);
		if (button != null) {
			return true;
		}else {
			return false;
		}
	}

	


}
