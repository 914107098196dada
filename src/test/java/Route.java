import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Plays the missions with the handset's keys, as a player does, along routes of tokens:
 * <ul>
 * <li>&gt;x and &lt;x hold right or left until the player's x (px) passes x, he stands still or
 * play stops; l and r only turn him left or right;
 * <li>F, U and D press fire, up and down; uN holds up N frames; wN waits N frames;
 * <li>vY climbs down a ladder until the feet pass y; o climbs on down until he steps off;
 * <li>b waits for the briefing an objective reopens and goes back to play;
 * <li>A waits for the alarm to end; V for the vent to go quiet; Cn for the camera's phase n (0
 * sweeping down, 1 resting low, 3 resting high); S0 for the slider to pass the terminal going
 * left, S1 for it to rest at its left end.
 * </ul>
 */
public class Route {

	static GameCanvas game;

	/** Starts the MIDlet once per JVM, or goes back to the main menu. */
	static GameCanvas start() {
		if (game == null)
			game = Game.start();
		return Game.menu();
	}

	/** From the main menu: Start Game, the difficulty, the mission, then the briefing into play. */
	static void mission(int difficulty, int mission) {
		press(Game.FIRE, () -> GameCanvas.gameState == 12);
		while (game.menuIndex != difficulty)
			Game.press(Game.DOWN);
		press(Game.FIRE, () -> GameCanvas.gameState == 5);
		while (game.menuIndex != mission - 1) {
			Game.press(Game.DOWN);
			Game.waitFor(() -> game.stateTimer == 0, 2000);
		}
		press(Game.FIRE, () -> GameCanvas.gameState == 8);
		Game.waitFor(() -> game.stateTimer > 1000, 10000);
		press(Game.FIRE, () -> game.stateTimer == -2);
		press(Game.FIRE, () -> GameCanvas.gameState == 0);
	}

	/** Presses a key until the game shows it took it: a screen reads no keys in its first frames. */
	static void press(int key, BooleanSupplier taken) {
		for (int i = 0; i < 3 && !taken.getAsBoolean(); i++) {
			Game.press(key);
			for (int n = 0; n < 20 && !taken.getAsBoolean(); n++)
				Game.step();
		}
		Game.waitFor(taken, 0);
	}

	static void route(String route) {
		for (String token : route.trim().split(" +")) {
			char c = token.charAt(0);
			int n = token.length() > 1 ? Integer.parseInt(token.substring(1)) : 0;
			switch (c) {
			case '>':
			case '<':
				walk(c == '>' ? Game.RIGHT : Game.LEFT, n);
				break;
			case 'l':
			case 'r':
				int left = c == 'l' ? 1 : 0, key = c == 'l' ? Game.LEFT : Game.RIGHT;
				game.keyPressed(key);
				Game.waitFor(() -> (game.player.flags & 1) == left, 2000);
				game.keyReleased(key);
				Game.frames(3);
				break;
			case 'F':
			case 'U':
			case 'D':
				Game.press(c == 'F' ? Game.FIRE : c == 'U' ? Game.UP : Game.DOWN);
				break;
			case 'u':
				Game.hold(Game.UP, n);
				break;
			case 'w':
				Game.frames(n);
				break;
			case 'v':
			case 'o':
				game.keyPressed(Game.DOWN);
				Game.waitFor(() -> c == 'v' ? game.player.y >> 8 >= n : game.player.state == 0, 20000);
				game.keyReleased(Game.DOWN);
				Game.frames(2);
				break;
			case 'b':
				Game.waitFor(() -> GameCanvas.gameState == 8 && game.stateTimer == -2, 5000);
				press(Game.FIRE, () -> GameCanvas.gameState == 0);
				break;
			case 'A':
				Game.waitFor(() -> game.player.alarmTimer == 0, 20000);
				break;
			case 'V':
				Game.waitFor(() -> Play.actor(14).vars[0] == 0, 10000);
				Game.waitFor(() -> Play.actor(14).vars[0] == 1, 10000);
				break;
			case 'C':
				Game.waitFor(() -> Play.actor(17).vars[4] == n, 10000);
				break;
			case 'S':
				Game.waitFor(() -> Play.actor(11).vars[2] == n && (n > 0 || Play.actor(11).x >> 8 < 316), 20000);
				break;
			default:
				throw new IllegalArgumentException(token);
			}
		}
	}

	/** A door or lift shown on the way only holds the walk up. */
	static void walk(int key, int x) {
		int sign = key == Game.RIGHT ? 1 : -1, last = 0;
		game.keyPressed(key);
		for (int still = 0; still < 6; Game.step()) {
			int at = game.player.x ^ game.player.y << 16;
			if (GameCanvas.gameState != 14 && (GameCanvas.gameState != 0 || sign * ((game.player.x >> 8) - x) >= 0))
				break;
			still = at != last || GameCanvas.gameState == 14 ? 0 : still + 1;
			last = at;
		}
		game.keyReleased(key);
		Game.frames(3);
	}

	/**
	 * Whether the game's 128x131 view holds a pixel of the colour, as text drawn in it leaves. The
	 * handset's screen is larger, and below the view it keeps what was drawn past the view's edge.
	 */
	static boolean shows(int rgb) {
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		for (int y = 0; y < 131; y++)
			for (int x = 0; x < 128; x++)
				if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb)
					return true;
		return false;
	}

	/** The settings record the game keeps in its record store. */
	static byte[] record() {
		try {
			RecordStore store = RecordStore.openRecordStore("SCell", false);
			try {
				return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new RuntimeException(e);
		}
	}
}
