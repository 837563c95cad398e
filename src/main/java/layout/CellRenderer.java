package layout;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import objects.Cell;

/**
 * Zeigt jede Zelle der Liste über ihr eigenes Panel.
 */
public class CellRenderer implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Every value in the table must be a Cell, otherwise the cast throws.
		return ((Cell) value).getCellPanel(row);
	}
}
