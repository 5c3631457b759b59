/*
 * Drives skill and spell effects for one actor, and through a separate constructor shows a timed
 * splash screen while decoding bundled data. An effect instance copies the actor's action into
 * level and builds its Effect objects in initSprites. It then expects updateEffects once per frame
 * to move, age and release them and to hit other actors, and paintEffects to draw the live ones on
 * a matching layer. The splash instance decrypts the bytes read by the static initializer with RC4
 * keyed by a SHA-1 digest, splits them into twenty numeric strings and an image, and run shows it
 * for a fixed span before raising startCount and calling shutdownGame. Both roles share static
 * state: getTime, openResource and getCurrentDisplayable return nothing until startCount reaches
 * 1, and the checkIntegrity methods compare hashes of the decoded strings against stored values.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Cosine of 24 angles in 15 degree steps, scaled by 1000, so index 6 is 90 degrees and index
	 * 12 is 180; indexes outside 0 to 23 throw, which is why several orbit updates take the angle
	 * modulo 24.
	 */
	private static short[] cosTable;
	/**
	 * Sine for the same 24 angles and scale, always read together with cosTable at one shared
	 * index.
	 */
	private static short[] sinTable;
	/**
	 * Actor that casts the effect: its action picks level, its position seeds the spawn points,
	 * and its stats feed status and damage on hit.
	 */
	private Actor player;
	/**
	 * Effects owned by this instance; a slot becomes null once updateEffects releases it, and only
	 * level 2 creates two slots.
	 */
	private Effect[] sprites;
	/**
	 * Set when the spent count reaches the array length; updateEffects and paintEffects both do
	 * nothing afterwards.
	 */
	boolean finished;
	/**
	 * When true, an effect's life drops to 0 on its first hit; setupSprite sets it from level
	 * table column 20.
	 */
	private boolean oneShot;
	/**
	 * Anchor given at construction: centre for the orbits and spirals of types 1, 13, 14 and 17,
	 * homing target for type 9, spawn base for types 3 and 7, and a tile position multiplied by
	 * the tile size for type 21.
	 */
	private int originX;
	private int originY;
	/**
	 * Only type 16 reads these two, placing the effect waveIndex slices of screenWidth / waveCount
	 * across, so waveCount must be nonzero there.
	 */
	private int waveIndex;
	private int waveCount;
	/**
	 * Nonzero means the effect hits actors of team 0 or kind 3; zero means it hits kind 1 or 11
	 * actors while gameState is 11.
	 */
	private byte kind;
	/**
	 * Player facing at creation, passed to the factory methods as the travel direction 1 to 16.
	 */
	private byte direction;
	/**
	 * Row into the GameUtil tables, copied from player.action; setupSprite lowers it by 10 for
	 * rows past levelTable, and every later lookup in this instance uses the lowered value.
	 */
	private byte level;
	private byte delay;
	/**
	 * Twenty entries: loadResources stores each as the decimal text of a 32-bit number, then paint
	 * runs decodeString over one entry per call.
	 */
	private static String[] strings;
	/**
	 * Raw resource bytes from the static initializer; loadResources replaces them with the
	 * decrypted form and then sets the field to null.
	 */
	private static byte[] data;
	/**
	 * Number of strings entries already passed through decodeString by paint; stops at 20.
	 */
	private int loadCount = 0;
	/**
	 * Milliseconds each splash frame should take; run sleeps off the rest of a shorter frame.
	 */
	private int frameDelay;
	/**
	 * Splash length in milliseconds: at 64 per frame, 2048 is 32 frames counted while the canvas
	 * is shown.
	 */
	private long totalTime;
	/**
	 * Splash time counted by run in whole frameDelay steps; the checkIntegrity methods also
	 * subtract it from their hashes.
	 */
	private static long elapsedTime;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * Value the first byte of an encrypted resource must have.
	 */
	private byte magic = 2;

	// ===== RC4 stream cipher state =====
	private final byte[] rc4State = new byte[256];
	/**
	 * RC4 indexes i and j, saved between rc4Crypt calls so successive calls continue one
	 * keystream.
	 */
	private int rc4Index;
	private int rc4Pos;

	// ===== SHA-1 state =====
	private int digestH0;
	/**
	 * SHA-1 chaining words, updated by digestBlock after every 64-byte block.
	 */
	private int digestH1;
	private int digestH2;
	private int digestH3;
	private int digestH4;
	/**
	 * Bits hashed so far in whole blocks; digestBlock adds 512 each time and digestFinish adds the
	 * buffered remainder.
	 */
	private long digestLength;
	/**
	 * Bytes waiting in digestBuffer, from 0 to 63.
	 */
	private int digestFill;
	private byte[] digestBuffer;
	private int[] digestWords;

	/**
	 * Stays 0 until run finishes the splash and calls markStarted; until then getTime returns 0,
	 * openResource and getCurrentDisplayable return null, and paint draws the splash.
	 */
	private static int startCount;
	/**
	 * Stored comparison values; checkIntegrity6, 13 and 14 compare entries 6, 13 and 14 against
	 * hashes of the matching strings.
	 */
	private static int expectedValue0 = 1919938029;
	private static long expectedValue1 = 676402713;
	private static int expectedValue2 = 395606253;
	private static long expectedValue3 = 466668252;
	private static int expectedValue4 = 3172137;
	private static long expectedValue5 = 466668252;
	private static int expectedValue6 = 328371775;
	private static long expectedValue7 = 19545;
	private static int expectedValue8 = -2048596980;
	private static long expectedValue9 = 19526;
	private static int expectedValue10 = 371864533;
	private static long expectedValue11 = 163930757;
	private static int expectedValue12 = 1250662561;
	private static long expectedValue13 = 163930757;
	private static int expectedValue14 = -570314128;
	private static long expectedValue15 = -2048596980;
	private static int expectedValue16 = -1738334988;
	private static long expectedValue17 = 1919938029;
	private static int expectedValue18 = 983410409;
	private static long expectedValue19 = 983410409;

	static {
		strings = new String[20];
		data = new byte[5521];
		startCount = 0;
		// Entry i is the value at i * 15 degrees; index 2, for example, is 30 degrees, with cosine
		// 866 and sine 500.
		cosTable = new short[] { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966 };
		sinTable = new short[] { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256 };
		Object placeholder = null;
		byte[] buffer = new byte[5521];
		try {
			// Any exception while opening or reading is swallowed, so data keeps whatever the read
			// stored before the failure.
			final InputStream s = "".getClass().getResourceAsStream("/_bb");
			s.read(data);
			s.close();
		} catch (Exception ex) {}
	}

	/**
	 * Builds an effect without a wave position; initSprites runs last because it reads the level
	 * and origin set just above.
	 */
	public GameCanvas(byte kind, Actor player, int posX, int posY) {
		this.kind = kind;
		this.player = player;
		finished = false;
		level = this.player.action;
		originX = posX;
		originY = posY;
		initSprites();
	}

	/**
	 * Same as the shorter constructor, but it also stores the wave index and count that type 16
	 * effects read, before initSprites uses them.
	 */
	public GameCanvas(byte kind, Actor player, int posX, int posY, int unused1, int unused2, int waveIndex, int waveCount) {
		this.kind = kind;
		this.player = player;
		finished = false;
		level = this.player.action;
		originX = posX;
		originY = posY;
		this.waveIndex = waveIndex;
		this.waveCount = waveCount;
		initSprites();
	}

	/**
	 * Loads a fresh sprite sheet and picks the start frame from level table column 13. Rows whose
	 * column 11 is 4 add player.facing - 1, so a base frame of 10 with facing 3 starts at frame
	 * 12. Rows past levelTable skip the table and use level - 10 as the frame. The start frame is
	 * kept in baseFrame, which later selects the status column on hit.
	 */
	private void setupSprite(final Effect eff) {
		eff.sprite = new SpriteSheet("/ex1.png", "/ex1.crd");
		int frame = GameUtil.tableValue(level, 13);
		if (level < GameUtil.levelTable.length) {
			if (GameUtil.tableValue(level, 11) == 4) {
				eff.sprite.frameIndex = (byte)(player.facing - 1 + frame);
			} else {
				eff.sprite.frameIndex = (byte)frame;
			}
		} else {
			level -= 10;
			eff.sprite.frameIndex = level;
		}
		eff.baseFrame = eff.sprite.frameIndex;
		// Column 20 being 0 makes hits one-shot, except for level 13; oneShot is a single field,
		// so the last effect set up decides it for every slot.
		if (GameUtil.tableValue(level, 20) == 0) {
			oneShot = true;
			if (level == 13) {
				oneShot = false;
			}
		} else {
			oneShot = false;
		}
		// Anchor comes from column 10; layer only changes when column 19 is 1, otherwise the
		// Effect keeps its own value.
		eff.sprite.anchor = (byte)GameUtil.tableValue(level, 10);
		byte layer = (byte)GameUtil.tableValue(level, 19);
		if (layer == 1) {
			eff.layer = layer;
		}
	}

	/**
	 * Rising particle: x jittered by up to 10 pixels around the player, moving up 2 pixels per
	 * update for 20 updates.
	 */
	private Effect createEffect(int type) {
		final Effect eff = new Effect();
		setupSprite(eff);
		eff.x = player.posX + GameUtil.random(-10, 10);
		eff.y = player.posY;
		eff.dx = 0;
		eff.dy = -2;
		eff.slowStep = 0;
		eff.life = 20;
		return eff;
	}

	/**
	 * Creates one Effect whose start position, velocity and life depend on type, then stamps type
	 * so updateEffects picks the matching motion; unlisted types fall back to a slow directional
	 * effect.
	 */
	private Effect createEffectOfType(int dir, int offsetX, int offsetY, int type) {
		Effect eff;
		switch (type) {
		case 0:
		case 8:
		case 9:
		case 10: {
			// Levels other than 1, up to 15, get speed 1 with decay mode 1; level 1 and rows above
			// 15 get speed 15 and a constant velocity.
			if (level != 1 && level <= 15) {
				eff = this.createDirectionalEffect(dir, 0, offsetY, 1, 1);
				break;
			}
			eff = this.createDirectionalEffect(dir, 0, offsetY, 15, 0);
			break;
		}
		case 1: {
			eff = new Effect();
			eff.x = player.posX;
			eff.y = player.posY;
			eff.dx = 0;
			eff.dy = 0;
			eff.life = 50;
			setupSprite(eff);
			break;
		}
		case 2: {
			eff = new Effect();
			// Starts at the top of the view, at a random x from half a screen left of it to a
			// screen right of it.
			eff.x = player.posX - player.localX + GameUtil.random(-(GameScreen.screenWidth / 2), GameScreen.screenWidth);
			eff.y = player.posY - player.localY;
			eff.dy = (byte)GameUtil.random(10, 20);
			eff.dx = (byte)GameUtil.random(1, 12);
			// Life is capped near screenHeight / dy updates, so on a 240 pixel screen with dy 20
			// it lives at most about 12 updates, roughly the time it takes to fall across the
			// screen.
			eff.life = (byte)GameUtil.random(1, GameScreen.screenHeight / eff.dy);
			setupSprite(eff);
			break;
		}
		case 3:
		case 7: {
			// Placed right of the origin by the player's width and lowered by offsetY plus the
			// player's vertical offset; it never moves, and type 7 ends on its last animation
			// frame.
			final int sx = originX + player.width;
			final int sy = originY + offsetY + player.offsetY;
			eff = new Effect();
			eff.x = sx;
			eff.y = sy;
			eff.life = 70;
			setupSprite(eff);
			break;
		}
		case 4: {
			eff = new Effect();
			eff.x = player.posX - player.localX + GameUtil.random(0, GameScreen.screenWidth);
			// Starts 20 pixels above the bottom of the view and rises 1 pixel per update.
			eff.y = player.posY - player.localY + GameScreen.screenHeight - 20;
			eff.dy = -1;
			eff.dx = 0;
			eff.life = (byte)GameUtil.random(20, 35);
			eff.decayStep = -2;
			eff.decayPeriod = 5;
			setupSprite(eff);
			break;
		}
		case 5: {
			eff = this.createEffect(2);
			break;
		}
		case 6: {
			eff = this.createEffect(2);
			break;
		}
		case 16: {
			eff = new Effect();
			// Each wave member starts waveIndex slices to the right and 10 pixels higher per
			// index; with waveCount 4 on a 240 pixel screen, index 2 starts 120 - 30 = 90 pixels
			// from the view's left edge.
			eff.x = player.posX - player.localX + waveIndex * (GameScreen.screenWidth / waveCount) - 30;
			eff.y = player.posY - player.localY - waveIndex * 10 + GameUtil.random(-15, 15);
			eff.dy = (byte)GameUtil.random(15, 17);
			eff.dx = (byte)GameUtil.random(2, 4);
			eff.life = (byte)GameUtil.random(20, 30);
			eff.tick = 0;
			eff.period = 10;
			setupSprite(eff);
			break;
		}
		case 18: {
			eff = this.createDirectionalEffect(dir, 0, offsetY, 10, 2);
			break;
		}
		case 19: {
			eff = new Effect();
			eff.x = player.posX - player.localX - 20;
			// Height is random from a third of a screen above the view top to just under halfway
			// down; the effect enters 20 pixels left of the view and moves 30 pixels right per
			// update.
			eff.y = player.posY - player.localY + GameUtil.random(0, GameScreen.screenHeight - GameScreen.screenHeight / 5) - GameScreen.screenHeight / 3;
			eff.dy = (byte)GameUtil.random(10, 30);
			eff.dx = 30;
			eff.life = (byte)GameUtil.random(20, 35);
			setupSprite(eff);
			break;
		}
		case 20: {
			eff = new Effect();
			eff.x = player.posX;
			eff.y = player.posY - 20;
			eff.dx = (byte)GameUtil.random(-15, 15);
			eff.dy = (byte)GameUtil.random(-15, 15);
			// keep the speed at least 4 on each axis
			if (eff.dx < 0 && eff.dx > -4) {
				eff.dx = -4;
			} else if (eff.dx >= 0 && eff.dx < 4) {
				eff.dx = 4;
			}
			if (eff.dy < 0 && eff.dy > -4) {
				eff.dy = -4;
			} else if (eff.dy >= 0 && eff.dy < 4) {
				eff.dy = 4;
			}
			eff.life = GameUtil.random(10, 30);
			setupSprite(eff);
			break;
		}
		case 21: {
			int lifeTime = 10;
			// Levels 23 and 25 shorten the life from 10 to 7 updates.
			switch (level) {
			case 23: {
				lifeTime = 7;
				break;
			}
			case 25: {
				lifeTime = 7;
				break;
			}
			default:
				break;
			}
			eff = new Effect();
			// Origin is in tiles here, so origin (3, 2) with 16 pixel tiles starts at (48, 32).
			eff.x = originX * GameUtil.tileWidth;
			eff.y = originY * GameUtil.tileHeight;
			eff.life = lifeTime;
			setupSprite(eff);
			break;
		}
		default: {
			eff = this.createDirectionalEffect(dir, 0, offsetY, 1, 1);
			break;
		}
		}
		// Stamped last, so the type passed in, not the helper that built the effect, decides the
		// motion in updateEffects.
		eff.type = (byte)type;
		return eff;
	}

	/**
	 * Turns one of 16 directions into a velocity of roughly 2 * speed pixels per update. With
	 * speed 10, axis directions give 20, diagonals give 14 on both axes (about 19.8 long), and the
	 * in-between directions give 8 and 18 (about 19.7). Any other dir leaves the effect still.
	 * Velocities are cast to byte, so speed must keep them within -128 to 127.
	 */
	private Effect createDirectionalEffect(int dir, int offsetX, int offsetY, int speed, int decayMode) {
		int sy = 0;
		int sx = 0;
		final Effect eff = new Effect();
		// 1-4 are the axis directions, 5-8 the diagonals, 9-16 the directions in between
		switch (dir) {
		case 1: {
			sx = 0;
			sy = -speed << 1;
			break;
		}
		case 2: {
			sx = 0;
			sy = speed << 1;
			break;
		}
		case 3: {
			sx = -speed << 1;
			sy = 0;
			break;
		}
		case 4: {
			sx = speed << 1;
			sy = 0;
			break;
		}
		case 5: {
			sy = sx = -speed * 7 / 5;
			break;
		}
		case 6: {
			sx = speed * 7 / 5;
			sy = -speed * 7 / 5;
			break;
		}
		case 7: {
			sx = -speed * 7 / 5;
			sy = speed * 7 / 5;
			break;
		}
		case 8: {
			sy = sx = speed * 7 / 5;
			break;
		}
		case 9: {
			sx = (-speed << 2) / 5;
			sy = speed * 9 / 5;
			break;
		}
		case 10: {
			sx = -speed * 9 / 5;
			sy = (-speed << 2) / 5;
			break;
		}
		case 11: {
			sx = (speed << 2) / 5;
			sy = -speed * 9 / 5;
			break;
		}
		case 12: {
			sx = speed * 9 / 5;
			sy = (speed << 2) / 5;
			break;
		}
		case 13: {
			sx = -speed * 9 / 5;
			sy = (speed << 2) / 5;
			break;
		}
		case 14: {
			sx = (-speed << 2) / 5;
			sy = -speed * 9 / 5;
			break;
		}
		case 15: {
			sx = speed * 9 / 5;
			sy = (-speed << 2) / 5;
			break;
		}
		case 16: {
			sx = (speed << 2) / 5;
			sy = speed * 9 / 5;
			break;
		}
		default:
			break;
		}
		// offsetY is subtracted, so a positive offset raises the spawn point; most callers pass
		// 20.
		eff.x = player.posX - offsetX;
		eff.y = player.posY - offsetY;
		eff.dx = (byte)sx;
		eff.dy = (byte)sy;
		// Every directional effect lives 28 updates unless the caller overrides life afterwards.
		eff.life = 28;
		// Mode 1 turns on the decayStep rule and mode 2 the slowStep rule in updateEffects; any
		// other mode keeps the velocity constant.
		switch (decayMode) {
		case 1: {
			eff.decayStep = -2;
			eff.decayPeriod = 5;
			break;
		}
		case 2: {
			eff.slowStep = 3;
			eff.slowPeriod = 5;
			break;
		}
		default:
			break;
		}
		setupSprite(eff);
		return eff;
	}

	/**
	 * Fills sprites for the current level. Rows below the hero's skillList length take the effect
	 * type from table column 7. Higher rows map to fixed types, and because spriteType stays 0 for
	 * them, level 16 builds a type 0 effect. Facing is saved first and put back at the end, and
	 * the start life is copied to maxLife.
	 */
	private void initSprites() {
		byte savedFacing = player.facing;
		direction = player.facing;
		int spriteType = 0;
		if (level < GameUtil.players[GameUtil.playerIndex].skillList.length) {
			spriteType = GameUtil.tableValue(level, 7);
		}
		if (level >= GameUtil.players[GameUtil.playerIndex].skillList.length) {
			// The single slot is allocated before the switch so the cases that assign sprites[0]
			// directly have somewhere to write.
			sprites = new Effect[1];
			switch (level) {
			case 15:
			case 22: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 0, 18);
				break;
			}
			case 16: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 20, spriteType);
				break;
			}
			case 23:
			case 25: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 0, 21);
				break;
			}
			case 24: {
				sprites[0] = this.createEffectOfType(direction, 0, 20, 0);
				break;
			}
			case 26: {
				sprites[0] = this.createEffectOfType(direction, 0, 20, 0);
				break;
			}
			case 27: {
				sprites[0] = this.createEffectOfType(direction, 0, 20, 0);
				break;
			}
			case 28: {
				sprites[0] = this.createEffectOfType(direction, 0, 20, 0);
				break;
			}
			case 29: {
				sprites[0] = this.createEffectOfType(direction, 0, 20, 0);
				break;
			}
			case 30: {
				sprites[0] = this.createEffectOfType(direction, 0, 0, 7);
				break;
			}
			case 32:
			case 33: {
				sprites[0] = this.createEffectOfType(direction, 0, 0, 11);
				break;
			}
			case 34: {
				sprites[0] = this.createEffectOfType(direction, 0, -15, 16);
				break;
			}
			case 35: {
				sprites[0] = this.createEffectOfType(direction, 0, -15, 7);
				break;
			}
			case 36: {
				sprites[0] = this.createEffectOfType(direction, 0, 0, 7);
				break;
			}
			case 39: {
				sprites[0] = this.createEffectOfType(direction, 0, 0, 7);
				break;
			}
			default: {
				sprites[0] = this.createEffectOfType(direction, 0, -15, 7);
				break;
			}
			}
		} else {
			switch (level) {
			case 0:
			case 1:
			case 3:
			case 7: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 20, spriteType);
				break;
			}
			case 2: {
				// Two effects at table angles 0 and 11, that is 0 and 165 degrees, at distance 4;
				// the 4 * 10 / 2000 scale gives a 20 pixel radius, so sprites[0] starts at
				// (originX + 20, originY - 20).
				sprites = new Effect[2];
				sprites[0] = this.createEffectOfType(direction, 0, 20, spriteType);
				sprites[1] = this.createEffectOfType(direction, 0, 20, spriteType);
				sprites[0].angle = 0;
				sprites[1].angle = 11;
				sprites[0].distance = 4;
				sprites[1].distance = 4;
				sprites[0].x = originX + sprites[0].distance * 10 * GameCanvas.cosTable[sprites[0].angle] / 2000;
				sprites[0].y = originY - 20 + sprites[0].distance * 10 * GameCanvas.sinTable[sprites[0].angle] / 2000;
				sprites[1].x = originX + sprites[1].distance * 10 * GameCanvas.cosTable[sprites[1].angle] / 2000;
				sprites[1].y = originY - 20 + sprites[1].distance * 10 * GameCanvas.sinTable[sprites[1].angle] / 2000;
				break;
			}
			case 4: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, -30, spriteType);
				break;
			}
			case 5:
			case 8: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 0, spriteType);
				break;
			}
			case 6: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 20, spriteType);
				break;
			}
			case 9: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 20, spriteType);
				// For level 9, lifetime is four times table column 3, and the hero's respawnTimer
				// mirrors it.
				sprites[0].life = GameUtil.tableValue(level, 3) << 2;
				GameUtil.players[GameUtil.playerIndex].respawnTimer = sprites[0].life;
				break;
			}
			case 11: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 20, 19);
				break;
			}
			case 14: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 20, 20);
				break;
			}
			default: {
				sprites = new Effect[1];
				sprites[0] = this.createEffectOfType(direction, 0, 0, spriteType);
				break;
			}
			}
		}
		// maxLife holds the start life; paintEffects draws a type 20 effect only once life falls
		// below maxLife - 3.
		if (sprites != null) {
			sprites[0].maxLife = sprites[0].life;
		}
		player.facing = savedFacing;
		// This is the stun time at creation, reused as the holdTime of targets this effect
		// hits.
		delay = (byte) player.stunTimer;
	}

	/**
	 * Runs once per frame. For each live effect it applies the type's motion, adjusts velocity,
	 * lowers life by 1, tests hits against GameUtil.actors and fires the life 1 action. Spent
	 * effects are counted in doneCount, and when the count reaches the array length the slot being
	 * visited is released and finished is set. With two spent effects, slot 0 makes the count 1
	 * and slot 1 makes it 2, so only slot 1 is released.
	 */
	public final void updateEffects() {
		if (!finished) {
			int doneCount = 0;
			if (sprites != null && sprites.length > 0) {
				for (int idx = 0; idx < sprites.length; ++idx) {
					// An effect whose sprite has no current piece is skipped entirely, so it
					// neither ages nor counts as done.
					if (sprites[idx] != null && sprites[idx].sprite.curPiece != null) {
						if (sprites[idx].life > 0) {
							Effect eff = sprites[idx];
							motion: {
								switch (eff.type) {
								case 0:
								case 2:
								case 19:
								case 20: {
									eff.x += eff.dx;
									eff.y += eff.dy;
									break;
								}
								case 1: {
									// Orbit at a radius of distance pixels, stepping 15 degrees
									// per update as the index falls toward 0 and wraps to 23.
									eff.x = originX + eff.distance * GameCanvas.cosTable[eff.angle % 24] / 1000;
									eff.y = originY + eff.distance * GameCanvas.sinTable[eff.angle % 24] / 1000;
									--eff.angle;
									if (eff.angle < 0) {
										eff.angle = 23;
									}
									break;
								}
								case 4:
								case 5: {
									eff.y += eff.dy;
									break;
								}
								case 7: {
									// At the last animation frame life is set to 2; the decrement
									// below makes it 1 in the same update, which runs the life 1
									// step.
									if (eff.sprite.currentFrame >= eff.sprite.frameCount - 1) {
										eff.life = 2;
									}
									// Level 4 heals by column 3 on each update that finds frame 5,
									// clamped to maxHp after the amount is shown.
									if (level == 4 && eff.sprite.currentFrame == 5) {
										final int heal = GameUtil.tableValue(level, 3);
										GameUtil.players[GameUtil.playerIndex].hp += heal;
										GameUtil.showDamage(GameUtil.players[GameUtil.playerIndex], heal);
										if (GameUtil.players[GameUtil.playerIndex].hp > GameUtil.players[GameUtil.playerIndex].maxHp) {
											GameUtil.players[GameUtil.playerIndex].hp = GameUtil.players[GameUtil.playerIndex].maxHp;
										}
									}
									break;
								}
								case 8: {
									eff.x += eff.dx;
									eff.y += eff.dy;
									// After moving by its velocity, the effect is pulled 6 pixels
									// per axis toward the player's position plus the camera
									// offset.
									if (eff.x < GameUtil.players[GameUtil.playerIndex].posX + GameUtil.cameraX) {
										eff.x += 6;
									} else {
										eff.x -= 6;
									}
									if (eff.y < GameUtil.players[GameUtil.playerIndex].posY + GameUtil.cameraY) {
										eff.y += 6;
										break;
									}
									eff.y -= 6;
									break;
								}
								case 9: {
									// Homes in on the origin by the size of its velocity on each
									// axis; a zero axis borrows the other's size, so a purely
									// horizontal shot still closes vertically.
									int adx = Math.abs(eff.dx);
									int ady = Math.abs(eff.dy);
									if (adx == 0) {
										adx = ady;
									}
									if (ady == 0) {
										ady = adx;
									}
									if (eff.x < originX) {
										eff.x += adx;
									}
									if (eff.x > originX) {
										eff.x -= adx;
									}
									if (eff.y < originY) {
										eff.y += ady;
									}
									if (eff.y > originY) {
										eff.y -= ady;
									}
									break;
								}
								case 10: {
									// Velocity plus a random wobble of up to 5 pixels per axis.
									eff.x += eff.dx + GameUtil.random(-5, 5);
									eff.y += eff.dy + GameUtil.random(-5, 5);
									break;
								}
								case 11: {
									// Follows the player 20 pixels above its offset position and
									// ends once the player's hp is 0 or less.
									eff.x = player.posX;
									eff.y = player.posY + player.offsetY - 20;
									if (player.hp <= 0) {
										eff.life = 0;
									}
									break;
								}
								case 13: {
									// Spiral: the radius is distance * 5 pixels and grows 5 pixels
									// per update while the angle steps back 15 degrees, so
									// distance 4 starts 20 pixels out.
									eff.x = originX + eff.distance * 10 * GameCanvas.cosTable[eff.angle] / 2000;
									eff.y = originY - 20 + eff.distance * 10 * GameCanvas.sinTable[eff.angle] / 2000;
									--eff.angle;
									if (eff.angle < 0) {
										eff.angle = 23;
									}
									++eff.distance;
									break;
								}
								case 14: {
									// Spiral the other way: the angle rises by one 15 degree step
									// per update and the radius grows 5 pixels.
									eff.x = originX + eff.distance * 10 * GameCanvas.cosTable[eff.angle % 24] / 2000;
									eff.y = originY + eff.distance * 10 * GameCanvas.sinTable[eff.angle % 24] / 2000;
									++eff.angle;
									++eff.distance;
									break;
								}
								case 16: {
									// Sways sideways: on even global ticks the first half of the
									// period adds dx and the second half subtracts it, also
									// lifting y by 1 for t below 2 and for t 5 and 6. With period
									// 10, t 0 to 4 push right and 5 to 9 pull back. The base
									// velocity is applied every update.
									final int t = eff.tick % eff.period;
									if (GameUtil.tick % 2 == 0) {
										if (t < eff.period / 2) {
											eff.x += eff.dx;
											if (t < 2) {
												--eff.y;
											}
										} else {
											eff.x -= eff.dx;
											if (t < 7) {
												--eff.y;
											}
										}
										++eff.tick;
									}
									eff.x += eff.dx;
									eff.y += eff.dy;
									break;
								}
								case 17: {
									// Fixed-radius orbit at distance * 5 pixels; life is cut to 2
									// at the last animation frame.
									eff.x = originX + eff.distance * 10 * GameCanvas.cosTable[eff.angle % 24] / 2000;
									eff.y = originY + eff.distance * 10 * GameCanvas.sinTable[eff.angle % 24] / 2000;
									if (eff.sprite.currentFrame >= eff.sprite.frameCount - 1) {
										eff.life = 2;
									}
									break;
								}
								case 18: {
									eff.x += eff.dx;
									eff.y += eff.dy;
									// Moves in a straight line and ends at once when the animation
									// reaches its last frame.
									if (eff.sprite.currentFrame >= eff.sprite.frameCount - 1) {
										eff.life = 0;
									}
									break;
								}
								case 21: {
									// On the last update, each saved position in player.posList
									// gets item object 161 when GameUtil.itemCount(161) is below
									// itemCount(162), and 162 otherwise; clearing posList prevents
									// a repeat. With no posList, break motion skips the velocity
									// rules below and goes straight to the life decrement.
									if (eff.life == 1) {
										if (player.posList != null) {
											for (int a = 0; a < player.posList.length; ++a) {
												final int x = player.posList[a].x;
												final int y = player.posList[a].y;
												if (GameUtil.itemCount(161) < GameUtil.itemCount(162)) {
													GameApp.instance.spawnObject(161, 4, x, y, 0, 0, 0);
												} else {
													GameApp.instance.spawnObject(162, 4, x, y, 0, 0, 0);
												}
											}
											player.posList = null;
											break;
										}
										break motion;
									}
									break;
								}
								default:
									break;
								}
								// Adjusts speed on each life value divisible by decayPeriod, while
								// the period shrinks by 1 per update down to 1. decayStep is
								// subtracted from the magnitude, so the -2 set by decay mode 1
								// adds 2 instead. From life 28 and period 5, the checks at 28, 27,
								// 26 and 25 miss; from 24 on the period is 1, so the speed grows
								// by 2 every update.
								if (eff.decayPeriod > 0) {
									if (eff.life % eff.decayPeriod == 0) {
										if (eff.dx > 0) {
											eff.dx -= eff.decayStep;
										}
										if (eff.dx < 0) {
											eff.dx += eff.decayStep;
										}
										if (eff.dy > 0) {
											eff.dy -= eff.decayStep;
										}
										if (eff.dy < 0) {
											eff.dy += eff.decayStep;
										}
									}
									if (eff.decayPeriod > 1) {
										--eff.decayPeriod;
									}
								}
								// Moves speed toward zero by slowStep on life values divisible by
								// slowPeriod, with the same shrinking period; positive values are
								// clamped at 0, so dx 7 with slowStep 3 goes 7, 4, 1, 0.
								if (eff.slowPeriod > 0) {
									if (eff.life % eff.slowPeriod == 0) {
										if (eff.dx > 0) {
											eff.dx -= eff.slowStep;
											if (eff.dx < 0) {
												eff.dx = 0;
											}
										}
										if (eff.dx < 0) {
											eff.dx += eff.slowStep;
										}
										if (eff.dy > 0) {
											eff.dy -= eff.slowStep;
											if (eff.dy < 0) {
												eff.dy = 0;
											}
										}
										if (eff.dy < 0) {
											eff.dy += eff.slowStep;
										}
									}
									if (eff.slowPeriod > 1) {
										--eff.slowPeriod;
									}
								}
							}
							// Life falls here, after motion, so a type that set life to 2 above
							// reaches 1 and runs the life 1 step below in the same update.
							--sprites[idx].life;
							// A nonzero kind damages actors of team 0 or kind 3. Only the first
							// overlapping actor is hit per frame.
							if (kind != 0) {
								for (int j = 0; j < GameUtil.actors.size(); ++j) {
									Actor target = (Actor)GameUtil.actors.elementAt(j);
									if (target.hp != 0 && (target.teamId == 0 || target.kind == 3)
											&& target.curPiece != null && GameUtil.intersects(sprites[idx].x + GameUtil.cameraX + sprites[idx].sprite.curPiece.attackBox.x,
											sprites[idx].y + GameUtil.cameraY + sprites[idx].sprite.curPiece.attackBox.y, sprites[idx].sprite.curPiece.attackBox.width, sprites[idx].sprite.curPiece.attackBox.height,
											target.posX + GameUtil.cameraX + target.curPiece.bodyBox.x, target.posY + GameUtil.cameraY + target.curPiece.bodyBox.y, target.curPiece.bodyBox.width, target.curPiece.bodyBox.height)
											&& sprites[idx].sprite.curPiece.hitFrame) {
										if (oneShot) {
											sprites[idx].life = 0;
										}
										// Status comes from table column 4 of the effect's start
										// frame; values 1 to 7 are applied, otherwise the player's
										// bonusType is applied if it is in that range.
										int status = GameUtil.tableValue(sprites[idx].baseFrame, 4);
										if (status > 0 && status <= 7) {
											if (GameUtil.random(0, 100) > 0) {
												target.applyStatus(status, player.statusPower, player.statusDuration);
											}
										} else if (player.bonusType > 0 && player.bonusType <= 7) {
											target.applyStatus(player.bonusType, player.statusPower, player.statusDuration);
										}
										// When the avoid roll succeeds, return leaves
										// updateEffects entirely, so effects after this one are
										// not updated this frame.
										if (GameUtil.random(0, 100) < GameUtil.players[0].avoidChance) {
											return;
										}
										target.moveDir = player.moveDir;
										target.recentHit = true;
										target.stunTimer = 20;
										target.prevState = 0;
										target.subTick = 0;
										target.pauseTick = 0;
										target.comboCount = player.comboStep;
										target.moveDir = player.facing;
										final int damage = GameUtil.calcDamage(player, target, level);
										GameUtil.showDamage(target, damage);
										final int realDamage = Math.abs(damage);
										// Damage is multiplied by 1 - damageScale, so a scale of
										// 1 gives 0 and a scale of 0 gives the full amount.
										final int totalDamage = realDamage * (1 - target.damageScale);
										target.hp -= totalDamage;
										if (target.hp < 0) {
											target.hp = 0;
										}
										// holdTime is fixed at 12 on this branch, while the other
										// branch uses delay.
										target.holdTime = 12;
										GameUtil.refreshStatus();
										break;
									}
								}
							} else {
								// Index 0 is skipped, and this branch only runs while
								// GameUtil.gameState is 11.
								for (int j = 1; j < GameUtil.actors.size(); ++j) {
									Actor target = (Actor)GameUtil.actors.elementAt(j);
									if (GameUtil.isValidTarget(target) && target.curPiece != null && GameUtil.gameState == 11) {
										final int ax = sprites[idx].x + GameUtil.cameraX + sprites[idx].sprite.curPiece.attackBox.x;
										final int ay = sprites[idx].y + GameUtil.cameraY + sprites[idx].sprite.curPiece.attackBox.y;
										final short aw = sprites[idx].sprite.curPiece.attackBox.width;
										final short ah = sprites[idx].sprite.curPiece.attackBox.height;
										final int tx = target.posX + GameUtil.cameraX + target.curPiece.bodyBox.x;
										final int ty = target.posY + GameUtil.cameraY + target.curPiece.bodyBox.y;
										final short tw = target.curPiece.bodyBox.width;
										final short th = target.curPiece.bodyBox.height;
										// Only actors of kind 1 or 11 that are not busy are hit,
										// never by type 2 effects, and only on frames whose piece
										// has hitFrame set.
										if ((target.kind == 1 || target.kind == 11) && sprites[idx].type != 2 && sprites[idx].sprite.curPiece.hitFrame && !target.isBusy()
												&& GameUtil.intersects(ax, ay, aw, ah, tx, ty, tw, th)) {
											// States 0, 1 and 7 switch to state 2 and extend
											// recoverMax by 6.
											if (target.state == 0 || target.state == 7 || target.state == 1) {
												target.state = 2;
												target.recoverMax += 6;
											}
											if (target.kind != 1 && target.kind != 11) {
												GameApp.instance.hitMarkerShown = true;
												GameApp.instance.hitMarkerX = target.posX;
												GameApp.instance.hitMarkerY = target.posY;
											} else {
												// Table column 22 sets the hit reaction: a negative
												// value leaves state as it is, 0 becomes state 5,
												// and any other value is used directly.
												final byte state = (byte)GameUtil.tableValue(level, 22);
												if (state >= 0) {
													target.facing = 0;
													if (state == 0) {
														target.state = 5;
													} else {
														target.state = state;
													}
												}
												target.applyStatus(GameUtil.players[0].statusType, GameUtil.players[0].statusPower, GameUtil.players[0].statusDuration);
												target.moveDir = player.moveDir;
												target.recentHit = true;
												// delay is the stun snapshot taken when the effect
												// was built.
												target.holdTime = delay;
												if (target.canAct()) {
													target.stunTimer = 20;
												}
												target.prevState = 4;
												target.subTick = 0;
												target.pauseTick = 0;
												target.comboCount = player.comboStep;
												target.setStateFrame(20, Actor.directionIndex(target.moveDir));
												// Damage is computed for the hero at playerIndex,
												// but the bonus comes from players[0].
												final int hpDamage = GameUtil.calcDamage(GameUtil.players[GameUtil.playerIndex], target, level);
												final int realDamage = Math.abs(hpDamage);
												target.recentHit = true;
												final int bonus = GameUtil.players[0].getDamageBonus(realDamage);
												final int totalDamage = realDamage + bonus;
												if (totalDamage > 0) {
													// The bonus is added twice when taking hp, but
													// only once in the amount passed to showDamage.
													target.hp -= totalDamage + bonus;
												}
												GameUtil.showDamage(target, totalDamage);
												target.showHealthBar();
											}
											if (oneShot) {
												sprites[idx].life = 0;
											}
											// The kill reward is only given when hp is gone,
											// offsetY is 0 and the team is nonzero.
											if (target.hp <= 0 && target.offsetY == 0 && target.teamId != 0) {
												GameUtil.players[0].expReward += target.expReward;
												GameApp.instance.killActor(target, target.teamId);
											}
										}
									}
								}
							}
							// Type 2 effects act on their last update: a projectile at the
							// effect's spot, a sound, and one more effect when GameUtil.random(0,
							// 100) returns 60 or less.
							if (sprites[idx].life == 1) {
								switch (eff.type) {
								case 2: {
									player.fireProjectile(36, eff.x, eff.y, 0, 1, 1, 1);
									GameUtil.playSound(2, 4);
									if (GameUtil.random(0, 100) <= 60) {
										GameUtil.addEffect(66, 26, eff.x, eff.y, 0, 0, 70, 0);
									}
									break;
								}
								default:
									break;
								}
							}
						} else {
							// doneCount counts spent effects met so far in this pass, not across
							// frames.
							++doneCount;
						}
						if (doneCount >= sprites.length) {
							finished = true;
							final Effect done = sprites[idx];
							done.life = 0;
							// After the sprite is released and the slot is nulled, later passes
							// skip the slot.
							done.sprite.release();
							done.sprite = null;
							sprites[idx] = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the live effects whose layer equals the given one, offset by cx and cy. The loop
	 * returns at the first effect on another layer, so effects after it are not drawn in that
	 * pass. Each draw also advances the animation through sprite.update, so an effect's frame rate
	 * follows paint calls, not updates.
	 */
	public final void paintEffects(final Graphics g, final int cx, final int cy, final int layer) {
		if (sprites != null && !finished) {
			for (int i = 0; i < sprites.length; ++i) {
				if (layer != sprites[i].layer) {
					return;
				}
				if (sprites[i] != null && sprites[i].sprite != null && sprites[i].life > 0) {
					sprites[i].sprite.update();
					if (sprites[i].type == 20) {
						if (sprites[i].life < sprites[i].maxLife - 3 && GameUtil.isOnScreen(sprites[i].x, sprites[i].y)) {
							sprites[i].sprite.paint(g, sprites[i].x + cx, sprites[i].y + cy);
						}
						// The ring is centred 6 pixels right of and 6 above the player; its
						// diameter steps through 30, 60 and on up to 600 pixels as GameUtil.tick
						// runs through each block of 20, and it is skipped when platformTag is
						// "08".
						final int ringX = player.posX + GameUtil.cameraX + 6;
						final int ringY = player.posY + GameUtil.cameraY - 6;
						// expanding ring around the player
						final int diameter = (GameUtil.tick % 20 + 1) * 30;
						g.setColor(16774656);
						if (!GameScreen.platformTag.equals("08")) {
							g.drawArc(ringX - (diameter >> 1), ringY - (diameter >> 1), diameter, diameter, 0, 360);
						}
					} else if (GameUtil.isOnScreen(sprites[i].x, sprites[i].y) && (sprites[i].type != 11 || GameUtil.playerIndex == 0)) {
						// Other types draw only when on screen, and type 11 only when playerIndex
						// is 0.
						sprites[i].sprite.paint(g, sprites[i].x + cx, sprites[i].y + cy);
					}
				}
			}
		}
	}

	// ===== RC4 stream cipher =====
	private void rc4Init(final byte[] key) {
		// RC4 key schedule: the state starts as 0 to 255 and is shuffled by the key, which must
		// not be empty because it is read modulo its length. Java bytes are signed, but each sum
		// is masked with 0xFF, so the result matches unsigned arithmetic modulo 256.
		for (int i = 0; i < 256; ++i) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; ++i) {
			j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
			final byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
		}
		rc4Index = 0;
		rc4Pos = 0;
	}

	// ===== String hash =====
	private static final int hashString(final String s) {
		// Hashes the string's default-encoding bytes from last to first, multiplying by 0x93 and
		// XORing in each byte, with int overflow wrapping. For the one-byte string "A" (65): 147 *
		// 147 = 21609, and 21609 XOR 65 = 21544. Bytes above 127 are negative and XOR in with all
		// their high bits set. A null string throws before the try.
		final byte[] bytes = s.getBytes();
		int hash = 0x93;
		try {
			for (int i = bytes.length; i > 0; --i) {
				hash = hash * 0x93 ^ bytes[i - 1];
			}
		} catch (Exception e) {
		}
		return hash;
	}

	// ===== Timing =====
	public static long getTime() {
		// Reports 0 until the splash has finished and startCount is at least 1.
		return startCount >= 1 ? System.currentTimeMillis() : 0L;
	}

	// ===== Resource access =====
	public static InputStream openResource(final Class clazz, String name) {
		// Returns null before the splash finishes. With a class, the name resolves through that
		// class's lookup; without one, a leading slash is added if missing and String's class
		// resolves the name as an absolute path.
		if (startCount < 1) return null;
		if (clazz != null) {
			return clazz.getResourceAsStream(name);
		}
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return "".getClass().getResourceAsStream(name);
	}

	// ===== Decoding =====
	private String decodeString(final String encoded) {
		// Each char has 1 subtracted and is XORed with its index; "bd" becomes "ab", since 98 - 1
		// = 97 XOR 0 and 100 - 1 = 99 XOR 1 = 98.
		final char[] chars = new char[encoded.length()];
		encoded.getChars(0, encoded.length(), chars, 0);
		char key = 0;
		for (int i = 0; i < chars.length; ++i) {
			chars[i] = (char) ((chars[i] - 1) ^ (key++));
		}
		return new String(chars);
	}

	// ===== RC4 crypt =====
	private void rc4Crypt(final byte[] src, final int srcOff, final byte[] dst,
			final int dstOff, final int len) {
		// Produces len keystream bytes, XORs them with src into dst, then saves i and j so the
		// next call continues the same stream.
		int i = rc4Index;
		int j = rc4Pos;
		for (int count = 0; count < len; ++count) {
			i = (i + 1) & 0xFF;
			j = (j + rc4State[i]) & 0xFF;
			final byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
			dst[dstOff + count] = (byte) (src[srcOff + count] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
		}
		rc4Index = i;
		rc4Pos = j;
	}

	// ===== SHA-1 =====
	private final void digestReset() {
		// Starts a new SHA-1 with the standard initial values; fresh buffers are allocated because
		// digestFinish drops them, so a reset is needed before each new digest.
		digestH0 = 0x67452301;
		digestH1 = 0xEFCDAB89;
		digestH2 = 0x98BADCFE;
		digestH3 = 0x10325476;
		digestH4 = 0x00000000;
		digestLength = 0L;
		digestFill = 0;
		digestH4 = 0xC3D2E1F0;
		digestBuffer = new byte[64];
		digestWords = new int[80];
	}

	private static void writeInt(final byte[] buf, final int off, final int value) {
		buf[off] = (byte) (value >>> 24);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 3] = (byte) value;
	}

	private void digestBlock(final byte[] block, int off) {
		// SHA-1 compression of the 64 bytes at off: load 16 big-endian words, expand them to 80
		// with a 1-bit rotate, run four rounds of 20 steps, then add the result into the chaining
		// words. The last two round constants are written as negatives; as 32-bit ints,
		// -0x70E44324 is 0x8F1BBCDC and -0x359D3E2A is 0xCA62C1D6.
		final int[] w = digestWords;
		for (int i = 0; i < 16; ++i) {
			// The top byte needs no mask because its sign bits are shifted out of the int.
			w[i] = (block[off] << 24)
					| ((block[off + 1] & 0xFF) << 16)
					| ((block[off + 2] & 0xFF) << 8)
					| (block[off + 3] & 0xFF);
			off += 4;
		}
		for (int i = 16; i < 80; ++i) {
			final int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = (t << 1) | (t >>> 31);
		}
		int a = digestH0;
		int b = digestH1;
		int c = digestH2;
		int d = digestH3;
		int e = digestH4;
		int i;
		for (i = 0; i < 20; ++i) {
			final int temp = (a << 5 | a >>> 27) + ((b & c) | (~b & d)) + e + w[i] + 0x5A827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		while (i < 40) {
			final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			++i;
		}
		while (i < 60) {
			final int temp = (a << 5 | a >>> 27) + ((b & c) | (b & d) | (c & d)) + e + w[i] - 0x70E44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			++i;
		}
		while (i < 80) {
			final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 0x359D3E2A;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
			++i;
		}
		digestH0 += a;
		digestH1 += b;
		digestH2 += c;
		digestH3 += d;
		digestH4 += e;
		digestLength += 512L;
	}

	private final void digestFinish(final byte[] out, final int off) {
		// Pads and closes the digest, then writes the five words big-endian into out at off. The
		// bit count is the blocks so far plus the buffered bytes. With 56 bytes buffered, the 0x80
		// marker makes 57, so a zero-padded block is hashed and a second block carries the length;
		// with 55 buffered, one block is enough. A second call without a reset skips the padding
		// and writes the same words again.
		final byte[] buf = digestBuffer;
		if (buf != null) {
			int o = digestFill;
			final long bits = digestLength + (o << 3);
			buf[o++] = (byte) 0x80;
			if (o > 56) {
				while (o < 64) buf[o++] = 0;
				digestBlock(buf, 0);
				o = 0;
			}
			while (o < 56) buf[o++] = 0;
			writeInt(buf, 56, (int) (bits >> 32));
			writeInt(buf, 60, (int) bits);
			digestBlock(buf, 0);
			digestBuffer = null;
			digestWords = null;
		}
		writeInt(out, off, digestH0);
		writeInt(out, off + 4, digestH1);
		writeInt(out, off + 8, digestH2);
		writeInt(out, off + 12, digestH3);
		writeInt(out, off + 16, digestH4);
	}

	private final byte[] digestResult() {
		final byte[] result = new byte[20];
		digestFinish(result, 0);
		return result;
	}

	private final void digestUpdate(final byte[] data, int off, int remaining) {
		// Tops up a partly filled buffer first; if the input cannot fill it, this step is skipped
		// and the input is appended below. Whole blocks are then hashed straight from the caller's
		// array. With 10 bytes buffered and 100 more, 54 complete the buffer and the other 46 are
		// kept, leaving digestFill at 46.
		if (digestFill > 0) {
			final int space = 64 - digestFill;
			if (remaining >= space) {
				System.arraycopy(data, off, digestBuffer, digestFill, space);
				digestBlock(digestBuffer, 0);
				digestFill = 0;
				off += space;
				remaining -= space;
			}
		}
		while (remaining >= 64) {
			digestBlock(data, off);
			off += 64;
			remaining -= 64;
		}
		System.arraycopy(data, off, digestBuffer, digestFill, remaining);
		digestFill += remaining;
	}

	public static Displayable getCurrentDisplayable() {
		// Returns the display's current screen, or null when there is none or the splash has not
		// finished.
		return (Display.getDisplay(GameCanvas.midlet).getCurrent() == null) ? null : ((startCount < 1) ? null : Display.getDisplay(GameCanvas.midlet).getCurrent());
	}

	private void markStarted() {
		++startCount;
	}

	private static int readInt(final byte[] buf, final int off) {
		// Big-endian read with every byte masked, the inverse of writeInt.
		return ((buf[off] & 0xFF) << 24)
				| ((buf[off + 1] & 0xFF) << 16)
				| ((buf[off + 2] & 0xFF) << 8)
				| (buf[off + 3] & 0xFF);
	}

	// Input: magic byte, 7 header bytes mixed into the key, then the RC4 payload ending in a SHA-1 check value
	private byte[] decryptResource(final byte[] key, final byte[] encrypted) {
		// Byte 0 must equal magic, bytes 1 to 7 salt the key, and the rest is RC4 ciphertext keyed
		// by the SHA-1 of those 7 bytes followed by the caller's key. The plaintext holds a 4-byte
		// length, a -1 marker, the payload, and a 20-byte SHA-1 of the 8 header bytes plus all
		// plaintext before it. A 136-byte input gives 128 plaintext bytes, a check over 8 + 108
		// bytes and a 100-byte payload. Any mismatch throws IllegalArgumentException.
		final int len = encrypted.length;
		// 36 is the smallest size: 8 header bytes, 8 bytes of length and marker, and 20 check
		// bytes.
		if (len < 36 || encrypted[0] != magic) {
			throw new IllegalArgumentException();
		}
		digestReset();
		digestUpdate(encrypted, 1, 7);
		digestUpdate(key, 0, key.length);
		rc4Init(digestResult());
		final byte[] decrypted = new byte[len - 8];
		rc4Crypt(encrypted, 8, decrypted, 0, len - 8);
		digestReset();
		digestUpdate(encrypted, 0, 8);
		digestUpdate(decrypted, 0, len - 28);
		final byte[] hash = digestResult();
		for (int i = 0; i < 20; ++i) {
			if (hash[i] != decrypted[len - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		final int plainLen = readInt(decrypted, 0);
		final int marker = readInt(decrypted, 4);
		// The result is sized by the stored length but filled with len - 36 payload bytes, so a
		// stored length smaller than that makes the copy throw, and a larger one leaves zeros at
		// the end.
		final byte[] result = new byte[plainLen];
		if (marker != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(decrypted, 8, result, 0, len - 36);
		return result;
	}

	private byte[] loadResourceData() {
		// Builds a 16-byte key from the first 8 bytes of each of two decoded strings and decrypts
		// the resource; any failure, including a decoded string shorter than 8 bytes, returns
		// null.
		try {
			final byte[] key = new byte[16];
			System.arraycopy(decodeString("g1g<c1?@").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("9635g3ef").getBytes(), 0, key, 8, 8);
			return decryptResource(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		try {
			// A null from decryption makes the first data read throw, which lands in the catch
			// below and destroys the midlet.
			data = loadResourceData();
			int offset = 0;
			// The first 80 bytes are 20 big-endian ints, one per strings entry, each stored as
			// decimal text.
			for (int i = 0; i < strings.length; ++i) {
				final int v0 = data[offset] & 0xFF;
				final int v1 = data[offset + 1] & 0xFF;
				final int v2 = data[offset + 2] & 0xFF;
				final int v3 = data[offset + 3] & 0xFF;
				strings[i] = "" + (v0 << 24 | v1 << 16 | v2 << 8 | v3);
				offset += 4;
			}
			// Everything after those 80 bytes is the splash image; data is cleared once the image
			// is built.
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void drawOutlinedText(final Graphics g, final String text, final int x, final int y) {
		// Colours are RGB ints: 0 is black and 16777215 is white.
		g.setColor(0);
		// Drawing the text at four offsets in black, then in white on top, gives an outline.
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Saves and closes through the owning GameApp; the cast fails if the midlet is another class,
	 * and run swallows any exception thrown from here.
	 */
	public void shutdownGame() throws Exception {
		((GameApp)midlet).saveState();
		((GameApp)midlet).closeAll();
	}

	private void updateFrame() {
	}

	/**
	 * Splash constructor: sets 64 ms frames over 2048 ms, decrypts the resources, and makes this
	 * canvas current in full-screen mode; startThread must then be called for run to count the
	 * splash time.
	 */
	public GameCanvas(final MIDlet owner, final int splashTimeout, final int width, final int height,
			final int r, final int g, final int b, final int textR, final int textG) {
		frameDelay = 64;
		totalTime = 2048L;
		elapsedTime = 0L;
		midlet = owner;
		// Resources load before the canvas becomes current, so the first paint already has
		// splashImage, or the midlet is already being destroyed.
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// Time only advances while the canvas is shown, and always by a whole frameDelay, so the
		// splash lasts 2048 / 64 = 32 shown frames however long each frame really takes; short
		// frames sleep off the rest.
		while (elapsedTime < totalTime) {
			if (isShown()) {
				final long frameStart = System.currentTimeMillis();
				updateFrame();
				repaint();
				serviceRepaints();
				final int frameDuration = (int)(System.currentTimeMillis() - frameStart);
				if (frameDuration < frameDelay) {
					try {
						Thread.sleep(frameDelay - frameDuration);
					}
					catch (Exception ex) {}
					elapsedTime += frameDelay;
					continue;
				}
				elapsedTime += frameDelay;
			}
		}
		// Marks the start only after the loop, which unlocks getTime, openResource,
		// getCurrentDisplayable and the post-splash paint path.
		markStarted();
		try {
			shutdownGame();
		}
		catch (Exception ex2) {}
	}

	public void startThread() {
		// Starts run on a new thread; the splash constructor does not do this itself.
		new Thread(this).start();
	}

	public void paint(final Graphics g) {
		// Before the splash ends, each paint decodes one more strings entry, 20 calls in all, then
		// clears to black and centres splashImage; once startCount is 1 or more, nothing is drawn
		// here.
		if (startCount < 1) {
			if (loadCount < 20) {
				strings[loadCount] = decodeString(strings[loadCount]);
				++loadCount;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			if (splashImage != null) {
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
	}

	public static boolean checkIntegrity6() {
		// True when the stored value differs from the hash of strings[6] minus elapsedTime;
		// elapsedTime grows from 0 in steps of 64, so after a full splash the offset is exactly
		// 2048.
		return expectedValue6 != hashString(strings[6]) - elapsedTime;
	}

	public static boolean checkIntegrity14() {
		// Same test for strings[14] against expectedValue14.
		return expectedValue14 != hashString(strings[14]) - elapsedTime;
	}

	public static boolean checkIntegrity13() {
		// Same test for strings[13] against expectedValue13.
		return expectedValue13 != hashString(strings[13]) - elapsedTime;
	}
}
