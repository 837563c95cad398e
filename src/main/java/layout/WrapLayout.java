/*
 * FlowLayout whose preferred and minimum sizes come from wrapping the visible components into rows
 * no wider than the available width. A container therefore reports more height instead of more
 * width. Both sizes go through layoutSize, which uses either preferred or minimum component sizes.
 * Placement itself stays with FlowLayout.
 */
package layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout, dessen bevorzugte Größe die Komponenten in so viele Zeilen umbricht, wie die Breite
 * des Containers verlangt.
 */
public class WrapLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			// Ohne eigene Breite gilt die des umgebenden Containers.
			int targetWidth = target.getWidth();
			// A container that is not laid out yet has width 0. In that case the parent's width is
			// used. If that is 0 as well, the width is unbounded and everything is counted on one
			// row.
			if (targetWidth == 0 && target.getParent() != null) {
				targetWidth = target.getParent().getWidth();
			}
			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}
			Insets insets = target.getInsets();
			// hgap is subtracted twice for the gaps FlowLayout leaves at the left and right edge.
			int maxWidth = targetWidth - insets.left - insets.right - getHgap() * 2;

			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// A new row starts only when the current row already holds a component, so a
				// component wider than maxWidth still gets a row of its own. Example: maxWidth
				// 200, hgap 5, widths 120 and 90 give 120 + 5 + 90 = 215 > 200, so the 90 opens a
				// second row.
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			// The insets and an edge gap on each side are added back. Height gets one vgap above
			// and one below the rows.
			return new Dimension(width + insets.left + insets.right + getHgap() * 2,
					height + insets.top + insets.bottom + getVgap() * 2);
		}
	}
}
