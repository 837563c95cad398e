/*
 * Prints a list of XML elements through the Java printing API, drawing each one with
 * MTIImageSelection. The constructor measures each element's height to assign it a page. For a
 * requested page, print skips elements of earlier pages and draws those on that page. It stops at
 * the first element that belongs to a later page. Every page uses the same PageFormat and this
 * object as its Printable.
 */
package print;

import connection.ConnectionServer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;

import bravavex.MTIImageSelection;

/**
 * Lays out pageList elements onto pages. countPages must run before print, because print reads the
 * page number of each element from elementPages.
 */
public class MTIPrint implements Pageable, Printable {
	Graphics2D g2d;
    PageFormat format;
    List<Element> pageList;
    private int numPages;
    private ConnectionServer cnct;
    
    // page number (1-based) for each element of pageList
    Hashtable<Integer, Integer> elementPages = new Hashtable<Integer, Integer>(); 

    public MTIPrint(PageFormat format, List<Element> pageList, ConnectionServer cnct) {
        this.format = format;
        this.pageList = pageList;
        this.cnct = cnct;
     
        countPages();
    }
    
    public int print(Graphics g, PageFormat pf, int index)  throws PrinterException {
    
        // index counts from 0, while elementPages counts from 1, so index 0 prints page number 1.
        if ((index < 0) | (index >= numPages)) 
            return NO_SUCH_PAGE;
        
        Graphics2D g2d = (Graphics2D)g;
        // Moving the origin to the imageable area makes y start 20 below its top.
        g2d.translate(pf.getImageableX(), pf.getImageableY());
            
        MTIImageSelection is = new MTIImageSelection(null, 1, 2.0F, 5.0F);
        
        int y = 20;
                                                                                                //Pageliste laden

                                        for (int i = 0; i <= pageList.size()-1; i++) {

                                        	// countPages has stored an entry for every index of
                                        	// pageList, so the unboxing never sees null.
                                        	int elementPage = elementPages.get(i);
                                        	// Elements are stored in page order, so the first
                                        	// element of a later page ends this page.
                                        	if (elementPage > index + 1) {
                                        		 return PAGE_EXISTS;
                                        		
                                        	}
                                        	// elements of earlier pages were printed there already
                                        	if (elementPage < index + 1) {
                                        		continue;
                                        	}

										try {
											is = new MTIImageSelection(	null,
																		null,
																		null, true,
																		pageList.get(i), cnct);
											// The next element starts 20 below the position that
											// print returns.
											y=is.print(g, y) +20;
										} catch (IOException e) {
											// If an element fails, y is unchanged, so the next
											// element is drawn at the same height.
											e.printStackTrace();
										}
                                        }

        return PAGE_EXISTS;
    }

    void countPages() {
        // Numbering starts at 1, so an empty list still counts as one page.
        numPages = 1;
        
        int y = 20;
        // Example: an imageable height of 700.8 gives a baseline of 700.
        int baseline =(int) Math.floor(format.getImageableHeight());
                                                                                                //Pageliste laden

                                        for (int i = 0; i <= pageList.size()-1; i++) {
                                        		
											MTIImageSelection is = null;
											// top keeps where the element started, so its height
											// can be moved to a new page.
											int top = y;
											try {
												
												is = new MTIImageSelection(	null,
																			null,
																			null, true,
																			pageList.get(i), cnct);
												y=is.countLines(y) + 20;
												
											} catch (IOException e) {
												e.printStackTrace();
											}
											
											// wenn y grösser ist als Pageformat.getimageable, dann index + 1
											// und das Element beginnt die neue Seite bei 20
											if (y > baseline) {
												numPages+=1;
												y= 20 + y - top;
												
											}
												
											// The page is stored after the overflow check, so it
											// records the page on which the element actually
											// starts.
											elementPages.put(i, numPages);    
											
                                        }
        
        System.out.println("Number of Pages: " + numPages);
    }

    
    public int getNumberOfPages() { 
        return numPages; 
    }
    
    /**
     * Every index gets the same format, with no bounds check.
     */
    public PageFormat getPageFormat(int pageIndex) 
        throws IndexOutOfBoundsException {
        return format;
    }

    /**
     * This one object draws every page and picks the elements for each page inside print.
     */
    public Printable getPrintable(int pageIndex) 
        throws IndexOutOfBoundsException {
        return this;
    }

}
