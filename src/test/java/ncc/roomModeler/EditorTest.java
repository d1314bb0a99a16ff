/*
 * Runs the real Main in the engine's headless context and drives it only through input events and
 * screen reads. start builds settings whose custom context, InputContext, owns a keyboard device
 * that hands queued events to the InputManager each time it polls. It also attaches a state that
 * counts frames and runs the GUI view port's processors so that Nifty works without a display. The
 * test thread reads or changes the scene only through tasks on the engine thread (onApp) and waits
 * by counting frames. setUp must set user.home before start, and each test ends with stop(true).
 */
package ncc.roomModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jme3.app.state.AbstractAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.cursors.plugins.JmeCursor;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.dummy.DummyInput;
import com.jme3.input.event.InputEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.niftygui.NiftyJmeDisplay;
import com.jme3.post.SceneProcessor;
import com.jme3.renderer.RenderManager;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.system.AppSettings;
import com.jme3.system.NullContext;

import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.controls.TextField;
import de.lessvoid.nifty.elements.Element;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the real Main and its states in the engine's headless context; input goes through the
 * InputManager as the program receives it.
 */
public class EditorTest {

	/**
	 * The resolution is used both for the settings and for turning Nifty's downward y into the
	 * mouse's upward y in click.
	 */
	private static final int WIDTH = 1280;
	private static final int HEIGHT = 800;

	/**
	 * This folder serves as user.home, so the quicksave and its folder are created inside it and
	 * vanish after each test.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/** A crash ends the engine's thread without closing its context, so stop would wait forever. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * Replaced by each call to start, so tests that restart the application work on the new
	 * instance.
	 */
	private Main app;
	/** Counts the frames that the application has updated. */
	private final AtomicLong frames = new AtomicLong();

	@Before
	public void setUp() throws Exception {
		// TopDownState reads user.home when it is constructed.
		System.setProperty("user.home", home.getRoot().getPath());
		// Returns only once the "start" screen is current.
		start();
	}

	@After
	public void tearDown() {
		// stop(true) waits for the engine thread to end, which is the wait the timeout rule
		// guards.
		app.stop(true);
	}

	@Test
	public void startShowsNineRoomsAndALabelledOrangeBox() throws Exception {
		List<String> rooms = new ArrayList<String>();
		// All room floors are taken to be siblings of the floor named "Flur" under one parent.
		for (Spatial floor : app.getRootNode().getChild("Flur").getParent().getChildren()) {
			rooms.add(floor.getName());
		}
		// The set check allows any order; the size check below rules out a name appearing twice.
		assertEquals(new HashSet<String>(Arrays.asList("Flur", "Kueche", "Bad", "Hobby", "Loggia",
				"Kind", "Wohn", "Balkon", "Schlaf")), new HashSet<String>(rooms));
		assertEquals(9, rooms.size());
		// A half-extent of 3.17 / 2 along y means the bathroom floor is 3.17 m deep.
		assertEquals(3.17f / 2, ((BoundingBox) app.getRootNode().getChild("Bad").getWorldBound())
				.getYExtent(), 1e-4f);
		Geometry box = box("Box");
		// A half-extent of 0.5 makes the default box 1 m wide.
		assertEquals(0.5f, ((Box) box.getMesh()).getXExtent(), 1e-6f);
		assertEquals(ColorRGBA.Orange, box.getMaterial().getParam("Color").getValue());
		// The furniture node holds only the default box at start.
		assertEquals(1, furniture().getQuantity());
		assertTrue(labels().contains("Box"));
	}

	@Test
	public void keysMoveTheCamera() throws Exception {
		// Keys and directions pair by index: W +y, S -y, A -x, D +x, Q +z, E -z.
		int[] keys = {KeyInput.KEY_W, KeyInput.KEY_S, KeyInput.KEY_A, KeyInput.KEY_D, KeyInput.KEY_Q,
				KeyInput.KEY_E};
		Vector3f[] directions = {Vector3f.UNIT_Y, Vector3f.UNIT_Y.negate(), Vector3f.UNIT_X.negate(),
				Vector3f.UNIT_X, Vector3f.UNIT_Z, Vector3f.UNIT_Z.negate()};
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			Vector3f before = app.getCamera().getLocation().clone();
			// Each key is held for about nine frames: two in each raise and five in between.
			raise(new KeyInputEvent(key, '\0', true, false));
			frames(5);
			raise(new KeyInputEvent(key, '\0', false, false));
			Vector3f moved = app.getCamera().getLocation().subtract(before);
			assertTrue("key " + key + " moved " + moved,
					moved.dot(directions[i]) > 0.01f && moved.cross(directions[i]).length() < 1e-4f);
		}
	}

	@Test
	public void rightClicksOpenTheBoxMenuWhichChangesTheBoxAndSpawnsCopyIt() throws Exception {
		// This point lies on the top face of the default box, which is centred at z = 0.5 with
		// half-height 0.5.
		rightClick(new Vector3f(0.2f, 0.1f, 1f));
		awaitScreen("boxMenu");
		assertEquals("Box", text("name"));
		assertEquals("1.0", text("width"));

		type("name", "Bett");
		type("width", "2");
		// A field that holds no number leaves that value as it was.
		type("depth", "deep");
		type("height", "2");
		type("blue", "1");
		click("apply");
		awaitScreen("start");
		Geometry bed = box("Bett");
		Box mesh = (Box) bed.getMesh();
		// Width 2 gives half 1; depth "deep" keeps the old 1 m, so half 0.5; height 2 gives half
		// 1.
		assertEquals(new Vector3f(1f, 0.5f, 1f),
				new Vector3f(mesh.getXExtent(), mesh.getYExtent(), mesh.getZExtent()));
		// The centre rises to z = 1, half the new 2 m height, and x and y stay where they were.
		assertEquals(new Vector3f(0, 0, 1f), bed.getLocalTranslation());
		// Only blue changes; red and green keep the orange values and alpha stays 1.
		assertEquals(new ColorRGBA(ColorRGBA.Orange.r, ColorRGBA.Orange.g, 1f, 1f),
				bed.getMaterial().getParam("Color").getValue());
		assertTrue(labels().contains("Bett"));

		// A right click on a floor (Wohn) spawns a box with the size and colour of the last one
		// picked, resting on the floor, and opens the menu for it.
		rightClick(new Vector3f(0f, -3f, 0f));
		awaitScreen("boxMenu");
		assertEquals(2, furniture().getQuantity());
		Geometry spawned = (Geometry) furniture().getChild(1);
		// The floor point (0, -3, 0) gets z = 1, half the 2 m height copied from the bed.
		assertEquals(new Vector3f(0f, -3f, 1f), spawned.getLocalTranslation());
		assertEquals(mesh.getXExtent(), ((Box) spawned.getMesh()).getXExtent(), 1e-6f);
		assertEquals(bed.getMaterial().getParam("Color").getValue(),
				spawned.getMaterial().getParam("Color").getValue());
		// The menu now shows the spawned box, whose width was copied from the bed.
		assertEquals("2.0", text("width"));
	}

	@Test
	public void dragMovesABoxThatSnapsIntoTheRoomNeedingTheSmallestMove() throws Exception {
		Geometry box = box("Box");
		// Dropped at x = 1.6, the 1 m box crosses the east wall of Flur (x = 1.845); Flur needs the
		// smallest move, Hobby and Kind beyond that wall need more.
		drag(new Vector3f(0.2f, 0.1f, 1f), new Vector3f(1.8f, 0.1f, 1f));
		// The drag moves the box by 1.6 in x; its east face at 2.1 passes the wall at 1.845 by
		// 0.255, so it is pushed back to 1.6 - 0.255 = 1.345.
		assertEquals(1.345f, box.getLocalTranslation().x, 1e-3f);
		assertEquals(0f, box.getLocalTranslation().y, 1e-3f);
		assertEquals(0.5f, box.getLocalTranslation().z, 1e-6f);
	}

	@Test
	public void escapeTogglesTheMainMenuAndContinueClosesIt() throws Exception {
		// Each press toggles between the main menu and the editor screen.
		key(KeyInput.KEY_ESCAPE);
		awaitScreen("main");
		key(KeyInput.KEY_ESCAPE);
		awaitScreen("start");
		key(KeyInput.KEY_ESCAPE);
		awaitScreen("main");
		click("continue");
		awaitScreen("start");
	}

	@Test
	public void quitWritesTheQuicksaveThatTheNextStartShows() throws Exception {
		// The default 1 m box spawned here rests at z = 0.5, which the restart checks.
		rightClick(new Vector3f(0f, -3f, 0f));
		awaitScreen("boxMenu");
		key(KeyInput.KEY_ESCAPE);
		awaitScreen("main");
		// The release that ends the click stops the application.
		click("quit");
		// Waits at most 500 × 20 ms = 10 s for the context to close.
		for (int i = 0; i < 500 && app.getContext().isCreated(); i++) {
			Thread.sleep(20);
		}
		assertTrue(new File(home.getRoot(), "ncc/roommodeler/quicksave.j3o").isFile());

		start();
		assertEquals(2, furniture().getQuantity());
		assertEquals(new Vector3f(0f, -3f, 0.5f), furniture().getChild(1).getLocalTranslation());
		assertTrue(labels().contains("Box"));

		// A damaged quicksave gives the default furniture.
		app.stop(true);
		Path quicksave = home.getRoot().toPath().resolve("ncc/roommodeler/quicksave.j3o");
		byte[] bytes = Files.readAllBytes(quicksave);
		// Keeping only the first half of the bytes makes the file unreadable.
		Files.write(quicksave, Arrays.copyOf(bytes, bytes.length / 2));
		start();
		assertEquals(1, furniture().getQuantity());
	}

	@Test
	public void saveAndLoadUseTheChosenFile() throws Exception {
		// A chooser that approves at once without showing a dialog, so saving and loading run
		// headless.
		JFileChooser chooser = new JFileChooser() {
			@Override
			public int showDialog(Component parent, String approveButtonText) {
				return APPROVE_OPTION;
			}
		};
		// Outside the save folder.
		chooser.setSelectedFile(new File(home.newFolder("elsewhere"), "room.j3o"));
		// The private field "filechooser" of TopDownState is replaced by reflection, so the state
		// uses this chooser.
		Field field = TopDownState.class.getDeclaredField("filechooser");
		field.setAccessible(true);
		field.set(app.getStateManager().getState(TopDownState.class), chooser);
		drag(new Vector3f(0.2f, 0.1f, 1f), new Vector3f(1.2f, 0.1f, 1f));
		Vector3f saved = box("Box").getLocalTranslation().clone();
		menu("save");
		// The drag starts on the box's top face, 0.5 above its centre, and moves it 2 m west
		// before the load.
		drag(saved.add(0, 0, 0.5f), saved.add(-2f, 0, 0.5f));
		menu("load");
		assertEquals(saved, box("Box").getLocalTranslation());
	}

	@Test
	public void tabCarriesTheFurnitureToWalkStateAndBack() throws Exception {
		// Started from a quicksave, which a stale cached copy would show at its old place.
		app.stop(true);
		start();
		drag(new Vector3f(0.2f, 0.1f, 1f), new Vector3f(1.2f, 0.1f, 1f));
		Vector3f moved = box("Box").getLocalTranslation().clone();

		key(KeyInput.KEY_TAB);
		assertTrue(app.getStateManager().getState(WalkState.class) != null);
		// The root node is expected to hold only one child in either state.
		assertEquals(1, app.getRootNode().getQuantity());
		assertFalse(app.getCamera().isParallelProjection());
		assertFalse(labels().contains("Box"));
		assertEquals(moved, box("Box").getLocalTranslation());
		// Taken away from its centre, on its top face, the box follows the cursor.
		drag(moved.add(0.3f, 0.2f, 0.5f), moved.add(-0.7f, 0.2f, 0.5f));
		Vector3f walked = box("Box").getLocalTranslation().clone();
		// The pointer moves 1 m west, so the box should land 1 m west of where it was, within 2
		// cm.
		assertEquals(0, walked.subtract(moved.add(-1f, 0, 0)).length(), 0.02f);

		key(KeyInput.KEY_TAB);
		assertTrue(app.getStateManager().getState(TopDownState.class) != null);
		assertEquals(1, app.getRootNode().getQuantity());
		// Returning keeps the position reached in the walk state.
		assertEquals(walked, box("Box").getLocalTranslation());
		assertTrue(labels().contains("Box"));
	}

	@Test
	public void draggingTheDoorInWalkStateTurnsIt() throws Exception {
		key(KeyInput.KEY_TAB);
		Geometry door = box("Kuechen Tuer");
		BoundingBox leaf = (BoundingBox) door.getWorldBound();
		// The bottom of the door leaf's bounds must not fall below the floor at z = 0.
		assertTrue(leaf.getCenter().z - leaf.getZExtent() >= 0);
		Quaternion closed = door.getLocalRotation().clone();
		// A pointer dragged across the door at a height of 2.7 m must change the door's rotation.
		drag(new Vector3f(0.7f, 0f, 2.7f), new Vector3f(0.7f, 1.5f, 2.7f));
		assertNotEquals(closed, door.getLocalRotation());
	}

	/* Helpers */

	private void start() throws Exception {
		AppSettings settings = new AppSettings(true);
		settings.setResolution(WIDTH, HEIGHT);
		settings.setFrameRate(60);
		// No audio renderer is created in the headless run.
		settings.setAudioRenderer(null);
		// Makes the engine create InputContext as its context instead of a display.
		settings.setCustomRenderer(InputContext.class);
		app = new Main();
		app.setSettings(settings);
		// Skips the settings dialog that would otherwise block start.
		app.setShowSettings(false);
		app.start();
		// Attaching through onApp waits until the engine thread has run the task, so frames are
		// counted from here on.
		onApp(() -> app.getStateManager().attach(new AbstractAppState() {
			@Override
			public void update(float tpf) {
				frames.incrementAndGet();
			}

			/** The headless renderer draws no view port: the GUI's processors run as on a display. */
			@Override
			public void render(RenderManager renderManager) {
				// Each frame calls postQueue on the GUI processors, which lets Nifty handle input
				// and change screens; each processor is initialized once, on its first frame.
				for (SceneProcessor processor : app.getGuiViewPort().getProcessors()) {
					if (!processor.isInitialized()) {
						processor.initialize(renderManager, app.getGuiViewPort());
					}
					processor.postQueue(null);
				}
			}
		}));
		awaitScreen("start");
	}

	/**
	 * Wrapping the result in an Optional keeps a null answer apart from a timeout; on a timeout,
	 * orElse is called on null and throws a NullPointerException.
	 */
	private <T> T onApp(Callable<T> task) throws Exception {
		// AppTask.get takes a null result for a timeout.
		return app.enqueue(() -> Optional.ofNullable(task.call())).get(10, TimeUnit.SECONDS)
				.orElse(null);
	}

	private void frames(int count) throws InterruptedException {
		// Waits until count more frames have been updated, or stops early once the context is
		// closed.
		long end = frames.get() + count;
		while (frames.get() < end && app.getContext().isCreated()) {
			Thread.sleep(1);
		}
	}

	private Nifty nifty() {
		// Returns null until Main has added the Nifty display to the GUI view port.
		for (SceneProcessor processor : app.getGuiViewPort().getProcessors()) {
			if (processor instanceof NiftyJmeDisplay) {
				return ((NiftyJmeDisplay) processor).getNifty();
			}
		}
		return null;
	}

	private void awaitScreen(String id) throws Exception {
		// At most 300 polls, each waiting at least one frame, so about 5 s at 60 frames per
		// second.
		for (int i = 0; i < 300; i++) {
			String current = onApp(() -> nifty() == null || nifty().getCurrentScreen() == null ? null
					: nifty().getCurrentScreen().getScreenId());
			// A frame more, so that the screen has started.
			frames(1);
			if (id.equals(current)) {
				return;
			}
		}
		throw new AssertionError("screen " + id + " was not shown");
	}

	private String text(String field) throws Exception {
		return onApp(() -> nifty().getCurrentScreen().findNiftyControl(field, TextField.class)
				.getRealText());
	}

	private void type(String field, String text) throws Exception {
		onApp(() -> {
			nifty().getCurrentScreen().findNiftyControl(field, TextField.class).setText(text);
			return null;
		});
	}

	private Geometry box(String name) throws Exception {
		// getChild searches all descendants of the root node and returns the first one with that
		// name.
		return onApp(() -> (Geometry) app.getRootNode().getChild(name));
	}

	private Node furniture() throws Exception {
		// Depends on the scene still holding a box named "Box".
		return box("Box").getParent();
	}

	private List<String> labels() throws Exception {
		return onApp(() -> {
			List<String> texts = new ArrayList<String>();
			// Only direct children of the GUI node that are BitmapText count as labels.
			for (Spatial s : app.getGuiNode().getChildren()) {
				if (s instanceof BitmapText) {
					texts.add(((BitmapText) s).getText());
				}
			}
			return texts;
		});
	}

	/** Hands an event to the context's devices, which raise it when the InputManager polls them. */
	private void raise(InputEvent event) throws Exception {
		((InputContext) app.getContext()).events.add(event);
		// Two frames pass so the event has been polled and handled before the test reads the
		// result.
		frames(2);
	}

	/** Clicks a button of the main menu, and closes the menu. */
	private void menu(String id) throws Exception {
		// Escape opens the main menu, the button is clicked, and Escape closes the menu again.
		key(KeyInput.KEY_ESCAPE);
		awaitScreen("main");
		click(id);
		key(KeyInput.KEY_ESCAPE);
		awaitScreen("start");
	}

	private void key(int code) throws Exception {
		raise(new KeyInputEvent(code, '\0', true, false));
		raise(new KeyInputEvent(code, '\0', false, false));
	}

	/** Moves the cursor over the given world point, in screen pixels as the mouse reports them. */
	private int[] moveTo(Vector3f world) throws Exception {
		// Screen coordinates have their origin at the bottom left, as mouse events do, so they are
		// used unchanged after rounding.
		Vector3f screen = onApp(() -> app.getCamera().getScreenCoordinates(world));
		int[] at = {Math.round(screen.x), Math.round(screen.y)};
		raise(new MouseMotionEvent(at[0], at[1], 0, 0, 0, 0));
		return at;
	}

	private void button(int index, boolean pressed, int[] at) throws Exception {
		raise(new MouseButtonEvent(index, pressed, at[0], at[1]));
	}

	private void rightClick(Vector3f world) throws Exception {
		int[] at = moveTo(world);
		button(MouseInput.BUTTON_RIGHT, true, at);
		button(MouseInput.BUTTON_RIGHT, false, at);
	}

	private void drag(Vector3f from, Vector3f to) throws Exception {
		// The button goes down over the start point, the cursor moves, three frames pass, and the
		// button is released over the end point.
		button(MouseInput.BUTTON_LEFT, true, moveTo(from));
		int[] at = moveTo(to);
		frames(3);
		button(MouseInput.BUTTON_LEFT, false, at);
	}

	/** Clicks a Nifty element of the current screen; Nifty's y runs downwards. */
	private void click(String id) throws Exception {
		Element element = onApp(() -> nifty().getCurrentScreen().findElementById(id));
		// Clicks the element's centre, flipping y; an element at y = 100 and 40 high gives 800 -
		// 100 - 20 = 680.
		int[] at = {element.getX() + element.getWidth() / 2,
				HEIGHT - element.getY() - element.getHeight() / 2};
		raise(new MouseMotionEvent(at[0], at[1], 0, 0, 0, 0));
		button(MouseInput.BUTTON_LEFT, true, at);
		button(MouseInput.BUTTON_LEFT, false, at);
	}

	/**
	 * The engine's headless context (NullContext), whose keyboard raises the events that a test
	 * hands it when the InputManager polls its devices, as a display's devices do.
	 */
	public static class InputContext extends NullContext {
		/**
		 * A concurrent queue, since the test thread adds events while the engine thread polls
		 * them.
		 */
		private final Queue<InputEvent> events = new ConcurrentLinkedQueue<InputEvent>();

		@Override
		public KeyInput getKeyInput() {
			// Key, button and motion events all reach the InputManager through this keyboard
			// device.
			return new Device(events);
		}

		@Override
		public MouseInput getMouseInput() {
			// The mouse device gets its own empty queue, so each event is dispatched only once, by
			// the keyboard device.
			return new Device(new ConcurrentLinkedQueue<InputEvent>());
		}
	}

	private static class Device extends DummyInput implements KeyInput, MouseInput {
		private final Queue<InputEvent> events;
		private RawInputListener listener;

		Device(Queue<InputEvent> events) {
			this.events = events;
		}

		@Override
		public void setInputListener(RawInputListener listener) {
			// The InputManager sets this listener before it polls the device.
			this.listener = listener;
		}

		@Override
		public void update() {
			super.update();
			// Drains every queued event on each poll; any event that is neither a key nor a button
			// event is handled as motion.
			for (InputEvent event = events.poll(); event != null; event = events.poll()) {
				if (event instanceof KeyInputEvent) {
					listener.onKeyEvent((KeyInputEvent) event);
				} else if (event instanceof MouseButtonEvent) {
					listener.onMouseButtonEvent((MouseButtonEvent) event);
				} else {
					listener.onMouseMotionEvent((MouseMotionEvent) event);
				}
			}
		}

		@Override
		public String getKeyName(int key) {
			// Every key gets the same name.
			return "Unknown";
		}

		@Override
		public void setCursorVisible(boolean visible) {
		}

		@Override
		public int getButtonCount() {
			// Reports three mouse buttons.
			return 3;
		}

		@Override
		public void setNativeCursor(JmeCursor cursor) {
		}
	}
}
