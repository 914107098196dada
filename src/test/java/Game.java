import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM as the host starts it (MicroEmulator, with no window), and drives
 * it with the handset's key codes.
 */
public class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -7, SOFT_RIGHT = -6;

	/** One frame of the game loop, in milliseconds. */
	public static final int FRAME = 75;

	/** Starts the MIDlet and waits for the main menu. */
	public static GameCanvas start() {
		launch();
		waitFor(() -> GameCanvas.gameState == 4, 30000);
		return GameCanvas.instance;
	}

	/**
	 * Starts the MIDlet with the properties of the jar's manifest, and returns once it has made
	 * its canvas; GameCanvas is not touched before, since its fonts need the host.
	 */
	public static GameCanvas launch() {
		// The host reads a descriptor only from a file, in the manifest's own format
		File descriptor = new File("target/manifest.jad");
		try (JarFile jar = new JarFile("target/stealth.jar")) {
			Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), descriptor.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
				descriptor.getPath(), "cMIDlet"})).start();
		waitFor(() -> cMIDlet.engine != null, 30000);
		return cMIDlet.engine;
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in game state " + GameCanvas.gameState);
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds a key down for the given number of frames, then lets it go for two. */
	public static void hold(int key, int frames) {
		GameCanvas.instance.keyPressed(key);
		sleep(frames * FRAME + FRAME / 2);
		GameCanvas.instance.keyReleased(key);
		sleep(2 * FRAME);
	}

	public static void press(int key) {
		hold(key, 2);
	}
}
