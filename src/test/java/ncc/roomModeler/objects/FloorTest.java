package ncc.roomModeler.objects;

import static org.junit.Assert.assertEquals;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;

import org.junit.Test;

public class FloorTest {

	/* Walls at x = 2, x = -1, y = 1 and y = -1. */
	private final Floor floor = new Floor("Floor", 2, 1, 1, 1);

	@Test
	public void snapPushesABoxBackInsideEachWallItCrosses() {
		// The east face at 2.3 is 0.3 past x = 2. The west face at -1.4 and the south face at -1.3
		// are 0.4 and 0.3 past their walls.
		assertEquals(Vector3f.ZERO, snap(0, 0));
		// Across the east wall only.
		assertEquals(0, snap(1.8f, 0).subtract(-0.3f, 0, 0).length(), 1e-5f);
		// Across the west and the south wall.
		assertEquals(0, snap(-0.9f, -0.8f).subtract(0.4f, 0.3f, 0).length(), 1e-5f);
	}

	/** The translation for a box 1 m wide, deep and high, centred at (x, y, 0.5). */
	private Vector3f snap(float x, float y) {
		// The box's half extents are all 0.5.
		return floor.getSnapWithinTranslation(new BoundingBox(new Vector3f(x, y, 0.5f), 0.5f, 0.5f,
				0.5f));
	}
}
