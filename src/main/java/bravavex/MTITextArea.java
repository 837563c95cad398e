package bravavex;

import de.synetia.mtijava.util.XML;

import interfaces.Formular;

import java.io.UnsupportedEncodingException;

import javax.swing.JTextArea;

import org.w3c.dom.Element;

public class MTITextArea extends JTextArea  implements Formular{
	private static final long serialVersionUID = 1L;
	private boolean isAutoSubmit2;

	public MTITextArea(Element el, int x, int y, boolean isAutoSubmit2) {
		super(x,  y);
		this.isAutoSubmit2 = isAutoSubmit2;
		try {
			// Encoded and decoded as UTF-8, so the text stays as the server sent it on any platform.
			setText(new String(XML.getChildText(el, "C").getBytes("UTF-8"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The "_1" suffix marks the first value of the field.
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
