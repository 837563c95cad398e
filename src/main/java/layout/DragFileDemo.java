/*
 * Drop area in a panel: each file dropped on it or on its label is announced and sent to the
 * upload link through the frame's connection on a SwingWorker, and the frame then evaluates the
 * server's answer. FileDropHandler accepts only Java file lists. upload builds a query of
 * modification time and URL-encoded file name, sets the wait cursor and leaves the transfer to the
 * background thread.
 */
package layout;

import gui.MTIFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;

/**
 * Ablagefläche in der Toolbar: hierher gezogene Dateien werden an den Upload-Link der Seite
 * übertragen, die Antwort des Servers wird angezeigt.
 */
public class DragFileDemo extends JPanel {
	private static final long serialVersionUID = 1L;
	private String uploadLink;
	private MTIFrame frame;

	public DragFileDemo(String uploadLink, MTIFrame frame) {
		super(new BorderLayout());
		this.uploadLink = uploadLink;
		this.frame = frame;
		JLabel label = new JLabel("Datei hierher ziehen");
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(2, 10, 2, 10)));
		add(label, BorderLayout.CENTER);
		// The handler is also set on the label, so a drop over the label is handled the same way
		// as a drop over the rest of the panel.
		FileDropHandler handler = new FileDropHandler();
		setTransferHandler(handler);
		label.setTransferHandler(handler);
	}

	class FileDropHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean canImport(TransferSupport support) {
			return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			// importData checks the flavor itself because it can be called without an earlier
			// canImport, as a direct call or a paste.
			if (!canImport(support)) {
				return false;
			}
			try {
				@SuppressWarnings("unchecked")
				List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				// Each file starts its own worker. true is returned once all uploads are started,
				// not when they finish.
				for (File file : files) {
					upload(file);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Meldet die Datei mit Änderungsdatum und Namen an und überträgt sie im Hintergrund.
	 */
	void upload(File file) {
		// DTS holds 14 digits in the pattern yyyyMMddHHmmss, taken from the file's modification
		// time. A name such as 'Preis liste.txt' is sent as FILE=Preis+liste.txt.
		String dtsDate = "DTS=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(file.lastModified()))
				+ "&FILE=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		SwingWorker<Document, Void> worker = new SwingWorker<Document, Void>() {
			@Override
			protected Document doInBackground() throws Exception {
				return frame.getCnct().uploadFile(dtsDate, file.getPath(), uploadLink);
			}

			@Override
			protected void done() {
				try {
					frame.evalServerResponse(get());
				} catch (Exception e) {
					e.printStackTrace();
					frame.setCursor(Cursor.getDefaultCursor());
				}
			}
		};
		worker.execute();
	}
}
