import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/** Takes the player into a mission from the main menu and moves them about with the keys. */
public class Play {

	public static GameCanvas game;

	/** Starts the MIDlet once per JVM, or goes back to the main menu from play. */
	public static GameCanvas menu() {
		if (game == null) {
			game = Game.start();
			game.bestMission[0] = 5;
		}
		return Game.menu();
	}

	/** Starts the mission on Easy as a player does, and returns once play has begun. */
	public static Player2 mission(int mission) {
		menu();
		press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 12, 2000);
		press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 5, 2000);
		for (int i = 0; i < mission; i++) {
			press(Game.DOWN);
			Game.waitFor(() -> game.stateTimer == 0, 2000);
		}
		press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 8, 5000);
		resume();
		assertEquals(mission, game.currentMission);
		return game.player;
	}

	/** Leaves the briefing for play. */
	public static void resume() {
		Game.waitFor(() -> GameCanvas.gameState != 8 || game.stateTimer > 1000 || game.stateTimer == -2, 5000);
		while (GameCanvas.gameState == 8)
			press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0, 3000);
	}

	public static int col() {
		return game.player.x >> 11;
	}

	public static int px(Actor a) {
		return a.x >> 8;
	}

	public static int py(Actor a) {
		return a.y >> 8;
	}

	/** Taps left or right, one tile a tap, until the player stands in the column. */
	public static void walkTo(int col) {
		if (Math.abs(col() - col) > 3)
			holdUntil(col() < col ? Game.RIGHT : Game.LEFT, () -> Math.abs(col() - col) <= 2, 10000);
		for (int n = 0; col() != col; n++) {
			if (n > 60)
				throw new AssertionError("stuck at column " + col() + " on the way to " + col);
			press(col() < col ? Game.RIGHT : Game.LEFT);
			Game.waitFor(() -> game.player.state == 0, 2000);
		}
	}

	/** Presses a key for one frame that sees it, then leaves a frame without keys. */
	public static void press(int key) {
		Game.press(key);
		Game.frames(1);
	}

	/** Presses a key and waits for the player to stand or crouch still again. */
	public static void tap(int key) {
		press(key);
		Game.waitFor(() -> game.player.state == 0, 3000);
	}

	/** Holds a key until the condition holds. */
	public static void holdUntil(int key, BooleanSupplier condition, long millis) {
		game.keyPressed(key);
		try {
			Game.waitFor(condition, millis);
		} finally {
			game.keyReleased(key);
		}
		Game.frames(2);
	}

	/** Runs a change between two frames of the game loop, with the animations held. */
	public static void between(Runnable change) {
		GameCanvas.paused = true;
		try {
			change.run();
		} finally {
			GameCanvas.paused = false;
		}
	}

	/** Puts the player's feet at a pixel, as if they had walked there. */
	public static void place(int x, int y) {
		between(() -> {
			game.player.x = x << 8;
			game.player.y = y << 8;
			game.player.groundY = y << 8;
		});
		Game.waitFor(() -> game.player.state == 0, 2000);
	}

	/** The first actor of a kind in the level. */
	public static Actor actor(int kind) {
		for (Actor a : GameCanvas.instance.actors)
			if (a != null && a.kind == kind)
				return a;
		return null;
	}

	public static int count(int kind) {
		int n = 0;
		for (Actor a : game.actors)
			if (a != null && a.kind == kind)
				n++;
		return n;
	}

	/** Draws with the game's code into an image of the screen's size and returns its pixels. */
	public static int[] draw(java.util.function.Consumer<javax.microedition.lcdui.Graphics> painter) {
		Image image = Image.createImage(128, 131);
		between(() -> painter.accept(image.getGraphics()));
		int[] rgb = new int[128 * 131];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 131);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}
}
