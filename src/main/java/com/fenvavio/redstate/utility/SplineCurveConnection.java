/*
 * Draws a connection as a sampled curve whenever its routed list has three or more points:
 * getCurvePoints computes the sample, and painting, bounds and hit-testing all use it. Bounds are
 * first taken from the straight points and then widened to cover the curve. Hit-testing checks
 * each sampled segment within a tolerance before it falls back to the child decorations.
 */
package com.fenvavio.redstate.utility;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A connection drawn as a smooth Catmull-Rom curve passing through all of its routed points. With
 * two points it is a straight line. The end tangent follows the last segment, so the target
 * decoration stays aligned with the curve.
 */
public class SplineCurveConnection extends PolylineConnection {

	/** Straight pieces drawn between two neighbouring routed points */
	private static final int STEPS = 16;
	/** Distance in pixels within which a point hits the curve */
	private static final int TOLERANCE = 2;

	public SplineCurveConnection() {
		super();
	}

	/**
	 * Samples the curve. Each span from p1 to p2 uses its neighbours p0 and p3; at the ends the
	 * end point stands in for the missing neighbour.
	 */
	protected PointList getCurvePoints() {
		PointList points = getPoints();
		int n = points.size();
		if (n < 3) {
			return points;
		}
		// The first point plus STEPS samples per span: four routed points give 3 * 16 + 1 = 49
		// samples.
		PointList curve = new PointList((n - 1) * STEPS + 1);
		curve.addPoint(points.getFirstPoint());
		for (int i = 0; i < n - 1; i++) {
			// Clamping repeats an end point: for the first span p0 equals p1, and for the last
			// span p3 equals p2.
			Point p0 = points.getPoint(Math.max(i - 1, 0));
			Point p1 = points.getPoint(i);
			Point p2 = points.getPoint(i + 1);
			Point p3 = points.getPoint(Math.min(i + 2, n - 1));
			for (int s = 1; s <= STEPS; s++) {
				// t runs from 1/16 to 1, so each span ends exactly on p2 and the start point of a
				// span is never sampled twice.
				double t = (double) s / STEPS;
				curve.addPoint(catmullRom(p0.x, p1.x, p2.x, p3.x, t),
						catmullRom(p0.y, p1.y, p2.y, p3.y, t));
			}
		}
		return curve;
	}

	private static int catmullRom(int v0, int v1, int v2, int v3, double t) {
		double t2 = t * t;
		double t3 = t2 * t;
		// Gives v1 at t = 0 and v2 at t = 1; for example, 0, 10, 20, 30 at t = 0.5 gives 0.5 * (20
		// + 10 + 0 + 0) = 15.
		return (int) Math.round(0.5 * (2 * v1 + (v2 - v0) * t
				+ (2 * v0 - 5 * v1 + 4 * v2 - v3) * t2
				+ (3 * v1 - v0 - 3 * v2 + v3) * t3));
	}

	protected void outlineShape(Graphics g) {
		g.drawPolyline(getCurvePoints());
	}

	/**
	 * The curve can swing outside the routed points, so its samples are added to the bounds.
	 */
	public Rectangle getBounds() {
		if (bounds == null) {
			// super.getBounds fills the bounds field from the straight points; the union then
			// grows it in place, and the result is reused while bounds stays non-null.
			super.getBounds();
			if (getPoints().size() > 2) {
				bounds.union(getCurvePoints().getBounds().getExpanded(lineWidth / 2, lineWidth / 2));
			}
		}
		return bounds;
	}

	/**
	 * Hit-tests against the sampled curve and the decorations, not the straight segments.
	 */
	public boolean containsPoint(int x, int y) {
		// Half the line width, but at least 2 pixels; distances are compared squared, so no square
		// root is taken.
		int tolerance = Math.max(lineWidth / 2, TOLERANCE);
		if (!getBounds().getExpanded(tolerance, tolerance).contains(x, y)) {
			return false;
		}
		PointList curve = getCurvePoints();
		for (int i = 0; i < curve.size() - 1; i++) {
			Point a = curve.getPoint(i);
			Point b = curve.getPoint(i + 1);
			if (distanceSquared(a, b, x, y) <= tolerance * tolerance) {
				return true;
			}
		}
		for (Object child : getChildren()) {
			if (((IFigure) child).containsPoint(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Squared distance from (x, y) to the segment from a to b.
	 */
	private static double distanceSquared(Point a, Point b, int x, int y) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double lenSq = dx * dx + dy * dy;
		// t is the fraction along the segment of the nearest point, clamped to [0, 1]; a
		// zero-length segment measures to a. Example: a = (0,0), b = (10,0), point (15,3) gives t
		// = 1.5, clamped to 1, so the result is 25 + 9 = 34.
		double t = lenSq == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lenSq;
		t = Math.max(0, Math.min(1, t));
		double ex = a.x + t * dx - x;
		double ey = a.y + t * dy - y;
		return ex * ex + ey * ey;
	}
}
