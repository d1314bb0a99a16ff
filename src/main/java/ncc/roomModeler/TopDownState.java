/*
 * Runs the top-down room editor: on attach it loads the quicksave furniture (or one orange box),
 * points a parallel camera down the negative z axis, maps mouse and keys, and loads the Nifty menu
 * screens. A left press picks a piece of furniture, held input drags it in x and y, and release
 * snaps it by the smallest translation any floor offers. A right click on furniture opens the box
 * menu; a right click on a floor adds a copy of the last box chosen. Tab writes the quicksave in
 * cleanup and swaps to the walk state. Every frame, each furniture child's screen label follows
 * it.
 */
package ncc.roomModeler;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AbstractAppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.asset.AssetManager;
import com.jme3.audio.AudioRenderer;
import com.jme3.bounding.BoundingBox;
import com.jme3.collision.CollisionResults;
import com.jme3.export.binary.BinaryExporter;
import com.jme3.export.binary.BinaryImporter;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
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

import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.screen.Screen;
import de.lessvoid.nifty.screen.ScreenController;

import java.io.File;
import java.io.IOException;
import java.util.Stack;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import ncc.roomModeler.math.Length;
import ncc.roomModeler.objects.Door;
import ncc.roomModeler.objects.Floor;
import ncc.roomModeler.objects.Floors;
import ncc.roomModeler.ui.BoxMenuController;

public class TopDownState extends AbstractAppState implements ActionListener,
		AnalogListener, ScreenController {

	/* Fields */
	private Node sceneNode;
	/**
	 * Holds the floors; snapping casts every child to Floor, so only Floor children belong here.
	 */
	private Node imobileNode;
	private Node mobileNode;
	/**
	 * Its children are what gets saved, labelled and dragged; buildScene may replace the node with
	 * a loaded one, but load() only swaps its children.
	 */
	private Node furnitureNode;
	/**
	 * A door held as the selection turns toward the cursor instead of moving.
	 */
	private Node doorNode;

	/**
	 * Parallel stacks: titles.get(i) is the label for titledSpatials.get(i), and updateGUINames
	 * replaces both together.
	 */
	private Stack<BitmapText> titles = new Stack<BitmapText>();
	private Stack<Spatial> titledSpatials = new Stack<Spatial>();
	private BitmapFont guiFont;
	private Node guiNode;

	private SimpleApplication app;
	private AssetManager assetManager;
	private InputManager inputManager;
	private AudioRenderer audioRenderer;
	private ViewPort guiViewPort;
	private Camera cam;
	private FlyByCamera flyCam;

	private NiftyJmeDisplay niftyDisplay;
	private Nifty nifty;
	private BoxMenuController boxMenu;

	/**
	 * Last box chosen or created by a right click; the next box placed on a floor copies its
	 * extents and Color parameter, so its mesh must be a Box.
	 */
	private Geometry tempBox;

	/** Triggers */
	private static final Trigger TRIGGER_SELECT = new MouseButtonTrigger(
			MouseInput.BUTTON_LEFT);
	private static final Trigger TRIGGER_RIGHT_CLICK = new MouseButtonTrigger(MouseInput.BUTTON_RIGHT);
	private static final Trigger TRIGGER_UP = new KeyTrigger(KeyInput.KEY_W);
	private static final Trigger TRIGGER_DOWN = new KeyTrigger(KeyInput.KEY_S);
	private static final Trigger TRIGGER_LEFT = new KeyTrigger(KeyInput.KEY_A);
	private static final Trigger TRIGGER_RIGHT = new KeyTrigger(KeyInput.KEY_D);
	private static final Trigger TRIGGER_HIGHER = new KeyTrigger(KeyInput.KEY_Q);
	private static final Trigger TRIGGER_LOWER = new KeyTrigger(KeyInput.KEY_E);
	/** Mappings */
	protected static final String MAPPING_SELECT = "Select";
	protected static final String MAPPING_RIGHT_CLICK = "RightClick";
	protected static final String MAPPING_UP = "Up";
	protected static final String MAPPING_DOWN = "Down";
	protected static final String MAPPING_LEFT = "Left";
	protected static final String MAPPING_RIGHT = "Right";
	protected static final String MAPPING_HIGHER = "Higher";
	protected static final String MAPPING_LOWER = "Lower";

	private static final Trigger TRIGGER_3D = new KeyTrigger(KeyInput.KEY_TAB);
	protected static final String MAPPING_3D = "3DSwitch";
	private static final Trigger TRIGGER_MENU = new KeyTrigger(KeyInput.KEY_ESCAPE);
	protected static final String MAPPING_MENU = "Menu";
	

	/**
	 * Geometry under the cursor at left press, or null when nothing is held.
	 */
	private Geometry selectedMobile;
	/**
	 * Object location minus contact point at press time, added back to the cursor while dragging
	 * so the object does not jump to the cursor.
	 */
	private Vector3f selectionOffset = new Vector3f(0, 0, 0);
	
	/**
	 * Relative to user.home, so the quicksave sits at user.home/ncc/roommodeler/quicksave.j3o.
	 */
	private static final String SAVE_PATH = "ncc/roommodeler/";
	private static final String SAVE_DEFAULT_NAME = "quicksave";
	private static final String SAVE_EXTENSION = ".j3o";
	/**
	 * World units per unit of analog value; onAnalog scales every camera step by it.
	 */
	private float camMoveSpeed = 4.0f;
	
	String userHome = System.getProperty("user.home");
	/**
	 * Opens in the save folder under the user's home directory.
	 */
	private JFileChooser filechooser = new JFileChooser(userHome+"/"+SAVE_PATH);
	

	/** Methods **/

	@Override
	public void initialize(AppStateManager stateManager, Application app) {
		filechooser.setFileFilter(new FileNameExtensionFilter("Monkey file", "j3o"));
		super.initialize(stateManager, app);

		// The cast requires a SimpleApplication, whose gui node, fly camera and root node are used
		// below.
		this.app = (SimpleApplication) app;
		assetManager = this.app.getAssetManager();
		inputManager = this.app.getInputManager();
		guiFont = assetManager.loadFont("Interface/Fonts/Default.fnt");
		guiNode = this.app.getGuiNode();
		audioRenderer = this.app.getAudioRenderer();
		guiViewPort = this.app.getGuiViewPort();
		
		niftyDisplay = new NiftyJmeDisplay(assetManager,
				inputManager,
				audioRenderer,
				guiViewPort);
		/** Get the NiftyGUI object */
		nifty = niftyDisplay.getNifty();
		
		// Register Controllers
		boxMenu = new BoxMenuController(nifty);
		
		// Load UI XMLS
		nifty.fromXml("ncc/roomModeler/ui/StartScreen.xml", "start", this);
		// BoxMenuController is registered before BoxMenu.xml and MainMenu.xml are added; the start
		// screen gets this state as its controller.
		nifty.registerScreenController(boxMenu);
		nifty.addXml("ncc/roomModeler/ui/BoxMenu.xml");
		nifty.addXml("ncc/roomModeler/ui/MainMenu.xml");

		/** Attach the nifty display to the gui view port as a processor */
		guiViewPort.addProcessor(niftyDisplay);

		cam = app.getCamera();
		/** Remove the fly cam and exit key mappings */
		flyCam = this.app.getFlyByCamera();
		// Removing the fly camera mappings frees W, A, S, D, Q and E for the camera moves in
		// onAnalog; removing the exit mapping frees Escape for the menu toggle.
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
		inputManager.deleteMapping(SimpleApplication.INPUT_MAPPING_EXIT);

		// Cleanup toggles the stats again, so the pair restores the previous display.
		stateManager.getState(StatsAppState.class)
				.toggleStats();

		// buildScene must run before updateGUINames, because the labels are made from the
		// furniture it loads.
		setInput();
		sceneNode = buildScene();
		this.app.getRootNode().attachChild(sceneNode);

		// Set camera to top-down view
		Vector3f location = new Vector3f(0, 0, Length.m.times(20));
		Vector3f left = new Vector3f(-1, 0, 0);
		Vector3f up = new Vector3f(0, 1, 0);
		Vector3f direction = new Vector3f(0, 0, -1);
		cam.setFrame(location, left, up, direction);
		// Frustum half-height is 5 world units and half-width scales by aspect; a 1280 by 720
		// window gives aspect about 1.78, so roughly plus or minus 8.9 by plus or minus 5. Near
		// and far at -1000 and 1000 keep everything along z visible.
		cam.setParallelProjection(true);
		float frustumSize = 5.0f;
		float aspect = (float) cam.getWidth() / cam.getHeight();
		cam.setFrustum(-1000, 1000, -aspect * frustumSize, aspect * frustumSize,
				frustumSize, -frustumSize);

		inputManager.setCursorVisible(true);
		
		updateGUINames();
		

	}

	@Override
	public void update(float tpf) {
		/* Temporary text titles */
		for (int i = 0; i < titledSpatials.size(); i++) {
			// Projects each spatial's local translation to screen coordinates every frame,
			// treating it as a world position.
			titles.get(i)
					.setLocalTranslation(
							cam.getScreenCoordinates(titledSpatials.get(i)
									.getLocalTranslation()));
		}
	}
	
	@Override
	public void cleanup() {
		// Writes the quicksave while furnitureNode still holds the current furniture; buildScene
		// reads it back on the next attach.
		File file = new File(userHome + "/" + SAVE_PATH + SAVE_DEFAULT_NAME
				+ SAVE_EXTENSION);
		saveToFile(file);
		// Takes away what initialize set up, so that the next view does not overlap this one.
		this.app.getRootNode().detachChild(sceneNode);
		inputManager.removeListener(this);
		for (BitmapText t : titles) {
			guiNode.detachChild(t);
		}
		guiViewPort.removeProcessor(niftyDisplay);
		this.app.getStateManager().getState(StatsAppState.class)
				.toggleStats();
		super.cleanup();
	}

	private void setInput() {
		/* Map the triggers to their actions. */
		inputManager.addMapping(MAPPING_SELECT, TRIGGER_SELECT);
		inputManager.addMapping(MAPPING_RIGHT_CLICK, TRIGGER_RIGHT_CLICK);
		inputManager.addMapping(MAPPING_UP, TRIGGER_UP);
		inputManager.addMapping(MAPPING_DOWN, TRIGGER_DOWN);
		inputManager.addMapping(MAPPING_LEFT, TRIGGER_LEFT);
		inputManager.addMapping(MAPPING_RIGHT, TRIGGER_RIGHT);

		inputManager.addMapping(MAPPING_HIGHER, TRIGGER_HIGHER);
		inputManager.addMapping(MAPPING_LOWER, TRIGGER_LOWER);

		// Tab and Escape act on release in onAction, while the movement keys arrive in onAnalog
		// every frame they are held.
		inputManager.addMapping(MAPPING_3D, TRIGGER_3D);
		inputManager.addMapping(MAPPING_MENU, TRIGGER_MENU);
		/*
		 * Register the MappingEvents in the
		 * InputManager and register this class as listener using the
		 * inputManager.
		 */
		inputManager.addListener(this, MAPPING_SELECT, MAPPING_RIGHT_CLICK,
				MAPPING_UP, MAPPING_DOWN, MAPPING_LEFT, MAPPING_RIGHT,
				MAPPING_HIGHER, MAPPING_LOWER, MAPPING_3D, MAPPING_MENU);
	}

	private Node buildScene() {
		Node node = new Node();

		// Furniture
		// If save file is found, load it
		File file = new File(userHome +"/" + SAVE_PATH + SAVE_DEFAULT_NAME
				+ SAVE_EXTENSION);
		// A missing or unreadable quicksave gives null, and the scene then starts with a single 1
		// m orange cube.
		Node loaded = loadFromFile(file);
		if (loaded != null) {
			furnitureNode = loaded;
		} else {
			furnitureNode = new Node();
			/* An orange box */
			Box b = new Box(Length.m.times(0.5), Length.m.times(0.5),
					Length.m.times(0.5));
			Geometry box = new Geometry("Box", b);
			// Box takes half-extents, so raising by 0.5 m puts the bottom of the 1 m cube on z =
			// 0.
			box.move(0, 0, Length.m.times(0.5));
			Material boxMaterial = new Material(assetManager,
					"Common/MatDefs/Misc/Unshaded.j3md");
			boxMaterial.setColor("Color", ColorRGBA.Orange);
			box.setMaterial(boxMaterial);
			furnitureNode.attachChild(box);
		}

		// Furniture
		mobileNode = new Node();
		mobileNode.attachChild(furnitureNode);

		// Doors
		doorNode = new Node();
		// Floors supplies the children that floor right clicks hit and that snapping iterates
		// over.
		imobileNode = new Floors(assetManager);

		// Doors
		Door door = new Door("Kuechen Tuer");
		door.move(0, 0, Length.m.times(0.5));
		Material doorMaterial = new Material(assetManager,
				"Common/MatDefs/Misc/Unshaded.j3md");
		doorMaterial.setColor("Color", ColorRGBA.Red);
		door.setMaterial(doorMaterial);
		doorNode.attachChild(door);

		// Build node and return it
		node.attachChild(imobileNode);
		node.attachChild(mobileNode);

		return node;
	}

	/**
	 * Saves list of current spatials to a binary file. The given file will
	 * dictate how it is called. If a file with that name already exists, it
	 * will be overwritten.
	 * 
	 * @param file
	 */
	private void saveToFile(File file) {
		BinaryExporter exporter = BinaryExporter.getInstance();
		try {
			// Only furnitureNode is written; floors and the door are rebuilt in code on every
			// attach. A failed write is logged and otherwise ignored.
			exporter.save(furnitureNode, file);
		} catch (IOException ex) {
			Main.LOGGER.log(Level.SEVERE, "Error: Failed to save game!", ex);
		}
	}

	/**
	 * Loads a node from a binary file.
	 * 
	 * @param file
	 * @return the loaded node, or null if it could not be loaded
	 */
	private Node loadFromFile(File file) {
		Object o = null;
		// The missing-file case returns before anything is logged, which is the normal first run.
		if(!file.exists()) return null;  
		// The chosen file itself is read as it is now, as saveToFile writes it; a damaged file
		// gives null.
		BinaryImporter importer = BinaryImporter.getInstance();
		importer.setAssetManager(assetManager);
		try {
		o = importer.load(file);
		} catch (IOException | RuntimeException e) {
			Main.LOGGER.log(Level.SEVERE, "Could not load file "
					+ file.toString(), e);
			
		}
		if (o != null) {
			return (Node) o;
		} else {
			return null;
		}
	}
	
	public void save() {
		// A null parent shows a modal dialog that blocks the calling thread until the user closes
		// it.
		int returnVal = filechooser.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = filechooser.getSelectedFile();
			String path = file.toString();
            // Appends the extension when it is missing: choosing kitchen writes kitchen.j3o, while
            // kitchen.j3o is kept as is.
            if (!path.endsWith(SAVE_EXTENSION)){
            	file = new File(path + SAVE_EXTENSION);
            } 
			saveToFile(file);
		}
	}
	
	public void load() {
		int returnVal = filechooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			Node loadedNode = loadFromFile(filechooser.getSelectedFile());
			if (loadedNode != null) {
				// Children move into the existing furnitureNode instead of replacing it, because
				// mobileNode and the drag checks refer to that node instance.
				furnitureNode.detachAllChildren();
				for (Spatial s : loadedNode.getChildren()) {
					furnitureNode.attachChild(s);
				}
				// The labels are rebuilt because the labelled spatials have changed.
				updateGUINames();
		        }	
			
		}
	}
	
	public void loadAndAdd() {
		int returnVal = filechooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			Node loadedNode = loadFromFile(filechooser.getSelectedFile());
			if (loadedNode != null) {
				// Unlike load, the existing furniture is kept, and the file's pieces are added
				// alongside it.
				for (Spatial s : loadedNode.getChildren()) {
					furnitureNode.attachChild(s);
				}
				updateGUINames();
		        }	
			
		}
	}
	
	public void quit() {
		app.stop();
	}
	
	public void continueModeling() {
		// Used by Escape when the main menu is active, and callable from the menu screens.
		nifty.gotoScreen("start");
	}

	/**
	 * ActionListener-method. Menu, right click and selection events are
	 * bound to this method.
	 */
	public void onAction(String name, boolean isPressed, float tpf) {

		// Escape acts on release: from the main menu it returns to modelling, and anywhere else it
		// opens the main menu.
		if (name.equals(MAPPING_MENU) && !isPressed) {
			if(nifty.isActive("ncc/roomModeler/ui/StartScreen.xml", "main")) continueModeling();
			else nifty.gotoScreen("main");
		} else if (name.equals(MAPPING_3D) && !isPressed) {
			// The furniture goes across through the quicksave that cleanup writes.
			app.getStateManager().detach(this);
			app.getStateManager().attach(new WalkState());
		} else if (name.equals(MAPPING_RIGHT_CLICK) && !isPressed) {		

			// Init collision detection
			CollisionResults results = new CollisionResults();
			// Convert screen click to 3d position
			Vector2f click2d = inputManager.getCursorPosition();
			// Unprojecting the cursor at depth 0 and depth 1 gives a near and a far point; their
			// difference is the ray direction, which for this parallel camera points straight down
			// negative z.
			Vector3f click3d = cam
					.getWorldCoordinates(
							new Vector2f(click2d.getX(), click2d.getY()),
							0.0f);
			Vector3f dir = cam
					.getWorldCoordinates(
							new Vector2f(click2d.getX(), click2d.getY()),
							1.0f).subtractLocal(click3d);
			// Aim a ray from the clicked spot forwards by direction (=origin)
			Ray ray = new Ray(click3d, dir);
			// Collect intersections between ray and all mobile items
			mobileNode.collideWith(ray, results);
			// Just a simple test/preselection (box or ground)
			if (results.size() > 0) {
				// Remembered so the next box placed on a floor copies its size and colour.
				tempBox = results.getClosestCollision().getGeometry();
				boxMenu.showOptions(tempBox, this);

			} else {
				// Collect intersections between ray and all terrain items
				results = new CollisionResults();
				imobileNode.collideWith(ray, results);
				if (results.size() > 0) {
					// 3d position the cursor is pointing to
					Vector3f point = results.getClosestCollision()
							.getContactPoint();

					// Copy size and color of the last selected box, or use
					// defaults if no box has been selected yet
					Vector3f dimension;
					ColorRGBA color;
					if(tempBox == null) {
						 dimension = new Vector3f(Length.m.times(0.5), Length.m.times(0.5),
								Length.m.times(0.5));
						color = ColorRGBA.Orange;
						
					} else {
						// The casts require a Box mesh and a Color material parameter, as every
						// box built in this class has.
						Box extendBox = (Box) tempBox.getMesh();
						dimension = new Vector3f(extendBox.getXExtent(), extendBox.getYExtent(), extendBox.getZExtent());
						color = (ColorRGBA)tempBox.getMaterial().getParam("Color").getValue();
					}
					Box b = new Box(dimension.x, dimension.y,
							dimension.z);
					Geometry box = new Geometry("Box", b);
					// Raising by the z extent rests the new box on z = 0 at the clicked x and y;
					// an extent of 0.5 puts its centre at 0.5 and its bottom at 0.
					box.move(point.x, point.y, dimension.z);
					Material boxMaterial = new Material(assetManager,
							"Common/MatDefs/Misc/Unshaded.j3md");
					boxMaterial.setColor("Color", color);
					box.setMaterial(boxMaterial);
					furnitureNode.attachChild(box);
					updateGUINames();
					// The new box opens its options menu straight away.
					boxMenu.showOptions(box, this);
				}

			}

		} else if (name.equals(MAPPING_SELECT)) {
			// A press picks, a release snaps; every release clears the selection.
			if (isPressed) {
				CollisionResults results = new CollisionResults();
				Vector2f click2d = inputManager.getCursorPosition();
				Vector3f click3d = cam.getWorldCoordinates(new Vector2f(click2d
						.getX(), click2d.getY()), 0f);
				Vector3f dir = cam.getWorldCoordinates(new Vector2f(click2d
						.getX(), click2d.getY()), 1f).subtractLocal(click3d);
				Ray ray = new Ray(click3d, dir);
				mobileNode.collideWith(ray, results);
				if (results.size() > 0) {
					// Record collision
					selectedMobile = results.getClosestCollision()
							.getGeometry();
					// Example: a box at (2, 3) grabbed at contact (2.4, 2.9) gives an offset of
					// (-0.4, 0.1), which the drag adds back to the cursor.
					selectionOffset = selectedMobile.getLocalTranslation()
							.subtract(results.getClosestCollision().getContactPoint());

				} else
					selectedMobile = null;
			} else {
				// Only direct children of furnitureNode are snapped, and onAnalog uses the same
				// check for dragging.
				if (selectedMobile != null
						&& selectedMobile.getParent() == furnitureNode) {
					BoundingBox bb = (BoundingBox) selectedMobile
							.getWorldBound();

					// Snap into the floor that needs the smallest translation
					Vector3f smallestTranslation = null;
					// Each floor proposes a translation for the bounding box; the shortest wins,
					// and because of >= a later floor wins a tie of equal lengths.
					for (Spatial f : imobileNode.getChildren()) {
						Vector3f translation = ((Floor) f).getSnapWithinTranslation(bb);
						if (smallestTranslation == null || smallestTranslation.length() >= translation.length())
							smallestTranslation = translation;
					}		
					selectedMobile.move(smallestTranslation);
				}
				selectedMobile = null;
			}
			// The cursor is hidden while the button is held and shown again on release.
			inputManager.setCursorVisible(!isPressed);
		}

	}
	
	/**
	 * AnalogListener-method Used for continuous input
	 */
	public void onAnalog(String name, float value, float tpf) {
		// For held keys the value is the time held this frame, so a speed of 4 moves the camera 4
		// world units per second of holding.
		if (name.equals(MAPPING_UP)) {
			cam.setLocation(cam.getLocation().add(0, value * camMoveSpeed, 0));
		} else if (name.equals(MAPPING_DOWN)) {
			cam.setLocation(cam.getLocation().add(0, -value * camMoveSpeed, 0));
		} else if (name.equals(MAPPING_LEFT)) {
			cam.setLocation(cam.getLocation().add(-value * camMoveSpeed, 0, 0));
		} else if (name.equals(MAPPING_RIGHT)) {
			cam.setLocation(cam.getLocation().add(value * camMoveSpeed, 0, 0));
		} else if (name.equals(MAPPING_HIGHER)) {
			// Q and E move the camera along z; under parallel projection this does not change the
			// visible scale.
			cam.setLocation(cam.getLocation().add(0, 0, value * camMoveSpeed));
		} else if (name.equals(MAPPING_LOWER)) {
			cam.setLocation(cam.getLocation().add(0, 0, -value * camMoveSpeed));
		}

		// While the left button is held, its mapping also reaches this method every frame, so the
		// held furniture follows the cursor.
		if (selectedMobile != null
				&& selectedMobile.getParent() == furnitureNode) {
			Vector2f mouse2d = inputManager.getCursorPosition();
			Vector3f mouse3d = cam.getWorldCoordinates(new Vector2f(mouse2d
					.getX(), mouse2d.getY()), 0f);
			Vector3f mobileLocalPos = selectedMobile.getLocalTranslation();
			// x and y become the cursor plus the grab offset, and z is kept, so dragging stays in
			// the floor plane.
			selectedMobile.setLocalTranslation(mouse3d.x + selectionOffset.x,
					mouse3d.y + selectionOffset.y, mobileLocalPos.z);
		}

		if (selectedMobile != null && selectedMobile.getParent() == doorNode) {
			Vector2f mouse2d = inputManager.getCursorPosition();
			Vector3f mouse3d = cam.getWorldCoordinates(new Vector2f(mouse2d
					.getX(), mouse2d.getY()), 0f);
			((Door) selectedMobile).lookAt(mouse3d);
		}
	}

	public void updateGUINames() {
		// The old labels come off the gui node first, so repeated calls leave no stale text.
		for (BitmapText t : titles) {
			guiNode.detachChild(t);
		}
		// These locals shadow the fields, which are swapped only once both stacks are complete.
		Stack<BitmapText> titles = new Stack<BitmapText>();
		Stack<Spatial> titledSpatials = new Stack<Spatial>();
		for (Spatial s : furnitureNode.getChildren()) {
			BitmapText ch = new BitmapText(guiFont, false);
			ch.setSize(guiFont.getCharSet().getRenderedSize());
			// The label shows the spatial's name; every box created by a right click is named Box.
			ch.setText(s.getName());
			ch.setColor(new ColorRGBA(1f, 0.8f, 0.3f, 0.8f));
			titles.add(ch);
			titledSpatials.add(s);
			guiNode.attachChild(ch);

		}
		this.titles = titles;
		this.titledSpatials = titledSpatials;
	}

	/**
	 * Nifty lifecycle hooks for screens that use this state as their controller; bind, start and
	 * end need no action here.
	 */
	@Override
	public void bind(Nifty nifty, Screen screen) {

	}

	@Override
	public void onStartScreen() {

	}

	@Override
	public void onEndScreen() {

	}
}
