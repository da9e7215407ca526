/*
 * Checks that Polygon.ContainsPoint counts interior points, edges and corners as inside, and that
 * each new Polygon is recorded in the static Polygon.polygons list.
 */
package com.rennenia.math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolygonTest {
	@Test
	public void containsPointInsideAndOnAnEdgeButNotOutside() {
		Polygon square = new Polygon();
		square.AddCorner(0, 0);
		square.AddCorner(10, 0);
		square.AddCorner(10, 10);
		square.AddCorner(0, 10);
		assertTrue(square.ContainsPoint(5, 5));
		assertTrue(square.ContainsPoint(10, 5));
		assertTrue(square.ContainsPoint(0, 0));
		assertFalse(square.ContainsPoint(11, 5));
		assertFalse(square.ContainsPoint(5, -0.5f));

		Polygon triangle = new Polygon();
		triangle.AddCorner(0, 0);
		triangle.AddCorner(10, 0);
		triangle.AddCorner(0, 10);
		assertTrue(triangle.ContainsPoint(2, 2));
		// (5, 5) lies on the hypotenuse x + y = 10, so it counts as inside, while (6, 6) is beyond
		// it.
		assertTrue(triangle.ContainsPoint(5, 5));
		assertFalse(triangle.ContainsPoint(6, 6));
		assertTrue(Polygon.polygons.contains(triangle));
	}
}
