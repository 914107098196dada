import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

	static GameCanvas game() {
		return Play.game;
	}

	/** The guards of the level, by kind 2. */
	static Actor guard(int n) {
		for (Actor a : game().actors)
			if (a != null && a.kind == 2 && n-- == 0)
				return a;
		return null;
	}

	@Test
	public void crawlsUnderTheMineThenTheSliderCallsASpawnedGuardWhoIsShotDead() {
		Player2 p = Play.mission(4);
		Actor mine = Play.actor(16);
		Play.walkTo(20);
		Play.tap(Game.DOWN);
		Play.holdUntil(Game.RIGHT, () -> Play.col() >= 28, 5000);
		assertEquals("the mine woke", 32, mine.state);
		assertEquals(3, p.health);
		Play.tap(Game.UP);

		// Into the slider's track: the alarm, and the spawner sends a guard
		Play.walkTo(35);
		Game.waitFor(() -> p.alarmTimer > 0, 3000);
		assertEquals(1, GameCanvas.playerStats[3]);
		Game.waitFor(() -> guard(1) != null, 3000);
		Actor spawned = guard(1);
		Play.holdUntil(Game.FIRE, () -> spawned.health < 0, 3000);
		assertEquals(30, spawned.state);
		assertEquals(1, GameCanvas.playerStats[1]);
	}

	@Test
	public void aGuardPatrolsSeesSeeksShootsRadiosAndIsKnockedOutOrStomped() {
		Player2 p = Play.mission(1);
		Play.place(284, 111);
		Actor guard = guard(0);
		// It walks to its right end, turns, and seeks the player standing in the light
		Game.waitFor(() -> guard.state == 18, 8000);
		assertEquals(364, Play.px(guard));
		assertEquals(1, guard.flags & 1);
		Game.waitFor(() -> guard.state == 19, 3000);
		Game.waitFor(() -> p.health < 3, 5000);

		// Hidden in the niche it loses the player, falls back and radios the alarm
		Game.waitFor(() -> p.state == 0, 2000);
		Play.press(Game.UP);
		assertEquals(Player2.STATE_HIDDEN, p.state);
		Game.waitFor(() -> guard.state == 21, 5000);
		Game.waitFor(() -> p.alarmTimer > 0, 5000);
		assertEquals(17, guard.state);

		// Grabbed from behind and knocked out, with the alarm over
		Play.tap(Game.RIGHT);
		Play.between(() -> {
			p.alarmTimer = 0;
			guard.x = p.x + 8 * 256;
			guard.flags &= ~1;
			guard.state = 17;
			guard.vars[3] = 1;
		});
		Play.press(Game.FIRE);
		assertEquals(20, guard.state);
		assertEquals(1, GameCanvas.playerStats[2]);

		// Stomped from four tiles up
		Game.waitFor(() -> p.state == 0, 2000);
		Play.between(() -> {
			guard.state = 17;
			p.alarmTimer = 0;
			p.x = guard.x;
			p.y = p.groundY = 79 << 8;
		});
		Game.waitFor(() -> guard.state == 20, 2000);
		assertEquals(2, GameCanvas.playerStats[2]);
	}

	@Test
	public void theSniperFiresAVolleyAndIsDestroyedAndTheStrikeFlashesAndHurts() {
		Player2 p = Play.mission(3);
		Actor sniper = Play.actor(3);
		Play.place(148, 111);
		Game.waitFor(() -> sniper.state == 35, 8000);
		Play.tap(Game.DOWN);
		Game.waitFor(() -> sniper.state == 31 && (sniper.flags & 1) == 0, 8000);
		assertTrue(p.health > 0);
		Play.tap(Game.UP);
		Play.holdUntil(Game.FIRE, () -> sniper.health == 0, 2000);
		Game.waitFor(() -> sniper.state == 30, 1000);
		assertTrue(p.alarmTimer > 0);

		// The strike lights the screen on its flash updates and hurts on its damage tick
		Actor strike = Play.actor(14);
		int[] effect = new int[1];
		Play.between(() -> {
			strike.vars[0] = 2;
			strike.vars[1] = 1;
			strike.update();
			effect[0] = game().screenEffect;
		});
		assertEquals(1, effect[0]);
		Play.place(324, 111);
		int health = p.health;
		Game.waitFor(() -> p.health == health - 2, 8000);
		assertEquals(0, strike.vars[0]);
	}

	@Test
	public void theWatcherSeesOnlyAMovingPlayerOnItsLineAndFires() {
		Player2 p = Play.mission(2);
		Actor watcher = Play.actor(17);
		Play.place(156, 239);
		// Still, the player is not seen while the line sweeps over them and rests at their feet
		Game.waitFor(() -> watcher.vars[4] == 1, 5000);
		Game.frames(5);
		assertEquals(31, watcher.state);
		assertEquals(0, p.alarmTimer);
		assertTrue(watcher.vars[7] < watcher.vars[8]);
		// Moving along the line, they are
		Play.holdUntil(Game.RIGHT, () -> watcher.state == 35, 3000);
		assertEquals(155, p.alarmTimer, 5);
		Game.waitFor(() -> Play.count(6) > 0, 1000);
	}

	@Test
	public void theSpawnerSendsAnotherGuardAtTheNextAlarmAndTheMineThrowsAWeakPlayer() {
		Player2 p = Play.mission(4);
		Actor spawner = Play.actor(10);
		Play.place(284, 111);
		Game.waitFor(() -> guard(1) != null, 5000);
		Actor first = guard(1);
		Play.holdUntil(Game.FIRE, () -> first.health < 0, 3000);
		Play.between(() -> p.alarmTimer = 30);
		Game.waitFor(() -> spawner.state == 31, 1000);
		Play.between(() -> game().handleTrigger(400));
		Game.waitFor(() -> guard(1) != null && guard(1) != first, 3000);

		Play.place(172, 111);
		Play.between(() -> p.health = 2);
		Play.holdUntil(Game.RIGHT, () -> p.frame == 37, 3000);
		assertEquals(16, p.state);
		Game.waitFor(() -> GameCanvas.gameState == 11, 3000);
	}
}
