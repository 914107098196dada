/*
 * Launches the game fresh and steps up to 400 frames until the main menu (state 4), recording
 * whether state 1 showed the splash image, the full text (stateTimer -2) and the rising title.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashTextAndTitleLeadToTheMainMenu() {
		boolean splash = false, text = false, title = false;
		GameCanvas game = Game.launch();
		for (int n = 0; GameCanvas.gameState != 4 && n < 400; n++) {
			if (GameCanvas.gameState == 1) {
				splash |= game.splashImage != null;
				text |= game.stateTimer == -2;
				title |= game.titleImage != null && game.stateTimer > 0;
			}
			Game.step();
		}
		assertTrue("splash", splash);
		assertTrue("text", text);
		assertTrue("title rising", title);
		assertTrue("main menu", GameCanvas.gameState == 4);
	}
}
