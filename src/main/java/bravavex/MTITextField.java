package bravavex;

import de.synetia.mtijava.util.XML;

import interfaces.Formular;

import java.awt.Dimension;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.w3c.dom.Element;

/**
 * A text field whose input is capped at the Len attribute through LimitDocument.
 */
public class MTITextField extends JTextField  implements Formular{
	private static final long serialVersionUID = 1L;
	private int limit;
	private boolean isAutoSubmit2;
	private Element item;

	
	public MTITextField(Element col, boolean isAutoSubmit2) {
		
		item= col;
		limit = getLength(col);
		this.isAutoSubmit2 = isAutoSubmit2;
		// The parsed text is shown as the server sent it, whatever the platform's encoding.
		setText(XML.getChildText(col, "C"));
		setName(col.getAttribute("Name") + "_1");
		if (getLength(col) < 5) {
			setPreferredSize(new Dimension(60, 30));
			setMinimumSize(getPreferredSize());
		}else {
			// Width is 9 per character plus 18. For example, Len 10 gives 108.
			setPreferredSize(new Dimension(getLength(col)*9 + 18, 30));
			setMinimumSize(getPreferredSize());
		}

	}
	
	/**
	 * Field for one of several C values of an item; the name gets the row number as suffix.
	 */
	public MTITextField(Element item, Element cEl, int c_row) {
		this.item= item;
		limit = getLength(item);
		setText(XML.getTextValue(cEl));
		setName(item.getAttribute("Name") + "_" + c_row);
		if (getLength(item) < 5) {
			setPreferredSize(new Dimension(60, 30));
			setMinimumSize(getPreferredSize());
		}else {
			setPreferredSize(new Dimension(getLength(item)*9 + 18, 30));
			setMinimumSize(getPreferredSize());
		}
	}

	public MTITextField(Element col, int c_row) {
		
		
		item= col;
		limit = getLength(col);
		setText("");
		setName(col.getAttribute("Name") + "_" + c_row);
		if (getLength(col) < 5) {
			setPreferredSize(new Dimension(60, 30));
			setMinimumSize(getPreferredSize());
		}else {
			setPreferredSize(new Dimension(getLength(col)*9 + 18, 30));
			setMinimumSize(getPreferredSize());
		}
	}

	/**
	 * The superclass constructor calls this before limit is set. Text inserted then sees limit 0.
	 */
	protected Document createDefaultModel( ) {
	    return new LimitDocument( );
	  }
	/**
	 * Len "8,2" gives 10, allowing for the separator and sign. An empty Len gives -1, which sets no
	 * limit. Non-numeric Len throws.
	 */
	static int getLength(	Element item) {
		int length = -1;
		String lengthStr = item.getAttribute("Len");
		if (lengthStr.contains(",")) {
			lengthStr = lengthStr.substring(0, lengthStr.indexOf(","));
			length = Integer.parseInt(lengthStr);
			length = length + 2;
		}else {
			if (!"".equals(lengthStr)) {
			length = Integer.parseInt(lengthStr);
			}
		}
		return length;
	}

	private class LimitDocument extends PlainDocument {
		private static final long serialVersionUID = 1L;

		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
	      if (str == null) return;

	      // Input that would exceed limit is dropped entirely, not truncated. Without Len (limit -1)
	      // any input is taken.
	      if (limit < 0 || (getLength( ) + str.length( )) <= limit) {
	        super.insertString(offset, str, attr);
	      }
	    }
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
