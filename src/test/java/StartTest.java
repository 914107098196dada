import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashTextAndTitleLeadToTheMainMenu() {
		boolean splash = false, text = false, title = false;
		GameCanvas game = Game.launch();
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.gameState != 4 && System.currentTimeMillis() < end) {
			if (GameCanvas.gameState == 1) {
				splash |= game.splashImage != null;
				text |= game.stateTimer == -2;
				title |= game.titleImage != null && game.stateTimer > 0;
			}
			Game.sleep(5);
		}
		assertTrue("splash", splash);
		assertTrue("text", text);
		assertTrue("title rising", title);
		assertTrue("main menu", GameCanvas.gameState == 4);
	}
}
