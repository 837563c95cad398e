package de.synetia.mtijava.util;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XML {
	
	public enum LayoutType {
		RECORD,
		LIST		
	}
	
	/**
	 * Direktes Child-Element eines Elements, das in Frage kommt, auslesen.
	 * @param parent
	 * @param name
	 * @return Element
	 */
	public static Element getDirectChild(Element parent, String name) {		
		if (parent != null) {
			// Only direct children are checked, in document order; the first element with a
			// matching node name wins.
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && name.equals(child.getNodeName())) {
					return (Element)child;
				}
			}
			// Also reached when the parent has no children or no child matches.
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * NextSibling erfragen.
	 * @param current
	 * @return Element
	 */
	public static Element getNextSiblingElement(Element current) {
		// Text, comment and other non-element nodes between elements are skipped.
		for (Node sibling = current.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) sibling;
			}
		}
		return null;
	}
	
	/**
	 * NextSibling mit gleichen Tagnamen erfragen.
	 * @param current
	 * @return Element
	 */
	public static Element getNextSiblingElementWithSameTagname(Element current) {
		for (Node sibling = current.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() == Node.ELEMENT_NODE) {
				// Compares the node name, so prefixed and unprefixed names with the same local
				// part do not match.
				if (current.getNodeName().equals(sibling.getNodeName())) {
					return (Element) sibling;
				}	
			}
		}
		return null;
	}	
	
	/**
	 * NextSibling mit gegebenem Tagnamen erfragen.
	 * @param current
	 * @param tagname
	 * @return Element
	 */
	public static Element getNext(Node current, String tagname) {
		for (Node sibling = current.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() == Node.ELEMENT_NODE) {
				if (sibling.getNodeName().equals(tagname)) {
					return (Element) sibling;
				}	
			}
		}
		return null;
	}
	
	/**
	 * Anzahl der Nachfahren-Elemente mit dem gegebenen Tagnamen ermitteln.
	 * @param parent
	 * @param name
	 * @return Anzahl
	 */
	public static int getCountChildren(Element parent, String name) {
		// getElementsByTagName searches all descendants at any depth, not only direct children.
		NodeList children = parent.getElementsByTagName(name);
		int count = children.getLength();
		return count;
	}	

	/**
	 * Inhalt eines Elements erfragen.
	 * @param el
	 * @param tagname
	 * @return String
	 */
	public static String getChildText(Element el, String tagname) {
		Element child = XML.getDirectChild(el, tagname);
		String value = "";
		if (child != null) {
			// getTextValue trims already; a missing child yields the empty string, never null.
			value = XML.getTextValue(child).trim();
		} 

		return value;
	}    	
	
	/**
	 * ArrayList von Elementen aus der Liste der Kinder, anhand des Tagnamens erfragen.
	 * @param parent
	 * @param childName
	 * @return ArrayList<Element>
	 */
    public static ArrayList<Element> getChildrenElementList(Element parent, String childName) {
    	ArrayList<Element> elList = new ArrayList<Element>();    	
		// Despite the name, this collects all descendants with the tag, in document order.
		NodeList colNodes = parent.getElementsByTagName(childName);

		for (int i = 0; i < colNodes.getLength(); i++) {
			Element el = (Element) colNodes.item(i);
			elList.add(el);
		}

		return elList;
	}   
    
	/**
	 * ArrayList der "Item"-Elemente unterhalb von parent erfragen, wobei die Anzahl auf das übergebene Limit beschränkt wird.
	 * Der Parameter childName wird nicht ausgewertet.
	 * @param parent
	 * @param childName
	 * @param limit
	 * @param hasItems
	 * @return ArrayList<Element>
	 */
    public static ArrayList<Element> getChildrenElementListLimit(Element parent, String childName, int limit, boolean hasItems) {
    	ArrayList<Element> elList = new ArrayList<Element>();    	
		// The tag is fixed to "Item", so childName has no effect.
		NodeList colNodes = parent.getElementsByTagName("Item");
		int count = colNodes.getLength();

		// A limit of 0 or below gives an empty list; with hasItems the list can hold limit + 1
		// entries.
		if (count > limit) {
			count = limit;
		}
		for (int i = 0; i < count; i++) {
			Element el = (Element)colNodes.item(i);
			
			// Bei hasItems wird das erste Element doppelt eingefügt
			if (hasItems == true && i == 0) {
				elList.add(el);
			}
			
			elList.add(el);
		}

		return elList;
	}     

    /**
     * Erstes Element eines Dokuments auslesen, welches den übergebenen Tagnamen trägt. 
     * @param response
     * @param tagname
     * @return Element - oder null wenn nicht existiert
     */
    public static Element getFirstElementByTagname(Document response, String tagname) {    	
    	Element el = null;    	
		NodeList colNodes = response.getElementsByTagName(tagname);

		// Nodes from getElementsByTagName are elements, so the first entry is returned when one
		// exists.
		for (int i = 0; i < colNodes.getLength(); i++) {
			if (colNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				el = (Element) colNodes.item(i);
				return el;
			}
		}
		
		return el;
	}  
    
    /**
     * Erstes Element eines Elements auslesen, welches den übergebenen Tagnamen trägt. 
     * @param response
     * @param tagname
     * @return Element - oder null wenn nicht existiert
     */
    public static Element getFirstElementByTagname(Element response, String tagname) {    	
    	Element el = null;    	
		NodeList colNodes = response.getElementsByTagName(tagname);
		// An empty list falls through and returns null.
		if (colNodes.getLength() > 0) {
			for (int i = 0; i < colNodes.getLength(); i++) {
				if (colNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					el = (Element) colNodes.item(i);
					return el;
				}
			}
		}
		return el;
	}      

    /**
     * ArrayList von Elementen aus der Liste der Kinder, anhand des Tagnamens erfragen wobei die Anzahl der Kinder auf  die Rückgabe der ersten Elemente bis zum übergebenen limit begrenzt wird.
     * @param parent
     * @param childName
     * @param limit
     * @return ArrayList<Element>
     */
    public static ArrayList<Element> getChildrenElementList2(Element parent, String childName, int limit) {
    	ArrayList<Element> elList = new ArrayList<Element>();    	
		NodeList colNodes = parent.getElementsByTagName(childName);
		int count = colNodes.getLength();

		// Keeps only the first limit matches in document order; a negative limit gives an empty
		// list.
		if (count > limit) {
			count = limit;
		}
		for (int i = 0; i < count; i++) {
			Element el = (Element)colNodes.item(i);
			elList.add(el);
		}

		return elList;
	} 
    
   /**
    * ArrayList von Elementen aus der Liste der Kinder, anhand des Tagnamens erfragen.
    * @param parent
    * @param childName
    * @return ArrayList<Element>
    */
    public static ArrayList<Element> getChildrenElementList3(Element parent, String childName) {
    	ArrayList<Element> elList = new ArrayList<Element>();    	
		NodeList colNodes = parent.getElementsByTagName(childName);

		for (int i = 0; i < colNodes.getLength(); i++) {
			Element el = (Element) colNodes.item(i);
			elList.add(el);
		}
		return elList;
	}      

    /**
	 * TextValue eines Elements zurückgeben.
	 * @param el
	 * @return String
	 */
    public static String getTextValue(Element el) {
    	// Reads only the first child node; if it is an element, the text is empty. Text split over
    	// several nodes is cut at the first one.
    	if (el.getFirstChild() != null && el.getFirstChild().getNodeValue() != null) return el.getFirstChild().getNodeValue().trim();
    	else return "";
    }
    
    /**
     * TextValue eines NodeTyps zurückgeben.
     * @param node
     * @return String
     */
    public static String getTextValue(Node node) {

		// Any other node type, including an element holding text, gives the empty string.
		if(node.getNodeType() == Node.TEXT_NODE) {
			return  node.getNodeValue();
		} 
		else {
			return "";
		}
    }    
    
	/**
	 * Hat das Element ein Attribut mit dem gegebenen Namen, so wird dieses ausgelesen.
	 * @param el
	 * @param attrName
	 * @return String
	 */
	public static String getAttribute(Element el, String attrName) {
		String attr = "";
		if(el != null) {
			// The hasAttribute check and the null check make a missing element or attribute yield
			// the empty string.
			if (el.hasAttribute(attrName)) attr = el.getAttribute(attrName);
		}
		
		return attr;
	} 
}
