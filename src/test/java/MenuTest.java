import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Icon grid menus: counts, grade frames, cursor styles and edges. */
class MenuTest
{
    static Image[] icons = new Image[4];

    @BeforeAll
    static void device() throws Exception
    {
        Device.play();
        for (int i = 0; i < icons.length; ++i)
        {
            icons[i] = filled(10, 0x00FF00);
        }
    }

    static Image filled(int size, int color)
    {
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        return image;
    }

    @Test
    void iconGridsDrawCountsGradesAndCursors()
    {
        ItemGridMenu grid = new ItemGridMenu(icons, 0, 0, 2, 2, true);
        grid.autoLayout = false;
        grid.itemCounts = new int[] {1, 5, 0, 2};
        grid.tooltips = new String[] {"\u0001", null, null, "\u0009"};
        grid.cursorStyle = 2;
        grid.overlayIcons = new Image[] {filled(4, 0xFF0000)};
        grid.reset();
        grid.activate();
        Image image = filled(220, 0);
        grid.paint(image.getGraphics());
        int iconX = 5 + (35 - 10 - 1) / 2 + 2;
        int iconY = 5 + (grid.cellHeight - 10 - 1) / 2 + 3;
        assertEquals(0x00FF00, Device.pixel(image, iconX + 5, iconY + 5));
        assertTrue(Device.shows(image, 0, 0, 35, grid.cellHeight + 8, 0xA040C0));
        assertFalse(Device.shows(image, 45, 0, 30, 18, 0xA040C0));
        assertFalse(Device.shows(image, iconX, iconY - 3, 4, 3, 0xFFFFFF));
        assertTrue(Device.shows(image, 35 + iconX, iconY - 3, 4, 3, 0xFFFFFF));
        assertTrue(Device.shows(image, 0, 0, 35, grid.cellHeight + 8, 0xFF0000));

        grid.cursorStyle = 0;
        image = filled(220, 0);
        grid.paint(image.getGraphics());
        assertFalse(Device.shows(image, 0, 0, 176, 220, 0xFF0000));
    }

    @Test
    void gridsWrapOrReportTheEdgeTheCursorLeavesBy()
    {
        ItemGridMenu grid = new ItemGridMenu(icons, 0, 0, 2, 2, false);
        grid.wrapAround = true;
        grid.reset();
        grid.activate();
        assertEquals(1, grid.handleKey(1));
        assertEquals(4, grid.handleKey(4) + grid.handleKey(4));
        assertEquals(0, grid.handleKey(2));
        assertEquals(2, grid.handleKey(2));
        assertEquals(3, grid.handleKey(3) + grid.handleKey(3));

        ItemGridMenu tall = new ItemGridMenu(icons, 0, 0, 3, 2, false);
        tall.reset();
        tall.activate();
        assertEquals(0, tall.handleKey(1));
        assertEquals(3, tall.selectedIndex);
        assertEquals(0, tall.handleKey(3) + tall.handleKey(3) + tall.handleKey(3) + tall.handleKey(3));
        assertEquals(3, tall.selectedIndex);
        tall.paint(filled(220, 0).getGraphics());

        ItemGridMenu centred = new ItemGridMenu(null, new String[] {"a", "b", "c"}, 0, 0, 3, 2, 0);
        centred.textAlign = 1;
        centred.handleKey(2);
        centred.handleKey(4);
        assertEquals(3, centred.selectedIndex);
        centred.paint(filled(220, 0).getGraphics());

        ItemGridMenu fixed = new ItemGridMenu(icons, 0, 0, 1, 4, false, true, true);
        assertEquals(48, fixed.originX);
        assertEquals(23, fixed.originY);
        assertEquals(3, fixed.visibleRows);
        ItemGridMenu row = new ItemGridMenu(icons, 0, 0, 3, 4);
        assertEquals(1, row.visibleRows);
    }
}
