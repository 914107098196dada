/*
 * Walks the running game through its menus with simulated key presses, checking the state number,
 * menu row and labels after each step. The game is started once for the whole class and every test
 * begins and ends on the main menu (state 4), so the tests share one instance and one screen. The
 * name-ascending order fixes the order the jobs run in. Each helper presses a key and then polls a
 * condition with a timeout, because the game applies input on its own frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus and screens, each test from the main menu back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/**
	 * Static because the game is started once and shared by every test.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void start() {
		game = Game.start();
	}

	@Before
	public void menu() {
		Game.menu();
	}

	static void select(int state) {
		Game.press(Game.FIRE);
		// The key alone is not enough: the new screen only counts once the game loop has switched
		// the state.
		Game.waitFor(() -> GameCanvas.gameState == state, 5000);
	}

	static void soft(int key, int state) {
		Game.soft(key);
		Game.waitFor(() -> GameCanvas.gameState == state, 5000);
	}

	/** A help page is drawn, and its number set, on the frame after the key. */
	static void page(int key, int page) {
		Game.soft(key);
		Game.waitFor(() -> game.stateTimer == page, 2000);
	}

	static void scroll(int key) {
		Game.press(key);
		// The wheel counts as settled once stateTimer is back at 0, and only then is the next key
		// taken.
		Game.waitFor(() -> game.stateTimer == 0, 2000);
	}

	/** From the main menu through Easy and the mission wheel into mission 1's play. */
	static void play() {
		select(12);
		select(5);
		select(8);
		// The first press from the briefing shows its text in full, and the press inside select(0)
		// then enters play.
		Game.press(Game.FIRE);
		select(0);
	}

	/** From the first row, down to the sound row, which turns the sound off and on again. */
	static void soundRowToggles() {
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// The sound row is the third row, index 2, in both the main and the pause menus.
		assertTrue(!GameCanvas.soundOn);
		Game.press(Game.FIRE);
		assertTrue(GameCanvas.soundOn);
	}

	static void pauseToMainMenu() {
		soft(Game.SOFT_RIGHT, 16);
		Game.press(Game.DOWN);
		select(4);
	}

	@Test
	public void job02MainMenuWrapsAndRunsEachRow() {
		// Up from row 0 wraps to row 4, so the main menu has five rows, and Down wraps back to 0.
		Game.press(Game.UP);
		assertEquals(4, game.menuIndex);
		Game.press(Game.DOWN);
		assertEquals(0, game.menuIndex);
		select(12);
		soft(Game.SOFT_LEFT, 4);
		Game.press(Game.DOWN);
		select(13);
		soft(Game.SOFT_LEFT, 4);
		soundRowToggles();
		// Down from the sound row reaches the fourth row, which opens state 7.
		Game.press(Game.DOWN);
		select(7);
		soft(Game.SOFT_LEFT, 4);
	}

	@Test
	public void job03DifficultyMenuOffersOnlyTheUnlockedRows() {
		select(12);
		// With one difficulty unlocked, Down and Up both stay on row 0.
		assertEquals(1, game.unlockedDifficulties);
		Game.press(Game.DOWN);
		assertEquals(0, game.menuIndex);
		Game.press(Game.UP);
		assertEquals(0, game.menuIndex);
		select(5);
		assertEquals(0, game.difficulty);
		soft(Game.SOFT_LEFT, 12);
		soft(Game.SOFT_LEFT, 4);
	}

	@Test
	public void job04MissionWheelScrollsAndRefusesMissionsNotYetOpen() {
		select(12);
		select(5);
		assertEquals(0, game.menuIndex);
		// Up from the first mission wraps to index 5, and Fire there leaves the wheel open.
		scroll(Game.UP);
		assertEquals(5, game.menuIndex);
		Game.press(Game.FIRE);
		Game.frames(5);
		assertEquals(5, GameCanvas.gameState);
		scroll(Game.DOWN);
		assertEquals(0, game.menuIndex);
		soft(Game.SOFT_LEFT, 12);
		select(5);
		// Fire is held across two waits: state 3 shows while the key is down, and the briefing (8)
		// follows the release.
		game.keyPressed(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 3, 2000);
		game.keyReleased(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 8, 5000);
		assertEquals(1, game.currentMission);
		Game.press(Game.FIRE);
		select(0);
		pauseToMainMenu();
	}

	@Test
	public void job11PauseMenuResumesTogglesSoundAndLeaves() {
		play();
		soft(Game.SOFT_RIGHT, 16);
		select(0);
		soft(Game.SOFT_RIGHT, 16);
		soundRowToggles();
		// From the sound row, Up reaches the row that leaves for the main menu, and leaving clears
		// the level's actors.
		Game.press(Game.UP);
		select(4);
		assertNull(game.actors);
	}

	@Test
	public void job12LeftSoftKeyShowsTheObjectivesDuringPlay() {
		play();
		soft(Game.SOFT_LEFT, 8);
		Game.waitFor(() -> game.stateTimer == -2, 2000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0, 2000);
		pauseToMainMenu();
	}

	@Test
	public void job16ControlsPagesGoBothWaysAndExitFromTheEnds() {
		Game.press(Game.DOWN);
		select(13);
		assertEquals("Exit", GameCanvas.leftCommand.getLabel());
		// Pages 1 to 3 are reached with the right soft key, and on the last page its label turns
		// to Exit.
		for (int page = 1; page <= 3; page++)
			page(Game.SOFT_RIGHT, page);
		assertEquals("Back", GameCanvas.leftCommand.getLabel());
		assertEquals("Exit", GameCanvas.rightCommand.getLabel());
		page(Game.SOFT_LEFT, 2);
		page(Game.SOFT_RIGHT, 3);
		soft(Game.SOFT_RIGHT, 4);
		Game.press(Game.DOWN);
		select(13);
		soft(Game.SOFT_LEFT, 4);
	}

	@Test
	public void job17AboutShowsTheJarVersionThenFadesTheCredits() throws Exception {
		for (int i = 0; i < 3; i++)
			Game.press(Game.DOWN);
		select(7);
		Game.waitFor(() -> !GameCanvas.showingText, 2000);
		// frameCounter is -1 before the credits start, then 0 on the first page; it reaches 1 with
		// no key pressed.
		assertEquals(-1, game.frameCounter);
		// Needs the built jar at this path: the version the game reads must match its manifest.
		try (JarFile jar = new JarFile("target/stealth.jar")) {
			assertEquals(jar.getManifest().getMainAttributes().getValue("MIDlet-Version"),
					cMIDlet.instance.getAppProperty("MIDlet-Version"));
		}
		Game.soft(Game.SOFT_RIGHT);
		assertEquals(0, game.frameCounter);
		// The page's lines fade in and out, then the next page follows by itself
		Game.waitFor(() -> game.stateTimer > 50, 10000);
		Game.waitFor(() -> game.frameCounter == 1, 10000);
		Game.soft(Game.SOFT_RIGHT);
		assertEquals(2, game.frameCounter);
		soft(Game.SOFT_LEFT, 4);
	}

	@Test
	public void job20HostPauseShowsTheBriefingAndLeavesThePauseOffTheClock() throws Exception {
		play();
		// A pause from the host opens the briefing at once, so the 2.5 s sleep must not add to
		// missionSeconds, and the start time is reset on resume.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(8, GameCanvas.gameState);
		long banked = game.missionSeconds;
		Game.sleep(2500);
		long resumed = System.currentTimeMillis();
		MIDletBridge.getMIDletAccess().startApp();
		Game.waitFor(() -> game.stateTimer == -2, 2000);
		assertEquals(banked, game.missionSeconds);
		assertTrue(game.missionStartTime >= resumed);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0, 2000);
		pauseToMainMenu();
	}
}
