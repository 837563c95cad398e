/*
 * A multi-line text form field. It starts with the item's C text and is named after the item Name
 * plus "_1". getValue returns the current text, and sendItem always submits it.
 */
package bravavex;

import de.synetia.mtijava.util.XML;

import interfaces.Formular;


import javax.swing.JTextArea;

import org.w3c.dom.Element;

public class MTITextArea extends JTextArea  implements Formular{
	private static final long serialVersionUID = 1L;
	private boolean isAutoSubmit2;

	/**
	 * x and y are passed on as JTextArea's rows and columns.
	 */
	public MTITextArea(Element el, int x, int y, boolean isAutoSubmit2) {
		super(x,  y);
		this.isAutoSubmit2 = isAutoSubmit2;
		// The parsed text is shown as the server sent it, whatever the platform's encoding.
		setText(XML.getChildText(el, "C"));
		setName(el.getAttribute("Name") + "_1");

	}

	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public boolean sendItem() {
		return true;
	}

	@Override
	public boolean isAutoSubmit2() {
		return isAutoSubmit2;
	}

	@Override
	public String getValue() {
		return getText();
	}

}
