/*
 * A scroll pane that shows an MTIRecord and keeps a reference to it. setRecord changes only that
 * reference, not the displayed view.
 */
package bravavex;

import gui.MTIRecord;

import javax.swing.JScrollPane;

public class MTIRecordScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;
	MTIRecord record;
	
	
	
	public MTIRecord getRecord() {
		return record;
	}

	public void setRecord(MTIRecord record) {
		this.record = record;
	}

	public MTIRecordScrollPane(MTIRecord record) {
		super(record);
		this.record = record;
	}
	
	
	
}
