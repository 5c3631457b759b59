/*
 * Runs the game's start, menus, play, saving and quitting on one device and one screen that all
 * tests share. The device method starts the emulator and installs a running GameScreen as
 * GameApp.listener. Each test calls app.closeAll to get back to the main menu and steers the
 * screen only through handleKey and tick. It reads results from GameUtil statics, the screen's
 * menu and the in-memory record store. The assertions show key 1 moving the cursor up, 2 moving it
 * down, 5 selecting, -6 opening the pause menu and -7 backing out of a submenu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start, the menus, play, saving and leaving, as the game screen's loop runs them. */
class GameTest
{
    /**
     * Replaced whenever a test makes a new MIDlet, so later closeAll calls act on the newest one.
     */
    static GameApp app;
    static GameScreen screen;

    @BeforeAll
    static void device() throws Exception
    {
        app = Device.start();
        // Set before any test so that the screen closeAll puts on display is this one, which the
        // first test checks with assertSame.
        screen = GameApp.listener = new GameScreen();
        // the test drives the loop with tick()
        screen.running = true;
    }

    @Test
    void withoutItsResourceTheSplashEndsTheMidletAndItsEndOpensTheMainMenu() throws Exception
    {
        // destroyed is shared by every test, so exits are counted relative to its current size.
        int ended = Device.destroyed.size();
        GameApp refused = Device.midlet();
        // Building the splash canvas on a fresh MIDlet must both throw NullPointerException and
        // record exactly one notifyDestroyed call.
        assertThrows(NullPointerException.class, () -> new GameCanvas(refused, 2048, 176, 220, 0, 0, 0, 255, 255));
        assertEquals(ended + 1, Device.destroyed.size());
        // behind the protection, the end of the splash loop: shutdownGame's saveState and closeAll
        app = Device.midlet();
        app.saveState();
        app.closeAll();
        // The screen may not be current at once, so the test polls up to 50 times at 20 ms, about
        // one second, before asserting.
        for (int i = 0; i < 50 && Display.getDisplay(app).getCurrent() != screen; ++i)
        {
            Thread.sleep(20);
        }
        assertSame(screen, Display.getDisplay(app).getCurrent());
        assertSame(UiStrings.mainMenuOptions, screen.menu.labels);
        assertTrue(screen.menu.isActive());
        assertEquals(GameScreen.MAIN_MENU, GameUtil.gameState);
    }

    @Test
    void theMainMenuMovesAndSelects() throws Exception
    {
        app.closeAll();
        ItemGridMenu main = screen.menu;
        // Down then select on the second entry leaves the same main menu object in place. A second
        // down and select reach the third entry, which opens the help menu, and selecting inside
        // help keeps it open.
        screen.handleKey(2);
        screen.handleKey(5);
        assertSame(main, screen.menu);
        screen.handleKey(2);
        screen.handleKey(5);
        assertSame(UiStrings.helpMenuOptions, screen.menu.labels);
        screen.handleKey(5);
        assertSame(UiStrings.helpMenuOptions, screen.menu.labels);
        screen.handleKey(-7);
        assertSame(main, screen.menu);
        // An index past the end is brought back on select to mainMenuOptions.length, one beyond
        // the last label, without stopping the screen.
        main.selectedIndex = UiStrings.mainMenuOptions.length + 1;
        screen.handleKey(5);
        assertTrue(screen.running);
        assertEquals(UiStrings.mainMenuOptions.length, main.selectedIndex);
        main.selectedIndex = 0;
        // From 0, up wraps to 4 and down wraps back to 0. Selecting entry 0 starts a game, which
        // drops the menu and sets state 11.
        screen.handleKey(1);
        assertEquals(4, main.selectedIndex);
        screen.handleKey(2);
        assertEquals(0, main.selectedIndex);
        screen.handleKey(5);
        assertNull(screen.menu);
        assertEquals(11, GameUtil.gameState);
    }

    @Test
    void playFromANewGameThroughHitsAndAKillToGameOver() throws Exception
    {
        app.closeAll();
        screen.handleKey(5);
        Actor player = screen.player;
        int x = player.posX;
        GameUtil.keyRight = true;
        // Twelve ticks with keyRight held move the player 24 pixels, two per tick. The camera
        // follows, so localX stays posX plus the camera offset, which is negative here.
        for (int i = 0; i < 12; ++i)
        {
            screen.tick();
        }
        GameUtil.keyRight = false;
        assertEquals(x + 24, player.posX);
        assertTrue(GameUtil.cameraX < 0);
        assertEquals(player.posX + GameUtil.cameraX, player.localX);

        // Actor 1 is the enemy. Placing it 20 pixels to the right of a player facing 4 lets the
        // attack started by select land within ten ticks.
        Actor slime = (Actor) GameUtil.actors.elementAt(1);
        slime.posX = player.posX + 20;
        slime.posY = player.posY;
        player.facing = 4;
        int hp = slime.hp;
        screen.handleKey(5);
        for (int i = 0; i < 10 && slime.hp == hp; ++i)
        {
            screen.tick();
        }
        assertTrue(slime.hp < hp);
        assertFalse(GameUtil.popups.isEmpty());

        // With hp at 1 the next hit kills. The loop refills the player and re-places the slime
        // whenever the player is idle and the slime is not in state 30. Once the slime is gone
        // from actors, its pieces are released and the player's expReward has grown by at least
        // the slime's.
        slime.hp = 1;
        for (int i = 0; i < 100 && GameUtil.actors.contains(slime); ++i)
        {
            player.hp = player.maxHp;
            if (player.state == 0 && slime.state != 30)
            {
                slime.posX = player.posX + 20;
                slime.posY = player.posY;
                screen.handleKey(5);
            }
            screen.tick();
        }
        assertFalse(GameUtil.actors.contains(slime));
        assertNull(slime.pieces);
        assertTrue(player.expReward >= slime.expReward);

        // The next enemy, put 40 pixels to the left, must move toward the player and hurt it
        // within 300 ticks.
        Actor other = (Actor) GameUtil.actors.elementAt(1);
        other.posX = player.posX - 40;
        other.posY = player.posY;
        for (int i = 0; i < 300 && player.hp == player.maxHp; ++i)
        {
            screen.tick();
        }
        assertTrue(other.posX > player.posX - 40);
        assertTrue(player.hp < player.maxHp);

        // With 1 hp left the player dies, and up to 1500 ticks let the death play out until the
        // main menu returns.
        player.hp = 1;
        for (int i = 0; i < 1500 && GameUtil.gameState == 11; ++i)
        {
            screen.tick();
        }
        assertEquals(GameScreen.MAIN_MENU, GameUtil.gameState);
        assertSame(UiStrings.mainMenuOptions, screen.menu.labels);
    }

    @Test
    void thePauseMenuSavesTheProgress() throws Exception
    {
        app.closeAll();
        screen.handleKey(5);
        Actor player = screen.player;
        // A distinctive expReward makes the third int of the saved record easy to check.
        player.expReward = 42;
        screen.handleKey(-6);
        assertEquals(GameScreen.PAUSED, GameUtil.gameState);
        assertSame(UiStrings.pauseMenuOptions, screen.menu.labels);
        screen.handleKey(2);
        screen.handleKey(5);
        // The save is record 1 of the store named save, holding five ints in order: level, hp,
        // expReward, posX, posY.
        RecordStore store = RecordStore.openRecordStore("save", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(player.level, in.readInt());
        assertEquals(player.hp, in.readInt());
        assertEquals(42, in.readInt());
        assertEquals(player.posX, in.readInt());
        assertEquals(player.posY, in.readInt());
        // Up from the save entry gives the first entry, which resumes play. In the reopened pause
        // menu, up then select leads back to the main menu.
        screen.handleKey(1);
        screen.handleKey(5);
        assertEquals(11, GameUtil.gameState);
        assertNull(screen.menu);
        screen.handleKey(-6);
        screen.handleKey(1);
        screen.handleKey(5);
        assertEquals(GameScreen.MAIN_MENU, GameUtil.gameState);
    }

    @Test
    void quitLeavesTheGame() throws Exception
    {
        app.closeAll();
        int ended = Device.destroyed.size();
        // Up from the main menu's first entry wraps to the last one, which stops the loop and
        // calls notifyDestroyed once.
        screen.handleKey(1);
        screen.handleKey(5);
        assertFalse(screen.running);
        assertEquals(ended + 1, Device.destroyed.size());
        // running is restored and a new MIDlet is made, so the other tests still have a live
        // screen and app in whatever order they run.
        screen.running = true;
        app = Device.midlet();
    }
}
