import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Command;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the MIDlet once per JVM as the host starts it (MicroEmulator, with no window), and drives
 * it with the handset's key codes. The game draws a frame only when the test lets it (step), so
 * a busy machine slows a test down but does not change what the game sees between two frames.
 */
public class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -7, SOFT_RIGHT = -6, CLEAR = -8;

	/** One frame of the game loop, in milliseconds. */
	public static final int FRAME = 75;

	/** Frames the host has painted, and the count it may paint up to before it waits. */
	static long painted, allowed;
	static final Object FRAMES = new Object();

	/** Starts the MIDlet, with any further host options, and waits for the main menu. */
	public static GameCanvas start(String... options) {
		launch(options);
		waitFor(() -> GameCanvas.gameState == 4, 30000);
		return GameCanvas.instance;
	}

	/**
	 * Starts the MIDlet with the properties of the jar's manifest, and returns once it has made
	 * its canvas and waits after its next frame; GameCanvas is not touched before, since its fonts
	 * need the host.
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
		for (long end = System.currentTimeMillis() + 30000; cMIDlet.engine == last;) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no MIDlet");
			sleep(10);
		}
		// The host paints each frame on its event thread, and the game's thread waits for it
		try {
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
					.addDisplayRepaintListener(image -> {
						synchronized (FRAMES) {
							painted++;
							FRAMES.notifyAll();
							try {
								while (painted >= allowed)
									FRAMES.wait();
							} catch (InterruptedException e) {
							}
						}
					});
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return cMIDlet.engine;
	}

	/**
	 * Takes the game to the main menu's first row with the keys, from wherever the test before
	 * left it: the pause menu's Main Menu from play, a key on the briefing, result and death
	 * screens, and Clear, which goes back, on the others. It never selects Quit.
	 */
	public static GameCanvas menu() {
		GameCanvas game = GameCanvas.instance;
		for (int n = 0; GameCanvas.gameState != 4 || game.menuIndex != 0; n++) {
			if (n > 300)
				throw new AssertionError("no way back to the main menu from game state " + GameCanvas.gameState);
			int state = GameCanvas.gameState;
			if (state == 0)
				press(SOFT_RIGHT);
			else if (state == 16)
				press(game.menuIndex == 1 ? FIRE : DOWN);
			else
				press(state == 4 ? UP : state == 8 || state == 10 || state == 11 ? FIRE : CLEAR);
		}
		return game;
	}

	/** Lets the game draw one frame, and waits for it, or for five seconds while it draws none. */
	public static void step() {
		synchronized (FRAMES) {
			allowed = painted + 1;
			FRAMES.notifyAll();
			try {
				for (long end = System.currentTimeMillis() + 5000; painted < allowed && System.currentTimeMillis() < end;)
					FRAMES.wait(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++)
			step();
	}

	/** Draws frames until the condition holds, for as many frames as the game draws in the time. */
	public static void waitFor(BooleanSupplier condition, long millis) {
		for (long n = millis / FRAME; !condition.getAsBoolean(); n--) {
			if (n < 0)
				throw new AssertionError("timed out in game state " + GameCanvas.gameState);
			step();
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds a key down for the given number of frames, then lets it go for a frame. */
	public static void hold(int key, int frames) {
		GameCanvas.instance.keyPressed(key);
		frames(frames);
		GameCanvas.instance.keyReleased(key);
		step();
	}

	public static void press(int key) {
		hold(key, 1);
	}

	/**
	 * Presses a soft key as the emulator's window does while the canvas shows commands: the host
	 * hands the command on that key to the canvas's listener. The frame that sees it drops it.
	 */
	public static void soft(int key) {
		Command command = key == SOFT_LEFT ? GameCanvas.leftCommand : GameCanvas.rightCommand;
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, GameCanvas.instance);
		frames(2);
	}
}
