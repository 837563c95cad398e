/*
 * Wraps a parsed DOM document and sorts its Page elements by page type. EH, OA and HEAD pages are
 * dropped, FZ and MN pages are kept apart with the last one of each winning, and every other page
 * goes into a list in document order. It also picks a Head element that has at least one child
 * element other than Upload.
 */
package objects;

import gui.MTIRecord;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MTIDoc {
	private List<Element> pageList;
	private Document doc;
	private Element head;
	private Element fzEl;
	private Element mnEl;
	boolean severalPages = false;
	
	public MTIDoc(Document doc) {
		this.doc = doc;
		this.pageList = new ArrayList<Element>();
		NodeList pageNodes = doc.getElementsByTagName("Page");
		NodeList headNodes = doc.getElementsByTagName("Head");
		for (int i=0; i<pageNodes.getLength();i++) {
			Element el = (Element)pageNodes.item(i);
			MTIRecord.PageType pt = MTIRecord.getPageType(el);
			System.err.println(pt);
			switch (pt) {
				case EH:	continue;
				case OA:	continue;
				case HEAD:	continue;
				case FZ:	fzEl = el;
							continue;
				case MN:	mnEl = el;
							continue;
				default:	pageList.add(el);
			}
		}
		
		// A Head with only Upload children, or none at all, is skipped; the break leaves only the
		// child loop, so the last qualifying Head in document order is kept.
		for (int j=0; j<headNodes.getLength(); j++) {
			
			Element headEl = (Element)headNodes.item(j);
			NodeList childNodes = headEl.getChildNodes();
			for (int k=0; k<childNodes.getLength();k++) {
				if (childNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
					Element childEl = (Element)childNodes.item(k);
					if (!childEl.getTagName().equals("Upload")) {
						head = headEl;
						break;
					} 
				}
			}
				
			
		}
					
	}

	

	public Element getMnEl() {
		return mnEl;
	}


	public void setMnEl(Element mnEl) {
		this.mnEl = mnEl;
	}

	public Element getFzEl() {
		return fzEl;
	}

	public void setFzEl(Element fzEl) {
		this.fzEl = fzEl;
	}

	/**
	 * Returns the src attribute of the first Upload anywhere in the document, or an empty string
	 * when there is none.
	 */
	public String getUploadLink() {
		NodeList uploadNodes = doc.getElementsByTagName("Upload");
		if (uploadNodes.getLength() > 0) {
			Element upload = (Element)uploadNodes.item(0);
			return upload.getAttribute("src");
		}
		return "";
		
		
	}
	public List<Element> getPageList() {
		return pageList;
	}
	public Document getDoc() {
		return doc;
	}
	public Element getHead() {
		return head;
	}
	public boolean hasHead() {
		if (head != null)
			return true;
		else
			return false;
	}
	
}
