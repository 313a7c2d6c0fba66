package com.fenvavio.redstate.figure;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * This is a {@link ConnectionAnchor} that is used really for defining connections that
 * loop back onto the same figure for example a state looping back onto itself.
 */
public class LoopBackAnchor extends AbstractConnectionAnchor {
	// positions on state to anchor all loop back arrows
	private int side;
	public static final int RIGHT = 0;
	public static final int LEFT = 1;
	private static final float leftProp = 0.2f;
	private static final float rightProp = 0.8f;

	/**
	 * Default constructor
	 */
	protected LoopBackAnchor() {}

	/**
	 * Owner should !=null
	 */
	public LoopBackAnchor(IFigure owner, int side) {
		super(owner);
		this.side = side;
	}

	/**
	 * @see org.eclipse.draw2d.ConnectionAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
	 */
	public Point getLocation(Point reference) {
		// Shrink the rect by one to compensate for Rectangle's, and other
		// figures', HACK ;)
		Rectangle r = Rectangle.SINGLETON;
		r.setBounds(getBox());
		r.translate(-1, -1);
		r.resize(1, 1);
		getOwner().translateToAbsolute(r);

		float centerX = r.x + .5f * r.width;
		float centerY = r.y + .5f * r.height;
		// With any other side value the anchor centre stays at the middle of the box.
		if (side == RIGHT) centerX = r.x + rightProp * r.width;
		else if (side == LEFT) centerX = r.x + leftProp * r.width;

		// An empty box or a reference at the centre would make the divisor in scale zero.
		if (r.isEmpty() || reference.x == (int) centerX && reference.y == (int) centerY)
					return new Point((int) centerX, (int) centerY);

		float dx = reference.x - centerX, dy = reference.y - centerY;

		float dx2 = r.width;
		// The half-width is the distance from the shifted centre to the box edge facing the
		// reference. Example: width 100 on RIGHT puts the centre at x+80. The half-width is then
		// 20 toward the right and 80 toward the left.
		if (dx > 0) {
			if (side == LEFT) dx2 = r.width * rightProp * 2;
			else if (side == RIGHT) dx2 = r.width * (1 - rightProp) * 2;
		} else {

			if (side == RIGHT) dx2 = r.width * rightProp * 2;
			else if (side == LEFT) dx2 = r.width * leftProp * 2;
		}
		float dy2 = r.height;

		// Moves the point onto the box edge. Example: width 100, height 60, RIGHT side, reference
		// 200 right of the centre gives 0.5/(200/40) = 0.1. The point moves 20, onto the right
		// edge.
		float scale = .5f / Math.max(Math.abs(dx) / dx2, Math.abs(dy) / dy2);

		dx *= scale;
		dy *= scale;
		centerX += dx;
		centerY += dy;

		return new Point(Math.round(centerX), Math.round(centerY));
	}

	/**
	 * Returns the rectangle in which this anchor is placed: the owner's bounds.
	 * 
	 * @return The rectangle in which the connection is anchored
	 */
	protected Rectangle getBox() {
		return getOwner().getBounds();
	}

	/**
	 * Returns the center point of the owner figure's bounds in absolute coordinates.
	 * 
	 * @see org.eclipse.draw2d.ConnectionAnchor#getReferencePoint()
	 */
	@Override
	public Point getReferencePoint() {
		Point p = getBox().getCenter();
		getOwner().translateToAbsolute(p);
		return p;
	}

	@Override
	public boolean equals(Object o) {
		// Only owner and bounds are compared, not side. hashCode uses just the owner, so equal
		// anchors always hash alike.
		if (o instanceof LoopBackAnchor) {
			LoopBackAnchor anchor = (LoopBackAnchor) o;
			if (anchor.getOwner() == getOwner() && anchor.getBox().equals(getBox()))
						return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (getOwner() != null) ? getOwner().hashCode() : super.hashCode();
	}

}
