import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectiveTest {

	static GameCanvas game() {
		return Play.game;
	}

	/** Waits for the briefing to reopen in full, with the boxes of the objectives done marked. */
	static void briefing() {
		Game.waitFor(() -> GameCanvas.gameState == 8 && game().stateTimer == -2, 3000);
		Play.resume();
	}

	@Test
	public void thePassOnTheSlabTicksItsBoxAndTheExitWaitsForAllThree() {
		Player2 p = Play.mission(2);
		// Climb onto the slab: grab its corner, hang, pull up
		Play.walkTo(18);
		Play.holdUntil(Game.UP, () -> p.state == 0 && Play.py(p) == 71, 3000);
		Play.walkTo(22);
		Play.press(Game.RIGHT);
		briefing();
		assertTrue(game().objectiveFlags[0]);
		assertEquals(0, Play.count(20));

		// Lower at its end, hang under it and move hand over hand, then drop
		Play.walkTo(26);
		Play.tap(Game.DOWN);
		Play.press(Game.DOWN);
		Game.waitFor(() -> p.state == Player2.STATE_HANG, 3000);
		assertEquals(27, Play.col());
		Play.holdUntil(Game.LEFT, () -> Play.col() <= 24, 5000);
		assertEquals(Player2.FLAG_ON_LEDGE, p.poseFlags & Player2.FLAG_ON_LEDGE);
		Game.waitFor(() -> p.state == 0, 2000);
		Play.tap(Game.DOWN);
		Game.waitFor(() -> p.state == 0 && Play.py(p) == 111, 3000);

		// The exit does nothing while an objective is missing
		Play.place(28, 239);
		Game.frames(10);
		assertEquals(0, GameCanvas.gameState);
		assertTrue("the silent third", game().objectiveFlags[2]);
		Play.place(364, 239);
		briefing();
		assertTrue(game().objectiveFlags[1]);
		Play.place(28, 239);
		Game.waitFor(() -> GameCanvas.gameState == 10, 2000);
		assertEquals(3, game().selectedMission);
	}

	@Test
	public void terminalsMoveTheLiftInViewAndACheckpointRestoresIt() {
		Player2 p = Play.mission(3);
		// Crawl under the sniper's line, then pass the vent while it is spent
		Play.walkTo(14);
		Play.tap(Game.DOWN);
		Play.holdUntil(Game.RIGHT, () -> Play.col() >= 33, 10000);
		Play.tap(Game.UP);
		Play.walkTo(37);
		Actor vent = Play.actor(14);
		Game.waitFor(() -> vent.vars[0] == 1, 5000);
		Play.holdUntil(Game.RIGHT, () -> Play.col() >= 44, 5000);
		assertEquals(3, p.health);

		// The terminal sends the lift down and the view goes with it
		Actor lift = Play.actor(13);
		Play.walkTo(51);
		Play.press(Game.FIRE);
		assertEquals(14, GameCanvas.gameState);
		Game.waitFor(() -> game().cameraActor.y == -128 << 8, 3000);
		Game.waitFor(() -> GameCanvas.gameState == 0 && game().cameraActor.y == 0, 5000);
		assertEquals(239, Play.py(lift));
		// Called back once the terminal is ready again, then ridden down
		Actor terminal = Play.actor(18);
		Game.waitFor(() -> terminal.vars[2] == 0, 3000);
		Play.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0 && Play.py(lift) == 111, 5000);
		Play.walkTo(55);
		Game.waitFor(() -> p.state == 0 && Play.py(p) == 239, 5000);

		// Meet Wilkes, then the checkpoint keeps the flag, the lift, the stats and the spot
		Play.holdUntil(Game.RIGHT, () -> GameCanvas.gameState == 8, 3000);
		briefing();
		Play.walkTo(52);
		assertEquals(420 << 8, game().savedX);
		short shots = GameCanvas.playerStats[0];
		Play.tap(Game.FIRE);
		Play.holdUntil(Game.FIRE, () -> GameCanvas.playerStats[0] > shots, 2000);
		Play.place(380, 239 - 96);
		Game.waitFor(() -> GameCanvas.gameState == 11 && game().stateTimer > 64, 5000);
		Play.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.gameState == 0, 3000);
		assertEquals(420, Play.px(p));
		assertEquals(239, Play.py(p));
		assertTrue(game().objectiveFlags[0]);
		assertEquals(shots, GameCanvas.playerStats[0]);
		Actor restored = Play.actor(13);
		assertEquals(239, Play.py(restored));
		assertEquals(3, restored.vars[3]);
	}

	@Test
	public void aTerminalOpensItsDoorInViewAndTriggersActByIdRange() {
		Player2 p = Play.mission(2);
		GameCanvas g = game();
		Actor door = Play.actor(5);
		// Ids outside the ranges, and the exit without its objectives, do nothing
		Play.between(() -> {
			for (int id : new int[] {99, 200, 299, 399, 401, 499, 500, 504})
				g.handleTrigger(id);
		});
		Game.frames(3);
		assertEquals(0, GameCanvas.gameState);
		assertEquals(0, door.vars[1]);
		assertEquals(0, p.alarmTimer);
		assertFalse(g.objectiveFlags[0] || g.objectiveFlags[1] || g.objectiveFlags[2]);
		Play.between(() -> g.handleTrigger(400));
		assertTrue(p.alarmTimer > 150);
		assertEquals(1, GameCanvas.playerStats[3]);

		// The closed door stops the player; the terminal opens it and the view holds on it
		Play.place(436, 239);
		Game.hold(Game.LEFT, 12);
		assertTrue(Play.col() >= 52);
		Play.walkTo(54);
		Play.tap(Game.RIGHT);
		Play.press(Game.FIRE);
		assertEquals(14, GameCanvas.gameState);
		assertEquals(1, door.vars[1]);
		Game.frames(10);
		assertEquals(14, GameCanvas.gameState);
		Game.waitFor(() -> GameCanvas.gameState == 0, 3000);
		assertTrue(door.isFrameDone());
		Play.walkTo(48);
	}
}
