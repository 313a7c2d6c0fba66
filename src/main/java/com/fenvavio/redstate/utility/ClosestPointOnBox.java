/*
 * Picks a point on a bounding rectangle to anchor a connection between two boxes, working only
 * from the boxes' centers. getCornerPoint handles the case of one missing box, or two equal boxes,
 * by taking the bounding-box corner on the same side as the available center. Otherwise it forms
 * the segment between the two centers. If that segment touches the bounding box,
 * cornerGivenIntercept chooses a corner or edge midpoint from the sides crossed and the segment's
 * direction. If not, closestControlPoint returns whichever of eight candidate points lies nearest
 * the infinite line through both centers.
 */
package com.fenvavio.redstate.utility;

import java.awt.geom.Line2D;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class ClosestPointOnBox {

	private ClosestPointOnBox() {
	}

	/**
	 * Given two boxes and a bounding box, returns a point on the bounding box
	 * that most closely represents the connection between the boxes.
	 * 
	 * @param single
	 *            the box being connected to
	 * @param many
	 *            the other box
	 * @param boundingBox
	 *            the box on which the point is chosen
	 * @return a closest control point
	 */
	public static Point getCornerPoint(Rectangle single, Rectangle many,
			Rectangle boundingBox) {
		// The degenerate case: no segment can be drawn, so one center alone decides the corner.
		if (single == null || many == null || single.equals(many)) {
			if (single != null) {
				// single default connection location
				Point singleC = single.getCenter();
				Point rc = new Point();
				// For example, a center at x 150 against a bounding-box center at x 100 gives the
				// right edge's x; a tie at 100 gives the left edge.
				rc.x = singleC.x > boundingBox.getCenter().x ? boundingBox.getRight().x
						: boundingBox.getLeft().x;
				rc.y = singleC.y > boundingBox.getCenter().y ? boundingBox.getBottom().y
						: boundingBox.getTop().y;
				return rc;

			} else if (many != null) {
				Point rc = new Point();
				Point cnt = many.getCenter();
				rc.x = cnt.x > boundingBox.getCenter().x ? boundingBox
						.getRight().x : boundingBox.getLeft().x;
				rc.y = cnt.y > boundingBox.getCenter().y ? boundingBox
						.getBottom().y : boundingBox.getTop().y;
				return rc;
			}
			// Assert.isTrue(false, ...) throws, so the null return below is only reached if that
			// call returns.
			Assert.isTrue(false,
					"Should not be called without at least one node");
			return null;
		}
		Point singleC = single.getCenter();
		Point manyC = many.getCenter();
		// line between
		Line2D line = new Line2D.Float(singleC.x, singleC.y, manyC.x, manyC.y);
		if (line.intersects(boundingBox.x, boundingBox.y, boundingBox.width,
				boundingBox.height)) {
			return cornerGivenIntercept(line, boundingBox, singleC, manyC);
		} else {
			return closestControlPoint(line, boundingBox);
		}
	}

	/**
	 * Given that the line crosses the bounding box
	 * 
	 * @param line
	 *            line from connection to node
	 * @return the connection point on the bounding box
	 */
	private static Point cornerGivenIntercept(Line2D line,
			Rectangle boundingBox, Point singleC, Point manyC) {
		// Each side is tested as its own segment; a segment passing exactly through a corner
		// counts as crossing both sides that meet there.
		boolean top = line.intersectsLine(boundingBox.getTopLeft().x,
				boundingBox.getTopLeft().y, boundingBox.getTopRight().x,
				boundingBox.getTopRight().y);
		boolean right = line.intersectsLine(boundingBox.getTopRight().x,
				boundingBox.getTopRight().y, boundingBox.getBottomRight().x,
				boundingBox.getBottomRight().y);
		boolean bottom = line.intersectsLine(boundingBox.getBottomLeft().x,
				boundingBox.getBottomLeft().y, boundingBox.getBottomRight().x,
				boundingBox.getBottomRight().y);
		boolean left = line.intersectsLine(boundingBox.getBottomLeft().x,
				boundingBox.getBottomLeft().y, boundingBox.getTopLeft().x,
				boundingBox.getTopLeft().y);
		if (top) {
			if (right) {
				return boundingBox.getTopRight();
			} else if (left) {
				return boundingBox.getTopLeft();
			} else {
				// Top is crossed but neither vertical side is, so the segment also crosses the
				// bottom or ends inside the box; the vertical side whose midpoint is nearer the
				// line is chosen, and the direction from manyC to singleC then picks its corner.
				if (line.ptLineDistSq(boundingBox.getRight().x,
						boundingBox.getRight().y) < line.ptLineDistSq(
						boundingBox.getLeft().x, boundingBox.getLeft().y)) {
					if (singleC.x > manyC.x) {
						if (singleC.y > manyC.y) {
							// For example, singleC right of and below manyC gives the top-right
							// corner.
							return boundingBox.getTopRight();
						} else {
							return boundingBox.getBottomRight();
						}
					} else if (singleC.x == manyC.x) {
						return boundingBox.getRight();
					} else if (singleC.y > manyC.y) {
						return boundingBox.getBottomRight();
					} else {
						return boundingBox.getTopRight();
					}
				} else {
					if (singleC.x > manyC.x) {
						if (singleC.y > manyC.y) {
							return boundingBox.getBottomLeft();
						} else {
							return boundingBox.getTopLeft();
						}
					} else if (singleC.x == manyC.x) {
						return boundingBox.getLeft();
					} else if (singleC.y > manyC.y) {
						return boundingBox.getTopLeft();
					} else {
						return boundingBox.getBottomLeft();
					}
				}
			}

		} else if (right) {
			// Top was not crossed, so right with bottom means the segment enters through the
			// bottom-right region.
			if (bottom) {
				return boundingBox.getBottomRight();
			} else if (line.ptLineDistSq(boundingBox.getTop().x,
					boundingBox.getTop().y) < line.ptLineDistSq(
					boundingBox.getBottom().x, boundingBox.getBottom().y)) {
				if (singleC.y == manyC.y) {
					return boundingBox.getTop();
				} else if (singleC.y > manyC.y) {
					if (singleC.x > manyC.x) {
						return boundingBox.getTopRight();
					} else {
						return boundingBox.getTopLeft();
					}
				} else if (singleC.x > manyC.x) {
					return boundingBox.getTopLeft();
				} else {
					return boundingBox.getTopRight();
				}
			} else {
				if (singleC.y == manyC.y) {
					return boundingBox.getBottom();
				} else if (singleC.y > manyC.y) {
					if (singleC.x > manyC.x) {
						return boundingBox.getBottomLeft();
					} else {
						return boundingBox.getBottomRight();
					}
				} else if (singleC.x > manyC.x) {
					return boundingBox.getBottomRight();
				} else {
					return boundingBox.getBottomLeft();
				}
			}
		} else if (bottom && left) {
			return boundingBox.getBottomLeft();
		}
		// one of the centers is inside the boundingbox
		return boundingBox.getCenter();
	}

	/**
	 * Returns the closest point on box
	 * 
	 * @param line
	 *            line to center 2
	 * @return the closest control point
	 */
	private static Point closestControlPoint(Line2D line, Rectangle boundingBox) {
		// Squared distance is the key, so equal distances overwrite and the later put wins ties; a
		// horizontal line through the box center puts right and left both at 0, and left is kept.
		SortedMap<Double, Point> sorted = new TreeMap<Double, Point>();
		putPointDist(sorted, line, boundingBox.getRight());
		putPointDist(sorted, line, boundingBox.getLeft());
		putPointDist(sorted, line, boundingBox.getTopRight());
		putPointDist(sorted, line, boundingBox.getTopLeft());
		putPointDist(sorted, line, boundingBox.getBottom());
		putPointDist(sorted, line, boundingBox.getTop());
		putPointDist(sorted, line, boundingBox.getBottomLeft());
		putPointDist(sorted, line, boundingBox.getBottomRight());
		// Eight entries are always added, so firstKey never meets an empty map.
		return sorted.get(sorted.firstKey()).getCopy();
	}

	private static void putPointDist(SortedMap<Double, Point> sorted,
			Line2D line, Point boundingBoxPt) {
		sorted.put(line.ptLineDistSq(boundingBoxPt.x, boundingBoxPt.y),
				boundingBoxPt);
	}

}
