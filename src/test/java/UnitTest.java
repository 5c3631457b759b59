import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Units built from their data: ticking, drawing, status, palettes and quest badges. */
class UnitTest
{
    static GameScreen screen;

    @BeforeAll
    static void device() throws Exception
    {
        screen = Device.play();
    }

    @BeforeEach
    void newGame()
    {
        screen.newGame();
    }

    @Test
    void aUnitFromItsDataTicksAndDraws()
    {
        Actor slime = new Actor(2, 9, 1);
        assertEquals(1, slime.level);
        assertTrue(slime.hp >= 228 * 90 / 100 && slime.hp <= 228);
        assertEquals(31, slime.sequences.length);
        assertNotNull(slime.frames[0]);
        slime.posX = 40;
        slime.posY = 40;
        slime.facing = 4;
        slime.update();
        assertEquals(slime.pieces[0], slime.curPiece);
        slime.showHealthBar();
        Image image = Image.createImage(100, 100);
        slime.paint(image.getGraphics(), 0, 0);
        assertEquals(0x808080, Device.pixel(image, 48, 60));
        assertEquals(1453311, Device.pixel(image, slime.posX + 3, slime.posY + 11));
    }
}
