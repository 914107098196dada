import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HudTest {

	static int[] hud() {
		return Play.draw(g -> Play.game.drawHud(g, 0));
	}

	/** The pixels of the health bars, the end of the alarm bar and the middle stealth dot. */
	static int bar(int n) {
		return hud()[6 * 128 + 4 + 11 * n];
	}

	static int dot() {
		return hud()[6 * 128 + 98];
	}

	/** Counts the hint's white and red pixels in the band where it is drawn. */
	static int hint() {
		int[] rgb = Play.draw(g -> Play.game.drawWorld(g));
		int n = 0;
		for (int y = 100; y < 128; y++)
			for (int x = 4; x < 50; x++)
				if (rgb[y * 128 + x] == 0xFFFFFF || rgb[y * 128 + x] == 0xFF0000)
					n++;
		return n;
	}

	@Test
	public void barsDotsSlideAndHintFollowThePlay() {
		Player2 p = Play.mission(2);
		assertEquals(0x00FF00, bar(0));
		assertEquals(0x00FF00, bar(2));
		assertEquals("no dots in full light", 0, dot());

		// The stealth dots brighten in the shades
		Play.walkTo(35);
		assertEquals(1, p.visibility);
		assertEquals(191 << 8, dot());
		Play.walkTo(41);
		assertEquals(2, p.visibility);
		assertEquals(127 << 8, dot());

		// A shot wakes the idle guard: the alarm bar fills and counts down, and its shots cost health
		Play.walkTo(33);
		Play.holdUntil(Game.FIRE, () -> p.alarmTimer > 0, 2000);
		int[] rgb = hud();
		assertEquals(0xFF0000, rgb[6 * 128 + 42]);
		int alarm = p.alarmTimer;
		Game.waitFor(() -> p.health < 3, 10000);
		assertTrue(p.alarmTimer < alarm);
		assertEquals(0xFF8000, bar(1));
		assertFalse(0xFF8000 == bar(2));

		// Stopping on the ladder with the head at the top of the view slides the bar down; lower, it slides back
		Play.walkTo(58);
		Play.tap(Game.DOWN);
		Play.holdUntil(Game.DOWN, () -> Play.py(p) >= 146, 10000);
		Game.waitFor(() -> !GameCanvas.radarAtTop && Play.game.fadeCounter == 0, 2000);
		Play.holdUntil(Game.DOWN, () -> Play.py(p) >= 170, 10000);
		Game.waitFor(() -> GameCanvas.radarAtTop && Play.game.fadeCounter == 0, 2000);
		Play.holdUntil(Game.DOWN, () -> p.state == 0, 10000);

		// The hint shows beside the terminal only
		assertEquals(0, hint());
		Play.walkTo(54);
		assertTrue(hint() > 20);
	}
}
