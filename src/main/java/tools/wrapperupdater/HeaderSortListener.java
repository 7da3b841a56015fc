package tools.wrapperupdater;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * a MouseListener that sorts columns when their headers are clicked.
 */
class HeaderSortListener extends MouseAdapter {
	final JTable table;
    final WrapperUpdateTableModel tableModel;

    HeaderSortListener(WrapperUpdateTableModel tableModel, JTable table) {
        this.tableModel = tableModel;
        this.table = table;
    }

	/**
	 * sorts the table if user clicks one column header; descending while shift is held.
	 */
    public void mouseClicked(MouseEvent evt) {
        // -1 when the click is right of the last column. convertColumnIndexToModel passes -1
        // through, so the check below catches it.
        int index = table.getColumnModel().getColumnIndexAtX(evt.getX());

        // Needed because the user may drag columns into a different view order.
        int column = table.convertColumnIndexToModel(index);
        // Only the first click of a double click has count 1, so a double click sorts once.
        if (evt.getClickCount() == 1 && column != -1) {
            int modifiers = evt.getModifiers();
            int shiftPressed = modifiers & InputEvent.SHIFT_MASK;
            boolean ascending = (shiftPressed == 0);
            tableModel.sortByColumnOrder(column, ascending);
        }
    }
}
