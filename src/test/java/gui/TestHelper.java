/*
 * Test helpers that read and change Swing state on the event dispatch thread, poll until a
 * condition holds, search component trees and open windows, and close option-pane dialogs. edt is
 * the base of the others: run wraps a void action in it, and waitFor checks its condition through
 * it. findAll walks a tree depth first, and find, inWindows and closeDialog build on it.
 */
package gui;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Hilfen der Tests: auf dem Event-Thread lesen und handeln, warten, Komponenten und Dialoge finden,
 * XML-Elemente aus Text bauen.
 */
public class TestHelper {

	public static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait throws when called on the event thread itself, so in that case the
		// callable runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			return call.call();
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// The callable's exception is caught inside the task and rethrown unchanged below, so
		// callers get it without the InvocationTargetException wrapper that invokeAndWait would
		// add.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Das Wurzelelement des XML-Texts. */
	public static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	public interface Action {
		void run() throws Exception;
	}

	/**
	 * Adapts a void action to edt by returning null.
	 */
	public static void run(Action action) throws Exception {
		edt(() -> {
			action.run();
			return null;
		});
	}

	/** Zählt, wie oft dem Container außerhalb des Event-Threads Komponenten zugefügt oder genommen werden. */
	public static AtomicInteger offEdtChanges(Container container) {
		AtomicInteger count = new AtomicInteger();
		container.addContainerListener(new ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				// Additions and removals go to the same counter.
				componentRemoved(e);
			}

			public void componentRemoved(ContainerEvent e) {
				if (!SwingUtilities.isEventDispatchThread()) {
					count.incrementAndGet();
				}
			}
		});
		return count;
	}

	/** Wartet, bis die Bedingung auf dem Event-Thread erfüllt ist. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds, with 100 ms between checks.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				// An exception from the condition counts as not yet met. Polling goes on until the
				// deadline, which then ends in an AssertionError naming what was awaited.
				if (Boolean.TRUE.equals(edt(condition))) {
					return;
				}
			} catch (Exception e) {
				// noch nicht aufgebaut
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nicht eingetreten: " + what);
	}

	/**
	 * Returns matches depth first: each component comes before its descendants, in getComponents
	 * order.
	 */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			// A menu's items sit in its popup menu, not among its children, so the search goes
			// through getPopupMenu. This also finds items of menus that are closed.
			if (c instanceof JMenu) {
				found.addAll(findAll(((JMenu) c).getPopupMenu(), type, test));
			} else if (c instanceof Container) {
				found.addAll(findAll((Container) c, type, test));
			}
		}
		return found;
	}

	/**
	 * Returns the first depth-first match, or null.
	 */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = findAll(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Eintrag eines Menüs der Leiste über den Pfad seiner Texte, z. B. "Datei", "Neu", "Kunde". */
	public static JMenuItem menu(JMenuBar bar, String... path) {
		List<JMenuItem> level = new ArrayList<JMenuItem>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			level.add(bar.getMenu(i));
		}
		JMenuItem item = null;
		for (String text : path) {
			item = null;
			for (JMenuItem candidate : level) {
				// The null check skips separators, for which getItem gives null. If texts repeat
				// on one level, the last match wins.
				if (candidate != null && text.equals(candidate.getText())) {
					item = candidate;
				}
			}
			// The walk stops at a non-menu or at no match. The item is returned only if its text
			// equals the last path element. For "Datei", "Neu", "Kunde", the item "Kunde" is
			// returned, while a plain item "Datei" gives null.
			if (!(item instanceof JMenu)) {
				return text.equals(path[path.length - 1]) ? item : null;
			}
			level.clear();
			for (int i = 0; i < ((JMenu) item).getItemCount(); i++) {
				level.add(((JMenu) item).getItem(i));
			}
		}
		// Reached when the last element names a menu, which is then returned. An empty path gives
		// null.
		return item;
	}

	public static <T extends Component> T inWindows(Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			// Only showing windows are searched, in Window.getWindows order, and the first hit
			// wins.
			if (w.isShowing()) {
				T found = find(w, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Wartet auf den Dialog mit diesem Titel (null: irgendeinen), schließt ihn mit OK und gibt seine Meldung zurück. */
	public static Object closeDialog(String title) throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		waitFor("Dialog " + title, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
					// If several matching dialogs are showing, the pane of the last one is kept.
					pane.set(find(w, JOptionPane.class, p -> true));
				}
			}
			return pane.get() != null;
		});
		Object message = pane.get().getMessage();
		// Setting the pane's value makes its dialog close. Afterwards the code waits until the
		// pane is no longer showing.
		SwingUtilities.invokeLater(() -> pane.get().setValue(JOptionPane.OK_OPTION));
		waitFor("Dialog " + title + " zu", () -> !pane.get().isShowing());
		return message;
	}
}
