/*
 * Tests whether two line segments, each given by two endpoints, intersect, and can write a rounded
 * meeting point into a caller's PointL. intersects tries the collinear case first, then segments
 * parallel to an axis, then the general crossing of the two lines. Each path computes a candidate
 * point and hands it to acceptIntersection, which keeps the point only if it lies inside both
 * segments' bounding boxes.
 */
package geometry;

import org.osmdroid.util.PointL;

public class SegmentIntersector
{
	// Accepts the point only if it lies within the bounding boxes of both segments
	private static boolean acceptIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint, double x, double y)
	{
		// Comparisons are exact, with no tolerance, and a point on an endpoint counts as inside.
		// On rejection intPoint is left untouched.
		if(x < Math.min(x1, x2) || x > Math.max(x1, x2)
			|| x < Math.min(x3, x4) || x > Math.max(x3, x4)
			|| y < Math.min(y1, y2) || y > Math.max(y1, y2)
			|| y < Math.min(y3, y4) || y > Math.max(y3, y4))
			return false;

		if(intPoint != null)
		{
			// Coordinates are rounded to the nearest whole number, so (2.5, 1.4) is stored as (3,
			// 1).
			intPoint.x = (long)Math.round(x);
			intPoint.y = (long)Math.round(y);
		}

		return true;
	}

	private static boolean checkAxisEdges(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint)
	{
		// Each check is tried with the segments in both orders, so either one may be the
		// axis-parallel segment. The first success wins.
		return checkVerticalEdge(x1, y1, x2, y2, x3, y3, x4, y4, intPoint) || checkVerticalEdge(x3, y3, x4, y4, x1, y1, x2, y2, intPoint) ||
			checkHorizontalEdge(x1, y1, x2, y2, x3, y3, x4, y4, intPoint) || checkHorizontalEdge(x3, y3, x4, y4, x1, y1, x2, y2, intPoint);
	}

	private static boolean checkVerticalEdge(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint)
	{
		// A non-vertical second segment is required, so x4 - x3 below is never zero. Example: the
		// edge x = 2 from y 0 to 4 against (0,0)-(4,4) gives y = (2/4)*4 + 0 = 2, so the point is
		// (2,2).
		if(x1 != x2)
			return false;
		if(x3 == x4)
			return false;

		return acceptIntersection(x1, y1, x2, y2, x3, y3, x4, y4, intPoint, x1, ((x1 - x3) / (x4 - x3)) * (y4 - y3) + y3);
	}

	private static boolean checkHorizontalEdge(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint)
	{
		// The vertical case with axes swapped: x is read from the second segment's line at y = y1.
		if(y1 != y2)
			return false;
		if(y3 == y4)
			return false;

		return acceptIntersection(x1, y1, x2, y2, x3, y3, x4, y4, intPoint, ((y1 - y3) / (y4 - y3)) * (x4 - x3) + x3, y1);
	}

	public static boolean intersects(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint)
	{
		// Overlapping collinear segments must be caught here, because their determinant below is
		// zero and would return false.
		if(checkCollinear(x1, y1, x2, y2, x3, y3, x4, y4, intPoint))
			return true;
		if(checkAxisEdges(x1, y1, x2, y2, x3, y3, x4, y4, intPoint))
			return true;

		// Example: (0,0)-(4,4) and (0,4)-(4,0) give alpha = -32, beta = 0 and gamma = -16, so x =
		// -64 / -32 = 2 and y = 2.
		double a1 = x1 - x2;
		double a2 = y3 - y4;
		double b1 = y1 - y2;
		double b2 = x3 - x4;

		double alpha = a1 * a2 - b1 * b2;

		// Parallel lines
		if(alpha == 0)
			return false;

		double beta = (x1 * y2) - (y1 * x2);
		double gamma = (x3 * y4) - (y3 * x4);

		return acceptIntersection(x1, y1, x2, y2, x3, y3, x4, y4, intPoint,
			  ((beta * b2) - (a1 * gamma)) / alpha,
			  ((a2 * beta) - (b1 * gamma)) / alpha);
	}

	// Midpoint of the overlap of the ranges [a, b] and [c, d]
	private static double median(double a, double b, double c, double d)
	{
		// [0,4] and [2,6] give (4 + 2) / 2 = 3. Disjoint ranges such as [0,1] and [3,4] give 2,
		// which lies in neither range, so acceptIntersection rejects it.
		return (Math.min(Math.max(a, b), Math.max(c, d)) + Math.max(Math.min(a, b), Math.min(c, d))) / 2;
	}

	private static boolean checkCollinear(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint)
	{
		// A vertical segment has no finite slope. If only one segment is vertical,
		// checkCollinearAxis returns false and the slope test is skipped.
		if(x1 == x2)
			return checkCollinearAxis(x1, y1, x2, y2, x3, y3, x4, y4, intPoint);

		if(x3 == x4)
			return checkCollinearAxis(x3, y3, x4, y4, x1, y1, x2, y2, intPoint);

		double m1 = (y2 - y1) / (x2 - x1);
		double m2 = (y4 - y3) / (x4 - x3);

		if(m1 != m2)
			return false;

		double k1 = y1 - (m1 * x1);
		double k2 = y3 - (m2 * x3);

		// Equal slope and intercept mean one shared line. The midpoints of the x and y overlaps
		// then give a point on that line.
		if(k1 != k2)
			return false;

		return acceptIntersection(x1, y1, x2, y2, x3, y3, x4, y4, intPoint, median(x1, x2, x3, x4), median(y1, y2, y3, y4));
	}

	private static boolean checkCollinearAxis(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, PointL intPoint)
	{
		if(x1 != x2)
			return false;
		if(x3 != x4)
			return false;
		if(x1 != x3)
			return false;

		return acceptIntersection(x1, y1, x2, y2, x3, y3, x4, y4, intPoint, x1, median(y1, y2, y3, y4));
	}
}
