package unnamed;

import static unnamed.GameHarness.*;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class ZzScratchTest {
    @AfterClass
    public static void stopGame() { GameHarness.stop(); }

    @Test
    public void explore() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.goToTitleMenu();
        long t0 = System.currentTimeMillis();
        press(SELECT);
        int presses = 0;
        while (System.currentTimeMillis() - t0 < 60000) {
            if (GameCanvas.state == 10 && DialogBox.stage == 5 && game.map != null && !boolField("menuActive")) break;
            if (GameCanvas.state == 7) { press(SELECT); presses++; System.out.println("PRESS " + presses + " t=" + (System.currentTimeMillis()-t0) + " anim=" + intField("animFrame") + " speaker=" + game.speakerName); }
            Thread.sleep(50);
        }
        System.out.println("DONE t=" + (System.currentTimeMillis()-t0) + " presses=" + presses + " state=" + GameCanvas.state + " px=" + GameCanvas.player.x + "," + GameCanvas.player.y);
        Thread.sleep(500);
    }
}
