/*
 * Checks units and the game rules beneath the menus on a device set up by Device.play. newGame
 * runs before each test, so the player and the enemy at actors index 1 start fresh. Tests either
 * call Actor.update and paint directly or drive the screen with tick and handleKey. They read
 * results from fields, GameUtil statics and pixels of offscreen images, so the colours and sizes
 * asserted come from the unit resources on the test classpath.
 */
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
        // A level-1 unit of this data gets hp between 205 and 228: 228 * 90 / 100 is 205 in
        // integer division, so its base hp is lowered by at most a tenth.
        Actor slime = new Actor(2, 9, 1);
        assertEquals(1, slime.level);
        assertTrue(slime.hp >= 228 * 90 / 100 && slime.hp <= 228);
        assertEquals(31, slime.sequences.length);
        assertNotNull(slime.frames[0]);
        slime.posX = 40;
        slime.posY = 40;
        slime.facing = 4;
        // After one update the current piece is the first of pieces; in SpriteSheet.update,
        // currentFrame starts at -1 and is advanced to 0 before the piece is read.
        slime.update();
        assertEquals(slime.pieces[0], slime.curPiece);
        // With the health bar shown and no camera offset, grey is expected at 48,60 and the unit's
        // own colour at posX+3, posY+11.
        slime.showHealthBar();
        Image image = Image.createImage(100, 100);
        slime.paint(image.getGraphics(), 0, 0);
        assertEquals(0x808080, Device.pixel(image, 48, 60));
        assertEquals(1453311, Device.pixel(image, slime.posX + 3, slime.posY + 11));
    }

    @Test
    void statusBuffsPoisonAndWearOff()
    {
        Actor player = screen.player;
        // Status 1 draws yellow in the speech drawing and holds stepSize at 0. After 51 updates it
        // has ended and the step size is back at 2.
        player.applyStatus(1, 0, 0);
        Image image = Image.createImage(176, 220);
        player.drawSpeech(image.getGraphics());
        assertTrue(Device.shows(image, 0, 0, 176, 220, 0xFFFF00));
        player.update();
        assertEquals(0, player.stepSize);
        for (int i = 0; i < 50; ++i)
        {
            player.update();
        }
        assertEquals(0, player.buff);
        assertEquals(2, player.stepSize);

        // The slime is forced back into state 47 at frame 0 whenever it leaves it, and recentHit
        // is cleared so each swing can land. The player is kept full and idle until the attack
        // leaves buff 6 on it.
        Actor slime = (Actor) GameUtil.actors.elementAt(1);
        slime.posX = player.posX - 16;
        slime.posY = player.posY;
        slime.facing = 4;
        for (int i = 0; i < 300 && player.buff != 6; ++i)
        {
            player.hp = player.maxHp;
            player.state = 0;
            slime.recentHit = false;
            if (slime.state != 47)
            {
                slime.state = 47;
                slime.frame = 0;
            }
            player.update();
            slime.update();
        }
        assertEquals(6, player.buff);
        int hp = player.hp;
        // Over 100 updates with GameUtil.tick advancing, the poison deals exactly five hits of 8,
        // the only non-zero entries of SkillData.skillHits and skillDamage, so hp falls by 40.
        for (int i = 0; i < 100; ++i)
        {
            ++GameUtil.tick;
            player.update();
        }
        assertEquals(hp - 5 * 8, player.hp);
        // The buff then ends within 111 more updates, without tick advancing.
        for (int i = 0; i < 111; ++i)
        {
            player.update();
        }
        assertEquals(0, player.buff);
    }

    @Test
    void aSweepOnAReflectingPlayerCostsTheAttackerPartOfItsHp()
    {
        Actor player = screen.player;
        Actor slime = (Actor) GameUtil.actors.elementAt(1);
        slime.posX = player.posX - 16;
        slime.posY = player.posY;
        slime.facing = 4;
        // State 35 at frame 0 starts the slime's sweep from its first frame. With reflectRate 1
        // the player is hit into state 20 within five slime updates, and the slime loses part of
        // its hp but stays alive.
        slime.state = 35;
        slime.frame = 0;
        player.reflectRate = 1;
        player.update();
        int hp = slime.hp;
        for (int i = 0; i < 5 && player.state != 20; ++i)
        {
            slime.update();
        }
        assertEquals(20, player.state);
        assertTrue(slime.hp > 0 && slime.hp < hp);
    }

    @Test
    void skillEffectsFlyHitAndEnd()
    {
        Actor player = screen.player;
        Actor slime = (Actor) GameUtil.actors.elementAt(1);
        player.facing = 4;
        slime.posX = player.posX + 50;
        slime.posY = player.posY;
        int hp = slime.hp;
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        // Key 49 starts a skill: the player enters state 7, and a GameCanvas projectile appears
        // within six ticks, painted each tick as the screen would.
        screen.handleKey(49);
        assertEquals(7, player.state);
        for (int i = 0; i < 6 && GameUtil.projectiles.isEmpty(); ++i)
        {
            screen.tick();
            screen.paint(g);
        }
        GameCanvas bolt = (GameCanvas) GameUtil.projectiles.elementAt(0);
        Image layer = Image.createImage(176, 220);
        // With a last argument of 1, paintEffects draws none of the bolt's 0xFFD040 colour; with 0
        // it draws it, so that argument decides whether this colour appears.
        bolt.paintEffects(layer.getGraphics(), GameUtil.cameraX, GameUtil.cameraY, 1);
        assertFalse(Device.shows(layer, 0, 0, 176, 220, 0xFFD040));
        bolt.paintEffects(layer.getGraphics(), GameUtil.cameraX, GameUtil.cameraY, 0);
        assertTrue(Device.shows(layer, 0, 0, 176, 220, 0xFFD040));
        // Within ten more ticks the bolt hurts the slime 50 pixels away, marks itself finished and
        // leaves the projectile list, and cooldown slot 1 is set.
        for (int i = 0; i < 10 && !GameUtil.projectiles.isEmpty(); ++i)
        {
            screen.tick();
            screen.paint(g);
        }
        assertTrue(bolt.finished);
        assertTrue(GameUtil.projectiles.isEmpty());
        assertTrue(slime.hp < hp);
        assertTrue(Actor.actionCooldowns[1] > 0);
    }

    @Test
    void palettesRecolourTheUnit()
    {
        // The top-left pixel of frame 0 shows the palette in use: red as built, green after
        // reloading with /green.plt, and grey with a null entry.
        Actor boss = new Actor(1, 7, 3);
        assertEquals(0xD02020, Device.pixel(boss.frames[0], 0, 0));
        boss.reloadImages(new String[] {"/green.plt"});
        assertEquals(0x20A040, Device.pixel(boss.frames[0], 0, 0));
        boss.reloadImages(new String[] {null});
        assertEquals(0x808080, Device.pixel(boss.frames[0], 0, 0));
    }

    @Test
    void questBadgesMarkTheGiverAndTheReceiver()
    {
        Actor elder = new Actor(3, 8, 4);
        elder.posX = 40;
        elder.posY = 40;
        elder.update();
        // Column 2 of quest 0 holds the stage. Stages 0 and 2 draw the yellow badge above the unit
        // at 40,40, and stage 4 does not; the stage is reset afterwards because quests is static
        // and shared.
        int[] stages = {0, 2, 4};
        boolean[] badge = {true, true, false};
        for (int i = 0; i < stages.length; ++i)
        {
            GameUtil.quests[0][2] = stages[i];
            Image image = Image.createImage(100, 100);
            elder.paint(image.getGraphics(), 0, 0);
            assertEquals(badge[i], Device.shows(image, 42, 8, 8, 16, 0xFFE000));
        }
        GameUtil.quests[0][2] = 0;
    }

    @Test
    void theRulesTheJobsRestOn()
    {
        boolean[] seen = new boolean[9];
        for (int i = 0; i < 2000; ++i)
        {
            // random(1, 8) is inclusive at both ends: 2000 draws must stay in 1..8 and must
            // include both 1 and 8.
            int value = GameUtil.random(1, 8);
            assertTrue(value >= 1 && value <= 8);
            seen[value] = true;
        }
        assertTrue(seen[1] && seen[8]);
        // tableValue gives 150 at 1,1 and gives 0 rather than throwing for a row past the end of
        // levelTable or for column 23.
        assertEquals(150, GameUtil.tableValue(1, 1));
        assertEquals(0, GameUtil.tableValue(GameUtil.levelTable.length, 13));
        assertEquals(0, GameUtil.tableValue(1, 23));
        // A limit of 2 splits only at the first comma and keeps the rest, commas included, as the
        // last part.
        String[] parts = GameUtil.split("unit,hero,extra", 2, ',');
        assertEquals(2, parts.length);
        assertEquals("hero,extra", parts[1]);
        // Boxes are x, y, width, height with an exclusive right edge: 0..10 and 9..14 overlap,
        // while a box starting at x 10 only touches the first.
        assertTrue(GameUtil.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(GameUtil.intersects(0, 0, 10, 10, 10, 0, 5, 5));

        Actor player = screen.player;
        // From tile 1,1, a step of two tile heights is refused facing 1 and allowed facing 2, and
        // any step from left of the map is refused.
        player.posX = GameUtil.tileWidth;
        player.posY = GameUtil.tileHeight;
        player.facing = 1;
        player.stepSize = 2 * GameUtil.tileHeight;
        assertFalse(GameApp.instance.canMove(player));
        player.facing = 2;
        assertTrue(GameApp.instance.canMove(player));
        player.posX = -GameUtil.tileWidth;
        assertFalse(GameApp.instance.canMove(player));
    }
}
