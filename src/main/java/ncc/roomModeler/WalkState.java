/*
 * Runs the walk-through mode of the room modeler as a jME app state. When attached, it removes the
 * fly camera's default mappings and adds its own. It builds a scene of fixed floors plus a movable
 * furniture node and a door, and sets a perspective camera 10 units up the z axis looking down. A
 * press casts a ray into the movable nodes only. While the button is held, onAnalog drags
 * furniture across the x-y plane or turns the door toward the cursor, and release snaps furniture
 * inside the floor needing the smallest shift. Tab hands over to TopDownState, and cleanup saves
 * the furniture to a quicksave in the user's home that buildScene loads on the next attach.
 */
package ncc.roomModeler;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.asset.AssetManager;
import com.jme3.asset.ModelKey;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.audio.AudioRenderer;
import com.jme3.bounding.BoundingBox;
import com.jme3.collision.CollisionResults;
import com.jme3.export.binary.BinaryExporter;
import com.jme3.input.FlyByCamera;
import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.input.controls.Trigger;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.niftygui.NiftyJmeDisplay;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import ncc.roomModeler.math.Length;
import ncc.roomModeler.objects.Door;
import ncc.roomModeler.objects.Floor;
import ncc.roomModeler.objects.Floors;

/**
 * Registered as both listener kinds for every mapping in setInput, so held keys and buttons reach
 * onAnalog each frame while press and release edges reach onAction.
 */
public class WalkState extends AbstractAppState implements ActionListener, AnalogListener {

	/***********************
	 * App settings fields *
	 **********************/
	private Node sceneNode;

	/**
	 * Holds the Floors node; it sits outside mobileNode, so the selection ray never picks a floor,
	 * and its children are cast to Floor when snapping.
	 */
	private Node imobileNode;
	/**
	 * Parent of furnitureNode and doorNode, and the only node the selection ray is tested against.
	 */
	private Node mobileNode;
	/**
	 * Either loaded from the quicksave or built with a default box; the parent test against it
	 * decides whether a selection is dragged and snapped, and cleanup saves this node.
	 */
	private Node furnitureNode;
	/**
	 * A selection whose parent is this node is cast to Door in onAnalog, so only Door instances
	 * may be attached here.
	 */
	private Node doorNode;

	private SimpleApplication app;
	private AssetManager assetManager;
	private InputManager inputManager;
	private AudioRenderer audioRenderer;
	private ViewPort viewPort;

	private Camera cam;
	@SuppressWarnings("unused")
	private FlyByCamera flyCam;

	@SuppressWarnings("unused")//TODO: add GUI to this class
	private NiftyJmeDisplay niftyDisplay;



    /******************
     * specific input *
     ******************/
    //Triggers:
    private static final Trigger TRIGGER_SELECT = new MouseButtonTrigger(MouseInput.BUTTON_LEFT);

    private static final Trigger TRIGGER_UP = new KeyTrigger(KeyInput.KEY_W);
    private static final Trigger TRIGGER_DOWN = new KeyTrigger(KeyInput.KEY_S);
    private static final Trigger TRIGGER_LEFT = new KeyTrigger(KeyInput.KEY_A);
    private static final Trigger TRIGGER_RIGHT = new KeyTrigger(KeyInput.KEY_D);
    private static final Trigger TRIGGER_HIGHER = new KeyTrigger(KeyInput.KEY_Q);
    private static final Trigger TRIGGER_LOWER = new KeyTrigger(KeyInput.KEY_E);
    //Mapping names
    //all
    protected static final String MAPPING_SELECT = "Select";
    //movement
    protected static final String MAPPING_UP = "Up";
    protected static final String MAPPING_DOWN = "Down";
    protected static final String MAPPING_LEFT = "Left";
    protected static final String MAPPING_RIGHT = "Right";
    protected static final String MAPPING_HIGHER = "Higher";
    protected static final String MAPPING_LOWER = "Lower";

    //other fields
    private static final Trigger TRIGGER_3D = new KeyTrigger(KeyInput.KEY_TAB);
    protected static final String MAPPING_3D = "3DSwitch";

    /**
     * Geometry hit by the last press, or null; onAnalog moves it only while it is non-null, and
     * every release clears it.
     */
    private Geometry selectedMobile;
	private Vector3f selectionOffset = new Vector3f(0,0,0);
	/**
	 * Screen depth of the contact point, between 0 at the near plane and 1 at the far plane, so
	 * the cursor is later unprojected at the same depth as the grab.
	 */
	private float selectionDepth;

    /**
     * Taken relative to the user's home; cleanup writes and buildScene reads the path joined from
     * these three parts, so both follow any change here.
     */
    private static final String SAVE_PATH = "ncc/roommodeler/";
    private static final String SAVE_DEFAULT_NAME = "quicksave";
    private static final String SAVE_EXTENSION = ".j3o";


	/*********************
	 * over riding methods *
	 ********************/
	 @Override
     public void initialize(AppStateManager stateManager, Application app) {
         super.initialize(stateManager, app);
         this.app = (SimpleApplication) app;
         
         assetManager = this.app.getAssetManager();
 		inputManager = this.app.getInputManager();
 		audioRenderer = this.app.getAudioRenderer();
 		viewPort = this.app.getViewPort();
 		//TODO: add GUI to this class
 		niftyDisplay = new NiftyJmeDisplay(assetManager,
				inputManager,
				audioRenderer,
				viewPort);

		cam = app.getCamera();
		flyCam = this.app.getFlyByCamera();

		// Removes these FlyByCamera mappings so the fly camera stops reacting to them, leaving
		// camera movement to onAnalog.
		inputManager.deleteMapping("FLYCAM_Up");
		inputManager.deleteMapping("FLYCAM_Down");
		inputManager.deleteMapping("FLYCAM_Left");
		inputManager.deleteMapping("FLYCAM_Right");
		inputManager.deleteMapping("FLYCAM_StrafeLeft");
		inputManager.deleteMapping("FLYCAM_StrafeRight");
		inputManager.deleteMapping("FLYCAM_Forward");
		inputManager.deleteMapping("FLYCAM_Backward");
		inputManager.deleteMapping("FLYCAM_Rise");
		inputManager.deleteMapping("FLYCAM_Lower");

		setInput();

		// buildScene also assigns the node fields that onAction and onAnalog read.
		sceneNode = buildScene();
		this.app.getRootNode().attachChild(sceneNode);

		//set camera direction
		Vector3f location = new Vector3f(0, 0,  Length.m.times(10));
		Vector3f left = new Vector3f(-1, 0, 0);
		Vector3f up = new Vector3f(0, 1, 0);
		Vector3f direction = new Vector3f(0, 0, -1);
		cam.setFrame(location, left, up, direction);
		// TopDownState leaves the camera in parallel projection.
		cam.setFrustumPerspective(45f, (float) cam.getWidth() / cam.getHeight(), 1f, 1000f);

		inputManager.setCursorVisible(true);
     }

	@Override
	public void update(float tpf) {
		//nop
	}
	@Override
	public void cleanup() {

		String userHome = System.getProperty("user.home");
		BinaryExporter exporter = BinaryExporter.getInstance();
		// Writes to the quicksave file in the user's home; a failed write is only logged, so the
		// scene is still detached and the listener removed.
		File file = new File(userHome+"/"+SAVE_PATH+SAVE_DEFAULT_NAME+SAVE_EXTENSION);
			try {
				exporter.save(furnitureNode, file);
			} catch (IOException ex) {
				Main.LOGGER.log(Level.SEVERE, "Error: Failed to save game!", ex);
			}
		this.app.getRootNode().detachChild(sceneNode);
		inputManager.removeListener(this);

		super.cleanup();
	}

	/****************
	 * input fields *
	 ***************/
	private void setInput(){
        //Mapping controls to trigger
        inputManager.addMapping(MAPPING_SELECT, TRIGGER_SELECT);

        inputManager.addMapping(MAPPING_UP, TRIGGER_UP);
        inputManager.addMapping(MAPPING_DOWN, TRIGGER_DOWN);
        inputManager.addMapping(MAPPING_LEFT, TRIGGER_LEFT);
        inputManager.addMapping(MAPPING_RIGHT, TRIGGER_RIGHT);
        inputManager.addMapping(MAPPING_HIGHER, TRIGGER_HIGHER);
        inputManager.addMapping(MAPPING_LOWER, TRIGGER_LOWER);

        inputManager.addMapping(MAPPING_3D, TRIGGER_3D);
        
        inputManager.addListener(this, new String[]   {MAPPING_SELECT, MAPPING_UP, MAPPING_DOWN, MAPPING_LEFT, MAPPING_RIGHT, 
        											  MAPPING_HIGHER, MAPPING_LOWER, MAPPING_3D});
	}
	/**
	 * Scale for analog values; a held key reports its held time per frame, so 4 moves the camera
	 * about 4 units per second.
	 */
	private float camMoveSpeed = 4;
	@Override
	public void onAction(String name, boolean isPressed, float tpf) {

		// Select arrives twice per click: with isPressed true on button down and false on button
		// up.
		if(name.equals(MAPPING_SELECT)){
			if(isPressed == true){

				//TODO: add code to validate selection
				CollisionResults results = new CollisionResults();

				Vector2f click2d = inputManager.getCursorPosition();
				// Unprojecting the cursor at depths 0 and 1 gives points on the near and far
				// planes; their difference is the view ray through that pixel.
				Vector3f click3d = cam.getWorldCoordinates(new Vector2f(click2d.getX(), click2d.getY()), 0f);
				Vector3f dir = cam.getWorldCoordinates(new Vector2f(click2d.getX(), click2d.getY()), 1f).subtractLocal(click3d);
				// Aim the ray from the clicked spot forwards.
				Ray ray = new Ray(click3d, dir);
				// Collect intersections between ray and all mobile nodes in results list.
				mobileNode.collideWith(ray, results);
				if(results.size() > 0) {
					// The closest collision point is what was truly hit:
					selectedMobile = results.getClosestCollision().getGeometry();
					// Kept for the drag in onAnalog, which uses only its x and y: object location minus
					// contact point, and the contact point's screen depth, where the cursor is taken.
					Vector3f contact = results.getClosestCollision().getContactPoint();
					selectionOffset = selectedMobile.getLocalTranslation().subtract(contact);
					selectionDepth = cam.getScreenCoordinates(contact).z;
				}else {
					// A press on empty space clears any selection, so onAnalog stops dragging.
					selectedMobile = null;
				}
			}else{
				// Only furniture is snapped; releasing a door just clears the selection.
				if(selectedMobile != null && 
						selectedMobile.getParent() == furnitureNode){
					
					//snap geometry within the walls of a floor, using the smallest translation
					BoundingBox bb = (BoundingBox) selectedMobile.getWorldBound();
					Vector3f smallestTranslation = null;
					for(Spatial f : imobileNode.getChildren()){
						Vector3f translation = ((Floor)f).getSnapWithinTranslation(bb);
						// Keeps the floor needing the shortest move, and on a tie the later floor
						// wins because of >=; a box already inside a floor gets a zero vector
						// there and stays put. Floors attaches nine Floor children, so the cast
						// holds and smallestTranslation is set before move.
						if(smallestTranslation == null || smallestTranslation.length() >= translation.length()){
							smallestTranslation = translation;
						}
					}
					selectedMobile.move(smallestTranslation);
					
					
				}
				//reset selected mobil
				selectedMobile = null;
			}
			

			//show mouse cursor, when released
			inputManager.setCursorVisible(!isPressed);
		}else if(name.equals(MAPPING_3D) && !isPressed){
			// The furniture goes across through the quicksave that cleanup writes.
			app.getStateManager().detach(this);
			// Detaching makes the state manager call cleanup, which saves the furniture and
			// removes this listener.
			app.getStateManager().attach(new TopDownState());
		}
	}
	/**
	 * The six movement keys shift the camera along world axes without turning it: W/S along y, A/D
	 * along x, Q/E along z. After that, whatever the mapping name, an active selection follows the
	 * cursor, so dragging also updates on the Select button's own analog events.
	 */
	public void onAnalog(String name, float value, float tpf) {

		if (name.equals(MAPPING_UP)){
			cam.setLocation(cam.getLocation().add(0,  value*camMoveSpeed,  0));
		}
		if (name.equals(MAPPING_DOWN)){
			cam.setLocation(cam.getLocation().add(0, -value*camMoveSpeed,  0));
		}
		if (name.equals(MAPPING_LEFT)){
			cam.setLocation(cam.getLocation().add(-value*camMoveSpeed, 0,  0));
		}
		if (name.equals(MAPPING_RIGHT)){
			cam.setLocation(cam.getLocation().add( value*camMoveSpeed, 0,  0));
		}
		if (name.equals(MAPPING_HIGHER)){
			cam.setLocation(cam.getLocation().add(0, 0,  value*camMoveSpeed));
		}
		if (name.equals(MAPPING_LOWER)){
			cam.setLocation(cam.getLocation().add(0, 0, -value*camMoveSpeed));
		}
		
		if(selectedMobile != null && 
				selectedMobile.getParent() == furnitureNode){
			//move the selected furniture with the mouse, keeping its height
			Vector2f mouse2d = inputManager.getCursorPosition();
			// Example: offset (0.2, -0.1) and cursor point (3, 1) put the object at (3.2, 0.9)
			// while z, its height, stays as it was.
			Vector3f mouse3d = cam.getWorldCoordinates(new Vector2f(mouse2d.getX(), mouse2d.getY()), selectionDepth);
			Vector3f mobileLocalPos = selectedMobile.getLocalTranslation();
			selectedMobile.setLocalTranslation(mouse3d.x+selectionOffset.x, mouse3d.y+selectionOffset.y, mobileLocalPos.z);
		}

		if(selectedMobile != null && 
				selectedMobile.getParent() == doorNode){
			//turn the selected door towards the mouse
			Vector2f mouse2d = inputManager.getCursorPosition();
			// The near-plane point under the cursor is the look target; Door.lookAt turns the door
			// with z as its up axis.
			Vector3f mouse3d = cam.getWorldCoordinates(new Vector2f(mouse2d.getX(), mouse2d.getY()), 0f);
			((Door)selectedMobile).lookAt(mouse3d);
		}
	}

	/**
	 * Returns the scene root and, as a side effect, assigns furnitureNode, mobileNode, doorNode
	 * and imobileNode.
	 */
	private Node buildScene() {
		Node node = new Node();

		String userHome = System.getProperty("user.home");
		File file = new File(userHome+"/"+SAVE_PATH+SAVE_DEFAULT_NAME+SAVE_EXTENSION);
		if(file.exists()){
			// Lets the asset manager resolve SAVE_PATH under the user's home, matching the file
			// cleanup writes.
			assetManager.registerLocator(userHome, FileLocator.class);
			// The engine caches models by name; the file is read as it is now.
			assetManager.deleteFromCache(new ModelKey(SAVE_PATH+SAVE_DEFAULT_NAME+SAVE_EXTENSION));
			// The cast holds for files written by cleanup, which saves furnitureNode, a Node.
			furnitureNode = (Node)assetManager.loadModel(SAVE_PATH+SAVE_DEFAULT_NAME+SAVE_EXTENSION);			

		}else{
			furnitureNode = new Node();
			// Half extents of 0.5 m give a 1 m cube; lifting it by half its size puts its base on
			// the floor surface at z = 0.
			Box boxMesh = new Box(Length.m.times(0.5), Length.m.times(0.5), Length.m.times(0.5));
			Geometry box = new Geometry("Box", boxMesh);
			box.move(0, 0, Length.m.times(0.5));
			Material boxMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
			boxMaterial.setColor("Color", ColorRGBA.Orange);
			box.setMaterial(boxMaterial);
			furnitureNode.attachChild(box);
		}

		mobileNode = new Node();
		mobileNode.attachChild(furnitureNode);
		doorNode = new Node();
		mobileNode.attachChild(doorNode);
		
		//create imobile content
		//TODO: read design for imobile structure from file
		imobileNode = new Floors(assetManager);

		Door door = new Door("Kuechen Tuer");
		// Adds to the translation the Door constructor leaves, giving (0.4, 0, 1.6).
		door.move(0, 0, Length.m.times(0.5));
		Material doorMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
		doorMaterial.setColor("Color", ColorRGBA.Red);
		door.setMaterial(doorMaterial);
		doorNode.attachChild(door);
		
		node.attachChild(imobileNode);
		node.attachChild(mobileNode);
		
		return node;
	}
}
