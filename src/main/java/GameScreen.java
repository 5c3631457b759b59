/*
 * Runs the game on its own thread: run calls tick, repaints and waits for the paint, then sleeps
 * so each pass lasts about 60 ms. Key events only set the held-direction flags in GameUtil and
 * store one pendingKey; tick takes that key once and routes it to the open menu or to play. While
 * gameState is 11, tick then walks the player, steers enemies, and updates units, projectiles,
 * effects and popups. paint reads the same shared GameUtil state and layers map, effects, units,
 * numbers and the HUD, with any menu on top.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: the screen values, the loop (input, enemies, units, effects) and its paint,
 * and the selection callback of every menu.
 */
public final class GameScreen extends Canvas implements Runnable
{
    static int screenWidth;
    static int screenHeight;
    static Font font;
    static int fontHeight;
    static int margin = 8;
    static Random random = new Random();
    static String platformTag = "";

    /** GameUtil.gameState values besides 11, play. */
    static final int MAIN_MENU = 0;
    /**
     * paint still draws the world in this state, so the pause menu appears over the stopped game;
     * tick runs play only in state 11.
     */
    static final int PAUSED = 12;

    /**
     * The menu that takes keys and is painted on top; null during play, and only then do keys
     * reach the player.
     */
    ItemGridMenu menu;
    private ItemGridMenu mainMenu;
    private ItemGridMenu pauseMenu;
    private ItemGridMenu helpMenu;
    /**
     * Where the soft keys lead back from help: mainMenu or pauseMenu, set just before help opens.
     */
    private ItemGridMenu helpParent;
    Actor player;
    /**
     * volatile because destroyApp clears it from the MIDlet's thread; the loop ends at its next
     * check.
     */
    volatile boolean running;
    /**
     * Holds one key code between ticks, 0 for none; a later press before the tick replaces an
     * earlier one.
     */
    private volatile int pendingKey;

    GameScreen()
    {
        // Set before the sizes are read, so screenWidth and screenHeight are those of the
        // full-screen canvas.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
    }

    private ItemGridMenu textMenu(String[] labels)
    {
        ItemGridMenu list = new ItemGridMenu(null, labels, 0, 0, labels.length, 1, 0);
        list.centerVertically();
        return list;
    }

    private void open(ItemGridMenu next)
    {
        menu = next;
        menu.reset();
        menu.activate();
    }

    void openMainMenu()
    {
        GameUtil.gameState = MAIN_MENU;
        // The three menus are built on the first call only and reused, which keeps the identity
        // checks in onItemSelected valid.
        if (mainMenu == null)
        {
            mainMenu = textMenu(UiStrings.mainMenuOptions);
            pauseMenu = textMenu(UiStrings.pauseMenuOptions);
            helpMenu = textMenu(UiStrings.helpMenuOptions);
        }
        open(mainMenu);
    }

    /** Builds the map's units: spawn 0 is the player, the others take their spawn index as teamId. */
    void newGame()
    {
        GameUtil.actors.removeAllElements();
        GameUtil.projectiles.removeAllElements();
        GameUtil.effects.removeAllElements();
        GameUtil.popups.removeAllElements();
        GameUtil.removedActors.removeAllElements();
        // The player is built apart from the spawn loop because it needs control 1, fifteen skill
        // slots and its frame images; spawn 0 only places it.
        player = new Actor(0, 0, 0);
        player.control = 1;
        player.skillList = new byte[15];
        player.loadData(player.cropFile, null);
        player.frames = new Image[player.frameCount];
        player.reloadImages(new String[player.frameCount]);
        GameUtil.players = new Actor[] {player};
        GameUtil.playerIndex = 0;
        for (int i = 0; i < GameUtil.spawnList.length; ++i)
        {
            int[] spawn = GameUtil.spawnList[i];
            // Spawn 0 reuses the player object; other spawns pass their index as both trailing
            // constructor arguments.
            Actor unit = (i == 0) ? player : new Actor(spawn[0], i, i);
            unit.posX = spawn[1] * GameUtil.tileWidth;
            unit.posY = spawn[2] * GameUtil.tileHeight;
            GameUtil.actors.addElement(unit);
        }
        // Centres the camera on the player, clamped so the map never leaves a gap. With screen 240
        // and a map of 640 px: player at 100 gives 120-100=20, capped to 0; player at 600 gives
        // -480, raised to 240-640=-400.
        GameUtil.cameraX = Math.max(screenWidth - GameUtil.mapCols * GameUtil.tileWidth, Math.min(0, screenWidth / 2 - player.posX));
        GameUtil.cameraY = Math.max(screenHeight - GameUtil.mapRows * GameUtil.tileHeight, Math.min(0, screenHeight / 2 - player.posY));
        // localX and localY are the player's screen position, which atEdge compares with the
        // screen centre.
        player.localX = player.posX + GameUtil.cameraX;
        player.localY = player.posY + GameUtil.cameraY;
        // Dropping the menu hands keys to play.
        menu = null;
        GameUtil.gameState = 11;
    }

    public void onItemSelected(ItemGridMenu from, int action, int index)
    {
        if (from == mainMenu)
        {
            switch (index)
            {
            case 0:
                newGame();
                break;
            case 2:
                helpParent = mainMenu;
                open(helpMenu);
                break;
            case 4:
                GameApp.instance.exitGame();
                break;
            default:
                break;
            }
        }
        else if (from == pauseMenu)
        {
            switch (index)
            {
            // Resume: with no menu and state 11, tick runs play again.
            case 0:
                menu = null;
                GameUtil.gameState = 11;
                break;
            case 1:
                // A failed save is only printed; the pause menu stays open.
                try
                {
                    GameApp.instance.saveState();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case 2:
                helpParent = pauseMenu;
                open(helpMenu);
                break;
            // The world lists stay filled until the next newGame clears them.
            case 4:
                openMainMenu();
                break;
            default:
                break;
            }
        }
    }

    /** Turns a key code into the codes ItemGridMenu and Actor read: 1 up, 2 down, 3 left, 4 right, 5 fire. */
    private int code(int keyCode)
    {
        // soft keys and the digits 0, 1, 3, 5, 7, 9 keep their codes; 2, 4, 6, 8 go by game action
        if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM0 || (keyCode > KEY_NUM0 && keyCode <= KEY_NUM9 && keyCode % 2 != 0))
        {
            return keyCode;
        }
        // Arrow keys and other keys with a game action are mapped here; keys without one keep
        // their raw code.
        switch (getGameAction(keyCode))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        default:
            return keyCode;
        }
    }

    /**
     * Only codes 1 to 4 become held flags, read every tick for walking; fire and digits act once
     * through pendingKey.
     */
    private void hold(int code, boolean down)
    {
        switch (code)
        {
        case 1:
            GameUtil.keyUp = down;
            break;
        case 2:
            GameUtil.keyDown = down;
            break;
        case 3:
            GameUtil.keyLeft = down;
            break;
        case 4:
            GameUtil.keyRight = down;
            break;
        default:
            break;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int key = code(keyCode);
        hold(key, true);
        pendingKey = key;
    }

    protected void keyReleased(int keyCode)
    {
        hold(code(keyCode), false);
    }

    /** A key taken from the loop: the open menu gets it, else play does. */
    void handleKey(int key)
    {
        if (menu != null)
        {
            // In help, either soft key returns to the menu help was opened from instead of
            // reaching the help menu.
            if ((key == -6 || key == -7) && menu == helpMenu)
            {
                open(helpParent);
            }
            else
            {
                menu.handleKey(key);
            }
            return;
        }
        if (GameUtil.gameState != 11)
        {
            return;
        }
        // Only states 0 and 1 let the player start an attack or a skill; any other state ignores
        // fire and digits.
        boolean free = player.state == 0 || player.state == 1;
        if (key == -6 || key == -7)
        {
            GameUtil.gameState = PAUSED;
            open(pauseMenu);
        }
        else if (GameUtil.isFireKey(key) && free)
        {
            player.savedAction = player.action;
            player.action = 0;
            player.frame = 0;
            player.state = 2;
        }
        else if (key >= KEY_NUM0 && key <= KEY_NUM9 && free)
        {
            // KEY_NUM0 is 48, so the 3 key gives skill 3. The 5 key is caught as fire above and
            // never gets here; a skill starts only when skillList has that slot and its cooldown
            // is 0.
            int skill = key - KEY_NUM0;
            if (skill < player.skillList.length && Actor.actionCooldowns[skill] == 0)
            {
                player.savedAction = player.action;
                player.action = (byte) skill;
                player.queuedAction = (byte) skill;
                player.frame = 0;
                player.state = 7;
            }
        }
    }

    /** One game tick. */
    void tick()
    {
        // Taking the key and zeroing it makes each press act on one tick only.
        int key = pendingKey;
        pendingKey = 0;
        if (key != 0)
        {
            handleKey(key);
        }
        if (GameUtil.gameState == 11)
        {
            // One direction at a time, by priority up, down, left, right: holding up and left
            // walks up.
            int direction = GameUtil.keyUp ? 1 : GameUtil.keyDown ? 2 : GameUtil.keyLeft ? 3 : GameUtil.keyRight ? 4 : 0;
            if (direction != 0 && (player.state == 0 || player.state == 1))
            {
                player.setFacing(direction);
                // canMove is called after setFacing, so the foot is tested one step ahead in the
                // new direction.
                if (GameApp.instance.canMove(player))
                {
                    GameApp.instance.scrollPlayer(player.getDirection());
                }
            }
            // The copy gives the loops a fixed list even if actors changes while units update.
            Actor[] units = new Actor[GameUtil.actors.size()];
            GameUtil.actors.copyInto(units);
            for (int i = 0; i < units.length; ++i)
            {
                Actor unit = units[i];
                // Only living units of kind 1, 10 or 11 in state 0 or 1 chase the player; once
                // within attackRange they restart at frame 0 in state 2.
                if (unit != player && unit.hp > 0 && (unit.state == 0 || unit.state == 1) && (unit.kind == 1 || unit.kind == 10 || unit.kind == 11))
                {
                    unit.moveToward(player.posX, player.posY, unit.attackRange);
                    if (unit.touches(player, unit.attackRange))
                    {
                        unit.savedAction = unit.action;
                        unit.frame = 0;
                        unit.state = 2;
                    }
                }
            }
            // Stops as soon as gameState leaves 11, so units after one whose update ends play are
            // not updated this tick.
            for (int i = 0; i < units.length && GameUtil.gameState == 11; ++i)
            {
                units[i].update();
            }
            // Walking backward lets removeElementAt drop finished items without skipping the next
            // one.
            for (int i = GameUtil.projectiles.size() - 1; i >= 0; --i)
            {
                GameCanvas shot = (GameCanvas) GameUtil.projectiles.elementAt(i);
                shot.updateEffects();
                if (shot.finished)
                {
                    GameUtil.projectiles.removeElementAt(i);
                }
            }
            for (int i = GameUtil.effects.size() - 1; i >= 0; --i)
            {
                Effect effect = (Effect) GameUtil.effects.elementAt(i);
                effect.x += effect.dx;
                effect.y += effect.dy;
                if (--effect.life <= 0)
                {
                    effect.sprite.release();
                    GameUtil.effects.removeElementAt(i);
                }
            }
            for (int i = GameUtil.popups.size() - 1; i >= 0; --i)
            {
                int[] popup = (int[]) GameUtil.popups.elementAt(i);
                // Index 1 is y and index 3 the life left, so a popup rises one pixel per tick for
                // its 15 ticks.
                --popup[1];
                if (--popup[3] <= 0)
                {
                    GameUtil.popups.removeElementAt(i);
                }
            }
            // Units queued for removal are released here, after all updates of the tick.
            for (int i = 0; i < GameUtil.removedActors.size(); ++i)
            {
                ((Actor) GameUtil.removedActors.elementAt(i)).release();
            }
            GameUtil.removedActors.removeAllElements();
            if (GameUtil.shakeTime > 0)
            {
                --GameUtil.shakeTime;
            }
        }
        // Counts in every state, so the pointer bobbing on tick % 4 keeps moving in menus.
        ++GameUtil.tick;
    }

    public void run()
    {
        while (running)
        {
            long start = GameCanvas.getTime();
            tick();
            repaint();
            serviceRepaints();
            long spent = GameCanvas.getTime() - start;
            try
            {
                // Aims at 60 ms a pass: a 45 ms pass sleeps 15, while a 58 ms pass still sleeps
                // the minimum 10.
                Thread.sleep(Math.max(10, 60 - spent));
            }
            catch (InterruptedException e)
            {
            }
            // frameTime covers the whole pass, sleep included.
            GameUtil.frameTime = (int) (GameCanvas.getTime() - start);
        }
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GameUtil.gameState == 11 || GameUtil.gameState == PAUSED)
        {
            // Shake moves only the horizontal camera, by a fresh random offset within plus or
            // minus shakePower each paint while shakeTime lasts.
            int cx = GameUtil.cameraX + ((GameUtil.shakeTime > 0) ? GameUtil.random(-GameUtil.shakePower, GameUtil.shakePower) : 0);
            int cy = GameUtil.cameraY;
            for (int row = 0; row < GameUtil.mapRows; ++row)
            {
                for (int col = 0; col < GameUtil.mapCols; ++col)
                {
                    // Blocked tiles are grey, free ones green.
                    g.setColor((GameUtil.mapTiles[row * GameUtil.mapCols + col] != 0) ? 0x505050 : 0x2E6B30);
                    g.fillRect(col * GameUtil.tileWidth + cx, row * GameUtil.tileHeight + cy, GameUtil.tileWidth, GameUtil.tileHeight);
                }
            }
            // Projectile effects of layer 0 go below the units and those of layer 1 above them.
            paintEffects(g, cx, cy, 0);
            for (int i = 0; i < GameUtil.actors.size(); ++i)
            {
                Actor unit = (Actor) GameUtil.actors.elementAt(i);
                unit.paint(g, cx, cy);
                unit.drawSpeech(g);
            }
            paintEffects(g, cx, cy, 1);
            for (int i = 0; i < GameUtil.effects.size(); ++i)
            {
                Effect effect = (Effect) GameUtil.effects.elementAt(i);
                // Effect sprites advance their animation here, once per paint, not in tick.
                effect.sprite.update();
                effect.sprite.paint(g, effect.x + cx, effect.y + cy);
            }
            for (int i = 0; i < GameUtil.popups.size(); ++i)
            {
                int[] popup = (int[]) GameUtil.popups.elementAt(i);
                GameUtil.drawNumber(g, GameUtil.numberFont, "" + popup[2], popup[0] + cx, popup[1] + cy, 0);
            }
            // The hit marker shows for one paint only: it is cleared as it is drawn.
            if (GameApp.instance.hitMarkerShown)
            {
                GameApp.instance.hitMarkerShown = false;
                g.setColor(0xFFFF00);
                g.drawArc(GameApp.instance.hitMarkerX + cx - 4, GameApp.instance.hitMarkerY + cy - 4, 24, 24, 0, 360);
            }
            GameUtil.drawOutlinedText(g, "HP " + player.hp + "/" + player.maxHp + "  EXP " + player.expReward, 2, 2, 0, 0xFFFFFF);
        }
        // The menu is drawn last so it covers the world in both play and pause.
        if (menu != null)
        {
            menu.paint(g);
        }
    }

    private void paintEffects(Graphics g, int cx, int cy, int layer)
    {
        for (int i = 0; i < GameUtil.projectiles.size(); ++i)
        {
            ((GameCanvas) GameUtil.projectiles.elementAt(i)).paintEffects(g, cx, cy, layer);
        }
    }
}
