import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings kept in the record store across starts, and Quit from both menus. */
public class SettingsTest {

	/** Quit ends the game loop, which destroys the MIDlet: the host takes the display back. */
	static void quit(MIDlet midlet) {
		GameCanvas.instance.keyPressed(Game.FIRE);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertEquals(-1, GameCanvas.gameState);
	}

	@Test
	public void job18And19SettingsSurviveAQuitAndANewStart() throws Exception {
		// A record store in files, in a home of this test's own
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		GameCanvas game = Game.start("--rms", "file");
		// Best mission on Normal and the unlocked rows, as finished missions leave them
		game.bestMission[1] = 3;
		game.unlockedDifficulties = 2;
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // Sound is On: turns it off and saves
		assertTrue(!GameCanvas.soundOn);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		quit(cMIDlet.instance);

		GameCanvas.soundOn = true;
		game = Game.start("--rms", "file");
		assertTrue(!GameCanvas.soundOn);
		assertEquals(3, game.bestMission[1]);
		assertEquals(2, game.unlockedDifficulties);

		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 5, 2000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 8, 5000);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0, 2000);
		Game.soft(Game.SOFT_RIGHT);
		Game.waitFor(() -> GameCanvas.gameState == 16, 2000);
		Game.press(Game.UP);
		quit(cMIDlet.instance);
	}
}
