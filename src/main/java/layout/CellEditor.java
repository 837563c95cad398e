/*
 * Swing table editor that, when editing starts on a Cell, flips the selection of every cell in
 * that row to the opposite of the clicked cell's state. It then returns a freshly built panel for
 * that cell as the editor component. The value handed back to the table is the same Cell object.
 */
package layout;

import connection.ConnectionServer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import objects.Cell;

public class CellEditor extends AbstractCellEditor implements TableCellEditor,
        ActionListener {

    private static final long serialVersionUID = 1L;
    ConnectionServer cnct;
    JPanel panel;
    Cell cell;

    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value,
            boolean isSelected, int row, int column) {

        cell = (Cell) value;
        // The clicked cell's state is read once before the loop, so the whole row ends up uniform:
        // a partly selected row becomes all selected or all unselected.
        boolean b = cell.isSelected();
        int colMax = table.getColumnCount();
        for (int i = 0; i < colMax; i++) {
            Cell c = (Cell) table.getValueAt(row, i);

            c.setSelected(!b);
            table.setValueAt(c, row, i);
        }

        panel = cell.getCellPanel(row);

        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        System.out.println(e.getActionCommand());
    }

    @Override
    public Object getCellEditorValue() {
        return cell;
    }
}
