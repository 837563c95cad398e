/*
 * Stand-in für den Seitenserver, mit dem der Client (gui.Anmeldung) spricht. Der echte Server ist
 * hier nicht zu haben; dieser kleine HTTP-Server lauscht nur auf 127.0.0.1, baut jede XML-Seite
 * (Menüs, Listen, Formulare, Steuerungstabellen) aus den Daten in stubs/daten.xml und der Anfrage,
 * wertet Posts aus (Prüfen, Speichern, Löschen, Upload) und zeichnet die Bilder mit Java2D.
 * Änderungen leben nur im Speicher. Bilder sind ohne Anmeldung abrufbar, alles andere verlangt
 * Basic-Autorisierung mit Benutzer und Passwort des Starts.
 *
 * Start: java stubs/PageServer.java [port] [user] [password] [daten]   (Standard: 80 demo demo stubs/daten.xml)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageServer {
	private static final Pattern FIELD = Pattern.compile("([A-Z0-9]+)_(\\d+)");
	private static final Pattern NUMBER = Pattern.compile("-?\\d+([.,]\\d+)?");
	private static final List<String> NUMERIC = List.of("UMSATZ", "X1", "Y1", "X2", "Y2");

	private final HttpServer http;
	private final Document data;
	private final String auth;
	/** Jede Anfrage als "Methode Pfad Formular", wie sie auch ausgegeben wird. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String[]> announced = new HashMap<String, String[]>();
	private int uploads;

	public PageServer(int port, String user, String password, Path dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile());
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		for (Element dok : list(data.getDocumentElement(), "dokument")) {
			String mnd = ((Element) dok.getParentNode()).getAttribute("path");
			files.put(mnd + "/" + dok.getAttribute("name"), dok.getTextContent().getBytes(StandardCharsets.UTF_8));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		String user = args.length > 1 ? args[1] : "demo";
		String password = args.length > 2 ? args[2] : "demo";
		PageServer server = new PageServer(port, user, password, Path.of(args.length > 3 ? args[3] : "stubs/daten.xml"));
		System.out.println("Seitenserver-Stand-in: http://127.0.0.1:" + server.getPort() + "/ (Benutzer " + user + ")");
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Eine Antwort: Status, Inhaltstyp und Bytes. */
	static class Answer {
		int status;
		String type;
		byte[] bytes;

		Answer(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer answer;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			boolean bytesUpload = path.matches("/\\w+/UPL/DOK/\\w+\\.xml");
			String line = ex.getRequestMethod() + " " + path;
			if (body.length > 0) {
				line += " " + (bytesUpload ? "(" + body.length + " Bytes)" : new String(body, StandardCharsets.UTF_8));
			}
			System.out.println(line);
			requests.add(line);
			synchronized (this) {
				if (path.matches(".*\\.(png|gif|jpg|jpeg)") && !path.contains("/dok/")) {
					answer = image(path);
				} else if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MTI\"");
					answer = text(401, "Anmeldung fehlgeschlagen");
				} else {
					answer = route(path, bytesUpload ? new HashMap<String, List<String>>() : form(body), body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = text(500, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer.bytes);
		}
	}

	private Answer route(String path, Map<String, List<String>> form, byte[] body) throws Exception {
		if (path.equals("/mti.xml")) {
			Document doc = newDoc("mtijava");
			doc.getDocumentElement().setAttribute("path", data.getDocumentElement().getAttribute("mandant"));
			doc.getDocumentElement().setAttribute("mnu", data.getDocumentElement().getAttribute("menu"));
			return xml(doc);
		}
		Matcher m = Pattern.compile("/(\\w+)/(.+)").matcher(path);
		Element mnd = m.matches() ? mandant(m.group(1)) : null;
		if (mnd == null) {
			return text(404, "Nicht gefunden: " + path);
		}
		String rest = m.group(2);
		if ((m = Pattern.compile("mnu-(\\w+)\\.xml").matcher(rest)).matches()) {
			return menu(mnd, m.group(1), true);
		} else if ((m = Pattern.compile("app-mtictl/opt-LSK/NX/(\\w+)\\.xml").matcher(rest)).matches()) {
			Document doc = newDoc("mti");
			for (Element wert : list(table(m.group(1)), "wert")) {
				Element r = add(doc.getDocumentElement(), "R", null);
				add(r, "C", wert.getAttribute("key"));
				add(r, "C", wert.getTextContent());
			}
			return xml(doc);
		} else if (rest.equals("app-MTIFIND.xml")) {
			return xml(customerList(mnd, first(form, "MCD")));
		} else if ((m = Pattern.compile("app-(\\w+)\\.xml").matcher(rest)).matches()) {
			return app(mnd, m.group(1));
		} else if ((m = Pattern.compile("UID-(\\w{3})/(\\w+)\\.xml").matcher(rest)).matches()) {
			return option(mnd, m.group(1), m.group(2));
		} else if ((m = Pattern.compile("TRN/(\\w+)\\.xml").matcher(rest)).matches()) {
			return post(mnd, m.group(1), form);
		} else if (rest.equals("UPL/DOK.xml")) {
			String token = "/T" + (++uploads);
			announced.put(token, new String[] { first(form, "FILE"), first(form, "DTS") });
			Document doc = newDoc("mti");
			doc.getDocumentElement().setAttribute("UploadTo", token);
			return xml(doc);
		} else if ((m = Pattern.compile("UPL/DOK(/\\w+)\\.xml").matcher(rest)).matches()) {
			return receive(mnd, announced.remove(m.group(1)), body);
		} else if ((m = Pattern.compile("dok/(.+)").matcher(rest)).matches() && files.containsKey(mnd.getAttribute("path") + "/" + m.group(1))) {
			String type = URLConnection.guessContentTypeFromName(m.group(1));
			return new Answer(200, type != null ? type : "application/octet-stream", files.get(mnd.getAttribute("path") + "/" + m.group(1)));
		} else if (rest.equals("export/kunden.csv")) {
			StringBuilder csv = new StringBuilder("Nr;Name;Anschrift;Ort;Land;Umsatz;Aktiv\n");
			for (Element k : list(mnd, "kunde")) {
				csv.append(String.join(";", k.getAttribute("nr"), k.getAttribute("name"), k.getAttribute("adr1"), k.getAttribute("adr2"),
						k.getAttribute("land"), k.getAttribute("umsatz"), k.getAttribute("aktiv"))).append('\n');
			}
			return new Answer(200, "text/csv; charset=UTF-8", csv.toString().getBytes(StandardCharsets.UTF_8));
		}
		return text(404, "Nicht gefunden: " + path);
	}

	/** Ein Menü (seine MI) oder eine Seite. */
	private Answer app(Element mnd, String name) throws Exception {
		if (findMenu(mnd, name) != null) {
			return menu(mnd, name, false);
		}
		switch (name) {
		case "KUNDEN":
			return xml(customerList(mnd, null));
		case "AUSWAHL":
			return xml(selectionList(mnd));
		case "DOKUMENTE":
			return xml(documents(mnd));
		case "BILD":
			return xml(areaForm(mnd, null));
		case "BEREICHE":
			return xml(areaList(mnd));
		default:
			return text(404, "Keine Seite " + name);
		}
	}

	private Answer option(Element mnd, String code, String rec) throws Exception {
		String p = "/" + mnd.getAttribute("path");
		if (rec.equals("KUNDEN") && code.equals("NEW")) {
			return xml(customerForm(mnd, data.createElement("kunde"), true, true));
		} else if (rec.equals("KUNDEN") && code.equals("EXP")) {
			return xml(attributeDoc("Open", p + "/export/kunden.csv"));
		}
		Element record = record(mnd, rec);
		if (record == null) {
			return text(404, "Kein Datensatz " + rec);
		}
		boolean area = record.getTagName().equals("bereich");
		switch (code) {
		case "CHG":
			return xml(area ? areaForm(mnd, record) : customerForm(mnd, record, true, false));
		case "DSP":
			return xml(customerForm(mnd, record, false, false));
		case "DLT":
			mnd.removeChild(record);
			return xml(attributeDoc("Replace", p + (area ? "/app-BEREICHE" : "/app-KUNDEN")));
		case "PRT":
			Document doc = customerForm(mnd, record, false, false);
			doc.getDocumentElement().setAttribute("Type", "OP");
			return xml(doc);
		default:
			return text(404, "Keine Option " + code);
		}
	}

	/**
	 * Post eines Formulars: SUBMIT_FIELD *OK prüft und speichert, ein Knopf prüft nur, das
	 * AutoSubmit-Feld ART baut das Formular für die gewählte Kundenart neu.
	 */
	private Answer post(Element mnd, String rec, Map<String, List<String>> form) throws Exception {
		boolean area = rec.startsWith("B");
		Element stored = record(mnd, rec);
		Element work = stored != null ? (Element) stored.cloneNode(true) : data.createElement(area ? "bereich" : "kunde");
		String submit = first(form, "SUBMIT_FIELD");
		if (submit.equals("ART")) {
			apply(work, form);
			return xml(customerForm(mnd, work, true, stored == null));
		}
		Document msgList = newDoc("mti");
		Element msgs = add(msgList.getDocumentElement(), "MsgList", null);
		for (String[] required : new String[][] { { "NAME", "Name" }, { "BEZ", "Bezeichnung" } }) {
			if (form.containsKey(required[0] + "_1") && first(form, required[0] + "_1").isBlank()) {
				Element msg = add(msgs, "Msg", " Bitte " + required[1] + " angeben.", "Fld", required[0]);
				add(msg, "Seclvl", "Das Feld " + required[1] + " darf nicht leer sein.");
			}
		}
		if (msgs.hasChildNodes()) {
			return xml(msgList);
		}
		for (String field : NUMERIC) {
			String value = first(form, field + "_1");
			if (form.containsKey(field + "_1") && !NUMBER.matcher(value.trim()).matches()) {
				return text(200, "Jobprotokoll  " + mnd.getAttribute("path").toUpperCase() + "/QUSER/PAGESRV\n"
						+ "MCH1202  Escape  40  Dezimaldatenfehler.\n"
						+ "  Feld " + field + ": Wert '" + value + "' ist nicht numerisch.\n"
						+ "CPF9999  Escape  40  Funktionsprüfung. MCH1202 unbeachtet von " + (area ? "BEREICH" : "KUNDE") + ".\n");
			}
		}
		apply(work, form);
		if (!submit.equals("*OK")) {
			return xml(customerForm(mnd, work, true, stored == null));
		}
		if (stored != null) {
			mnd.replaceChild(work, stored);
		} else {
			String key = area ? "seq" : "nr";
			work.setAttribute(key, String.valueOf(next(mnd, work.getTagName(), key)));
			work.setAttribute("erfasst", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
			mnd.appendChild(work);
		}
		return xml(area ? areaList(mnd) : customerList(mnd, null));
	}

	/** Übernimmt die geposteten Felder NAME_1, ADR_2 ... als Attribute name, adr2 ... */
	private void apply(Element work, Map<String, List<String>> form) {
		for (Map.Entry<String, List<String>> entry : form.entrySet()) {
			Matcher m = FIELD.matcher(entry.getKey());
			if (m.matches()) {
				String base = m.group(1);
				String value = entry.getValue().get(0).trim();
				if (base.equals("UMSATZ")) {
					value = new BigDecimal(value.replace(',', '.')).setScale(2, RoundingMode.HALF_UP).toPlainString();
				}
				work.setAttribute(base.toLowerCase() + (base.equals("ADR") ? m.group(2) : ""), value);
			}
		}
		// Die Seite Stammdaten (mit NAME) schickt Kästchen nur, wenn sie angekreuzt sind.
		if (form.containsKey("NAME_1")) {
			work.setAttribute("aktiv", String.valueOf(form.containsKey("AKTIV_1")));
			work.setAttribute("interessen", String.join(" ", form.getOrDefault("INTERESSEN", List.of())));
		}
	}

	private Answer receive(Element mnd, String[] upload, byte[] body) throws Exception {
		if (upload == null) {
			return text(404, "Kein angemeldeter Upload");
		}
		files.put(mnd.getAttribute("path") + "/" + upload[0], body);
		for (Element dok : list(mnd, "dokument")) {
			if (dok.getAttribute("name").equals(upload[0])) {
				mnd.removeChild(dok);
			}
		}
		String dts = upload[1];
		String datum = dts.length() >= 12 ? dts.substring(0, 4) + "-" + dts.substring(4, 6) + "-" + dts.substring(6, 8) + " "
				+ dts.substring(8, 10) + ":" + dts.substring(10, 12) : dts;
		Element dok = data.createElement("dokument");
		dok.setAttribute("name", upload[0]);
		dok.setAttribute("datum", datum);
		mnd.appendChild(dok);
		return xml(documents(mnd));
	}

	// ---------------------------------------------------------------- Seiten

	private Answer menu(Element mnd, String name, boolean withMandants) throws Exception {
		Element menu = findMenu(mnd, name);
		if (menu == null) {
			return text(404, "Kein Menü " + name);
		}
		Document doc = newDoc("mti");
		if (withMandants) {
			for (Element other : list(data.getDocumentElement(), "mandant")) {
				add(doc.getDocumentElement(), "mnd", other.getAttribute("name"), "path", other.getAttribute("path"), "icon",
						"/res/" + other.getAttribute("path") + ".png");
			}
		}
		for (Element mi : list(menu, "mi")) {
			add(doc.getDocumentElement(), "MI", mi.getTextContent(), "Type", mi.hasAttribute("typ") ? mi.getAttribute("typ") : "1", "Name",
					mi.getAttribute("name"));
		}
		return xml(doc);
	}

	/** Kundenliste; mit Suchbegriff nur die Kunden, in deren Feldern er vorkommt. */
	private Document customerList(Element mnd, String term) throws Exception {
		String p = "/" + mnd.getAttribute("path");
		Document doc = newDoc("mti");
		Element root = doc.getDocumentElement();
		List<Element> kunden = new ArrayList<Element>();
		for (Element k : list(mnd, "kunde")) {
			if (term == null || contains(k, term)) {
				kunden.add(k);
			}
		}
		Element headItems = add(add(root, "Head", null), "Items", null);
		item(headItems, "MND", "Mandant", mnd.getAttribute("name"));
		item(headItems, "ANZ", term == null ? "Kunden" : "Treffer", String.valueOf(kunden.size()), "FC", "C");

		Element page = add(root, "Page", null, "Layout", "L");
		add(page, "Title", term == null ? "Kunden" : "Suche nach \u201e" + term + "\u201c");
		Element items = add(page, "Items", null);
		add(items, "Item", "Nr.", "Name", "NR", "Align", "right");
		add(items, "Item", "Name", "Name", "NAME");
		add(items, "Item", "Anschrift", "Name", "ADR");
		add(items, "Item", "Umsatz (EUR)", "Name", "UMSATZ", "Align", "right");
		add(items, "Item", "Aktiv", "Name", "AKTIV", "Type", "boolean", "Align", "center");
		add(items, "Item", "Kontakt", "Name", "KTK");
		add(items, "Item", "Bild", "Name", "BILD");
		for (Element k : kunden) {
			String nr = k.getAttribute("nr");
			double umsatz = Double.parseDouble(k.getAttribute("umsatz"));
			Element r = add(page, "R", null, "src", p + "/K" + nr);
			if (!Boolean.parseBoolean(k.getAttribute("aktiv"))) {
				r.setAttribute("attr", "R");
			} else if (umsatz >= 10000) {
				r.setAttribute("attr", "G");
			}
			add(r, "C", nr);
			add(r, "C", k.getAttribute("name"), "href", p + "/UID-DSP/K" + nr + ".xml");
			Element adr = add(r, "C", k.getAttribute("adr1"));
			if (!k.getAttribute("adr1").isEmpty()) {
				adr.appendChild(doc.createElement("br"));
			}
			adr.appendChild(doc.createTextNode(k.getAttribute("adr2")));
			add(r, "C", String.format(Locale.GERMANY, "%,.2f", umsatz));
			add(r, "C", String.valueOf(Boolean.parseBoolean(k.getAttribute("aktiv"))));
			add(r, "C", k.getAttribute("ktk"));
			add(r, "C", null, "img", "/img/kunde/" + nr + ".png", "height", "32");
		}
		Element opts = add(page, "Options", null, "Rel", "Item");
		add(opts, "Option", "Ändern", "Code", "CHG");
		add(opts, "Option", "Anzeigen", "Code", "DSP");
		add(opts, "Option", "Löschen", "Code", "DLT");
		add(opts, "Option", "Drucken", "Code", "PRT");
		Element listOpts = add(page, "Options", null, "Rel", "List", "Addr", p + "/KUNDEN");
		add(listOpts, "Option", "Neuer Kunde", "Code", "NEW");
		add(listOpts, "Option", "Exportieren", "Code", "EXP");
		add(page, "AddNew", "Kunde", "src", p + "/UID-NEW/KUNDEN");

		Element mn = add(root, "Page", null, "Type", "MN");
		add(mn, "Title", "Kunden");
		add(mn, "MI", "Alle Kunden", "Name", "KUNDEN");
		add(mn, "MI", "Kunden auswählen", "Name", "AUSWAHL");
		add(mn, "MI", "Dokumente", "Name", "DOKUMENTE");
		return doc;
	}

	/**
	 * Kunde als Formular (edit: EB, sonst ED mit Bild und Optionen) auf den Seiten Stammdaten und
	 * Notizen; ein neuer Kunde hat nur die Stammdaten.
	 */
	private Document customerForm(Element mnd, Element k, boolean edit, boolean neu) throws Exception {
		String p = "/" + mnd.getAttribute("path");
		String nr = k.getAttribute("nr");
		String type = edit ? "EB" : "ED";
		String trn = p + "/TRN/" + (neu ? "NEU" : "K" + nr);
		Document doc = newDoc("mti");
		Element page = add(doc.getDocumentElement(), "Page", null, "Type", type, "Layout", "R", "Trn", trn, "Pty", "1");
		add(page, "Title", neu ? "Neuer Kunde" : "Kunde " + nr + ": " + k.getAttribute("name"));
		Element items = add(page, "Items", null);
		if (!neu) {
			item(items, "NR", "Kundennummer", nr);
		}
		item(items, "NAME", "Name", k.getAttribute("name"), edit ? "Len" : null, "30");
		Element adr = item(items, "ADR", "Anschrift", k.getAttribute("adr1"), edit ? "Len" : null, "30", "Elems", "2");
		add(adr, "C", k.getAttribute("adr2"));
		String art = k.hasAttribute("art") ? k.getAttribute("art") : "F";
		controlItem(items, "ART", "Kundenart", "KUNDENART", art, edit ? "StyleName" : null, "OPTL", edit ? "AutoSubmit" : null, "1");
		if (art.equals("F")) {
			item(items, "UST", "USt-IdNr.", k.getAttribute("ust"), edit ? "Len" : null, "14");
			Element ansp = add(items, "Item", null, "Name", "ANSP");
			add(ansp, "H", "Ansprechpartner");
			Element d = add(ansp, "D", null);
			item(d, "ANSPNAME", "Name", k.getAttribute("anspname"), edit ? "Len" : null, "25");
			item(d, "ANSPTEL", "Telefon", k.getAttribute("ansptel"), edit ? "Len" : null, "20");
		} else {
			item(items, "GEBDAT", "Geburtsdatum", k.getAttribute("gebdat"), edit ? "Len" : null, "10");
		}
		Element ktk = item(items, "KTK", "Kontaktweg", text("KONTAKT", k.getAttribute("ktk")));
		if (edit) {
			for (Element wert : list(table("KONTAKT"), "wert")) {
				Element v = add(ktk, "V", wert.getTextContent(), "Key", wert.getAttribute("key"));
				if (wert.getAttribute("key").equals(k.getAttribute("ktk"))) {
					v.setAttribute("Slt", "1");
				}
			}
		}
		controlItem(items, "LAND", "Land", "LAND", k.hasAttribute("land") ? k.getAttribute("land") : "DE", "FC", "C");
		add(add(items, "Group", null), "Caption", "Zahlungsdaten");
		controlItem(items, "ZAHLUNG", "Zahlungsziel", "ZAHLUNG", k.hasAttribute("zahlung") ? k.getAttribute("zahlung") : "30", "StyleName",
				"CTKTXT");
		Element umsatz = item(items, "UMSATZ", "Umsatz", k.hasAttribute("umsatz") ? k.getAttribute("umsatz") : "0.00", edit ? "Len" : null, "9,2");
		add(umsatz, "D", "EUR");
		item(items, "AKTIV", "Aktiv", String.valueOf(!k.hasAttribute("aktiv") || Boolean.parseBoolean(k.getAttribute("aktiv"))), "DataType",
				"boolean");
		Element interessen = add(items, "Item", null, "Name", "INTERESSEN", "CTKey", "INTERESSE");
		if (edit) {
			interessen.setAttribute("StyleName", "IMULT");
		}
		add(interessen, "H", "Interessen");
		for (String key : k.getAttribute("interessen").split(" ")) {
			if (!key.isEmpty()) {
				add(interessen, "C", text("INTERESSE", key), "CTKey", key);
			}
		}
		item(items, "KURZ", "Suchbegriff", k.getAttribute("kurz"), "Level", "Ext", edit ? "Len" : null, "10");
		item(items, "ERFASST", "Erfasst am", k.getAttribute("erfasst"), "Level", "Ext");
		if (edit) {
			add(add(items, "Item", null, "Name", "PRUEFEN", "StyleName", "BTN", "FC", "R"), "H", "Prüfen");
		} else {
			item(items, "BILD", "Bild", "/img/karte/" + nr + ".png", "StyleName", "PATH", "FC", "R");
			Element opts = add(page, "Options", null, "Rel", "Item");
			add(opts, "Option", "Ändern", "Code", "CHG");
			add(opts, "Option", "Löschen", "Code", "DLT");
			add(opts, "Option", "Drucken", "Code", "PRT");
		}
		if (!neu) {
			Element notes = add(doc.getDocumentElement(), "Page", null, "Type", type, "Layout", "R", "Trn", trn);
			add(notes, "Title", "Notizen");
			item(add(notes, "Items", null), "BEM", "Bemerkung", k.getAttribute("bem"), edit ? "StyleName" : null, "TXA", "Width", "40", "Height",
					"6");
		}
		return doc;
	}

	/** Liste vom Typ FE: Zeilen zum Auswählen. */
	private Document selectionList(Element mnd) throws Exception {
		Document doc = newDoc("mti");
		Element page = add(doc.getDocumentElement(), "Page", null, "Type", "FE", "Layout", "L");
		add(page, "Title", "Kunden auswählen");
		Element items = add(page, "Items", null);
		add(items, "Item", "Nr.", "Name", "NR", "Align", "right");
		add(items, "Item", "Name", "Name", "NAME");
		add(items, "Item", "Ort", "Name", "ORT");
		for (Element k : list(mnd, "kunde")) {
			Element r = add(page, "R", null);
			add(r, "C", k.getAttribute("nr"));
			add(r, "C", k.getAttribute("name"));
			add(r, "C", k.getAttribute("adr2"));
		}
		return doc;
	}

	/** Dokumente des Mandanten mit Upload-Fläche; jede Zeile verweist auf die Datei. */
	private Document documents(Element mnd) throws Exception {
		String p = "/" + mnd.getAttribute("path");
		Document doc = newDoc("mti");
		add(add(doc.getDocumentElement(), "Head", null), "Upload", null, "src", p + "/UPL/DOK");
		Element page = add(doc.getDocumentElement(), "Page", null, "Layout", "L");
		add(page, "Title", "Dokumente");
		Element items = add(page, "Items", null);
		add(items, "Item", "Datei", "Name", "DATEI");
		add(items, "Item", "Größe (Bytes)", "Name", "GROESSE", "Align", "right");
		add(items, "Item", "Geändert", "Name", "DATUM");
		for (Element dok : list(mnd, "dokument")) {
			String name = dok.getAttribute("name");
			Element r = add(page, "R", null);
			add(r, "C", name, "href", p + "/dok/" + name);
			add(r, "C", String.valueOf(files.get(mnd.getAttribute("path") + "/" + name).length));
			add(r, "C", dok.getAttribute("datum"));
		}
		return doc;
	}

	/** Formular (EI) für einen Bereich auf dem Lageplan, neu oder zum Ändern. */
	private Document areaForm(Element mnd, Element area) throws Exception {
		String p = "/" + mnd.getAttribute("path");
		Document doc = newDoc("mti");
		String seq = area != null ? area.getAttribute("seq") : String.valueOf(next(mnd, "bereich", "seq"));
		Element page = add(doc.getDocumentElement(), "Page", null, "Type", "EI", "Layout", "R", "Trn",
				p + "/TRN/" + (area != null ? "B" + seq : "BEREICH"));
		add(page, "Title", area != null ? "Lageplan: Bereich " + seq + " ändern" : "Lageplan: neuer Bereich");
		Element items = add(page, "Items", null);
		item(items, "PATH", "Lageplan", "/img/plan/" + mnd.getAttribute("path") + ".png", "StyleName", "PATH");
		item(items, "SEQ", "Bereich", seq, "FC", "C");
		item(items, "BEZ", "Bezeichnung", area != null ? area.getAttribute("bez") : "", "Len", "20");
		for (String c : new String[] { "X1", "Y1", "X2", "Y2" }) {
			item(items, c, c, area != null ? area.getAttribute(c.toLowerCase()) : "0", "Len", "4");
		}
		return doc;
	}

	/** Seite FW: der Lageplan mit allen gespeicherten Bereichen und ihre Liste. */
	private Document areaList(Element mnd) throws Exception {
		String p = "/" + mnd.getAttribute("path");
		Document doc = newDoc("mti");
		Element page = add(doc.getDocumentElement(), "Page", null, "Type", "FW", "Layout", "R");
		add(page, "Title", "Lageplan: Bereiche");
		Element items = add(page, "Items", null);
		String[][] cols = { { "SEQ", "Nr." }, { "X1", "X1" }, { "Y1", "Y1" }, { "X2", "X2" }, { "Y2", "Y2" }, { "BEZ", "Bezeichnung" } };
		for (String[] col : cols) {
			add(items, "Item", col[1], "Name", col[0], "Align", col[0].equals("BEZ") ? "left" : "right");
		}
		add(add(items, "Item", "Bild", "Name", "PATH", "StyleName", "PATH"), "C", "/img/plan/" + mnd.getAttribute("path") + ".png");
		for (Element area : list(mnd, "bereich")) {
			Element r = add(page, "R", null, "src", p + "/B" + area.getAttribute("seq"));
			for (String[] col : cols) {
				add(r, "C", area.getAttribute(col[0].toLowerCase()));
			}
		}
		Element opts = add(page, "Options", null, "Rel", "Item");
		add(opts, "Option", "Bereich ändern", "Code", "CHG");
		add(opts, "Option", "Bereich löschen", "Code", "DLT");
		add(page, "AddNew", "Bereich", "src", p + "/app-BILD");
		return doc;
	}

	// ---------------------------------------------------------------- Bilder

	/** Zeichnet das verlangte Bild: Lageplan, Kundenbild oder ein kleines Symbol. */
	private Answer image(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String base = name.substring(0, name.lastIndexOf('.'));
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		boolean plan = path.startsWith("/img/plan/");
		// Kundenbild in der Liste quadratisch, als Karte (Anzeige, Druck) breit
		boolean karte = path.startsWith("/img/karte/");
		int w = plan ? 400 : karte ? 120 : path.startsWith("/img/kunde/") ? 48 : base.matches("MN|ktk.|li0|Bullet0") ? 16 : base.matches("r[rf]") ? 14 : 32;
		int h = plan ? 300 : karte ? 48 : w;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		Element mnd = mandant(base);
		if (plan) {
			g.setColor(new Color(230, 230, 230));
			for (int x = 0; x < w; x += 20) {
				g.drawLine(x, 0, x, h);
			}
			for (int y = 0; y < h; y += 20) {
				g.drawLine(0, y, w, y);
			}
			g.setColor(Color.DARK_GRAY);
			g.setStroke(new BasicStroke(4));
			g.drawRect(2, 2, w - 5, h - 5);
			g.drawLine(w / 2, h / 2, w / 2, h - 2);
			g.drawString("Lageplan " + (mnd != null ? mnd.getAttribute("name") : base), 10, h - 10);
		} else if (base.equals("MN")) {
			g.setColor(color("#003399"));
			for (int y = 3; y < 14; y += 4) {
				g.fillRect(2, y, 12, 2);
			}
		} else if (base.equals("li0") || base.equals("Bullet0")) {
			g.setColor(color("#003399"));
			g.fillOval(4, 4, 8, 8);
		} else if (base.equals("rr") || base.equals("rf")) {
			g.setColor(Color.DARK_GRAY);
			g.drawRect(1, 1, 11, 11);
			if (base.equals("rr")) {
				g.setStroke(new BasicStroke(2));
				g.drawLine(3, 7, 6, 10);
				g.drawLine(6, 10, 11, 3);
			}
		} else {
			// Kundenbild mit Initialen, Mandanten-Icon mit Anfangsbuchstaben, sonst ein Zeichen des Namens
			String label = base.startsWith("ktk") ? base.substring(3) : base;
			Color color = new Color(90, 90, 90);
			for (Element k : list(data.getDocumentElement(), "kunde")) {
				if (k.getAttribute("nr").equals(base)) {
					label = initials(k.getAttribute("name"));
					color = color(base.hashCode());
				}
			}
			if (mnd != null) {
				label = mnd.getAttribute("name").substring(0, 1);
				color = color(mnd.getAttribute("farbe"));
			}
			g.setColor(color);
			g.fillRoundRect(0, 0, w - 1, h - 1, h / 2, h / 2);
			g.setColor(Color.WHITE);
			g.setFont(new Font("SansSerif", Font.BOLD, Math.max(9, h / 2 - (label.length() > 2 ? 4 : 0))));
			int tw = g.getFontMetrics().stringWidth(label);
			g.drawString(label, karte ? h / 3 : (w - tw) / 2, h / 2 + g.getFontMetrics().getAscent() / 2 - 2);
			if (karte) {
				g.setFont(new Font("SansSerif", Font.PLAIN, 12));
				g.drawString("Nr. " + base, w - 55, h - 8);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, ext.equals("jpg") ? "jpeg" : ext, out);
		return new Answer(200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), out.toByteArray());
	}

	private static Color color(String hex) {
		return hex.isEmpty() ? Color.GRAY : Color.decode(hex);
	}

	private static Color color(int hash) {
		Color[] colors = { new Color(0, 102, 153), new Color(153, 51, 0), new Color(0, 128, 64), new Color(102, 0, 153) };
		return colors[Math.abs(hash) % colors.length];
	}

	private static String initials(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.split(" ")) {
			if (!part.isEmpty() && sb.length() < 2 && Character.isLetter(part.charAt(0))) {
				sb.append(part.charAt(0));
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- Hilfen

	private Element mandant(String path) {
		for (Element mnd : list(data.getDocumentElement(), "mandant")) {
			if (mnd.getAttribute("path").equals(path)) {
				return mnd;
			}
		}
		return null;
	}

	private static Element findMenu(Element mnd, String name) {
		for (Element menu : list(mnd, "menu")) {
			if (menu.getAttribute("name").equals(name)) {
				return menu;
			}
		}
		return null;
	}

	private Element table(String name) {
		for (Element table : list(data.getDocumentElement(), "tabelle")) {
			if (table.getAttribute("name").equals(name)) {
				return table;
			}
		}
		return data.createElement("tabelle");
	}

	/** Text zum Schlüssel einer Steuerungstabelle, sonst der Schlüssel selbst. */
	private String text(String table, String key) {
		for (Element wert : list(table(table), "wert")) {
			if (wert.getAttribute("key").equals(key)) {
				return wert.getTextContent();
			}
		}
		return key;
	}

	/** Kunde K1001 oder Bereich B1 des Mandanten. */
	private static Element record(Element mnd, String rec) {
		String tag = rec.startsWith("K") ? "kunde" : "bereich";
		String key = tag.equals("kunde") ? "nr" : "seq";
		for (Element el : list(mnd, tag)) {
			if (rec.equals(rec.charAt(0) + el.getAttribute(key))) {
				return el;
			}
		}
		return null;
	}

	private static int next(Element mnd, String tag, String key) {
		int max = 0;
		for (Element el : list(mnd, tag)) {
			max = Math.max(max, Integer.parseInt(el.getAttribute(key)));
		}
		return max + 1;
	}

	private static boolean contains(Element k, String term) {
		NamedNodeMap attrs = k.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (((Attr) attrs.item(i)).getValue().toLowerCase().contains(term.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Item mit Überschrift H und Wert C; Attributpaare mit Name null fallen weg. */
	private static Element item(Element items, String name, String heading, String value, String... attrs) {
		Element item = add(items, "Item", null, "Name", name);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			if (attrs[i] != null) {
				item.setAttribute(attrs[i], attrs[i + 1]);
			}
		}
		add(item, "H", heading);
		add(item, "C", value);
		return item;
	}

	/** Item, dessen Wert ein Schlüssel der Steuerungstabelle ist (C CTKey=...). */
	private Element controlItem(Element items, String name, String heading, String table, String key, String... attrs) {
		Element item = item(items, name, heading, text(table, key), attrs);
		item.setAttribute("CTKey", table);
		((Element) item.getElementsByTagName("C").item(0)).setAttribute("CTKey", key);
		return item;
	}

	private static List<Element> list(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	private static Element add(Node parent, String tag, String text, String... attrs) {
		Document doc = parent.getOwnerDocument();
		Element el = doc.createElement(tag);
		for (int i = 0; i + 1 < attrs.length; i += 2) {
			el.setAttribute(attrs[i], attrs[i + 1]);
		}
		if (text != null) {
			el.appendChild(doc.createTextNode(text));
		}
		parent.appendChild(el);
		return el;
	}

	private static Document newDoc(String root) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(root));
		return doc;
	}

	private static Document attributeDoc(String name, String value) throws Exception {
		Document doc = newDoc("mti");
		doc.getDocumentElement().setAttribute(name, value);
		return doc;
	}

	private static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? "" : values.get(0);
	}

	private static Map<String, List<String>> form(byte[] body) {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<String>())
						.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static Answer xml(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return new Answer(200, "text/xml; charset=UTF-8", out.toByteArray());
	}

	private static Answer text(int status, String text) {
		return new Answer(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
