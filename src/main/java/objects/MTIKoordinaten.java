/*
 * Mutable holder for a rectangle from corner X1/Y1 to X2/Y2, its sequence number SEQ and up to
 * four text fields linked to the coordinates. The setters only store values: they neither order
 * the corners nor update the fields. A caller that changes coordinates must write the linked
 * fields itself, as MTIImageSelection.setArea does.
 */
package objects;

import bravavex.MTITextField;

/**
 * Ein Bereich auf einem Bild (X1/Y1 bis X2/Y2) mit seiner Nummer SEQ und den Feldern, in denen
 * die Koordinaten bearbeitet werden.
 */
public class MTIKoordinaten {
	private int x1;
	private int x2;
	private int y1;
	private int y2;
	private int seq;
	/**
	 * The fields stay null unless they are set, and then the holder keeps only numbers.
	 */
	private MTITextField x1Field;
	private MTITextField x2Field;
	private MTITextField y1Field;
	private MTITextField y2Field;

	public int getX1() {
		return x1;
	}

	public void setX1(int x1) {
		this.x1 = x1;
	}

	public int getX2() {
		return x2;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public int getY1() {
		return y1;
	}

	public void setY1(int y1) {
		this.y1 = y1;
	}

	public int getY2() {
		return y2;
	}

	public void setY2(int y2) {
		this.y2 = y2;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public MTITextField getX1Field() {
		return x1Field;
	}

	public void setX1Field(MTITextField x1Field) {
		this.x1Field = x1Field;
	}

	public MTITextField getX2Field() {
		return x2Field;
	}

	public void setX2Field(MTITextField x2Field) {
		this.x2Field = x2Field;
	}

	public MTITextField getY1Field() {
		return y1Field;
	}

	public void setY1Field(MTITextField y1Field) {
		this.y1Field = y1Field;
	}

	public MTITextField getY2Field() {
		return y2Field;
	}

	public void setY2Field(MTITextField y2Field) {
		this.y2Field = y2Field;
	}
}
