/*
 * Starts the jMonkeyEngine application with settings read from config.properties in the working
 * directory, then attaches the top-down modelling state once the engine has initialised.
 */
package ncc.roomModeler;

import com.jme3.app.SimpleApplication;
import com.jme3.renderer.RenderManager;
import com.jme3.system.AppSettings;

import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main extends SimpleApplication {
	/* Fields */
	public static final Logger LOGGER = Logger.getLogger(Main.class
			.getName());

	public static void main(String[] args) {
		AppSettings settings = new AppSettings(true);
		try (FileInputStream in = new FileInputStream("config.properties")) {
			settings.load(in);
		} catch (Exception ex) {
			// A missing or unreadable file is only logged, and the application still starts with
			// the defaults from AppSettings(true).
			System.out.println("Error loading config.properties");
			LOGGER.log(Level.SEVERE, null, ex);
		}
		Main app = new Main();
		app.setSettings(settings);
		app.start();
	}

	@Override
	public void simpleInitApp() {
		TopDownState state = new TopDownState();
		stateManager.attach(state);
	}

	@Override
	public void simpleUpdate(float tpf) {
	}

	@Override
	public void simpleRender(RenderManager rm) {
	}

}
