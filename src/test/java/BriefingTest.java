import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BriefingTest {

	@Test
	public void eachMissionLoadsItsActorsAndShowsItsBriefing() {
		GameCanvas game = Game.start();
		// The record store's best mission on Easy: five cleared, so all six can start
		game.bestMission[0] = 5;
		for (int mission = 1; mission <= 6; mission++) {
			Game.press(Game.FIRE); // Start Game
			Game.waitFor(() -> GameCanvas.gameState == 12, 2000);
			Game.press(Game.FIRE); // Easy
			Game.waitFor(() -> GameCanvas.gameState == 5, 2000);
			// The wheel opens on mission 6; each step down moves one mission on, wrapping
			for (int i = 0; i < mission; i++) {
				Game.press(Game.DOWN);
				Game.waitFor(() -> game.stateTimer == 0, 2000);
			}
			Game.press(Game.FIRE);
			Game.waitFor(() -> GameCanvas.gameState == 8, 5000);
			assertEquals(mission, game.currentMission);

			int entries = game.levelScript.length / 13, lifts = 0, actors = 0;
			for (int i = 0; i < entries; i++)
				if (game.levelScript[i * 13] == 3)
					lifts++;
			boolean player = false;
			for (Actor actor : game.actors) {
				if (actor != null)
					actors++;
				player |= actor == game.player;
			}
			assertTrue("player of mission " + mission, player);
			assertEquals("actors of mission " + mission, entries + lifts, actors);

			// The briefing types its lines; a key shows them all, the next starts the mission
			Game.waitFor(() -> game.stateTimer > 1000, 5000);
			Game.press(Game.FIRE);
			assertEquals(-2, game.stateTimer);
			Game.press(Game.FIRE);
			Game.waitFor(() -> GameCanvas.gameState == 0, 2000);

			Game.press(Game.SOFT_RIGHT);
			Game.waitFor(() -> GameCanvas.gameState == 16, 2000);
			Game.press(Game.DOWN);
			Game.press(Game.FIRE); // Main Menu
			Game.waitFor(() -> GameCanvas.gameState == 4, 2000);
		}
	}
}
