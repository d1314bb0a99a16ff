package ncc.roomModeler.ui;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Box;

import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.controls.TextField;
import de.lessvoid.nifty.screen.Screen;
import de.lessvoid.nifty.screen.ScreenController;

import ncc.roomModeler.TopDownState;

/**
 * Box menu: shows the name, size (width, depth and height in metres) and colour of one box and
 * writes them back to that box on apply.
 */
public class BoxMenuController implements ScreenController {

	/* Fields */
	private Nifty nifty;
	private Screen screen;
	private Geometry box;
	private TopDownState state;

	public BoxMenuController(Nifty nifty) {
		this.nifty = nifty;
	}

	/**
	 * Opens the box menu for the given box; its fields are filled when the screen starts.
	 */
	public void showOptions(Geometry box, TopDownState state) {
		this.box = box;
		this.state = state;
		nifty.gotoScreen("boxMenu");
	}

	/**
	 * Writes the fields back to the box and returns to the editor. A field that holds no number
	 * leaves that value as it was.
	 */
	public void apply() {
		// Box extents are half sizes, while the fields hold full sizes: an x extent of 0.5 is a
		// width of 1.0. Width is x, depth is y and height is z.
		Box mesh = (Box) box.getMesh();
		float width = readField("width", 2 * mesh.getXExtent());
		float depth = readField("depth", 2 * mesh.getYExtent());
		float height = readField("height", 2 * mesh.getZExtent());
		box.setName(field("name").getRealText());
		// Set after all fields are read, since the fallbacks come from the old mesh.
		box.setMesh(new Box(width / 2, depth / 2, height / 2));
		// The box keeps resting on the floor, at z = half its height.
		Vector3f location = box.getLocalTranslation();
		box.setLocalTranslation(location.x, location.y, height / 2);
		// A new colour object, since spawned boxes may share the old one.
		ColorRGBA color = (ColorRGBA) box.getMaterial().getParam("Color").getValue();
		box.getMaterial().setColor("Color", new ColorRGBA(readField("red", color.r),
				readField("green", color.g), readField("blue", color.b), color.a));
		// Refreshes the labels so that they show the new name.
		state.updateGUINames();
		state.continueModeling();
	}

	private TextField field(String id) {
		return screen.findNiftyControl(id, TextField.class);
	}

	/**
	 * Returns the parsed field, or the given fallback when its text is no number, so typing "deep"
	 * keeps the old depth.
	 */
	private float readField(String id, float value) {
		try {
			return Float.parseFloat(field(id).getRealText());
		} catch (NumberFormatException e) {
			return value;
		}
	}

	@Override
	public void bind(Nifty nifty, Screen screen) {
		// Kept for field(); Nifty binds it before the screen starts.
		this.screen = screen;
	}

	@Override
	public void onStartScreen() {
		// Needs the box set by showOptions, which must run first.
		Box mesh = (Box) box.getMesh();
		ColorRGBA color = (ColorRGBA) box.getMaterial().getParam("Color").getValue();
		field("name").setText(box.getName());
		field("width").setText(String.valueOf(2 * mesh.getXExtent()));
		field("depth").setText(String.valueOf(2 * mesh.getYExtent()));
		field("height").setText(String.valueOf(2 * mesh.getZExtent()));
		field("red").setText(String.valueOf(color.r));
		field("green").setText(String.valueOf(color.g));
		field("blue").setText(String.valueOf(color.b));
	}

	@Override
	public void onEndScreen() {

	}
}
