/*
 * Models a rectangular slab 0.2 thick with its top at z = 0, with four wall planes facing outward,
 * and computes the shift that puts a bounding box back inside them. East, west, north and south
 * are distances from the origin: the slab spans x from -west to east and y from -south to north.
 */
package ncc.roomModeler.objects;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Plane;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import java.util.Stack;

import ncc.roomModeler.math.Length;

/**
 * This represents an physical floor and a physical part of the walls around it 
 *
 */
public class Floor extends Geometry {
	
	private Stack<Plane> wallPlanesList = new Stack<Plane>();
	
	public Floor(String name, float east, float west, float north, float south) {
		super(name, new Box((west+east)/2, (north+south)/2, Length.cm.times(10)));
		move((east-west)/2, (north-south)/2, Length.cm.times(-10));
				
		wallPlanesList.add(new Plane(new Vector3f( 1, 0, 0), east));
		wallPlanesList.add(new Plane(new Vector3f(-1, 0, 0), west));
		wallPlanesList.add(new Plane(new Vector3f( 0, 1, 0), north));
		wallPlanesList.add(new Plane(new Vector3f( 0,-1, 0), south));
	}
	
	public Vector3f getSnapWithinTranslation(BoundingBox bb) {
		Vector3f translation = new Vector3f();
		for (Plane p : wallPlanesList) {
			if(bb.whichSide(p) != Plane.Side.Negative){
				Vector3f dir = p.getNormal();
				float distance = p.pseudoDistance(bb.getCenter());
				Vector3f extend = new Vector3f();
				bb.getExtent(extend);
				
				// Puts the box face on the wall: east 2, centre x 1.8 and extent 0.5 give distance
				// -0.2 and a move of -0.3, leaving the face at x = 2.
				Vector3f moveBy = dir.mult(distance).add(extend.mult(dir)).mult(-1);

				translation = translation.add(moveBy);
			}
		}
		
		return translation;
	}
	
}
