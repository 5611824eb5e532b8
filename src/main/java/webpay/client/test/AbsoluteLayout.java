/*
 * Places each component at the fixed x,y origin stored in its registered constraints. Where a
 * constraint holds a width or height it is used as given, and where it holds -1 the component's
 * own preferred size is used (its minimum size when the minimum layout size is computed).
 * Constraints live in a hashtable keyed by component, filled by addLayoutComponent and cleared by
 * removeLayoutComponent. Components must be added with a constraints object, because the
 * name-based form always throws.
 */
package webpay.client.test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

class AbsoluteLayout implements LayoutManager2, Serializable{
	/**
	 * Maps each component to its constraints. Only AbsoluteConstraints values are ever stored,
	 * which the unchecked casts in the layout methods rely on.
	 */
	protected Hashtable constraints = new Hashtable();

	public AbsoluteLayout() {
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if (!(constraints instanceof AbsoluteConstraints)) {
			throw new IllegalArgumentException();
		}
		this.constraints.put(comp, constraints);
	}

	/**
	 * Name-only adding is refused, so a component added without constraints fails at once rather
	 * than sitting in the container unplaced.
	 */
	public void addLayoutComponent(String name, Component comp) {
		throw new IllegalArgumentException();
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.0F;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.0F;
	}

	public void invalidateLayout(Container target) {
	}

	public void layoutContainer(Container parent) {
		Enumeration e = this.constraints.keys();
		while(e.hasMoreElements()) {
			Component comp = (Component) e.nextElement();
			AbsoluteConstraints con = (AbsoluteConstraints) this.constraints.get(comp);
			Dimension prefSize = comp.getPreferredSize();
			int width = con.getWidth();
			// A -1 width means use the preferred width. For example, a component given (10, 190,
			// 340, -1) gets width 340 and its own preferred height.
			if (width == -1) {
				width = prefSize.width;
			}
			int height = con.getHeight();
			if (height == -1) {
				height = prefSize.height;
			}
			comp.setBounds(con.x, con.y, width, height);
		}
	}

	/**
	 * Puts no upper bound on the container size.
	 */
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Works like preferredLayoutSize, but -1 dimensions fall back to each component's minimum size
	 * instead.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Dimension res = new Dimension(0, 0);
		Enumeration e = this.constraints.keys();
		while(e.hasMoreElements()) {
			Component comp = (Component) e.nextElement();
			AbsoluteConstraints con = (AbsoluteConstraints) this.constraints.get(comp);
			Dimension minSize = comp.getMinimumSize();
			int width = con.getWidth();
			if (width == -1) {
				width = minSize.width;
			}
			int height = con.getHeight();
			if (height == -1) {
				height = minSize.height;
			}
			// The result grows to the farthest right and bottom edges: a component at x 280 with
			// width 70 pushes the width to 350. Origins are not subtracted, so empty space left of
			// and above the components still counts.
			if (con.x + width > res.width) {
				res.width = con.x + width;
			}
			if (con.y + height > res.height) {
				res.height = con.y + height;
			}
		}
		return res;
	}

	public Dimension preferredLayoutSize(Container parent) {
		Dimension res = new Dimension(0, 0);
		Enumeration e = this.constraints.keys();
		while(e.hasMoreElements()) {
			Component comp = (Component) e.nextElement();
			AbsoluteConstraints con = (AbsoluteConstraints) this.constraints.get(comp);
			Dimension prefSize = comp.getPreferredSize();
			int width = con.getWidth();
			if (width == -1) {
				width = prefSize.width;
			}
			int height = con.getHeight();
			if (height == -1) {
				height = prefSize.height;
			}
			if (con.x + width > res.width) {
				res.width = con.x + width;
			}
			if (con.y + height > res.height) {
				res.height = con.y + height;
			}
		}
		return res;
	}

	public void removeLayoutComponent(Component comp) {
		this.constraints.remove(comp);
	}
}
