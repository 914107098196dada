import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After mission 6 the closing briefing, the credits, and the next difficulty unlocked. */
public class CampaignEndTest {

	/**
	 * The suitcase on the slab, the turret crawled under, the ladder down while the camera looks
	 * away, the terminal that opens door 103, the copy terminal, the guard the slider's alarm
	 * sends, the guard below once the alarm is over, the trap crawled under, the vent, the escape
	 * zone and the exit. Two shots for each guard, as on Normal.
	 */
	static final String MISSION_6 = ">136 F w6 F w8 >218 l u40 <176 b >244 D >392 U >464 D v196 C3 C0 v237 C3 o <446 F w30"
			+ " C0 C3 <378 S0 <330 F b S1 <262 r F w6 F w6 F w6 A l <250 F w6 F w8 D <178 V U <90 b <20";

	/**
	 * Plays mission 6 to its exit, as the record store's best mission and unlocked difficulties
	 * allow, then goes on to the closing briefing.
	 */
	static GameCanvas finish(int difficulty) {
		GameCanvas game = Route.start();
		game.unlockedDifficulties = (byte) (difficulty + 1);
		game.bestMission[difficulty] = 5;
		Route.mission(difficulty, 6);
		Route.route(MISSION_6);
		Game.waitFor(() -> GameCanvas.gameState == 10, 3000);
		Route.press(Game.FIRE, () -> GameCanvas.gameState == 8);
		return game;
	}

	@Test
	public void theClosingBriefingThenTheCreditsAndEasyUnlocksNormal() throws Exception {
		GameCanvas game = finish(0);
		assertEquals("entries 122-128", 7, game.levelIndex);
		assertEquals(2, game.unlockedDifficulties);
		// Saved on the frame that opens the closing briefing
		Game.waitFor(() -> Route.record()[4] == 2, 2000);
		Game.waitFor(() -> game.stateTimer > 1000, 5000);

		Route.press(Game.FIRE, () -> game.stateTimer == -2);
		Route.press(Game.FIRE, () -> GameCanvas.gameState == 7);
		assertEquals("the first page", 0, game.frameCounter);
		Route.press(Game.SOFT_LEFT, () -> GameCanvas.gameState == 4);
	}

	@Test
	public void normalUnlocksHard() throws Exception {
		GameCanvas game = finish(1);
		assertEquals(3, game.unlockedDifficulties);
		Game.waitFor(() -> Route.record()[4] == 3, 2000);
		Route.press(Game.FIRE, () -> game.stateTimer == -2);
		Route.press(Game.FIRE, () -> GameCanvas.gameState == 7);
		Route.press(Game.SOFT_LEFT, () -> GameCanvas.gameState == 4);
	}
}
