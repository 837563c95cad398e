/*
 * Loads the option table named by the column's CTKey from the server and builds one MTICheckBox
 * per R row. The first two C elements of each row give the key and the label. Boxes are laid out
 * three per column, filling each column top to bottom.
 */
package bravavex;

import connection.ConnectionServer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import layout.GBC;

import objects.KVPair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MTICheckPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	public MTICheckPanel(Element col, ConnectionServer cnct, boolean isAutoSubmit2) throws Exception {
		super(new GridBagLayout());

		JPanel checkPanel = new JPanel(new GridBagLayout());
		int x = 0;
		int y = 0;
		int count = 0;
		String url = cnct.getMandant() + "/app-mtictl/opt-LSK/NX/"
					+ col.getAttribute("CTKey") + ".xml";
		// An exception from readDoc propagates out of the constructor, so no panel is built.
		Document doc = cnct.readDoc(url, false);
		NodeList rNodes = doc.getElementsByTagName("R");
		for (int i = 0; i < rNodes.getLength(); i++) {
			Element el = (Element) rNodes.item(i);
			NodeList valueNodes = el.getElementsByTagName("C");
			Element key = (Element) valueNodes.item(0);
			Element val = (Element) valueNodes.item(1);
			KVPair pair = new KVPair(key.getTextContent(), val.getTextContent());
			
			MTICheckBox box = new MTICheckBox(pair, col, col.getAttribute("Name"), isAutoSubmit2);
			
			checkPanel.add(box,	new GBC(x, y).setWeight(0.7, 0.0).setAnchor(GridBagConstraints.FIRST_LINE_START));
			// getX must see the old y, so it runs before getY. The positions go (0,0), (0,1),
			// (0,2), (1,0) and so on.
			x = getX(x, y);
			y = getY(y);
			// count stops at 3, so the preferred height is at most 75. With no R rows the height
			// is 0.
			if (count < 3) {
				count++;
			}
		}

		setPreferredSize(new Dimension(280, 25 * count));
		add(checkPanel, new GBC(0, 0).setWeight(1.0, 1.0).setAnchor(GridBagConstraints.FIRST_LINE_START).setFill(GridBagConstraints.NONE));
	}

	/**
	 * The loop only ever passes 0, 1 or 2, so y cycles 0 to 1 to 2 and back to 0.
	 */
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

}
