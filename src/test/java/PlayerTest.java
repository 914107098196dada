import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {

	static final int LIGHT = 0x6080FF, DARK = 0x203060;

	/** The colour the player is drawn in, from the middle of the body. */
	static int drawnColour(Player2 p) {
		int[] rgb = Play.draw(g -> p.paint(g));
		int x = (p.x + Play.game.cameraActor.x >> 8) - 4, y = (p.y + Play.game.cameraActor.y >> 8) - 10;
		return rgb[y * 128 + x];
	}

	/** Fires with the weapon drawn and returns the spark where the beam stopped. */
	static Actor shoot() {
		Game.press(Game.FIRE);
		Play.waitFor(() -> (Play.game.player.flags2 & Player2.FLAG_ARMED) != 0, 2000);
		Actor[] spark = new Actor[1];
		Play.game.keyPressed(Game.FIRE);
		Play.waitFor(() -> {
			for (Actor a : Play.game.actors)
				if (a != null && a.kind == 9 && a.sprite == SpriteFrame.getFrame(5))
					spark[0] = a;
			return spark[0] != null;
		}, 2000);
		Play.game.keyReleased(Game.FIRE);
		Game.sleep(3 * Game.FRAME);
		return spark[0];
	}

	@Test
	public void walksJumpsCrawlsClimbsShootsHidesAndTakesTheLadderInMissionOne() {
		Player2 p = Play.mission(1);
		// Walking on turns into a run
		Play.holdUntil(Game.RIGHT, () -> p.state == Player2.STATE_CLIMB_PREP && p.frame == 2, 2000);
		Play.waitFor(() -> p.state == 0, 2000);
		assertTrue(Play.px(p) > 36);
		Play.tap(Game.LEFT);
		assertEquals("turned left", 1, p.flags & 1);
		Play.tap(Game.RIGHT);
		assertEquals("turned right", 0, p.flags & 1);

		// A jump rises and comes down on the floor further on
		int x = p.x;
		int[] top = {111};
		Game.press(Game.UP);
		Play.waitFor(() -> {
			top[0] = Math.min(top[0], Play.py(p));
			return p.state == 0 && p.frame != 12;
		}, 3000);
		assertTrue("rose " + top[0], top[0] <= 100);
		assertEquals(111, Play.py(p));
		assertTrue(p.x >= x + 32 * 256);

		// Crouch, crawl and stand
		Play.tap(Game.DOWN);
		assertEquals(Player2.FLAG_CROUCHED, p.flags2 & Player2.FLAG_CROUCHED);
		int crawl = p.x;
		Play.holdUntil(Game.RIGHT, () -> p.frame == 4 && p.x >= crawl + 2048, 2000);
		Play.tap(Game.UP);
		assertEquals(0, p.flags2 & Player2.FLAG_CROUCHED);

		// Climb up the block of three, walk over it and lower down the far face
		Play.walkTo(21);
		Play.holdUntil(Game.UP, () -> Play.py(p) == 87 && p.state == 0, 3000);
		Play.walkTo(25);
		Play.tap(Game.DOWN);
		Game.press(Game.DOWN);
		Play.waitFor(() -> p.state == 0 && Play.py(p) == 111, 3000);
		assertEquals(26, Play.col());

		// Shots standing and crouched stop at the block's wall, 208 px
		Play.tap(Game.LEFT);
		Actor spark = shoot();
		assertEquals(208, Play.px(spark), 8);
		assertEquals(111 - 19, Play.py(spark));
		Play.tap(Game.DOWN);
		spark = shoot();
		assertEquals(208, Play.px(spark), 8);
		assertEquals(111 - 12, Play.py(spark));
		Play.tap(Game.UP);
		Play.tap(Game.RIGHT);

		// The guard ahead in the next room is shot dead
		Play.walkTo(33);
		Actor guard = Play.actor(2);
		Play.holdUntil(Game.FIRE, () -> guard.health < 0, 3000);
		assertEquals(1, GameCanvas.playerStats[1]);

		// Hide in the niche, step out, and go on into the dark, drawn from the dark images
		Play.walkTo(35);
		assertEquals(LIGHT, drawnColour(p));
		Game.press(Game.UP);
		assertEquals(Player2.STATE_STEER, p.state);
		Play.tap(Game.RIGHT);
		Play.walkTo(43);
		assertEquals(DARK, drawnColour(p));

		// Down the ladder to the floor below, and back up
		Play.walkTo(58);
		Play.tap(Game.DOWN);
		Play.holdUntil(Game.DOWN, () -> p.state == 0 && Play.py(p) == 239, 10000);
		Play.tap(Game.UP);
		Play.holdUntil(Game.UP, () -> p.state == 0 && Play.py(p) == 111, 10000);
	}
}
