import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The closing wipe and "Mission Failed", the respawn at the last checkpoint, and Game Over on Hard. */
public class DeathTest {

	static final int MISSION_FAILED = 0xFF0000, GAME_OVER = 0x00FF00;

	/** Plays into a death, then waits out the closing wipe and the frame that writes over it. */
	static void die(GameCanvas game, String route) {
		Route.route(route);
		Game.waitFor(() -> GameCanvas.gameState == 11, 10000);
		Game.waitFor(() -> game.stateTimer > 64, 3000);
		Game.frames(2);
	}

	@Test
	public void aKeyRespawnsAtTheCheckpointWithWhatItSavedAndTheThirdDeathOnHardEndsTheGame() {
		GameCanvas game = Route.start();
		// The record store's unlocked difficulties and best mission on Hard
		game.unlockedDifficulties = 3;
		game.bestMission[2] = 4;
		Route.mission(2, 5);
		// Three shots for the guard, the key (objective 501, and the zone that opens door 102), the
		// terminal that calls lift 301 up, the ride down, then the checkpoint at the foot of the shaft
		Route.route(">999 u60 >262 F w6 F w6 F w8 >326 U u60 <304 b w30 >320 D v108 o >404 F w60 >442 w70 <416");
		short[] saved = GameCanvas.playerStats.clone();
		Route.route("F w6");
		for (int death = 1; death <= 3; death++) {
			die(game, "<292"); // standing in the vent
			assertEquals(death, GameCanvas.playerStats[4]);
			assertEquals(death < 3, Route.shows(MISSION_FAILED));
			assertEquals(death == 3, Route.shows(GAME_OVER));
			Route.press(Game.FIRE, () -> GameCanvas.gameState != 11);
			if (death == 3)
				break;
			Game.waitFor(() -> GameCanvas.gameState == 0, 2000);
			assertEquals(420, game.player.x >> 8);
			assertEquals(239, game.player.y >> 8);
			assertEquals("bullets as saved", saved[0], GameCanvas.playerStats[0]);
			assertEquals("guards as saved", saved[1], GameCanvas.playerStats[1]);
			assertTrue("key kept", game.objectiveFlags[0]);
			assertNull("key not put back", Play.actor(20));
			assertEquals("door open", 1, Play.actor(5).vars[1]);
			assertEquals("lift down", 239, Play.actor(13).y >> 8);
		}
		Game.waitFor(() -> GameCanvas.gameState == 4, 2000);
	}

	@Test
	public void offHardTheThirdDeathStillRespawns() {
		GameCanvas game = Route.start();
		game.unlockedDifficulties = 2;
		game.bestMission[1] = 3;
		Route.mission(1, 4);
		for (int death = 1; death <= 3; death++) {
			die(game, ">999"); // walking upright into the trap at head height
			assertTrue(Route.shows(MISSION_FAILED));
			assertFalse(Route.shows(GAME_OVER));
			Route.press(Game.FIRE, () -> GameCanvas.gameState == 0);
			assertEquals("no checkpoint yet: the start", 28, game.player.x >> 8);
		}
		Route.press(Game.SOFT_RIGHT, () -> GameCanvas.gameState == 16);
		Game.press(Game.DOWN);
		Route.press(Game.FIRE, () -> GameCanvas.gameState == 4); // Main Menu
	}
}
