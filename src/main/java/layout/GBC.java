/*
 * GridBagConstraints whose constructors set grid position and span and whose setters return this.
 * A single chain such as new GBC(0, 1).setFill(GridBagConstraints.BOTH).setWeight(1, 0) yields a
 * finished constraint.
 */
package layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints mit verkettbaren Settern, damit ein Layout in einer Zeile beschrieben werden
 * kann.
 */
public class GBC extends GridBagConstraints {
	private static final long serialVersionUID = 1L;

	public GBC(int gridx, int gridy) {
		this.gridx = gridx;
		this.gridy = gridy;
	}

	public GBC(int gridx, int gridy, int gridwidth, int gridheight) {
		this(gridx, gridy);
		this.gridwidth = gridwidth;
		this.gridheight = gridheight;
	}

	public GBC setAnchor(int anchor) {
		this.anchor = anchor;
		return this;
	}

	public GBC setFill(int fill) {
		this.fill = fill;
		return this;
	}

	public GBC setWeight(double weightx, double weighty) {
		this.weightx = weightx;
		this.weighty = weighty;
		return this;
	}

	/**
	 * One distance for all four sides: setInsets(5) equals setInsets(5, 5, 5, 5).
	 */
	public GBC setInsets(int distance) {
		return setInsets(distance, distance, distance, distance);
	}

	public GBC setInsets(int top, int left, int bottom, int right) {
		// A new Insets is created on each call, so two GBCs set through this method never share
		// one Insets object.
		this.insets = new Insets(top, left, bottom, right);
		return this;
	}
}
