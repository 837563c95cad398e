package objects;

import connection.ConnectionServer;

import de.synetia.mtijava.util.Utility;
import de.synetia.mtijava.util.XML;

import gui.MTIFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a table model from a page element: heading texts, heading elements and a list of cell
 * rows, at most limCols columns wide.
 */
public class MTIList {
	private List<String> headingTxtList = new ArrayList<String>();
	private List<Element> headingElemList;
	private ArrayList<ArrayList<Cell>> rowList;
	private String titleTxt;
	/**
	 * Upper bound on the number of heading elements read and on the columns filled per row.
	 */
	private int limCols=20;
	private Document doc;
	private Element pageElem;
	/**
	 * Maps a row index to the smallest image height seen in that row, so the row can be sized to
	 * fit.
	 */
	HashMap<Integer,Integer> hm = new HashMap<Integer,Integer>();
	
	/**
	 * Konstruktor erzeugt Objekt aus dem uebergebenen Page-Element
	 */
	public MTIList(ConnectionServer cnct,Element pageElem){
		this.pageElem = pageElem;
		rowList = new ArrayList<ArrayList<Cell>>();
		loadList(cnct,pageElem,false);
		titleTxt = XML.getChildText(pageElem,"Title");

	}
	
	/**
	 * Both branches do the same assignments; the flag only decides whether the menu heading is
	 * added and whether cells are loaded.
	 */
	public MTIList(Element pageElem,ConnectionServer cnct,boolean isAndroid){
		if(isAndroid){
		this.pageElem = pageElem;
		rowList = new ArrayList<ArrayList<Cell>>();
		loadList(cnct,pageElem,true);
		titleTxt = XML.getChildText(pageElem,"Title");
		}else{
		this.pageElem = pageElem;
		rowList = new ArrayList<ArrayList<Cell>>();
		loadList(cnct,pageElem,false);
		titleTxt = XML.getChildText(pageElem,"Title");
		}
	}
	
	/**
	 * Leaves every field except the heading list and hm null, so the caller must set rows and
	 * headings before use.
	 */
	public MTIList(){

	}
	

	/**
	 * Daten laden
	 */
	public void loadList(ConnectionServer cnct,Element pageElem,boolean isAndroid){
	
		// A single Options element with Rel="Item" is enough to add a leading menu column; the
		// loop stops at the first match.
		boolean hasMenu = false;
		// Suchen ob die MErkmalskombination von Optionen eine Aktionszeile zur Folge hat
		NodeList optionsL = pageElem.getElementsByTagName("Options");
		for (int i = 0; i < optionsL.getLength(); i++) {
			Element optionE = (Element) optionsL.item(i);
			if(optionE.getAttribute("Rel").equals("Item")){
				hasMenu = true;
				if(!isAndroid){
				headingTxtList.add("Men\u00fc");
				}
				break;
			}
		}
		
		/* set headline into list */
		headingElemList = XML.getChildrenElementListLimit(pageElem, "Item",limCols,hasMenu);
		this.pageElem = pageElem;
		this.doc = pageElem.getOwnerDocument();
		//add colStrElements from headingElements to array
		boolean first=true;
		// With a menu, the first heading element is skipped because its column is already headed
		// by the menu text added above.
		for (Element el : headingElemList) {
			if(!(first & hasMenu)){
				headingTxtList.add(XML.getTextValue(el));
			}
			first=false;
		}
		// This also replaces rowList with an empty list, so any rows loaded earlier are dropped.
		setColList(headingTxtList);
		// Cells are loaded only for non-Android callers; Android callers get headings only.
		if(!isAndroid){
			loadCells(cnct,hasMenu);
		}
	}
	
	/**
	 * A PT row gets a PT cell, a PS row a PS cell and every other row a menu cell.
	 */
	private void addMenuCell(Element rowElem,ArrayList<Cell> cellList,int row,ConnectionServer cnct,boolean isFW){
				String type = XML.getAttribute(rowElem, "Type");
				if("PT".equals(type)){	
					//Type: PT
					cellList.add(new Cell("",null, Cell.CellType.PT, Cell.LEFT, row, false, null, rowElem));
				}else if("PS".equals(type)){
					cellList.add(new Cell("",null, Cell.CellType.PS, Cell.LEFT, row, false, null, rowElem));
				}else{
					if (isFW) { //we have a TOOT TIP TEXT in FW List 
						cellList.add(new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/MN.png",rowElem.getAttribute("src"), Cell.CellType.MENUK,Cell.LEFT, false, null, rowElem));
					} else {
						cellList.add(new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/MN.png",rowElem.getAttribute("src"), Cell.CellType.MENU,Cell.LEFT, false, null, rowElem));
					}
				}		
	}
	
	private int getCellAlignment(int col){
		int alignment = Cell.LEFT;
		
		// getAttribute returns "left" when Align is missing, so missing alignment falls through to
		// LEFT.
		if(getAttribute(col, "Align").trim().equalsIgnoreCase("right")){
			alignment=Cell.RIGHT;
		}else if(getAttribute(col, "Align").trim().equalsIgnoreCase("center")){
			alignment=Cell.CENTER;
		}
		
		return alignment;
	}
	
	/**
	 * Zellen einlesen
	 */
	private void loadCells(ConnectionServer cnct,boolean hasMenu){
	
		NodeList rowNodes = pageElem.getElementsByTagName("R");
		// The fill target is the heading count capped at limCols; with 25 headings and limCols 20
		// the target is 20.
		int countCols=headingTxtList.size();
		if(countCols>limCols){
			countCols = limCols;
		}
		
		for (int row=0;row<rowNodes.getLength();row++) { 
			Element rowElem = (Element) rowNodes.item(row);
			ArrayList<Cell> cellList = new ArrayList<Cell>();
			boolean isFW = false;
			/* add options */
			if(pageElem.getAttribute("Type").equals("FW")){
				isFW=true;
			}
			if (hasMenu) {
				addMenuCell(rowElem, cellList, row, cnct,isFW);
			}
			//add crows to array
			ArrayList<Element> cElemsList = XML.getChildrenElementList(rowElem, "C");
			int col = 0;
			// With a menu, column 0 holds the menu cell, so data cells start matching headings at
			// index 1.
			if (hasMenu) {col=1;}
			// One coordinate object is shared by every cell in the row, so X1, X2, Y1, Y2 and SEQ
			// cells all see the same values.
			MTIKoordinaten koord = new MTIKoordinaten();
			for(Element cElem : cElemsList){
				int size = headingElemList.size();
				// Extra C elements beyond the heading list are ignored.
				if(col>=size){break;}
				int alignment = getCellAlignment(col);
				Element itemElem = headingElemList.get(col);
				String txt = XML.getTextValue(cElem).trim();
				System.err.println("Text: "+txt);
				System.err.println(getAttribute(col,"Name"));
				
				
				//Unterscheide Type (Kommentar, Eigenschaftstext, Pflichtfeldtext)
				//Type - Kommentartext
				String type = XML.getAttribute(rowElem, "Type");
				if("PT".equals(type)){	
					//Type: PT
					cellList.add(new Cell("",koord, Cell.CellType.PT, Cell.LEFT, row, false, itemElem, rowElem));
				//Type - Landkoodinaten
				}else if(getAttribute(col,"Name").trim().equalsIgnoreCase("X1") & isFW){	
					// Surrounding white space is trimmed; parseInt throws on empty or non-numeric text,
					// which aborts the whole load.
					koord.setX1(Integer.parseInt(cElem.getTextContent().trim()));
					cellList.add(new Cell(cElem.getTextContent(), koord, Cell.CellType.KOORD, alignment, row, false, itemElem, rowElem));
				}else if(getAttribute(col,"Name").trim().equalsIgnoreCase("X2") & isFW){
					koord.setX2(Integer.parseInt(cElem.getTextContent().trim()));
					cellList.add(new Cell(cElem.getTextContent(), koord, Cell.CellType.KOORD, alignment, row, false, itemElem, rowElem));
				}else if(getAttribute(col,"Name").trim().equalsIgnoreCase("Y1") & isFW){
					koord.setY1(Integer.parseInt(cElem.getTextContent().trim()));
					cellList.add(new Cell(cElem.getTextContent(), koord, Cell.CellType.KOORD, alignment, row, false, itemElem, rowElem));
				}else if(getAttribute(col,"Name").trim().equalsIgnoreCase("Y2") & isFW){
					koord.setY2(Integer.parseInt(cElem.getTextContent().trim()));
					// Only the Y2 cell passes true for this flag, which sets it apart from the
					// other coordinate cells.
					cellList.add(new Cell(cElem.getTextContent(), koord, Cell.CellType.KOORD, alignment, row, true, itemElem, rowElem));
				}else if(getAttribute(col,"Name").trim().equalsIgnoreCase("SEQ") & isFW){
					koord.setSeq(Integer.parseInt(cElem.getTextContent().trim()));
					cellList.add(new Cell(cElem.getTextContent(), koord, Cell.CellType.SEQ, alignment, row, false, itemElem, rowElem));
				}else if(!rowElem.getAttribute("src").equals("") & getAttribute(col,"StyleName").trim().equalsIgnoreCase("IMGOPT")) { // Cell is in the List being a option icon
					
					//TODO check CellElements and speciffic for appearances (image urls, links, and so on)
					String optCode = XML.getTextValue(cElem);
					String url = rowElem.getAttribute("src");
					String link = MTIFrame.createUIDLink(url, optCode);
					Cell cell = new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/opt/"+XML.getTextValue(cElem)+".png",link, Cell.CellType.IMAGELINK, Cell.LEFT, false, itemElem, rowElem);
					cellList.add(cell);
					
				//TYPE	EIGENSCHAFTSTEXT
				}else if(!cElem.getAttribute("src").equals("") & cElem.getTagName().equals("R") & !(getAttribute(col,"StyleName").trim().equalsIgnoreCase("IMGOPT"))){ // TYPE = this is a row (R)
					Cell cell = new Cell("http://" + cnct.getServer() + "/res/MN.gif",cElem.getAttribute("src"), Cell.CellType.IMAGELINK, Cell.LEFT, false, itemElem, rowElem);
					cellList.add(cell);
				
				//TYPE PFLICHTFELDTEXT
				}else if(!cElem.getAttribute("href").equals("") & cElem.getTagName().equals("r")){ // TYPE = this is a row (r)
					//Check if link is insite the program (listing) or outside (xml)
					boolean openFile = true;
					// Links ending in .xml are loaded as pages; any other href is opened as a file.
					if(cElem.getAttribute("href").toLowerCase().endsWith(".xml")){
						openFile = false;
					}
					//TODO check CellElements and speciffic for appearances (image urls, links, and so on)
					if(hasMenu){
						if (isFW) { //we have a TOOT TIP TEXT in FW List 
							cellList.add(new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/MN.png",rowElem.getAttribute("src"), Cell.CellType.MENUK,Cell.LEFT, openFile, itemElem, rowElem));
						} else {
							cellList.add(new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/MN.png",rowElem.getAttribute("src"), Cell.CellType.MENU,Cell.LEFT, openFile, itemElem, rowElem));
						}
					}	
				//TYPE BILD	INNERHALB EINER CELLE
				}else if(!cElem.getAttribute("img").equals("")){ //contains an image
					Cell cell = new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + cElem.getAttribute("img"), Cell.CellType.IMAGE, alignment, itemElem, rowElem);
					// The height attribute must be a number when present; a missing one counts as 0,
					// a non-numeric one makes parseInt throw.
					int h = 0;
					String heightTxt = XML.getAttribute(cElem, "height");
					if (!heightTxt.equals("")) {
						h = Integer.parseInt(heightTxt);
					}
					// Keeps the smaller height per row: with 40 already stored and 30 read now, 30
					// is kept.
					if(hm.containsKey(row)){
						int value = hm.get(row);
						hm.remove(row);
						if(h>value){
							h=value;
						}
					}
					hm.put(row, h);
					cell.setHeight(XML.getAttribute(cElem, "height"));
					cellList.add(cell);
					
				//TYPE - KTK t
				} else if(txt.equals("E")) { // contains a option
					cellList.add(new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/ktkE.gif", Cell.CellType.IMAGE, alignment, itemElem, rowElem));
				} else if(txt.equals("T")) { 
					cellList.add(new Cell("http://" + cnct.getServer()+":"+cnct.getPort()+"/res/ktkT.gif", Cell.CellType.IMAGE, alignment, itemElem, rowElem));
				} else if(txt.equals("F")) { 
					cellList.add(new Cell("http://" + cnct.getServer()+":"+cnct.getPort()+"/res/ktkF.gif", Cell.CellType.IMAGE, alignment, itemElem, rowElem));
				} else if(txt.equals("I")) { 
					cellList.add(new Cell("http://" + cnct.getServer() + ":"+cnct.getPort() + "/res/ktkT.gif", Cell.CellType.IMAGE, alignment, itemElem, rowElem));
				} else if(getAttribute(col,"StyleName").trim().equalsIgnoreCase("IMGOPT") && cElem.hasAttribute("href")) {
					if(!cElem.getAttribute("href").equals("")) { 
						//Check if link is insite the program (listing) or outside (xml)
						boolean openFile = true;
						if(cElem.getAttribute("href").toLowerCase().endsWith(".xml")){
							openFile = false;
						}
						cellList.add(new Cell("http://" + cnct.getServer() + "/img/opt/"+txt+".GIF", cElem.getAttribute("href"), Cell.CellType.IMAGELINK, alignment, openFile, itemElem, rowElem));
					}else if(!cElem.getAttribute("s").equals("")) {
						cellList.add(new Cell("http://" + cnct.getServer() + "/img/opt/"+txt+".GIF", cElem.getAttribute("s"), Cell.CellType.IMAGELINK, alignment, false, itemElem, rowElem));
					} else {
						cellList.add(new Cell("http://" + cnct.getServer() + "/img/opt/"+txt+".GIF", Cell.CellType.IMAGE, alignment, itemElem, rowElem));
					}
					//TYPE - LINK 
				}else if(!(cElem.getAttribute("href").equalsIgnoreCase(""))){ //contains an url
					//Check if link is insite the program (listing) or outside (xml)
					boolean openFile = true;
					if(cElem.getAttribute("href").toLowerCase().endsWith(".xml")){
						openFile = false;
					}
					Cell cell = new Cell(txt, cElem.getAttribute("href"), Cell.CellType.HYPERLINK, alignment, openFile, itemElem, rowElem);
					cellList.add(cell);
				} else if(!(cElem.getAttribute("src").equalsIgnoreCase(""))){ //delivers an url
					cellList.add(new Cell(txt, cElem.getAttribute("src"), Cell.CellType.HYPERLINK, alignment, false, itemElem, rowElem));
				//TYPE STANDARDCELL	
				} else if(!(getAttribute(col,"Type").trim().equalsIgnoreCase("boolean"))){ //delivers standard value
					// Builds multi-line text by joining non-empty child nodes with <br>, tracking
					// the widest line and the line count.
					String str = "";
					NodeList nodes = cElem.getChildNodes();
					int maxLen = 0;
					int zeilen=0;
					for(int j=0;j<nodes.getLength();j++){
						if(str.equals("") & !(nodes.item(j).getTextContent().equals(""))){
							str = nodes.item(j).getTextContent();
							int len = Utility.strWidth(str);
							if(len>maxLen){maxLen=len;}
							zeilen++;
						}else if(!(nodes.item(j).getTextContent().equals(""))){
							str += "<br>";
							str+= nodes.item(j).getTextContent();
							int len =Utility.strWidth(nodes.item(j).getTextContent().trim());
							if(len>maxLen){maxLen=len;}
							zeilen++;
						}
					}
					Cell cell = new Cell(str, Cell.CellType.DEFAULT, alignment, itemElem, rowElem);
					cell.setMaxWidth(maxLen);
					// The line count is set only when there is more than one line.
					if(zeilen>1){
						cell.setZeilenAnzahl(zeilen);
					}
					String cTxt = XML.getTextValue(cElem);
					//Type - Eigenschaftstext
					if(rowElem.getAttribute("Type").equals("PH")  & !cTxt.equals("")){
						cell.setCellType(Cell.CellType.PH);
						cell.setAlignment(Cell.LEFT);
						cell.setValue(cTxt);
						
					}
					//Type - Pflichtfeldtext
					if(rowElem.getAttribute("Type").equals("PS")){
						cell.setCellType(Cell.CellType.PS);
						cell.setValue(cTxt);
					}
					cellList.add(cell); 
				
				
					//TYPE - checkbox	TODO!!!!
				} else if(XML.getTextValue(cElem).trim().equalsIgnoreCase("true")) { // delivers a checkbox
					cellList.add(new Cell("true", Cell.CellType.BOOLEAN, alignment, itemElem, rowElem));
				} else if(XML.getTextValue(cElem).trim().equalsIgnoreCase("false")) { // delivers a checkbox
					cellList.add(new Cell("false", Cell.CellType.BOOLEAN, alignment, itemElem, rowElem));
				} else {
					cellList.add(new Cell("", Cell.CellType.DEFAULT, alignment, itemElem, rowElem));
				}
				// Stops once col passes limCols-1, so col never goes beyond limCols.
				if(col>(limCols-1)){break;}
				col++;
			}
			//Sind nicht alle Cellen Vorhanden werden diese als leere Cellen hinzugefuegt
			if(cellList!=null){
				int cSize = cellList.size();
				if(cSize<countCols){
					int count = countCols-cSize;
					// A short row gets as many empty cells as it lacks: 5 cells against a target of 8
					// adds 3.
					for(int i=0;i<count;i++){
						// rowElem fills both element arguments.
						cellList.add(new Cell("", Cell.CellType.DEFAULT, Cell.LEFT, rowElem, rowElem));
					}
				}
				addRow(cellList); 
			}
		}
	}
	
	/**
	 * @return the rows
	 */
	public ArrayList<ArrayList<Cell>> getRows() {
		return rowList;
	}
	/**
	 * @param rows the rows to set
	 */
	public void setRows(ArrayList<ArrayList<Cell>> rows) {
		this.rowList = rows;
	}

	/**
	 * @return the headingTxtList
	 */
	public List<String> getHeadingTxtList() {
		return headingTxtList;
	}
	/**
	 * @return the titel
	 */
	public String getTitle() {
		return titleTxt;
	}
	/**
	 * sets the titel from the page of type FF
	 */
	public void setTitle() {
		// doc is the document of the page that loadList read.
		NodeList titleNodes = doc.getElementsByTagName("Page");
		for (int i=0;i<titleNodes.getLength();i++){
			Element el = (Element) titleNodes.item(i);
			// If several FF pages exist, the last one's title wins.
			if(el.getAttribute("Type").equalsIgnoreCase("FF")){
				titleTxt = XML.getChildText(el,"Title");
			}
		}
	}
	/**
	 * @param colList the headingTxtList to set
	 */
	public void setColList(List<String> colList) {
		this.headingTxtList = colList;
		rowList = new ArrayList<ArrayList<Cell>>();
	}
	
	private String getAttribute(int i,String attribute){
		// Any missing attribute reads as "left", not as empty, so callers comparing against other
		// values treat a missing attribute as a mismatch.
		String value = "left";
		Element el = headingElemList.get(i);
		if(el.hasAttribute(attribute)){
			value = el.getAttribute(attribute);
		}
		return value;
	}
	
	
	/**
	 * @param elList the headingElemList to set
	 */
	public void setElList(List<Element> elList) {
		this.headingElemList = elList;
	}
	
	/**
	 * add rowList to MTIList
	 */
	public void addRow(ArrayList<Cell> row){
		rowList.add(row);
	}

	/**
	 * set Title
	 */
	public void setTitle(String title){
		this.titleTxt = title;
	}

	public HashMap<Integer, Integer> getHm() {
		return hm;
	}

	public void setHm(HashMap<Integer, Integer> hm) {
		this.hm = hm;
	}

	public Element getPage(){
		return pageElem;
	}
	
	public List<String> getHeadingStrings(){
		// This edits the stored heading list directly, so *NXT and *PRV stay blank in every later
		// read.
		List<String> colList = headingTxtList;
		for(int i=0;i<colList.size();i++){
			String col = colList.get(i);
			if(col.equals("*NXT")){
				colList.set(i, "");
			}else if (col.equals("*PRV")){
				colList.set(i, "");
			}
		}
		return colList;
	}
	
	public int getAnzahlReihen(){
		return rowList.size();
	}
	
	public ArrayList<Cell> getRow(int zeile){
		return rowList.get(zeile);
	}
	
}
