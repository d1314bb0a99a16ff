package ncc.roomModeler.objects;

import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import ncc.roomModeler.math.Length;

/**
 * This is a door object that turns around an axis
 */
public class Door extends Geometry {

	private Vector3f direction;
	private Vector3f upVector = new Vector3f(0,0,1);
	private float height = Length.m.times(2.2);
	private float widhth = Length.m.times(0.8);
	
	public Door(String name) {
		// The half extents give a leaf 0.8 m wide, 10 cm thick and 2.2 m tall, matching the fields
		// above.
		super(name, new Box(Length.m.times(0.4), Length.cm.times(5), Length.m.times(1.1)));
		
		move(0, 0, Length.m.times(1.1));
		// Adds to the lift above, leaving (0.4, 0, 1.1): the leaf stands on the floor at z = 0.
		move(0.4f, 0, 0);
		direction = new Vector3f(-1,0,0);
		
	}

	public Vector3f getDirection() {
		return direction;
	}

	public void setDirection(Vector3f direction) {
		this.direction = direction;
	}

	/**
	 * sets the look direction of the door pointing to a specific direction
	 * @param direction
	 */
	public void lookAt(final Vector3f direction){
		// z is up in this scene.
		lookAt(direction, upVector);
	}
	
	/**
	 * resets the look direction of the door to initial look direction
	 */
	public void resetLookAt(){
		lookAt(direction);
	}
}
