import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game state that the units, effects and menus share, the data tables, the rules they rest on,
 * the resource loaders and the drawing helpers. Resources are opened through
 * GameCanvas.openResource, so nothing loads before the protection splash has ended.
 */
public final class GameUtil
{
    static Vector actors = new Vector();
    static Vector projectiles = new Vector();
    static Vector removedActors = new Vector();
    /** Animations from addEffect, and damage numbers from showDamage as {x, y, amount, life}. */
    static Vector effects = new Vector();
    static Vector popups = new Vector();
    static Actor[] players;
    static int playerIndex;
    static int playerClass = 5;
    static int cameraX;
    static int cameraY;
    static int tileWidth;
    static int tileHeight;
    static int mapRows;
    static int mapCols;
    /** One entry per tile, row by row; nonzero is blocked. */
    static int[] mapTiles;
    /** Per spawn: resource id, tile column, tile row. Spawn 0 is the player. */
    static int[][] spawnList;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean charging;
    static boolean frozen;
    static boolean fastMode;
    static int gameState;
    static int tick;
    static int frameTime;
    static int hurtTimer;
    static int scriptWait;
    static int scriptFacing;
    static int guideStep;
    static int platform;
    static int shakeTime;
    static int shakePower;

    static byte[] statData;
    static final int statStride = 10;
    static String[] actorNames;
    static String[] spriteNames;
    static String[] paletteNames;
    static String[] statusTexts;
    static String unknownName = "Unknown";
    static DataPack mainPack;
    static DataPack extraPack;
    /** Rows by skill, 23 columns: see skills.txt for what each column holds. */
    static int[][] levelTable;
    /** Per quest: giver resource id, receiver resource id, stage. */
    static int[][] quests;
    /** Resource id as text, to the Vector of ids (as text) of the quests it gives or takes. */
    static Hashtable questTable;
    static Hashtable flags = new Hashtable();

    static Image levelIcon;
    static Image numberFont;
    static Image arrowImage;
    static Image[] questIcons;
    static Image[] gradeFrames;
    static Image[] slotImages;

    private static final int SKILL_COLUMNS = 23;

    /** Reads the tables, the packs and the interface images. */
    static void loadData() throws Exception
    {
        // Stats are kept as bytes, so values outside -128 to 127 wrap.
        int[] stats = readInts(null, "/stats.txt");
        statData = new byte[stats.length];
        for (int i = 0; i < stats.length; ++i)
        {
            statData[i] = (byte) stats[i];
        }
        // Each line is actor name;sprite name;palette name. The trim keeps a final newline from
        // adding an empty line.
        String[] lines = split(readText(null, "/names.txt").trim(), 1000, '\n');
        actorNames = new String[lines.length];
        spriteNames = new String[lines.length];
        paletteNames = new String[lines.length];
        for (int i = 0; i < lines.length; ++i)
        {
            // A limit of 3 leaves any further semicolons in the palette name.
            String[] parts = split(lines[i].trim(), 3, ';');
            actorNames[i] = parts[0];
            spriteNames[i] = parts[1];
            paletteNames[i] = parts[2];
        }
        // Not trimmed and split only on '\n': CRLF lines keep their '\r', and a final newline adds
        // an empty last entry.
        statusTexts = split(readText(null, "/status.txt"), 100, '\n');
        levelTable = rows(readInts(null, "/skills.txt"), 0, SKILL_COLUMNS);
        quests = rows(readInts(null, "/quests.txt"), 0, 3);
        questTable = new Hashtable();
        // Each quest is listed under both its giver and its receiver. The contains test lists it
        // once when one id is both.
        for (int id = 0; id < quests.length; ++id)
        {
            for (int who = 0; who < 2; ++who)
            {
                String key = "" + quests[id][who];
                Vector list = (Vector) questTable.get(key);
                if (list == null)
                {
                    list = new Vector();
                    questTable.put(key, list);
                }
                if (!list.contains("" + id))
                {
                    list.addElement("" + id);
                }
            }
        }
        // map.txt holds tile width, tile height, rows and columns, then rows * cols tiles row by
        // row, then spawns in threes.
        int[] map = readInts(null, "/map.txt");
        tileWidth = map[0];
        tileHeight = map[1];
        mapRows = map[2];
        mapCols = map[3];
        mapTiles = new int[mapRows * mapCols];
        System.arraycopy(map, 4, mapTiles, 0, mapTiles.length);
        spawnList = rows(map, 4 + mapTiles.length, 3);
        mainPack = new DataPack("/main.pak");
        extraPack = new DataPack("/extra.pak");
        levelIcon = loadImage(null, "/level.png", null);
        numberFont = loadImage(null, "/num.png", null);
        arrowImage = loadImage(null, "/arrow.png", null);
        // Each strip is cut into equal cells: six quest icons, four grade frames, one slot.
        questIcons = cut(loadImage(null, "/quest.png", null), 6);
        gradeFrames = cut(loadImage(null, "/grade.png", null), 4);
        slotImages = cut(loadImage(null, "/slot.png", null), 1);
    }

    private static int[][] rows(int[] values, int from, int columns)
    {
        // Values left over that don't fill a row are dropped: 10 values in 3 columns give 3 rows,
        // and the last value goes unused.
        int[][] table = new int[(values.length - from) / columns][columns];
        for (int row = 0; row < table.length; ++row)
        {
            System.arraycopy(values, from + row * columns, table[row], 0, columns);
        }
        return table;
    }

    /** Cuts a strip into count cells of equal width. */
    private static Image[] cut(Image strip, int count)
    {
        Image[] cells = new Image[count];
        // The cell width is rounded down; pixels left over on the right are never used.
        int w = strip.getWidth() / count;
        for (int i = 0; i < count; ++i)
        {
            cells[i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
        }
        return cells;
    }

    /** Both bounds are included: random(1, 8) can give 8. */
    static int random(int low, int high)
    {
        // nextInt() % n lies within -(n-1) to n-1, so its absolute value is 0 to n-1. random(-3,
        // 3) gives -3 to 3.
        return low + Math.abs(GameScreen.random.nextInt() % (high - low + 1));
    }

    /** Splits text at ch into at most max parts; the last part keeps the rest. */
    static String[] split(String text, int max, char ch)
    {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // After max - 1 cuts the loop stops, so split("a;b;c;d", 3, ';') gives "a", "b" and "c;d".
        // Empty text gives one empty part.
        while (parts.size() < max - 1 && (at = text.indexOf(ch, start)) >= 0)
        {
            parts.addElement(text.substring(start, at));
            start = at + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** A cell of the skill table; rows or columns past its end read 0. */
    static int tableValue(int row, int column)
    {
        if (row < 0 || row >= levelTable.length || column < 0 || column >= levelTable[row].length)
        {
            return 0;
        }
        return levelTable[row][column];
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // The comparisons are strict: a box at x 0 with width 10 doesn't meet one starting at x
        // 10.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** A world position counts as on screen within 32 pixels of its edges. */
    static boolean isOnScreen(int x, int y)
    {
        // Turns world coordinates into screen coordinates.
        x += cameraX;
        y += cameraY;
        return x > -32 && x < GameScreen.screenWidth + 32 && y > -32 && y < GameScreen.screenHeight + 32;
    }

    static boolean isOnScreen(Actor actor)
    {
        return isOnScreen(actor.posX, actor.posY);
    }

    /**
     * True while the player stands off the screen's centre on the side it moves away from, so it
     * walks back toward the centre before the camera scrolls again.
     */
    static boolean atEdge(int direction)
    {
        Actor player = players[playerIndex];
        switch (direction)
        {
        case 1:
            return player.localY > GameScreen.screenHeight / 2;
        case 2:
            return player.localY < GameScreen.screenHeight / 2;
        case 3:
            return player.localX > GameScreen.screenWidth / 2;
        default:
            return player.localX < GameScreen.screenWidth / 2;
        }
    }

    /**
     * The attacker's attack, times the percentage in column 1 of the action's skill row (100 for
     * action -1), less the target's armor; at least 1.
     */
    static int calcDamage(Actor attacker, Actor target, int action)
    {
        // Multiplies before dividing: attack 37 at 150 percent gives 55, and 45 after armor 10.
        int percent = (action < 0) ? 100 : tableValue(action, 1);
        int damage = attacker.attack * percent / 100 - target.armor;
        return (damage < 1) ? 1 : damage;
    }

    /** Keeps damage within 1 to 9999, what the number font shows. */
    static int scaleDamage(int damage)
    {
        return (damage < 1) ? 1 : ((damage > 9999) ? 9999 : damage);
    }

    /** Floats the amount above the unit for 15 ticks. */
    static void showDamage(Actor actor, int amount)
    {
        // Starts 10 pixels above the unit. The absolute value shows negative amounts as positive.
        popups.addElement(new int[] {actor.posX, actor.posY - 10, Math.abs(amount), 15});
    }

    /** Keeps every player's hp within 0 to maxHp; true while the active player lives. */
    static boolean refreshStatus()
    {
        for (int i = 0; i < players.length; ++i)
        {
            if (players[i].hp < 0)
            {
                players[i].hp = 0;
            }
            if (players[i].hp > players[i].maxHp)
            {
                players[i].hp = players[i].maxHp;
            }
        }
        // Only the active player's hp decides the result; the others are just clamped.
        return players[playerIndex].hp > 0;
    }

    static void gameOver()
    {
        GameApp.listener.openMainMenu();
    }

    static int getFlag(String name)
    {
        Integer value = (Integer) flags.get(name);
        // A flag never set reads as 0.
        return (value == null) ? 0 : value.intValue();
    }

    /** How many units of this resource stand on the map. */
    static int itemCount(int resourceId)
    {
        int count = 0;
        for (int i = 0; i < actors.size(); ++i)
        {
            if (((Actor) actors.elementAt(i)).resourceId == resourceId)
            {
                ++count;
            }
        }
        return count;
    }

    static int questStage(int questId)
    {
        return quests[questId][2];
    }

    /** role 1 is the giver, 2 the receiver. */
    static int questActor(int questId, int role)
    {
        // Role 1 reads column 0 and role 2 column 1.
        return quests[questId][role - 1];
    }

    static boolean isValidTarget(Actor actor)
    {
        // The player has teamId 0, so it is never a target.
        return actor.teamId != 0 && actor.active && actor.visible && actor.hp > 0;
    }

    /** An animation of the effect sheet: sequence frame, moving by dx, dy for life ticks. */
    static void addEffect(int type, int frame, int x, int y, int dx, int dy, int life, int layer)
    {
        Effect effect = new Effect();
        // Each effect gets its own sheet; tick releases it when the effect's life ends.
        effect.sprite = new SpriteSheet("/ex1.png", "/ex1.crd");
        effect.sprite.frameIndex = (byte) frame;
        effect.type = (byte) type;
        effect.x = x;
        effect.y = y;
        // Steps outside -128 to 127 wrap in the cast.
        effect.dx = (byte) dx;
        effect.dy = (byte) dy;
        effect.life = life;
        effect.layer = (byte) layer;
        effects.addElement(effect);
    }

    static void shakeScreen(int time, int power)
    {
        shakeTime = time;
        shakePower = power;
    }

    static void playSound(int sound, int volume)
    {
        try
        {
            // Note 60 + sound for 100 ms, with volume 0 to 10 scaled to playTone's 0 to 100. Any
            // failure is ignored so sound never stops play.
            Manager.playTone(60 + sound, 100, volume * 10);
        }
        catch (Exception e)
        {
        }
    }

    /** An entry of the pack when it holds the name, else the resource itself. */
    private static InputStream open(DataPack pack, String name) throws Exception
    {
        if (pack != null && pack.indexOf(name) >= 0)
        {
            return pack.open(pack.indexOf(name));
        }
        InputStream in = GameCanvas.openResource(GameUtil.class, name);
        if (in == null)
        {
            // A missing resource throws an Exception whose message is its name.
            throw new Exception(name);
        }
        return in;
    }

    static byte[] readBytes(DataPack pack, String name) throws Exception
    {
        InputStream in = open(pack, name);
        byte[] data = new byte[1024];
        int size = 0;
        int read;
        // The buffer starts at 1 KB and doubles whenever it fills, so a 3000-byte resource grows
        // it 1024, 2048, 4096. A full buffer grows before the next read, so each read asks for at
        // least one byte.
        while ((read = in.read(data, size, data.length - size)) > 0)
        {
            size += read;
            if (size == data.length)
            {
                byte[] bigger = new byte[size * 2];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
        }
        in.close();
        byte[] result = new byte[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }

    static String readText(DataPack pack, String name) throws Exception
    {
        return new String(readBytes(pack, name), "UTF-8");
    }

    /** Every integer of a text resource, decimal or 0x hex; '#' comments out the rest of a line. */
    static int[] readInts(DataPack pack, String name) throws Exception
    {
        String text = readText(pack, name);
        Vector values = new Vector();
        int at = 0;
        while (at < text.length())
        {
            char c = text.charAt(at);
            if (c == '#')
            {
                // The newline itself is left for the next pass to skip.
                while (at < text.length() && text.charAt(at) != '\n')
                {
                    ++at;
                }
            }
            else if (c == '-' || Character.isDigit(c))
            {
                int end = at + 1;
                // A token runs through digits, hex letters and x. Letters touching a decimal
                // number make parseInt throw.
                while (end < text.length() && (Character.isDigit(text.charAt(end)) || "xXabcdefABCDEF".indexOf(text.charAt(end)) >= 0))
                {
                    ++end;
                }
                String number = text.substring(at, end);
                // Only a token starting exactly with 0x is read as hex; a sign or 0X in front
                // doesn't parse.
                values.addElement(new Integer(number.startsWith("0x") ? Integer.parseInt(number.substring(2), 16) : Integer.parseInt(number)));
                at = end;
            }
            else
            {
                ++at;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Loads a PNG. A palette lists pairs of 0xRRGGBB colours: each pixel of the first colour of a
     * pair takes the second.
     */
    static Image loadImage(DataPack pack, String name, String palette)
    {
        try
        {
            byte[] png = readBytes(pack, name);
            Image image = Image.createImage(png, 0, png.length);
            if (palette == null)
            {
                return image;
            }
            // The palette is read from the same pack as the image.
            int[] pairs = readInts(pack, palette);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; ++i)
            {
                for (int p = 0; p + 1 < pairs.length; p += 2)
                {
                    // Colours are compared without alpha, and the pixel keeps its alpha. The first
                    // matching pair wins; an odd last value is ignored.
                    if ((rgb[i] & 0xFFFFFF) == pairs[p])
                    {
                        rgb[i] = (rgb[i] & 0xFF000000) | pairs[p + 1];
                        break;
                    }
                }
            }
            // true keeps the alpha channel in the new image.
            return Image.createRGBImage(rgb, w, h, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure the caller gets null; drawImage, drawRegion and drawTransformed skip
            // null images.
            return null;
        }
    }

    /**
     * Reads a crop file: width, height, image count; per image its crop count and crops (x y w h);
     * piece count; per piece its body box, attack box, hit flag, part count and parts (image,
     * crop, transform, x, y); sequence count; per sequence its length and piece indexes.
     */
    static SpriteData loadSpriteData(DataPack pack, String path)
    {
        try
        {
            int[] v = readInts(pack, path);
            int at = 0;
            SpriteData data = new SpriteData();
            data.width = v[at++];
            data.height = v[at++];
            data.imageCount = v[at++];
            data.cropGrid = new Rect[data.imageCount][];
            for (int i = 0; i < data.imageCount; ++i)
            {
                data.cropGrid[i] = new Rect[v[at++]];
                for (int c = 0; c < data.cropGrid[i].length; ++c)
                {
                    data.cropGrid[i][c] = rect(v, at);
                    at += 4;
                }
            }
            data.pieces = new FramePiece[v[at++]];
            for (int i = 0; i < data.pieces.length; ++i)
            {
                FramePiece piece = new FramePiece();
                piece.bodyBox = rect(v, at);
                // Each piece starts with ten values: body box, attack box, hit flag and part
                // count.
                piece.attackBox = rect(v, at + 4);
                piece.hitFrame = v[at + 8] != 0;
                piece.partCount = v[at + 9];
                at += 10;
                piece.imageIds = new short[piece.partCount];
                piece.cropIds = new short[piece.partCount];
                piece.transforms = new int[piece.partCount];
                piece.offsetsX = new short[piece.partCount];
                piece.offsetsY = new short[piece.partCount];
                for (int p = 0; p < piece.partCount; ++p)
                {
                    // The casts truncate values outside the short range.
                    piece.imageIds[p] = (short) v[at++];
                    piece.cropIds[p] = (short) v[at++];
                    piece.transforms[p] = v[at++];
                    piece.offsetsX[p] = (short) v[at++];
                    piece.offsetsY[p] = (short) v[at++];
                }
                data.pieces[i] = piece;
            }
            data.sequences = new FrameGroup[v[at++]];
            for (int i = 0; i < data.sequences.length; ++i)
            {
                FrameGroup group = new FrameGroup();
                group.count = v[at++];
                group.indices = new short[group.count];
                for (int f = 0; f < group.count; ++f)
                {
                    group.indices[f] = (short) v[at++];
                }
                data.sequences[i] = group;
            }
            return data;
        }
        catch (Exception e)
        {
            // Also reached when the file ends before its counts are met, since reading past v's
            // end throws.
            e.printStackTrace();
            return null;
        }
    }

    private static Rect rect(int[] v, int at)
    {
        Rect r = new Rect();
        r.x = (short) v[at];
        r.y = (short) v[at + 1];
        r.width = (short) v[at + 2];
        r.height = (short) v[at + 3];
        return r;
    }

    static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int toX, int toY)
    {
        if (image != null)
        {
            g.drawRegion(image, x, y, w, h, transform, toX, toY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws digits from a strip of ten cells, 0 to 9. */
    static void drawNumber(Graphics g, Image font, String digits, int x, int y, int anchor)
    {
        // Each cell is a tenth of the strip's width. Characters that aren't digits draw nothing
        // but still take a cell's width.
        int w = font.getWidth() / 10;
        for (int i = 0; i < digits.length(); ++i)
        {
            int digit = digits.charAt(i) - '0';
            if (digit >= 0 && digit <= 9)
            {
                drawRegion(g, font, digit * w, 0, w, font.getHeight(), 0, x + i * w, y);
            }
        }
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color)
    {
        // Black is drawn one pixel left, right, up and down, then the colour goes on top.
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor | Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, anchor | Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, anchor | Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, anchor | Graphics.TOP | Graphics.LEFT);
        drawColoredString(g, text, x, y, anchor, color);
    }

    /** The arrow turned to point down, bobbing with the tick. */
    static void drawPointer(Graphics g, int x, int y)
    {
        // tick % 4 moves the arrow 0 to 3 pixels down, then back to 0.
        drawTransformed(g, arrowImage, x, y + tick % 4, 6);
    }

    static void drawImage(Graphics g, Image image, int x, int y)
    {
        if (image != null)
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawTransformed(Graphics g, Image image, int x, int y, int transform)
    {
        if (image != null)
        {
            drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
        }
    }

    static void drawColoredString(Graphics g, String text, int x, int y, int anchor, int color)
    {
        g.setColor(color);
        g.drawString(text, x, y, anchor | Graphics.TOP | Graphics.LEFT);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled)
    {
        if (filled)
        {
            g.setColor(0x102040);
            g.fillRoundRect(x, y, w, h, 6, 6);
        }
        g.setColor(0xC0C0C0);
        g.drawRoundRect(x, y, w, h, 6, 6);
    }

    static int textWidth(String text)
    {
        return GameScreen.font.stringWidth(text);
    }

    /** Breaks text at spaces into lines no wider than width. */
    static String[] wrapText(String text, int width)
    {
        Vector lines = new Vector();
        String line = "";
        String[] words = split(text, 1000, ' ');
        for (int i = 0; i < words.length; ++i)
        {
            String next = (line.length() == 0) ? words[i] : line + " " + words[i];
            // A word wider than width still gets a line of its own; words are never split.
            if (textWidth(next) > width && line.length() > 0)
            {
                lines.addElement(line);
                next = words[i];
            }
            line = next;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The fire code GameScreen gives, or the 5 key. */
    static boolean isFireKey(int key)
    {
        // 5 is GameScreen's fire code; 53 is the raw code of the 5 key.
        return key == 5 || key == 53;
    }
}
