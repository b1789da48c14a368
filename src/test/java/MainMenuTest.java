/*
 * Boots the MIDlet, answers the first-start dialog with the left soft key, and checks that sound
 * is set to level 2 and that the main menu lists its ten rows in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void startsThroughTheSoundDialogToTheMainMenu() throws Exception {
        MidletHarness.start();
        MidletHarness.waitForScreen(21);
        MidletHarness.key(MidletHarness.SOFT_LEFT);   // yes, sound on
        MidletHarness.waitForScreen(1);
        assertEquals(2, GameCanvas.soundLevel);
        // The expected texts are lower-cased like text(); the ninth row is the device brand.
        String[] expected = {MidletHarness.text(17), MidletHarness.text(15), MidletHarness.text(16), MidletHarness.text(19),
            MidletHarness.text(20), MidletHarness.text(38), MidletHarness.text(39), MidletHarness.text(45),
            Device.brandName.toLowerCase(), MidletHarness.text(48)};
        assertArrayEquals(expected, MidletHarness.menuRows());
    }
}
