/*
 * Builds a fixed apartment layout as nine Floor slabs with a gray unshaded material, all attached
 * as children of this node. Each room is placed beside an earlier one by reusing the east, west,
 * north and south variables, which hold distances from the origin. A neighbour's edge is reached
 * by negating a value and adding a 0.2 wall gap, and the backup variables keep the edges later
 * rooms align to.
 */
package ncc.roomModeler.objects;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;

import ncc.roomModeler.math.Length;

/**
 * This is just a bunch of floors that can be added all at once for test purposes.
 */
public class Floors extends Node {
	
	private AssetManager assetManager;
	
	public Floors(AssetManager assetManager){
		this.assetManager = assetManager;
		
		createLiebigstr();
	}

	private Floor createFloor(String name, float east, float west, float north, float south) {
		Floor floor = new Floor(name, east, west, north, south);
		Material floorMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
		floorMaterial.setColor("Color", ColorRGBA.Gray);
		floor.setMaterial(floorMaterial);
		return floor;
	}


	private void createLiebigstr() {
		String[] names =  {"Flur", "Kueche", "Bad", "Hobby",  "Loggia",  "Kind",  "Wohn",  "Schlaf"};
		float[] height  = {3.55f,  3.17f,    3.17f,    5.63f,  1.51f,     5.67f,    4.97f,   5.66f};
		float[] width   = {3.69f,  4.48f,    2.20f,  3.42f,  3.42f,     3.42f,  3.69f,   3.87f};

		float wallThickness = Length.cm.times(20);

		float east  = width[0]/2;
		float west  = width[0]/2;
		float north = height[0]/2;
		float south = height[0]/2;
		
		//Flur
		float backupSouthFlur = south;
		float backupEastFlur  = east;
		float backupWestFlur  = west;
		attachChild(createFloor(names[0],     east, west,     north, south));
		//Bad
		west  = width[2]-east;
		// Bad sits north of Flur: Flur's north 1.775 gives south -1.975, so Bad starts at y =
		// 1.975 past the gap, and north becomes 5.145; west 2.20 - 1.845 = 0.355 keeps it 2.20
		// wide, with its east wall in line with Flur's.
		south = -north - wallThickness;
		north = -south+height[2];
		attachChild(createFloor(names[2],    east,     west,     north, south));
		//Kueche
		east = -west - wallThickness;
		west = -east + width[1];
		attachChild(createFloor(names[1],    east, west, north, south));

		//Hobby
		south = -north + height[3];
		float backupSouthHobby = south;
		west  = -width[0]/2-wallThickness;
		east  = -west+width[3];
		attachChild(createFloor(names[3], east, west, north, south));
		//Loggia
		south = -north - wallThickness;
		north = -south + height[4];
		attachChild(createFloor(names[4], east, west, north, south));
		
		//Kind
		north = -backupSouthHobby - wallThickness;
		south = -north + height[5];
		float backupSouthKind = south;
		attachChild(createFloor(names[5],    east, west,     north, south));
		
		//Wohn
		north = -backupSouthFlur - wallThickness;
		south = -north + height[6];
		east = backupEastFlur;
		west = backupWestFlur;
		attachChild(createFloor(names[6], east, west, north, south));
		// Balkon starts 0.4 south of Wohn's south edge and is 1.20 deep; lowering east and west by
		// 0.66 pulls both side walls in, making it 1.32 narrower than Wohn.
		north = -south-2*wallThickness;
		south = -north + 1.20f;
		east -= 0.66f;
		west -= 0.66f;
		attachChild(createFloor("Balkon", east, west, north, south));
		
		//Schlaf
		east = -backupWestFlur - wallThickness;
		west = -east + width[7];
		south = backupSouthKind;
		north = -south + height[7];
		attachChild(createFloor(names[7], east, west, north, south));

	}
}
