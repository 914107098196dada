import static org.junit.Assert.assertEquals;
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
		Play.press(Game.FIRE);
		Game.waitFor(() -> (Play.game.player.poseFlags & Player2.FLAG_ARMED) != 0, 2000);
		Actor[] spark = new Actor[1];
		Play.game.keyPressed(Game.FIRE);
		Game.waitFor(() -> {
			for (Actor a : Play.game.actors)
				if (a != null && a.kind == 9 && a.sprite == SpriteFrame.getFrame(5))
					spark[0] = a;
			return spark[0] != null;
		}, 2000);
		Play.game.keyReleased(Game.FIRE);
		Game.frames(3);
		return spark[0];
	}

	@Test
	public void walksJumpsCrawlsClimbsShootsHidesAndTakesTheLadderInMissionOne() {
		Player2 p = Play.mission(1);
		// Walking on turns into a run
		Play.holdUntil(Game.RIGHT, () -> p.state == Player2.STATE_MOVE && p.frame == 2, 2000);
		Game.waitFor(() -> p.state == 0, 2000);
		assertTrue(Play.px(p) > 36);
		Play.tap(Game.LEFT);
		assertEquals("turned left", 1, p.flags & 1);
		Play.tap(Game.RIGHT);
		assertEquals("turned right", 0, p.flags & 1);

		// A jump rises and comes down on the floor further on
		int x = p.x;
		int[] top = {111};
		Play.press(Game.UP);
		Game.waitFor(() -> {
			top[0] = Math.min(top[0], Play.py(p));
			return p.state == 0 && p.frame != 12;
		}, 3000);
		assertTrue("rose " + top[0], top[0] <= 100);
		assertEquals(111, Play.py(p));
		assertTrue(p.x >= x + 32 * 256);

		// Crouch, crawl and stand
		Play.tap(Game.DOWN);
		assertEquals(Player2.FLAG_CROUCHED, p.poseFlags & Player2.FLAG_CROUCHED);
		int crawl = p.x;
		Play.holdUntil(Game.RIGHT, () -> p.frame == 4 && p.x >= crawl + 2048, 2000);
		Play.tap(Game.UP);
		assertEquals(0, p.poseFlags & Player2.FLAG_CROUCHED);

		// Climb up the block of three, walk over it and lower down the far face
		Play.walkTo(21);
		Play.holdUntil(Game.UP, () -> Play.py(p) == 87 && p.state == 0, 3000);
		Play.walkTo(25);
		Play.tap(Game.DOWN);
		Play.press(Game.DOWN);
		Game.waitFor(() -> p.state == 0 && Play.py(p) == 111, 3000);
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
		Play.press(Game.UP);
		assertEquals(Player2.STATE_HIDDEN, p.state);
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

	@Test
	public void aDropFromTheKeyShelfHurtsFallsKillFromTwelveTilesAndTheRespawnKeepsTheCheckpoint() {
		Player2 p = Play.mission(5);
		Actor guard = Play.actor(2);
		Play.between(() -> {
			guard.state = 20;
			guard.vars[6] = Integer.MAX_VALUE;
		});
		// Up the ladder to the shelf, take the key and step off: ten tiles
		Play.place(324, 111);
		Play.holdUntil(Game.UP, () -> p.state == 0 && Play.py(p) == 31, 8000);
		Play.holdUntil(Game.LEFT, () -> GameCanvas.gameState == 8, 5000);
		Play.resume();
		Play.holdUntil(Game.LEFT, () -> Play.py(p) == 111, 3000);
		Game.waitFor(() -> p.state == 0, 2000);
		assertEquals(2, p.health);

		// Landing in the checkpoint's zone saves the open door and the key's flag
		int[] health = {2, 1};
		int[] tiles = {7, 8};
		for (int i = 0; i < 2; i++) {
			Play.place(268, 111 - 8 * tiles[i]);
			Game.waitFor(() -> p.state == 0 && (p.poseFlags & Player2.FLAG_IN_AIR) == 0 && Play.py(p) == 111, 3000);
			assertEquals(tiles[i] + " tiles", health[i], p.health);
		}
		Play.place(244, 111 - 96);
		Game.waitFor(() -> p.state == Player2.STATE_DYING, 3000);
		assertEquals(1, p.health);
		Game.waitFor(() -> GameCanvas.gameState == 11 && Play.game.stateTimer > 64, 3000);
		Play.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0, 3000);
		assertEquals(268, Play.px(p));
		assertEquals(1, Play.actor(5).vars[1]);
		assertTrue(Play.game.objectiveFlags[0]);
		assertEquals("the key is not there again", 0, Play.count(20));
	}

	@Test
	public void guardsSeeByTheLightUpToWallsAndNeverIntoTheNiche() {
		Player2 p = Play.mission(1);
		Play.place(340, 111);
		Actor guard = Play.actor(2);
		boolean[] seen = new boolean[16];
		Play.between(() -> {
			guard.flags &= ~1;
			guard.y = p.y;
			// dist is the gap from the guard to the player's near edge; visibility 1 reaches 25 px, 2 50, 3 75
			int[][] cases = {{0, 2, 0}, {1, 25, 0}, {1, 26, 0}, {2, 50, 0}, {2, 51, 0}, {3, 75, 0}, {3, 76, 0},
					{4, 100, 0}, {0, 3, 1}, {4, -1, 0}};
			for (int i = 0; i < cases.length; i++) {
				p.visibility = cases[i][0];
				p.active = cases[i][2] == 1;
				guard.x = p.x - (cases[i][1] + 4 << 8);
				seen[i] = guard.canSeePlayer(guard.y - 5120);
			}
			p.visibility = 4;
			p.active = false;
			guard.x = p.x - (20 << 8);
			p.state = Player2.STATE_HIDDEN;
			seen[10] = guard.canSeePlayer(guard.y - 5120);
			p.state = 0;
			guard.flags |= 1;
			seen[11] = guard.canSeePlayer(guard.y - 5120);
			// Behind the block of P1, with the player in the open on its far side
			guard.x = 150 << 8;
			guard.flags &= ~1;
			p.x = 220 << 8;
			seen[12] = guard.canSeePlayer(guard.y - 5120);
			p.x = 340 << 8;
		});
		boolean[] expected = {false, true, false, true, false, true, false, true, true, false, false, false, false};
		for (int i = 0; i < expected.length; i++)
			assertEquals("case " + i, expected[i], seen[i]);
	}

	@Test
	public void tileBehavioursFollowTheirFlags() {
		int[] flags = {0, 552, 616, 680, 744, 808, 872, 936, 1000, 360, 296, 424, 40, 104, 168, 232};
		String solid = "0111010010100000", stopsShots = "0101010000000000", stopsLine = "0111011010000000";
		for (int i = 0; i < flags.length; i++) {
			assertEquals("solid " + flags[i], solid.charAt(i) == '1', Player2.isBlocked(flags[i]));
			assertEquals("shots " + flags[i], stopsShots.charAt(i) == '1', GameCanvas.isWallTile(flags[i]));
			assertEquals("line " + flags[i], stopsLine.charAt(i) == '1', GameCanvas.blocksSight(flags[i]));
		}
	}
}
