import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void midletCreatesItsScreenAndStartsTheFrameThread() throws Exception {
        Emu emu = Emu.boot();
        assertEquals("GameScreen", emu.screen.getClass().getName());
        assertTrue(((Thread) emu.get("gameThread")).isAlive());
    }
}
