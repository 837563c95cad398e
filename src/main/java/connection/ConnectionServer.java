package connection;

import de.synetia.mtijava.util.Base64OutputStream;

import interfaces.Formular;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import preferences.MTIPreferences;

/**
 * Instances hold mutable state (backstack, errorMessage, mimeType), so one instance should serve
 * one navigation flow.
 */
public class ConnectionServer {

	/**
	 * Used as the first path segment of the search request in postSuche.
	 */
	private String mandant="mti";
	private String server;
	/**
	 * Default HTTP port, replaced when the server string given to the first constructor contains
	 * ":port".
	 */
	private int port=80;
	private String encoding;
	private String userAgent;
	/**
	 * Links as requested, each already ending in ".xml"; the last element is the page currently
	 * shown.
	 */
	private ArrayDeque<String> backstack=new ArrayDeque<String>();
	private Preferences prefs;
	private String errorMessage;
	/**
	 * Only written when a reply fails to parse, so it describes the last unparsable reply, not the
	 * last reply.
	 */
	private String mimeType;
	private boolean hasError;
	
	public static final String USER_JAVA="MTI-Java";
	public static final String USER_ANDROID="MTI-Android";
	
	/**
	 * konstruktor
	 * 
	 * @param server zu verwendender server
	 */
	public ConnectionServer(String server, String encoding) {
		// Splits at the first colon, e.g. "host:8080" gives server "host" and port 8080; text
		// after the colon that is not an integer throws NumberFormatException.
		int i=server.indexOf(":");
		
		if(i!=-1){
			String portTXT=server.substring(i+1);
			port=Integer.parseInt(portTXT);
			this.server=server.substring(0, i);
			System.out.println(this.server+" "+port);
		}else{
			this.server=server;
		}
		
		this.encoding=encoding;
		prefs=Preferences.userNodeForPackage(MTIPreferences.class);
		// Stores the string as passed in, port included, not the split host.
		prefs.put(MTIPreferences.SERVER, server);
		
		// The last stack element is the bottom frame of the calling thread; when it belongs to
		// java.awt.EventDispatchThread the object was built on the AWT event thread and gets
		// USER_JAVA, every other thread gets USER_ANDROID.
		StackTraceElement ste[] = Thread.currentThread().getStackTrace();
		StackTraceElement main = ste[ste.length-1];
		String mainClass=main.getClassName();
	
		if(mainClass.equals("java.awt.EventDispatchThread")){
			userAgent=USER_JAVA;
		}else{
			userAgent=USER_ANDROID;
		}
	}

	/**
	 * Takes the string as host without splitting off a port and leaves encoding, userAgent and
	 * prefs unset, so requests made through getConnection send those headers without the values
	 * the other constructor fills in.
	 */
	public ConnectionServer(String server) {
		this.server = server;
	}

	/**
	 * Fetches "/mti.xml" without touching backstack; returns null if the reply is not XML.
	 */
	public Document connectToStartseite() throws IOException {
		String url = "/mti.xml";
		URLConnection connection = getConnection(url,false,false);
		InputStream stream = connection.getInputStream();
		Document doc = createDomObject(stream);
		return doc;
	}

	public Document readDoc(String extension) throws Exception {
		Document doc = readDoc(extension, true);
		return doc;
	}

	/**
	 * liest den gewünschten Link, in den Stack einfügen
	 * 
	 * @param extension Link, welcher gelesen werden soll
	 * @param add soll auf den Backstack geladen werden
	 * @return das geladene Dokument
	 * @throws IOException 
	 */
	public Document readDoc(String extension, boolean add) throws IOException {
		// Adds ".xml" unless the link already ends with it in any letter case, e.g. "app-X"
		// becomes "app-X.xml" while "A.XML" stays as is.
		String link = extension;
		if (link.toLowerCase().endsWith(".xml") == false) {
			link += ".xml";
		}
		if (add == true) {
			// Pushed before the request is made, so a failed request still leaves this link on top
			// of the stack.
			backstack.add(link);
		}
		
		
		System.out.println(extension+" - "+add);
			URLConnection connection = getConnection(link,false,false);
			InputStream stream = connection.getInputStream();
			Document doc=createDomObject(stream);
			return doc;
	}

	public Document restore() throws IOException {
		// With an empty stack the link stays "", which getConnection turns into "/", the server
		// root.
		String link = "";
		if (backstack.isEmpty() == false) {
			link = backstack.getLast();
		}
		
			URLConnection connection = getConnection(link,false,false);
			
			InputStream stream = connection.getInputStream();
			Document doc=createDomObject(stream);
			return doc;
		}

	/**
	 * Drops the current page and reloads the new top, e.g. stack [a, b, c] becomes [a, b] and b is
	 * loaded; with one entry the stack ends empty and the exception is thrown.
	 */
	public Document goBack() throws Exception {
		Document doc = null;
		if (backstack.isEmpty() == false) {
			backstack.removeLast();
		}
		if (backstack.isEmpty() == false) {
			String link = backstack.getLast();
			
				URLConnection connection = getConnection(link,false,false);
				InputStream stream = connection.getInputStream();
				doc = createDomObject(stream);
				return doc;
		} else {
			throw new Exception("Kann nicht zurückgehen");
		}
	}

	/**
	 * Downloads the resource into a subfolder of the temp directory and opens it with the
	 * desktop's default application.
	 */
	public void openFile(String urlStr) throws IOException {
		URLConnection connection = getConnection(urlStr,false,false);
		// The file name is the text after the last "/", or the whole string if it has none; an
		// existing file of that name is overwritten.
		int i = urlStr.lastIndexOf("/");
		String extension = urlStr.substring(i + 1);
		InputStream stream = connection.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = stream.read(buffer)) > -1) {
			baos.write(buffer, 0, len);
		}
		stream.close();
		byte[] bytes = baos.toByteArray();
		baos.flush();
		baos.close();

		String tempDir = System.getProperty("java.io.tmpdir");
		String strDirectory = "MTIJava";
		String fileSeparator = System.getProperty("file.separator");
		File myTempDir = new File(tempDir + fileSeparator + strDirectory);
		if (myTempDir.exists() == false) {
			boolean created = myTempDir.mkdir();
			if (created == true) {
				System.out.println("Directory: " + strDirectory + " created");
			}
		}
		File file = new File(myTempDir, extension);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// Registered before writing, so the file is removed when the JVM exits even if the
			// write fails.
			file.deleteOnExit();
			fos.write(bytes);
			fos.flush();
		}
		Desktop.getDesktop().open(file);
	}

	/**
	 * The body has the form SUBMIT_FIELD=<submitField>&<group name>=<group value>, with both
	 * values URL-encoded as UTF-8.
	 */
	public Document postRadio(String urlString, Formular radioGroup, String submitField) throws IOException {
		String newUrl=urlString+".xml";
		URLConnection connection = getConnection(newUrl,true,false);

		PrintWriter out = getPrintWriter(connection, "SUBMIT_FIELD",  submitField);
		out.print("&");
		out.print(radioGroup.getName());
		out.print("=");
		out.print(URLEncoder.encode(radioGroup.getValue(), "UTF-8"));
		// Closing flushes the body to the connection, which must happen before getInputStream
		// sends the request.
		out.close();

		InputStream stream = connection.getInputStream();
		Document doc = createDomObject(stream);
		return doc;
	}

	public Document postAndroid(String link, ArrayList<Formular> components, boolean autoSubmit2, String submitField) throws IOException {
		System.out.println(link+"postAndroid");
		URLConnection connection = getConnection(link,true,false);
		PrintWriter out = getPrintWriter(connection, "SUBMIT_FIELD",  submitField);
		postDatenAndroid(components, out, autoSubmit2, submitField);
		out.close();
		InputStream stream = connection.getInputStream();
		Document doc = createDomObject(stream);
		return doc;
	}

	/**
	 * Appends "&name=value" for every component whose sendItem is true, in list order; a component
	 * flagged isAutoSubmit2 is sent twice, first as SUBMIT_VALUE and then under its own name.
	 */
	private void postDatenAndroid(ArrayList<Formular> components, PrintWriter out, boolean autoSubmit2, String submitField) throws UnsupportedEncodingException {
		for (int i = 0; i < components.size(); i++) {
			Formular form=components.get(i);
			boolean sendItem=form.sendItem();
			boolean isAutoSubmit2=form.isAutoSubmit2();
			
			if (sendItem) {
				
				if(isAutoSubmit2){
					out.print("&");
					out.print("SUBMIT_VALUE");
					out.print("=");
					out.print(URLEncoder.encode(form.getValue(), "UTF-8"));
					System.err.println();
					System.err.println("SUBMIT_VALUE");
					System.err.println("=");
					System.err.println(form.getValue());
					System.err.println();
				}
				
				out.print("&");
				out.print(form.getName());
				out.print("=");
				out.print(URLEncoder.encode(form.getValue(), "UTF-8"));
				
				System.err.println();
				System.err.println(form.getName());
				System.err.println("=");
				System.err.println(form.getValue());
				System.err.println();	
			}
		}
	}

	/**
	 * Posts MCD=<search term> to "<mandant>/app-MTIFIND.xml", e.g. "/mti/app-MTIFIND.xml" with the
	 * default mandant.
	 */
	public Document postSuche(String suchbegriff) throws IOException {

		String urlStr = mandant + "/app-MTIFIND.xml";
		URLConnection connection = getConnection(urlStr,true,false);

		PrintWriter out = getPrintWriter(connection, "MCD", suchbegriff);
		out.close();

		InputStream stream = connection.getInputStream();
		Document doc = createDomObject(stream);
		return doc;
	}

	/**
	 * metoode um die werde vom panel zu verschicken
	 * 
	 * @param urlString
	 * @param record
	 *            zu verschickendes Panel
	 * @return servrantowrt
	 * @throws IOException
	 */
	public Document postRecord(String urlString, JPanel record, String submitField) throws IOException {

		// No ".xml" is added here, so urlString must already name the full resource.
		URLConnection connection = getConnection(urlString,true,false);
		PrintWriter out = getPrintWriter(connection, "SUBMIT_FIELD", submitField);		
		postRecordRecursion(record, out);
		out.close();
		InputStream stream = connection.getInputStream();
		Document doc = createDomObject(stream);
		return doc;
	}

	/**
	 * Walks the component tree depth first in child order; a Formular is never searched for
	 * children because the Formular test comes before the Container test.
	 */
	private void postRecordRecursion(Container comp, PrintWriter out) throws UnsupportedEncodingException {
		for (int i = 0; i < comp.getComponentCount(); i++) {
			Component c = comp.getComponent(i);
			if (c instanceof Formular) {
				Formular data = (Formular) c;
				boolean sendable = data.sendItem();
				if (sendable) {
					out.print("&");
					out.print(data.getName());
					out.print("=");
					out.print(URLEncoder.encode(data.getValue(), "UTF-8"));

					System.err.println(data.getName());
					System.err.println(data.getValue());
					System.err.println();

				}
			} else if (c instanceof Container) {
				postRecordRecursion((Container) c, out);
			} else {
				continue;
			}

		}
	}

	/**
	 * With output true the connection is only configured, so the caller can write a body and
	 * getInputStream then sends it; with output false it is connected before being returned.
	 */
	public URLConnection getConnection(String urlTxt, boolean output, boolean upload) throws IOException {
		String link=urlTxt;
		
		if(link.startsWith("/")==false){
			link="/"+link;
		}
		
		System.err.println("Link: "+link);
		// The scheme is always plain http, with host and port taken from this object.
		URL url = new URL("http", server, port, link);
		
		URLConnection connection = url.openConnection();
		if (output == true) {
			connection.setDoOutput(true);
		}
		
		connection.setRequestProperty("Authorization", "Basic " + encoding);
		connection.setRequestProperty("User-Agent", userAgent);
		// Upload requests announce a raw binary body through these two headers.
		if(upload==true){
			connection.setRequestProperty( "Content-Disposition", "application/binary");	
			connection.setRequestProperty( "Content-Type", "application/octet-stream");
		}
		
		//bei der Rückgabe wird die Connection natürlich bereits ausgeführt
		if (output == false){
			connection.connect();
		} 
		return connection;
	}

	/**
	 * Builds the same URL that getConnection would use, without opening a connection.
	 */
	public URL getURL(String urlTxt) throws MalformedURLException{
		String link=urlTxt;
		if(link.startsWith("/")==false){
			link="/"+link;
		}
		URL url = new URL("http", server, port, link);
		return url;
	}
	
	/**
	 * Writes the first pair without a leading "&", so every later pair must start with "&"; the
	 * caller owns the writer and must close it to flush the body.
	 */
	private PrintWriter getPrintWriter(URLConnection connection, String key, String value) throws IOException {
		PrintWriter out = new PrintWriter(connection.getOutputStream());
		out.print(key);
		out.print("=");
		out.print(URLEncoder.encode(value, "UTF-8"));
		return out;
	}

	/**
	 * Scales so the longer side becomes 400 pixels, keeping the aspect ratio: 1000x600 gives
	 * factor 2.5 and 400x240; images with both sides at most 400 are redrawn at their own size.
	 */
	private static BufferedImage resizeImage(Image originalImage, int type) {
		int width = originalImage.getWidth(null);
		int height = originalImage.getHeight(null);
		if (width > 400 || height > 400) {
			int max = Math.max(width, height);
			// Division by 400 always ends in a finite decimal, because 400 has only 2 and 5 as
			// prime factors, so no ArithmeticException arises here.
			BigDecimal d = new BigDecimal(max,MathContext.DECIMAL32).divide(new BigDecimal(400,MathContext.DECIMAL32));
			float factor = d.floatValue();
			System.out.println(factor);
			width = (int) (width / factor);
			height = (int) (height / factor);
		}
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();

		return resizedImage;
	}

	/**
	 * Posts raw bytes with the upload headers and buffers the whole reply before parsing it;
	 * returns null when the reply is not XML.
	 */
	private Document writeDataStream(String link, byte[] bytes) throws IOException {

		
			URLConnection connection = getConnection(link,true,true);
			DataOutputStream dstream = new DataOutputStream(connection.getOutputStream());
			dstream.write(bytes);
			dstream.flush();
			dstream.close();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
				InputStream stream = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = stream.read(buffer)) > -1) {
					baos.write(buffer, 0, len);
				}
				stream.close();

			baos.flush();
			InputStream byteStream = new ByteArrayInputStream(baos.toByteArray());

			Document doc = createDomObject(byteStream);
			return doc;
	}

	/**
	 * The first request sends dtsDate in the platform charset to "<uploadLink>.xml"; the root
	 * attribute UploadTo of its reply is added to the link for the second request that carries the
	 * file.
	 */
	public Document uploadFile(String dtsDate, String file, String uploadLink) throws IOException {
		byte[] bytes = dtsDate.getBytes();

		String link =uploadLink + ".xml";
		Document doc = writeDataStream(link, bytes);
		// Eine Antwort ohne XML (Jobprotokoll) beendet den Upload; sie steht in errorMessage.
		if (doc == null) {
			return null;
		}
		Element el = doc.getDocumentElement();
		File fileToUpload = new File(file);

		String uplTo = el.getAttribute("UploadTo");
		// E.g. uploadLink "up" and UploadTo "_7" give "up_7.xml"; a missing attribute yields ""
		// and thus "up.xml" again.
		link = uploadLink + uplTo + ".xml";

		// The suffix test is case-sensitive, so a name like "photo.JPG" is sent unscaled.
		if (file.endsWith("jpg") == true || file.endsWith("jpeg") == true || file.endsWith("gif") == true || file.endsWith("bmp") == true) {
			BufferedImage img = null;
			try {
				img = ImageIO.read(fileToUpload);
				if (img == null) {
					throw new IOException("Kein lesbares Bild: " + file);
				}

				// Type 0 is BufferedImage.TYPE_CUSTOM, which cannot be used to create a new image,
				// so ARGB is used instead.
				int type = img.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : img.getType();
				BufferedImage resImg = resizeImage(img, type);
				bytes = toByteArray(resImg);
			} catch (IOException e) {
				// Ein Bild, das sich nicht lesen lässt, geht unverkleinert hinaus.
				bytes = toByteArray(fileToUpload);
			}
		} else {
			bytes = toByteArray(fileToUpload);
		}

		doc = writeDataStream(link, bytes);

		return doc;

	}

	/**
	 * Reads what remains of the stream into errorMessage using the platform charset; on a read
	 * failure the exception message is stored instead.
	 */
	public void parseForJobLog(InputStream stream) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = stream.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();

			errorMessage = new String(baos.toByteArray());

			
		} catch (Exception e) {
			errorMessage=e.getMessage();
		} 
	}

	/**
	 * Returns the parsed Document, or null on any failure; a successful parse does not clear
	 * errorMessage, so callers reset it through setErrorMessage.
	 */
	private Document createDomObject(InputStream stream) {
		Document doc=null;
		try {
			// Die Antwort wird ganz gelesen, damit ein Jobprotokoll nach dem misslungenen Parsen noch lesbar ist.
			stream = new ByteArrayInputStream(stream.readAllBytes());
			DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			// externe Entities und DTDs nicht nachladen, falls der Parser das unterstützt
			try {
				objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				objDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
			}
			objDocumentBuilderFactory.setExpandEntityReferences(false);
	
			DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();
			doc = objDocumentBuilder.parse(stream);
		} catch (Exception e2) {
			try {
				// Rewinds the buffered copy to its start, so the type guess and the job log both
				// see the full reply.
				stream.reset();
				mimeType=URLConnection.guessContentTypeFromStream(stream);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			parseForJobLog(stream);
			e2.printStackTrace();
		} finally{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return doc;
	}

	/**
	 * Joins user and pwd with a colon and returns the text Base64OutputStream yields for it;
	 * getConnection sends the encoding field after "Basic ".
	 */
	public static String base64Encode(String user, String pwd){
		String input=user+":"+pwd;
		ByteArrayOutputStream bOut=new ByteArrayOutputStream();
		Base64OutputStream out=new Base64OutputStream(bOut, input);
		
		String encoding=out.getEncodedTxt(); 
		try {
			out.close();
		} catch (IOException e) {
		}
		return encoding;
	}
	
	/**
	 * Encodes the image as JPEG in memory.
	 */
	private byte[] toByteArray(BufferedImage img) throws FileNotFoundException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", baos);
		baos.flush();

		byte[] imageInByte = baos.toByteArray();
		try {
			if (baos != null) {
				baos.close();
			}
		} catch (IOException e2) {
		}
		return imageInByte;
	}

	/**
	 * Reads the whole file into memory in 4096-byte chunks; closing a ByteArrayOutputStream has no
	 * effect, so toByteArray still works after the finally block.
	 */
	private byte[] toByteArray(File file) throws FileNotFoundException, IOException {
		ByteArrayOutputStream ous = null;
		InputStream ios = null;
		try {
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			ios = new FileInputStream(file);
			int read = 0;
			while ((read = ios.read(buffer)) != -1) {
				ous.write(buffer, 0, read);
			}
		} finally {
			try {
				if (ous != null) {
					ous.close();
				}
			} catch (IOException e) {
			}

			try {
				if (ios != null) {
					ios.close();
				}
			} catch (IOException e) {
			}
		}
		return ous.toByteArray();

	}

	public String getEncoding() {
		return encoding;
	}

	public String getMandant() {
		return mandant;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getServer() {
		return server;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns the live deque, so changes by the caller affect later restore and goBack calls.
	 */
	public ArrayDeque<String> getBackstack() {
		return backstack;
	}

	public void setBackstack(ArrayDeque<String> backstack) {
		this.backstack = backstack;
	}

	/**
	 * @param mandant the mandant to set
	 */
	public void setMandant(String mandant) {
		this.mandant = mandant;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the hasError
	 */
	public boolean hasError() {
		// True only when errorMessage is neither null nor empty.
		return errorMessage!=null && errorMessage.equals("")==false;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
	
}
