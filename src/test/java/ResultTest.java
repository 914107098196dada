import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mission result after the exit, the best mission saved, and the next mission. */
public class ResultTest {

	@Test
	public void theExitShowsTheCountsTimeAndRankSavesTheBestMissionAndAKeyLoadsTheNext() throws Exception {
		GameCanvas game = Route.start();
		Route.mission(0, 1);
		long start = System.currentTimeMillis();
		// The block, one shot for the guard, the ladder, the contact (501), the block below,
		// parking (502), then the exit with the silent third objective
		Route.route(">999 u30 >262 F w8 >460 D v236 o <420 b <348 <340 u40 <84 b <20");
		Game.waitFor(() -> GameCanvas.gameState == 10 && game.stateTimer > 11, 3000);
		long seconds = (System.currentTimeMillis() - start) / 1000;

		assertEquals("alarms", 0, GameCanvas.playerStats[3]);
		assertEquals("bullets", 1, GameCanvas.playerStats[0]);
		assertEquals("guards", 1, GameCanvas.playerStats[1]);
		assertEquals("agents", 0, GameCanvas.playerStats[4]);
		// The clock stops while a reopened briefing is up
		assertTrue(game.missionSeconds + " s of " + seconds, game.missionSeconds > seconds - 4 && game.missionSeconds <= seconds);
		assertTrue("a sum of 2 ranks Shadow Man", Route.shows(0xFFFF80));
		assertEquals(1, game.bestMission[0]);
		assertEquals("saved", 1, Route.record()[1]);

		Route.press(Game.FIRE, () -> GameCanvas.gameState == 8);
		assertEquals(2, game.currentMission);
		assertEquals(2, game.levelIndex);
		Game.waitFor(() -> game.stateTimer > 1000, 5000); // typing its lines

		Route.press(Game.FIRE, () -> game.stateTimer == -2);
		Route.press(Game.FIRE, () -> GameCanvas.gameState == 0);
		assertEquals(0, GameCanvas.playerStats[0]);
		// The checkpoint passed walking left in mission 1 does not turn the new mission's player
		assertEquals("faces right", 0, game.player.flags & 1);
	}
}
