import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM as the host starts it (MicroEmulator, with no window), and drives
 * it with the handset's key codes.
 */
public class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -7, SOFT_RIGHT = -6;

	/** One frame of the game loop, in milliseconds. */
	public static final int FRAME = 75;

	/** Starts the MIDlet, with any further host options, and waits for the main menu. */
	public static GameCanvas start(String... options) {
		launch(options);
		waitFor(() -> GameCanvas.gameState == 4, 30000);
		return GameCanvas.instance;
	}

	/**
	 * Starts the MIDlet with the properties of the jar's manifest, and returns once it has made
	 * its canvas; GameCanvas is not touched before, since its fonts need the host.
	 */
	public static GameCanvas launch(String... options) {
		// The host reads a descriptor only from a file, in the manifest's own format
		File descriptor = new File("target/manifest.jad");
		try (JarFile jar = new JarFile("target/stealth.jar")) {
			Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), descriptor.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		GameCanvas last = cMIDlet.engine;
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.addAll(Arrays.asList("--appclassloader", "system", "--propertiesjad", descriptor.getPath(), "cMIDlet"));
		new Thread(() -> Headless.main(args.toArray(new String[0]))).start();
		waitFor(() -> cMIDlet.engine != last, 30000);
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

	/**
	 * Holds a key down from the first frame that sees it for the given number of frames, then lets
	 * it go and waits for a frame that sees it released.
	 */
	public static void hold(int key, int frames) {
		GameCanvas game = GameCanvas.instance;
		int mask = game.keyToMask(key);
		game.keyPressed(key);
		waitFor(() -> (GameCanvas.lastKeys & mask) != 0, 5000);
		sleep((frames - 1) * FRAME);
		game.keyReleased(key);
		waitFor(() -> (GameCanvas.lastKeys & mask) == 0, 5000);
	}

	public static void press(int key) {
		hold(key, 1);
	}

	/**
	 * Presses a soft key as the emulator's window does while the canvas shows commands: the host
	 * hands the command on that key to the canvas's listener.
	 */
	public static void soft(int key) {
		int mask = GameCanvas.instance.keyToMask(key);
		Command command = key == SOFT_LEFT ? GameCanvas.leftCommand : GameCanvas.rightCommand;
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, GameCanvas.instance);
		waitFor(() -> (GameCanvas.lastKeys & mask) != 0, 5000);
		waitFor(() -> (GameCanvas.lastKeys & mask) == 0, 5000);
	}
}
