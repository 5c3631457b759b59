import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It makes the game screen and the protection splash; when the splash ends, the game
 * screen shows the main menu. It also holds the map rules the units call.
 */
public final class GameApp extends MIDlet
{
    static GameApp instance;
    static GameScreen listener;
    /**
     * paint clears this once it has drawn the marker, so each hit shows for one frame.
     */
    boolean hitMarkerShown;
    int hitMarkerX;
    int hitMarkerY;

    public GameApp()
    {
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again after every pause. This guard keeps the screen and its canvas from
        // being made twice.
        if (listener != null)
        {
            return;
        }
        listener = new GameScreen();
        new GameCanvas(this, 2048, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0, 0, 255, 255).startThread();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        listener.running = false;
    }

    void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Writes the player's level, hp, experience and position to the record store "save". */
    void saveState() throws Exception
    {
        if (GameUtil.players == null)
        {
            return;
        }
        Actor player = GameUtil.players[GameUtil.playerIndex];
        // The record holds five ints, 20 bytes, in this order: level, hp, expReward, posX, posY. A
        // loader must read them in the same order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(player.level);
        out.writeInt(player.hp);
        out.writeInt(player.expReward);
        out.writeInt(player.posX);
        out.writeInt(player.posY);
        byte[] record = bytes.toByteArray();
        // true creates the store on the first save. The first record added gets id 1, which later
        // saves overwrite.
        RecordStore store = RecordStore.openRecordStore("save", true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(record, 0, record.length);
        }
        else
        {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
    }

    /** Closes the splash or any open menu and shows the game screen with the main menu. */
    void closeAll() throws Exception
    {
        // The tables load only on the first call; later returns to the menu reuse them.
        if (GameUtil.levelTable == null)
        {
            GameUtil.loadData();
        }
        listener.openMainMenu();
        Display.getDisplay(this).setCurrent(listener);
        // running is set before the thread starts, so run's loop doesn't end at once. destroyApp
        // clears it to stop the loop.
        if (!listener.running)
        {
            listener.running = true;
            new Thread(listener).start();
        }
    }

    /** Whether the unit's foot, moved stepSize the way it faces, stays on a free tile of the map. */
    boolean canMove(Actor unit)
    {
        // The foot point is the centre of the body box's bottom row. A box at x 4 with width 16
        // and height 24, at posX 100 and posY 50, gives (112, 73).
        int x = unit.posX + unit.box.x + unit.box.width / 2;
        int y = unit.posY + unit.box.y + unit.box.height - 1;
        switch (unit.facing)
        {
        case 1:
            y -= unit.stepSize;
            break;
        case 2:
            y += unit.stepSize;
            break;
        case 3:
            x -= unit.stepSize;
            break;
        case 4:
            x += unit.stepSize;
            break;
        default:
            break;
        }
        // Division truncates toward zero, so -5 / 16 is 0. The x >= 0 and y >= 0 tests keep such
        // points from counting as column or row 0.
        int col = x / GameUtil.tileWidth;
        int row = y / GameUtil.tileHeight;
        return x >= 0 && y >= 0 && col < GameUtil.mapCols && row < GameUtil.mapRows && GameUtil.mapTiles[row * GameUtil.mapCols + col] == 0;
    }

    /**
     * Moves the player one step, the camera first, in moveInDirection's codes (1 down, 2 up, 3
     * right, 4 left).
     */
    void scrollPlayer(int direction)
    {
        Actor player = GameUtil.players[GameUtil.playerIndex];
        // Swaps 1 with 2 and 3 with 4; index 0 maps to 0.
        player.moveDir = new byte[] {0, 2, 1, 4, 3}[direction];
        player.pushBack(player.stepSize);
    }

    /** Takes the unit of this teamId off the map. */
    void removeActor(int teamId, int unused1, int unused2)
    {
        // Only the first unit with this teamId is removed.
        for (int i = 0; i < GameUtil.actors.size(); ++i)
        {
            if (((Actor) GameUtil.actors.elementAt(i)).teamId == teamId)
            {
                GameUtil.actors.removeElementAt(i);
                return;
            }
        }
    }

    /** Starts the unit's death: state 30 plays out, then the unit removes itself. */
    void killActor(Actor unit, int teamId)
    {
        // Frame 0 starts the death sequence from its first frame.
        unit.hp = 0;
        unit.frame = 0;
        unit.state = 30;
    }

    /** Puts a unit of the resource on the map at a tile. */
    void spawnObject(int resourceId, int teamId, int tileX, int tileY, int unused1, int unused2, int unused3)
    {
        Actor unit = new Actor(resourceId, teamId, -1);
        unit.posX = tileX * GameUtil.tileWidth;
        unit.posY = tileY * GameUtil.tileHeight;
        GameUtil.actors.addElement(unit);
    }

    /** The boss's death ends the run. */
    void onBossKilled()
    {
        GameUtil.gameOver();
    }

    /** Fills the unit's posList with free tiles within three tiles of it, one tile each. */
    void findSpawnPoints(Actor unit)
    {
        int col = unit.posX / GameUtil.tileWidth;
        int row = unit.posY / GameUtil.tileHeight;
        int found = 0;
        // Scans a 7 by 7 square row by row from its top-left, skipping the unit's own tile. It
        // stops once posList is full; entries past the last found keep their old values.
        for (int dy = -3; dy <= 3 && found < unit.posList.length; ++dy)
        {
            for (int dx = -3; dx <= 3 && found < unit.posList.length; ++dx)
            {
                int x = col + dx;
                int y = row + dy;
                if ((dx != 0 || dy != 0) && x >= 0 && y >= 0 && x < GameUtil.mapCols && y < GameUtil.mapRows && GameUtil.mapTiles[y * GameUtil.mapCols + x] == 0)
                {
                    unit.posList[found].x = x;
                    unit.posList[found].y = y;
                    ++found;
                }
            }
        }
    }
}
