/*
 * Game characters. Each Actor reads its stats from a byte record in GameUtil.statData and builds
 * image, crop and palette file names from the GameUtil name tables. It gets its animation
 * sequences and frame pieces through loadData and applySpriteData, which fill the inherited
 * SpriteSheet fields. Each tick update() counts down timers, fires the projectile bursts queued by
 * queueEffect, and then calls updateState(), which picks a sequence from kind, state, facing and
 * action, runs hit tests on frames whose piece has hitFrame set, and advances or ends the
 * sequence. performAttack strikes other actors of kinds 1, 10 and 11, while attackEnemy and the
 * state-35 sweep strike team-0 actors, and all three push their targets into the hit-reaction
 * states 20 to 25. paint() then draws the shadow, body pieces, health bar and quest badges from
 * the same fields, while the static actionCooldowns and the SkillData ready tables are shared by
 * every actor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits the sequences, pieces, cropGrid, curSeq, curPiece, startFrame and levelData fields used
 * throughout, and uses the SkillData tables for cooldown times, ready flags, skill hits and skill
 * damage. Sequences are laid out in blocks of four, one per facing, so most callers pass
 * directionIndex(facing) plus a block base, such as 8 for attacks or 12 for hits.
 */
public final class Actor extends SpriteSheet implements SkillData {
    /**
     * Copy of the first frame piece's body box, filled by applySpriteData.
     */
    Rect box = new Rect();
    boolean forcedIdle;
    Vector effects = new Vector();
    /**
     * Absolute time in GameCanvas.getTime() units. While it lies in the future, update() runs only
     * updateState; once it passes, it is cleared and mode becomes 3. State 4 sets it three seconds
     * ahead at the end of its sequence.
     */
    private long timeoutAt;
    int animState;
    /**
     * Anchor point. applyDrift eases the drawing offset toward it, state 4 snaps posX/posY onto it
     * at frame 10, and fireAtTarget and state 39 launch shots from it.
     */
    Point position;
    /**
     * Destination copied into posX/posY on every tick of state 46.
     */
    Point targetPos;
    /**
     * Set to 5 when the state-35 sweep hits this actor; update() lowers it by one per tick.
     */
    int stunTimer;
    /**
     * States for which isRunning() is true. setFacing ignores turns in them, and resetAfterAction
     * keeps them instead of dropping back to state 0.
     */
    private static byte[] runStates = {20, 22, 24, 25, 21, 23, 30};
    /**
     * States in which isBusy() reports true, which makes the strikes in performAttack, attackEnemy
     * and the state-35 sweep pass this actor by.
     */
    private static byte[] busyStates = {30, 25, 23, 31, 32, 33};
    /**
     * States for which isWaiting() is true. Like running states, they survive resetAfterAction and
     * block the key-driven switch to idle or walking.
     */
    private static byte[] waitStates = {21, 23};
    /**
     * States for which isInPose() is true.
     */
    private static byte[] poseStates = {4, 6};
    /**
     * Attack states. An actor with control 1 in one of them animates at speed 1, one frame per
     * update, instead of 2.
     */
    private static byte[] attackStates = {2, 3, 4, 5, 6, 7, 8};
    /**
     * Decoded images, one per imageFiles entry. A piece part's imageId indexes both this array and
     * cropGrid.
     */
    Image[] frames;
    /**
     * Palette path per image index. An image whose entry is "/0.plt", or which has no entry, is
     * loaded without a palette.
     */
    private String[] paletteFiles;
    static String lastLabel;
    String cropFile;
    String imageName;
    private String speechText;
    String[] imageFiles;
    String animFile;
    int unitCount;
    int chance;
    int power;
    private int spriteIndex;
    /**
     * -1 means no fade-out. A positive value counts down in update(), makes the actor blink during
     * its last ten ticks, and removes it when it reaches 0.
     */
    int flashTimer = -1;
    private byte frameTick = 0;
    byte animSpeed;
    byte baseSpeed;
    byte pauseTick;
    /**
     * While positive, state 8 holds frame 0 and jitters offsetX by wanderStep; at zero or below it
     * shows frame 1.
     */
    private byte waitTimer = 20;
    /**
     * Attacker frame number that last struck this actor in performAttack, so repeated checks while
     * the attacker stays on that frame do not land again. Reset to -1 when an action ends in state
     * 0.
     */
    private byte lastHitFrame = -1;
    byte targetIndex = -1;
    short targetId = -1;
    private byte deathTick;
    byte mode;
    byte width;
    byte shape;
    byte bonusType;
    byte recoverRate;
    byte attackRange;
    byte kind;
    byte action;
    byte savedAction;
    byte frame;
    byte facing;
    byte savedFacing;
    byte spriteSet;
    byte subTick;
    byte pulseStep;
    private byte idleTick;
    /**
     * Direction for pushBack, in facing codes: 1 decreases posY, 2 increases it, 3 decreases posX
     * and 4 increases it. Attackers set it to their own facing so the target is pushed away from
     * them.
     */
    byte moveDir = -1;
    /**
     * Behaviour state read by updateState. 0 is idle, 1 walking, 2 and above actions and hit
     * reactions, and 30 plays out and removes the actor.
     */
    byte state;
    /**
     * State recorded when entering a hit reaction, usually the attacker's state. State 20 checks
     * it for 4 and 12 to choose the airborne reaction.
     */
    byte prevState;
    private byte bodyTick;
    byte vertSpeed;
    byte pulseMax;
    /**
     * Ticks state 20 waits before switching to its chosen reaction. When it is at least the
     * sequence length, the hit sequence also holds its last frame.
     */
    byte holdTime = 1;
    /**
     * A pause set by attackEnemy lasts until pauseTick passes this value, so with 1 the attacker
     * skips updateState for two updates.
     */
    private byte pauseLength = 1;
    private byte wanderStep = 1;
    private byte recoilSpeed;
    private byte recoilTicks;
    private byte recoilCount;
    private byte recoilStep;
    int offsetX;
    int offsetY;
    byte pushDist;
    byte pushStep;
    byte comboStep;
    byte comboCount;
    byte dodgeLeft;
    private byte hitFlash;
    private int invulnTimer;
    /**
     * Pending action id, -1 when none. When an action ends in state 2, or in state 7 with one
     * pending, action is restored from savedAction and this is cleared.
     */
    byte queuedAction = -1;
    private byte frameCounter;
    /**
     * Shared by all actors and indexed by action id. It is set to table column 9 times 3 when a
     * skill burst is queued, and lowered by one in every team-0 actor's update().
     */
    static short[] actionCooldowns = new short[25];
    /**
     * Starting value written alongside each actionCooldowns entry.
     */
    private static short[] maxCooldowns = new short[25];
    int armor;
    int defenseBonus;
    int frameCount;
    int level;
    byte rarity;
    int expReward;
    int hp;
    int maxHp;
    private int regenTimer;
    int mana;
    int maxMana;
    int attack;
    int defense;
    int respawnTimer;
    int agility;
    int critRate;
    int avoidChance;
    int hitRate;
    int blockRate;
    int fireResist;
    int iceResist;
    private int baseAgility;
    int hitAdjust;
    int shootDelay;
    int statusType;
    int statusDuration;
    int statusPower;
    int poisonResist;
    int stunResist;
    int critDamage;
    int magicAttack;
    int magicDefense;
    int reflectRate;
    int damageScale;
    int maxRetry = 5;
    /**
     * Replaced in the constructor by GameUtil.random(10, 30).
     */
    int recoverMax = 15;
    /**
     * 0 when no quest badge applies, otherwise the quest stage plus one. Recomputed by every
     * drawBadge call.
     */
    private int badgeIndex;
    int dropGold;
    int dropItem;
    int teamId;
    int resourceId;
    int buff;
    private int buffTicks;
    int reviveTimer;
    int localX;
    int localY;
    int posX;
    int posY;
    int homeX;
    int homeY;
    int roamWidth;
    int roamHeight;
    int hitW;
    int hitWBase;
    int stepSize;
    int baseStepSize;
    int stepOverride;
    int speedLevel;
    private int bodyX;
    int bodyY;
    private int bodyW;
    int bodyH;
    private int blinkTicks;
    int crateIndex;
    int crateStep;
    int spriteWidth;
    int spriteHeight;
    private int aiTimer;
    /**
     * Read cursor into GameUtil.statData, advanced by nextStat.
     */
    private int dataOffset;
    /**
     * Largest attack-box width and height over all pieces, found by applySpriteData.
     */
    private int maxW;
    private int maxH;
    /**
     * 1 makes updateState drive idle and walking from the direction keys. Together with kind 2, it
     * also makes the fire methods create GameCanvas type 0 instead of 1.
     */
    int control;
    private int speechDuration;
    private int speechTimer;
    /**
     * Starts between -399 and -200 and rises by one per update. On passing 100 it restarts at -100
     * minus tick % 300.
     */
    private int wobble;
    int rage;
    byte idleAnim;
    byte stepDir;
    byte spawnIndex = -1;
    private byte busyTimer;
    byte waitFrames = -1;
    byte castCount;
    byte repeatLeft;
    byte idleStep;
    byte sleepTimer;
    byte dropFlags;
    byte runSpeed;
    byte[] dropTable;
    byte[] skillList;
    byte[] questList;
    boolean aggressive;
    boolean passive;
    boolean moveEnabled;
    boolean visible;
    private boolean canAttack;
    boolean active;
    private boolean hasSpeech;
    boolean showHpBar;
    boolean invincible;
    boolean paused;
    private boolean blinkDir;
    boolean fastAttack;
    boolean slowAttack;
    boolean burning;
    boolean poisoned;
    boolean silenced;
    boolean cursed;
    boolean randomMode;
    boolean recentHit;
    int comboTimer;
    /**
     * While positive, a finished action-1 sequence in state 2 for player class 7 restarts at frame
     * 0, and this drops by one.
     */
    private byte dodgeCount = 0;
    /**
     * Updates spent holding the end of a class-6 action-1 attack; GameUtil.charging stays set
     * until it reaches 10.
     */
    private int chargeCount;
    /**
     * Rises once per paint(). performAttack does nothing below 20 and resets it to 0 when a struck
     * target cannot react. Values past 20000 are brought back to 100 to keep the counter bounded.
     */
    private int attackCooldown = 30;
    public int hudX;
    public int weaponLevel = 0;
    /**
     * While positive, updateState only counts it down and paint() draws nothing. Sprites using
     * /sd.crd set it to 50 at the end of each loop.
     */
    private int delayTimer = 0;
    /**
     * Remaining knockback distance and per-tick step on each axis, set by setKnockback and applied
     * in update().
     */
    private int knockRemX;
    private int knockRemY;
    private int knockStepX;
    private int knockStepY;
    int energy = 0;
    /**
     * Set once the state-35 sweep strikes anything during the current sequence; read and cleared
     * on its last frame.
     */
    private boolean hitLanded;
    static boolean boosted = false;
    /**
     * Counted down by update(). States 37 and 38 hold or loop their sequence while it is positive,
     * and performAttack leaves a target with a positive value out of state 20.
     */
    int cooldownFrames;
    int reloadFrames;
    int lastChoice;
    boolean calledBack;
    /**
     * Shot positions for state 40, created as (-1, -1) entries and filled by
     * GameApp.instance.findSpawnPoints.
     */
    Point[] posList;
    byte spawnCount = 0;
    int blinkTimer;
    private int moveTick;
    /**
     * Offset added to sequence bases 20, 22 and 24 in states 43 to 46.
     */
    byte phase;
    /**
     * Code left by states 43 to 46: 1 and 3 after vanishing, 4 after reappearing, and 2 while in
     * state 46.
     */
    byte endAction;
    /**
     * Remaining poison hits for buff 6. Each tick with tick % 20 == 0 subtracts poisonDmg from hp
     * and lowers it by one.
     */
    private byte stock;
    private short poisonDmg;
    /**
     * True from the first hit frame of a pass through the sequence until frame 0 comes round again
     * or the action ends. Exposed through isTouched.
     */
    private boolean touched;
    /**
     * Sequence played in place of the state machine, or -1 for none; set by setAnimation.
     */
    private byte forcedAnim = -1;
    /**
     * Queued projectile bursts as int[6] entries: type, interval in ticks, bursts left, shots per
     * burst, distance step, and the count it began with.
     */
    private Vector spawns = new Vector();
    private int frozenTicks;
    boolean showName;

    /**
     * Builds an actor from the statData record for resourceId. The record is read in fixed order
     * through nextStat, and stats are derived from level. File names come from the GameUtil name
     * tables. For teams other than 0 and 79, the crop data and images are loaded at once.
     */
    public Actor(int resourceId, int teamId, int spawnIndex) {
        this.active = true;
        this.canAttack = true;
        this.position = new Point(0, 0);
        this.targetPos = new Point(0, 0);
        this.spawnIndex = (byte) spawnIndex;
        this.resourceId = resourceId;
        this.teamId = teamId;
        // Each record is statStride bytes long and the table starts 2 bytes in. For example,
        // resourceId 3 with stride 12 starts at offset 2 + 36 = 38.
        this.dataOffset = 2 + resourceId * GameUtil.statStride;
        // The first byte of the record is read only to move the cursor past it.
        this.nextStat();
        this.level = this.nextStat();
        this.kind = this.nextStat();
        this.rarity = this.nextStat();
        this.width = this.nextStat();
        this.stepSize = this.nextStat();
        this.recoverRate = this.nextStat();
        this.attackRange = this.nextStat();
        // Two bytes are read into action in a row, so action keeps the second and the cursor ends
        // after both.
        this.action = this.nextStat();
        this.action = this.nextStat();
        this.attack = this.level * 15;
        this.mana = this.level * 15;
        this.energy = this.recoverRate;
        // Base hp. For example, level 3 gives (15 + 14) * 12 = 348.
        this.hp = (5 * this.level + 14) * 12;
        if (resourceId != 0) {
            // Integer half of level, so level 1 gets 0 here and is raised to 1 below.
            this.armor = this.level * 50 / 100;
        }

        // For example, level 12 gives 70 + 12 / 5 = 72.
        this.agility = 70 + this.level / 5;
        // Resource 0 keeps the flat formulas above. Every other resource gets hp scaled to 90 to
        // 100 percent, a separate attack curve and an exp reward.
        if (this.resourceId != 0) {
            System.out.println("resourceID=" + this.resourceId);
            int percent = GameUtil.random(90, 100);
            // Level 3 at 95 percent: 348 * 95 / 100 = 330 after integer division.
            this.hp = (5 * this.level + 14) * 12 * percent / 100;
            // Level 3: (13 + 6) * 25 / 16 = 475 / 16 = 29.
            this.attack = (13 + (this.level - 1) * 3) * 25 / 16;
            this.expReward = this.level * 6;
            if (this.armor == 0) {
                this.armor = 1;
            }
        }

        this.recentHit = false;
        // Maxima and base values are captured after the stat formulas, so buffs and bonuses can
        // later be undone by copying them back.
        this.maxHp = this.hp;
        this.maxMana = this.mana;
        this.baseAgility = this.agility;
        this.baseStepSize = this.stepSize;
        this.recoverMax = GameUtil.random(10, 30);
        this.imageName = GameUtil.actorNames[this.resourceId];
        String spriteName = GameUtil.spriteNames[this.resourceId];
        // The animation file name is kept only if it appears in one of the two pack index strings.
        // Otherwise animFile is null, which also stops paint() from drawing the guide pointer.
        this.animFile = "/n_" + this.resourceId + ".s";
        if (GameUtil.mainPack.indexOf(this.animFile) < 0 && GameUtil.extraPack.indexOf(this.animFile) < 0) {
            this.animFile = null;
        }

        // A plain name gives one image and a crop file of the same name. A comma list uses its
        // first entry as the crop file and the rest as images; for example, "a,b,c" gives /a.crd
        // with /b.png and /c.png.
        if (spriteName.indexOf(",") == -1) {
            this.imageFiles = new String[1];
            this.imageFiles[0] = "/" + spriteName + ".png";
            this.cropFile = "/" + spriteName + ".crd";
        } else {
            String[] parts = GameUtil.split(spriteName, 200, ',');
            this.imageFiles = new String[parts.length - 1];
            this.cropFile = "/" + parts[0] + ".crd";

            for (int idx = 0; idx < this.imageFiles.length; ++idx) {
                // A null entry ends the constructor at once, leaving the remaining image names,
                // the palettes, the animation speed, the images and resetState all unset.
                if (parts[idx] == null) {
                    return;
                }

                this.imageFiles[idx] = "/" + parts[idx + 1] + ".png";
            }
        }

        String paletteName = GameUtil.paletteNames[this.resourceId];
        // Unlike the image list, every palette entry maps to a file, so palette i pairs with image
        // i.
        if (paletteName.indexOf(",") == -1) {
            this.paletteFiles = new String[1];
            this.paletteFiles[0] = "/" + paletteName + ".plt";
        } else {
            String[] parts = GameUtil.split(paletteName, 200, ',');
            this.paletteFiles = new String[parts.length];

            for (int idx = 0; idx < parts.length; ++idx) {
                this.paletteFiles[idx] = "/" + parts[idx] + ".plt";
            }
        }

        this.animSpeed = 2;
        // Kinds 0 and 2 animate at their recoverRate, kind 1 at 2, kind 6 at 1, and all others at
        // 2.
        switch (this.kind) {
            case 0:
                this.animSpeed = this.recoverRate;
                break;
            case 1:
                this.animSpeed = 2;
                break;
            case 2:
                this.animSpeed = this.recoverRate;
                break;
            case 6:
                this.animSpeed = 1;
                break;
            default:
                break;
        }

        // updateState advances frames with frameTick % animSpeed, where a speed of 0 would throw
        // ArithmeticException. A zero or negative recoverRate is therefore replaced by 2.
        if (this.animSpeed <= 0) {
            this.animSpeed = 2;
        }

        // resetAfterAction restores animSpeed from this value after attacks switch it to 1.
        this.baseSpeed = this.animSpeed;
        this.crateStep = 4;
        this.crateIndex = 0;
        this.chance = GameUtil.random(20, 100);
        this.power = 100 + this.level;
        // Teams 0 and 79 get no crop data or images here, so their sequences stay unset until
        // loadData or applySpriteData is called for them.
        if (this.teamId != 0 && this.teamId != 79) {
            this.loadData(this.cropFile, null);
            this.frames = new Image[this.frameCount];

            for (int idx = 0; idx < this.frameCount; ++idx) {
                String palette;
                // Images beyond the palette list, or with palette /0.plt, load with a null
                // palette.
                if (this.paletteFiles.length > idx && !this.paletteFiles[idx].equals("/0.plt")) {
                    palette = this.paletteFiles[idx];
                } else {
                    palette = null;
                }

                // Kind 8 leaves every image slot null.
                if (this.kind != 8) {
                    this.frames[idx] = GameUtil.loadImage(null, this.imageFiles[idx], palette);
                }
            }
        }

        // Runs after the stats are set, because resetState may double expReward and raise
        // stepSize.
        this.resetState();
    }

    /**
     * Reloads every image with a new palette list, which must hold at least frameCount entries.
     * Each slot is cleared before loading, so the old image is no longer referenced while the new
     * one is decoded.
     */
    public final void reloadImages(String[] palettes) {
        for (int idx = 0; idx < this.frameCount; ++idx) {
            this.frames[idx] = null;
            this.frames[idx] = GameUtil.loadImage(null, this.imageFiles[idx], palettes[idx]);
        }

        System.gc();
    }

    /**
     * Drops the sprite data, images and strings. Afterwards setFrame returns at once because
     * sequences is null, and drawBody draws nothing because curPiece and frames are null.
     */
    public final void release() {
        this.levelData = null;
        this.curPiece = null;
        this.curSeq = null;
        this.cropGrid = null;
        this.pieces = null;
        this.sequences = null;
        this.frames = null;
        this.imageName = null;
        this.speechText = null;
        this.animFile = null;
    }

    /**
     * Copies parsed sprite data into this actor; a null argument leaves everything as it was. The
     * data must hold at least one piece, since the body box and the starting attack-box maxima
     * come from piece 0.
     */
    public final void applySpriteData(SpriteData data) {
        if (data != null) {
            this.frameCount = data.imageCount;
            this.cropGrid = data.cropGrid;
            this.pieces = data.pieces;
            this.sequences = data.sequences;
            this.spriteWidth = data.width;
            this.spriteHeight = data.height;
            this.box.x = this.pieces[0].bodyBox.x;
            this.box.y = this.pieces[0].bodyBox.y;
            this.box.width = this.pieces[0].bodyBox.width;
            this.box.height = this.pieces[0].bodyBox.height;
            this.hitW = this.pieces[0].bodyBox.width;
            this.hitWBase = this.pieces[0].bodyBox.width;
            this.maxW = this.pieces[0].attackBox.width;
            this.maxH = this.pieces[0].attackBox.height;
            this.bodyX = this.pieces[0].bodyBox.x;
            this.bodyY = this.pieces[0].bodyBox.y;
            this.bodyW = this.pieces[0].bodyBox.width;
            this.bodyH = this.pieces[0].bodyBox.height;

            // Starts from piece 0 and widens maxW and maxH separately, so the two maxima may come
            // from different pieces.
            for (int idx = 0; idx < this.pieces.length; ++idx) {
                if (this.maxW < this.pieces[idx].attackBox.width) {
                    this.maxW = this.pieces[idx].attackBox.width;
                }

                if (this.maxH < this.pieces[idx].attackBox.height) {
                    this.maxH = this.pieces[idx].attackBox.height;
                }
            }
        }
    }

    /**
     * Loads and applies crop and animation data. levelData is cleared first so the old data can be
     * freed. Any exception is printed and swallowed; if the load itself throws, applySpriteData is
     * not reached and the earlier sequences and pieces stay.
     */
    public final void loadData(String path, DataPack pack) {
        try {
            this.levelData = null;
            this.levelData = GameUtil.loadSpriteData(pack, path);
            this.applySpriteData(this.levelData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the signed byte at the cursor and moves the cursor on by one, so the constructor's
     * reads must stay in record order.
     */
    private byte nextStat() {
        byte value = GameUtil.statData[this.dataOffset];
        ++this.dataOffset;
        return value;
    }

    /**
     * Puts the actor at 0,0 with facing 2, visible and free to move, and gives it a fresh wobble.
     */
    public final void resetState() {
        this.localY = 0;
        this.localX = 0;
        this.posY = 0;
        this.posX = 0;
        this.facing = 2;
        this.visible = true;
        this.moveEnabled = true;
        this.wobble = -200 - Math.abs(GameScreen.random.nextInt() % 200);
        // When GameUtil.random(0, 10) returns 0, a kind-1 actor of a non-zero resource above level
        // 2 gets a random bonusType, double exp and 2 more stepSize. baseStepSize was copied
        // earlier in the constructor, so restoring stepSize from it drops the extra 2.
        if (this.level > 2 && GameUtil.random(0, 10) == 0 && this.resourceId != 0 && this.kind == 1) {
            this.bonusType = (byte) GameUtil.random(1, 8);
            this.expReward <<= 1;
            this.stepSize += 2;
        }
    }

    /**
     * Makes paint() draw the health bar. update() hides it again once aiTimer passes 40, about 41
     * updates later.
     */
    public final void showHealthBar() {
        this.aiTimer = 0;
        this.showHpBar = true;
    }

    /**
     * The text "n" is replaced by GameUtil.unknownName plus a question mark. paint() adds
     * frameTime to speechTimer and drops the speech once the timer exceeds duration.
     */
    public final void setSpeech(String text, int duration) {
        if (text.equals("n")) {
            text = GameUtil.unknownName + "?";
        }

        this.speechText = text;
        this.speechDuration = duration;
        this.hasSpeech = true;
    }

    /**
     * Launches one projectile of the given type. The type is written into action while the
     * GameCanvas shot is created with this actor as shooter, and the previous action is restored
     * afterwards.
     */
    public final void fireProjectile(int type, int x, int y, int spread, int distance, int index, int total) {
        byte savedType = this.action;
        this.action = (byte) type;
        // Actors with control other than 1 and kind other than 2 create GameCanvas type 1. The
        // others create type 0, except for projectile type 4, which adds a GameUtil effect at
        // posX/posY instead.
        if (this.control != 1 && this.kind != 2) {
            GameCanvas shot = new GameCanvas((byte) 1, this, x, y, spread, distance, index, total);
            GameUtil.projectiles.addElement(shot);
        } else if (this.action == 4) {
            GameUtil.addEffect(25, this.action + 1, this.posX, this.posY, 0, 4, 70, 0);
        } else {
            GameCanvas shot = new GameCanvas((byte) 0, this, x, y, spread, distance, index, total);
            GameUtil.projectiles.addElement(shot);
        }

        this.action = savedType;
    }

    /**
     * Spawns a projectile at the actor's own position, with action set to type + 10 during
     * creation; for example, fire(5) uses 15 and fire(12) uses 22. Nothing happens when
     * GameCanvas.checkIntegrity14() is true.
     */
    public final void fire(byte type) {
        if (GameCanvas.checkIntegrity14()) {
            return;
        }
        byte savedType = this.action;
        this.action = (byte) (type + 10);
        if (this.control != 1 && this.kind != 2) {
            GameCanvas shot = new GameCanvas((byte) 1, this, this.posX, this.posY);
            GameUtil.projectiles.addElement(shot);
        } else {
            GameCanvas shot = new GameCanvas((byte) 0, this, this.posX, this.posY);
            GameUtil.projectiles.addElement(shot);
        }

        this.action = savedType;
    }

    /**
     * Launches a type-1 shot from the anchor point with action 23. Unlike the fire methods, it
     * leaves action at 23.
     */
    private void fireAtTarget() {
        if (GameCanvas.checkIntegrity6()) {
            return;
        }
        this.action = 23;
        GameCanvas shot = new GameCanvas((byte) 1, this, this.position.x, this.position.y);
        GameUtil.projectiles.addElement(shot);
    }

    /**
     * Turns facing 1 to 4 into 0 to 3, the offset within a four-sequence block; any other value
     * gives 0.
     */
    public static byte directionIndex(int direction) {
        int index = 0;
        switch (direction) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
            case 4:
                index = 3;
                break;
            default:
                break;
        }

        return (byte) index;
    }

    /**
     * Per-tick animation and behaviour step. It waits out delayTimer, then plays a forced
     * animation or lets input and the kind/state switch choose the sequence and act on hit frames.
     * Next it advances the frame and handles the end of the sequence, and finally updates touched.
     * Several branches return early and skip the frame advance, which holds the current frame.
     */
    private void updateState() {
        if (this.delayTimer > 0) {
            --this.delayTimer;
            return;
        }

        byte dir = directionIndex(this.facing);
        // A forced animation replaces the whole state machine, but still lets enemy strikes land
        // on its hit frames.
        if (this.forcedAnim != -1) {
            this.setFrame(this.forcedAnim);
            if (this.curPiece != null && this.curPiece.hitFrame) {
                this.attackEnemy();
            }
        } else {
            // Actors with control 1: attack states run at speed 1, and the direction keys switch
            // between idle (0) and walking (1) unless the actor is attacking, running or waiting.
            if (this.control == 1) {
                this.animSpeed = 2;

                for (int idx = 0; idx < attackStates.length; ++idx) {
                    if (this.state == attackStates[idx]) {
                        this.animSpeed = 1;
                    }
                }

                // With no key held and no attack speed in force, the actor returns to idle. A held
                // key starts walking unless the state is 2, and when playerIndex is 0 only from
                // idle.
                if (!GameUtil.keyUp && !GameUtil.keyDown && !GameUtil.keyLeft && !GameUtil.keyRight && this.animSpeed != 1
                        && !this.isRunning() && !this.isWaiting()) {
                    this.state = 0;
                } else if ((GameUtil.keyUp || GameUtil.keyDown || GameUtil.keyLeft || GameUtil.keyRight) && this.state != 2
                        && !this.isRunning() && !this.isWaiting()
                        && (GameUtil.playerIndex != 0 || this.state == 0)) {
                    this.state = 1;
                }

                // A script in game state 62 with no pending wait, or forcedIdle, keeps the walking
                // sequence playing whatever keys are held.
                if (GameUtil.gameState == 62 && GameUtil.scriptWait == 0 || this.forcedIdle) {
                    this.state = 1;
                }

                if (GameUtil.fastMode) {
                    this.animSpeed = 1;
                }
            }

            int nextState;
            // Sequence choice depends on kind. Kind 0 plays a fixed spriteSet, or in randomMode
            // the idle or walk block for its facing, with spriteSet clamped to the loaded
            // sequences.
            switch (this.kind) {
                case 0:
                    if (this.spriteSet >= this.sequences.length) {
                        this.spriteSet = 0;
                    }

                    if (this.randomMode) {
                        switch (this.state) {
                            case 0:
                                this.setFrame(dir);
                                break;
                            case 1:
                                this.setFrame(dir + 4);
                                break;
                            default:
                                break;
                        }
                    } else {
                        this.setFrame(this.spriteSet);
                    }
                    break;
                // Kinds 1, 3, 8 and 11 run the full state machine. Blocks used here are dir for
                // idle, dir+4 for walking and dir+8 for attacks, plus dir+12 for hits on
                // non-team-0 actors and higher blocks for team-0 actions.
                case 1:
                case 3:
                case 8:
                case 11:
                    switch (this.state) {
                        case 0:
                            this.setFrame(dir);
                            if (this.teamId == 0 && this.state == 13) {
                                this.setFrame(dir);
                            }
                            break;
                        case 1:
                            this.setFrame(dir + 4);
                            break;
                        // Attack states 2 and 3. Non-team-0 actors just play dir+8, while team-0
                        // actors choose by action and player class and may set castCount to slide
                        // forward while attacking.
                        case 2:
                        case 3:
                            this.animSpeed = 1;
                            if (this.teamId != 0) {
                                this.setFrame(dir + 8);
                            } else {
                                switch (this.action) {
                                    // castCount is set to 6 on every tick of action 0, so the step
                                    // further down lowers it to 5 and the actor moves 5 times per
                                    // tick throughout the attack.
                                    case 0:
                                        this.castCount = 6;
                                        this.setFrame(dir + 8);
                                        break;
                                    case 1:
                                        this.castCount = 0;
                                        // Class 7 uses sequence 20 for every facing.
                                        if (GameUtil.playerClass == 7) {
                                            this.setFrame(20);
                                        } else if (GameUtil.playerClass == 6) {
                                            // Class 6 fires one shot on the last frame of sequence
                                            // dir+20, with action 2 set during creation. For
                                            // actors with control 1 or kind 2, the spawn point is
                                            // shifted by facing; for example, facing 2 spawns at
                                            // (posX, posY + 70).
                                            this.setFrame(dir + 20);
                                            if (this.frame == this.curSeq.count - 1) {
                                                this.chargeCount = 0;
                                                byte savedType = this.action;
                                                this.action = 2;
                                                if (this.control != 1 && this.kind != 2) {
                                                    GameCanvas shot = new GameCanvas((byte) 1, this, this.posX, this.posY);
                                                    GameUtil.projectiles.addElement(shot);
                                                } else {
                                                    int shiftX = 0;
                                                    int shiftY = 0;
                                                    if (GameUtil.playerClass == 6 && this.action == 2) {
                                                        switch (this.facing) {
                                                            case 1:
                                                                shiftX = 0;
                                                                shiftY = -40;
                                                                break;
                                                            case 2:
                                                                shiftX = 0;
                                                                shiftY = 70;
                                                                break;
                                                            case 3:
                                                                shiftX = -70;
                                                                shiftY = 20;
                                                                break;
                                                            case 4:
                                                                shiftX = 70;
                                                                shiftY = 20;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    GameCanvas shot = new GameCanvas((byte) 0, this, this.posX + shiftX, this.posY + shiftY);
                                                    GameUtil.projectiles.addElement(shot);
                                                }
                                                this.action = savedType;
                                            }
                                        } else if (GameUtil.playerClass == 5) {
                                            this.setFrame(dir + 20);
                                            if (this.frame == 0 && this.action != 0) {
                                                int interval = GameUtil.tableValue(this.action, 15);
                                                int count = GameUtil.tableValue(this.action, 16);
                                                int repeat = GameUtil.tableValue(this.action, 17);
                                                int step = GameUtil.tableValue(this.action, 18);
                                                int extra = GameUtil.tableValue(this.action, 12);
                                                this.savedFacing = this.facing;
                                                this.queueEffect(this.action, interval, count, repeat, step);
                                                if (extra > 0) {
                                                    this.queueEffect(extra, interval, count, repeat, step);
                                                }

                                                if (extra < 0) {
                                                    int extraType = Math.abs(extra);
                                                    switch (extraType) {
                                                        case 34:
                                                            this.queueEffect(extraType, 7, 10, 8, 20);
                                                            break;
                                                        default:
                                                            this.queueEffect(extraType, 1, 1, 1, 0);
                                                            break;
                                                    }
                                                }

                                                // The shared cooldown is the column-9 value times 3;
                                                // for example, 10 becomes 30 ticks.
                                                actionCooldowns[this.action] = (short) (GameUtil.tableValue(this.action, 9) * 3);
                                                maxCooldowns[this.action] = actionCooldowns[this.action];
                                            }
                                        } else {
                                            this.setFrame(dir + 20);
                                        }
                                        break;
                                    // Action 3 plays dir+16. Class 5 resets castCount to 0 each
                                    // tick but sets 16 on frame 6, giving a single 15-step slide.
                                    // Class 6 sets 4 on frame 6 and leaves it, so the slide runs
                                    // 3, 2, 1, 1 steps per tick from then on. Other classes shake
                                    // the screen at frame 6.
                                    case 3:
                                        this.setFrame(dir + 16);
                                        if (GameUtil.playerClass == 6) {
                                            this.setFrame(dir + 16);
                                            if (this.frame == 6) {
                                                this.castCount = 4;
                                            }
                                        } else if (GameUtil.playerClass == 5) {
                                            this.castCount = 0;
                                            if (this.frame == 6) {
                                                this.castCount = 16;
                                            }
                                        } else {
                                            this.castCount = 0;
                                            if (this.frame == 6) {
                                                GameUtil.shakeScreen(2, 4);
                                            }
                                        }
                                        break;
                                    // Action 4 picks block dir+31 for class 5. For classes 6 and
                                    // 7, weaponLevel 1 to 4 moves it on by four per level, so
                                    // level 3 gives dir+39; weaponLevel 0 selects nothing and
                                    // leaves the previous sequence.
                                    case 4:
                                        this.castCount = 0;
                                        switch (GameUtil.playerClass) {
                                            case 5:
                                                this.setFrame(dir + 31);
                                                break;
                                            case 6:
                                            case 7:
                                                switch (this.weaponLevel) {
                                                    case 1:
                                                        this.setFrame(dir + 31);
                                                        break;
                                                    case 2:
                                                        this.setFrame(dir + 31 + 4);
                                                        break;
                                                    case 3:
                                                        this.setFrame(dir + 31 + 8);
                                                        break;
                                                    case 4:
                                                        this.setFrame(dir + 31 + 12);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // After lowering castCount by one while it is above 1, team-0
                            // attackers take castCount steps this tick. getDirection turns facing
                            // into the codes that moveInDirection and scrollPlayer receive.
                            if (this.teamId == 0) {
                                nextState = this.getDirection();
                                if (this.castCount > 1) {
                                    --this.castCount;
                                }

                                this.repeatAction(this.castCount, nextState);
                            }

                            // On a hit frame, an actor of a non-zero resource with control 0
                            // strikes team-0 actors through attackEnemy, unless players[0] is in a
                            // running state. Every other case strikes through performAttack.
                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                if (this.resourceId != 0 && this.control == 0 && !GameUtil.players[0].isRunning()) {
                                    this.attackEnemy();
                                } else {
                                    this.performAttack();
                                }
                            }
                            break;
                        // State 4 plays sequence 20 as a leap. Frame 10 stores the larger axis
                        // distance to players[0] in castCount and snaps posX/posY onto the anchor
                        // point, while applyDrift moves the drawing offset over frames 7 to 11.
                        // The last frame starts skill 0's cooldown and a three-second timeout.
                        case 4:
                            this.animSpeed = 1;
                            this.setFrame(20);
                            if (this.frame == 10) {
                                if (Math.abs(this.posX - GameUtil.players[0].posX) > Math.abs(this.posY - GameUtil.players[0].posY)) {
                                    this.castCount = (byte) Math.abs(this.posX - GameUtil.players[0].posX);
                                } else {
                                    this.castCount = (byte) Math.abs(this.posY - GameUtil.players[0].posY);
                                }
                            }

                            this.applyDrift();
                            if (this.frame == this.curSeq.count - 3) {
                                GameUtil.shakeScreen(5, 4);
                            }

                            if (this.curPiece != null && this.curSeq != null) {
                                if (this.frame == 10) {
                                    this.offsetX = 0;
                                    this.offsetY = 0;
                                    this.posX = this.position.x;
                                    this.posY = this.position.y;
                                }

                                // timeoutAt is 0 only on the first pass, so the cooldown and
                                // timeout start once. The return skips the frame advance for that
                                // tick.
                                if (this.frame == this.curSeq.count - 1 && this.timeoutAt == 0L) {
                                    setCooldown(0, SkillData.cooldownTimes[0]);
                                    this.mode = -1;
                                    this.timeoutAt = GameCanvas.getTime() + 3000L;
                                    this.animState = 21;
                                    return;
                                }
                            }

                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                if (this.resourceId != 0 && this.control == 0) {
                                    this.attackEnemy();
                                } else {
                                    this.performAttack();
                                }
                            }
                            break;
                        // State 5 dashes on each hit frame, with stepSize temporarily set to
                        // castCount, which shrinks by one while the frame is repeated. From
                        // castCount 4 the moves are 4, 3 and 2 steps, after which the frame
                        // advances. A blocked move sets castCount to 1, which ends the dash.
                        case 5:
                            this.animSpeed = 1;
                            if (this.teamId == 0) {
                                this.setFrame(dir + 23);
                            } else {
                                this.setFrame(dir + 8);
                            }

                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                this.stepSize = this.castCount;
                                if (this.castCount > 1) {
                                    --this.castCount;
                                }

                                if (GameApp.instance.canMove(this)) {
                                    if (this.teamId == 0) {
                                        nextState = this.getDirection();
                                        GameApp.instance.scrollPlayer(nextState);
                                    } else {
                                        this.moveInDirection(this.getDirection());
                                    }
                                } else {
                                    this.castCount = 1;
                                }

                                this.stepSize = this.baseStepSize;
                            }

                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                if (this.resourceId != 0 && this.control == 0) {
                                    this.attackEnemy();
                                } else {
                                    this.performAttack();
                                }

                                if (this.castCount > 1) {
                                    --this.frame;
                                }
                            }
                            break;
                        // State 6 repeats its hit frame while repeatLeft is positive, striking
                        // each time. On other frames it slides like state 5 and drifts toward the
                        // anchor point.
                        case 6:
                            this.animSpeed = 1;
                            this.setFrame(dir + 8);
                            if (this.curPiece != null) {
                                if (this.curPiece.hitFrame && this.repeatLeft > 0) {
                                    --this.repeatLeft;
                                    --this.frame;
                                    if (this.resourceId != 0 && this.control == 0) {
                                        this.attackEnemy();
                                    } else {
                                        this.performAttack();
                                    }
                                } else {
                                    this.stepSize = this.castCount;
                                    if (this.castCount > 1) {
                                        --this.castCount;
                                    }

                                    if (GameApp.instance.canMove(this)) {
                                        this.moveInDirection(this.getDirection());
                                    } else {
                                        this.castCount = 1;
                                    }

                                    this.stepSize = this.baseStepSize;
                                    this.applyDrift();
                                }
                            }
                            break;
                        // State 7 strikes on the hit frame and queues the action's burst from
                        // table columns 15 to 18 and 12. It shakes the screen for actions 6, 12
                        // and 13 and starts the shared cooldown.
                        case 7:
                            this.animSpeed = 1;
                            this.setFrame(dir + 8);
                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                if (this.resourceId != 0 && this.control == 0) {
                                    this.attackEnemy();
                                } else {
                                    this.performAttack();
                                }

                                if (this.action != 0) {
                                    int interval = GameUtil.tableValue(this.action, 15);
                                    int count = GameUtil.tableValue(this.action, 16);
                                    int repeat = GameUtil.tableValue(this.action, 17);
                                    int step = GameUtil.tableValue(this.action, 18);
                                    int extra = GameUtil.tableValue(this.action, 12);
                                    this.savedFacing = this.facing;
                                    this.queueEffect(this.action, interval, count, repeat, step);
                                    if (extra > 0) {
                                        this.queueEffect(extra, interval, count, repeat, step);
                                    }

                                    if (extra < 0) {
                                        int extraType = Math.abs(extra);
                                        switch (extraType) {
                                            case 34:
                                                this.queueEffect(extraType, 7, 10, 8, 20);
                                                break;
                                            default:
                                                this.queueEffect(extraType, 1, 1, 1, 0);
                                                break;
                                        }
                                    }

                                    if (this.action == 6) {
                                        GameUtil.shakeScreen(2, 2);
                                    }

                                    if (this.action == 12) {
                                        GameUtil.shakeScreen(100, 4);
                                    }

                                    if (this.action == 13) {
                                        GameUtil.shakeScreen(80, 1);
                                    }

                                    actionCooldowns[this.action] = (short) (GameUtil.tableValue(this.action, 9) * 3);
                                    maxCooldowns[this.action] = actionCooldowns[this.action];
                                }
                            }
                            break;
                        // State 8 overrides the frame every tick instead of letting the sequence
                        // run, so it never reaches its end here.
                        case 8:
                            if (this.teamId == 0) {
                                this.setFrame(dir + 23);
                            } else {
                                this.setFrame(dir + 8);
                            }

                            if (this.waitTimer > 0) {
                                this.frame = 0;
                                if (GameUtil.tick % 2 == 0) {
                                    this.offsetX -= this.wanderStep;
                                } else {
                                    this.offsetX += this.wanderStep;
                                }
                            } else {
                                this.frame = 1;
                            }
                            break;
                        // State 12: while dodgeLeft is positive, frame 1 is pulled back to 0 with
                        // a 2-pixel jitter, one dodge per tick. On hit frames it strikes team-0
                        // actors if it is an actor of a non-zero resource with control 0, and
                        // moves castCount steps. The last frame starts skill 1's cooldown.
                        case 12:
                            this.animSpeed = 1;
                            this.setFrame(dir + 16);

                            if (this.curPiece != null) {
                                if (this.frame == 1 && this.dodgeLeft > 0) {
                                    --this.frame;
                                    --this.dodgeLeft;
                                    if (GameUtil.tick % 2 == 0) {
                                        this.offsetX -= 2;
                                    } else {
                                        this.offsetX += 2;
                                    }
                                } else if (this.curPiece.hitFrame) {
                                    if (this.resourceId != 0 && this.control == 0) {
                                        this.attackEnemy();
                                    }

                                    this.repeatAction(this.castCount, this.getDirection());
                                }

                                if (this.frame == this.curSeq.count - 1) {
                                    setCooldown(1, SkillData.cooldownTimes[1]);
                                }
                            }
                            break;
                        // State 20 is the entry to a hit reaction. It shows the coming state's
                        // frame, and after holdTime ticks switches to 21 (a one-tick flinch). For
                        // team-0 actors hit from state 4 or 12, or with hp under 5, it switches to
                        // 22 (the airborne arc) instead. With holdTime 1 the switch happens on the
                        // second tick, when subTick reaches 2.
                        case 20:
                            if (this.teamId == 0) {
                                nextState = 21;
                                switch (this.prevState) {
                                    case 4:
                                    case 12:
                                        nextState = 22;
                                        break;
                                    default:
                                        break;
                                }
                                if (this.hp < 5) {
                                    nextState = 22;
                                }
                            } else {
                                nextState = 21;
                            }

                            this.setStateFrame(nextState, dir);
                            ++this.subTick;
                            if (this.subTick > this.holdTime) {
                                this.state = (byte) nextState;
                                // entering the new hit-reaction state
                                if (this.teamId == 0 && this.hp > 0) {
                                    // Only team-0 actors that are still alive get their counters
                                    // primed here, and the two assignments after the switch apply
                                    // to them alone.
                                    switch (this.state) {
                                        case 20:
                                            this.subTick = 0;
                                            break;
                                        case 21:
                                            if (this.resourceId == 0) {
                                                this.vertSpeed = 6;
                                            }
                                            break;
                                        // A pushStep of 15 against a pulseMax of 6 gives an arc 28
                                        // pixels high (see state 22). Coming from state 12, the
                                        // start of 10 gives an arc of 20.
                                        case 22:
                                            if (this.teamId == 0) {
                                                this.pulseStep = 4;
                                                this.pushStep = 15;
                                                this.pushDist = 10;
                                                this.pulseMax = 6;
                                                if (this.prevState == 12) {
                                                    this.pushStep = 10;
                                                    this.pushDist = 10;
                                                }
                                            }
                                            break;
                                        case 23:
                                            this.idleTick = 0;
                                            break;
                                        case 24:
                                            this.recoilSpeed = 16;
                                            this.recoilTicks = 0;
                                            break;
                                        case 25:
                                            this.recoilCount = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    this.vertSpeed = 10;
                                    this.offsetX = 0;
                                }
                            }
                            break;
                        // State 21 lasts one tick: it shows the hit frame, halves vertSpeed and
                        // returns to idle.
                        case 21:
                            if (this.teamId == 0) {
                                this.setFrame(dir + 24);
                            } else {
                                this.setFrame(dir + 12);
                            }

                            if (this.vertSpeed > 2) {
                                this.vertSpeed /= 2;
                            }

                            ++this.bodyTick;
                            this.bodyTick = 0;
                            this.state = 0;
                            break;
                        // State 22 rises while pulseStep < pulseMax, subtracting pushStep from
                        // offsetY and halving it down to 1. It then falls, adding pushStep and
                        // doubling it, while pushBack moves the actor pushDist each tick. With 15
                        // and 6, offsetY goes -15, -22, -25, -26, -27, -28, then -27, -25, -21,
                        // -13, and +3 lands it.
                        case 22:
                            if (this.pulseStep < this.pulseMax) {
                                if (this.teamId == 0) {
                                    this.setFrame(28);
                                } else {
                                    this.setFrame(dir + 12);
                                }

                                this.offsetY -= this.pushStep;
                                if (this.pushStep > 1) {
                                    this.pushStep /= 2;
                                }
                            } else {
                                if (this.teamId == 0) {
                                    this.setFrame(29);
                                } else {
                                    this.setFrame(dir + 28);
                                }

                                this.offsetY += this.pushStep;
                                this.pushStep <<= 1;
                            }

                            this.pushBack(this.pushDist);
                            ++this.pulseStep;
                            // Landing clamps offsetY to 0 and moves into the small bounce of state
                            // 25. A non-team-0 actor with no hp left is removed through killActor
                            // here.
                            if (this.offsetY >= 0) {
                                this.offsetY = 0;
                                this.pulseStep = 0;
                                this.state = 25;
                                this.recoilStep = 2;
                                if (this.hp <= 0 && this.teamId != 0) {
                                    GameApp.instance.killActor(this, this.teamId);
                                }
                            }
                            break;
                        // State 23 lies down for 10 ticks before returning to idle. A team-0 actor
                        // with hp at or below 0 ends the game at that point instead, with 30 ticks
                        // of invulnerability.
                        case 23:
                            if (this.teamId == 0) {
                                this.setFrame(30);
                            } else {
                                this.setFrame(dir + 28);
                            }

                            ++this.idleTick;
                            if (this.idleTick >= 10) {
                                this.idleTick = 0;
                                this.state = 0;
                                if (this.teamId == 0 && this.hp <= 0) {
                                    this.reviveTimer = 0;
                                    this.invulnTimer = 30;
                                    GameUtil.gameOver();
                                    return;
                                }
                            }
                            break;
                        // State 24 is a similar arc timed by recoilTicks. It rises for five ticks
                        // from recoilSpeed 16 (offsetY -16, -24, -28, -30, -31), then falls by 2,
                        // 4, 8, 16 and 32, reaching 31, which is clamped to 0.
                        case 24:
                            if (this.recoilTicks < 5) {
                                if (this.teamId == 0) {
                                    this.setFrame(16);
                                } else {
                                    this.setFrame(dir + 12);
                                }

                                this.offsetY -= this.recoilSpeed;
                                if (this.recoilSpeed > 1) {
                                    this.recoilSpeed /= 2;
                                }
                            } else {
                                if (this.teamId == 0) {
                                    this.setFrame(29);
                                } else {
                                    this.setFrame(dir + 28);
                                }

                                this.recoilSpeed <<= 1;
                                this.offsetY += this.recoilSpeed;
                            }

                            ++this.recoilTicks;
                            if (this.offsetY >= 0) {
                                this.offsetY = 0;
                                this.recoilSpeed = 0;
                                this.recoilTicks = 0;
                                this.state = 25;
                            }
                            break;
                        // State 25 is a small bounce. offsetY goes 0, -2, -4, -2, 0 while pushBack
                        // moves the actor recoilStep each tick, and then the actor lies down in
                        // state 23.
                        case 25:
                            if (this.recoilStep > 0) {
                                this.pushBack(this.recoilStep);
                            }

                            if (this.recoilCount < 2) {
                                if (this.teamId == 0) {
                                    this.setFrame(29);
                                } else {
                                    this.setFrame(dir + 12);
                                }

                                this.offsetY -= 2;
                            } else {
                                if (this.teamId == 0) {
                                    this.setFrame(29);
                                } else {
                                    this.setFrame(dir + 28);
                                }

                                this.offsetY += 2;
                            }

                            ++this.recoilCount;
                            if (this.offsetY >= 0) {
                                this.offsetY = 0;
                                this.recoilCount = 0;
                                this.recoilStep = 0;
                                this.state = 23;
                            }
                            break;
                        // State 31 calls spawnObject on each hit frame with the actor's tile
                        // coordinates, posX / 16 and posY / 16.
                        case 31:
                            if (this.teamId == 0) {
                                this.setFrame(dir + 19);
                            } else {
                                this.setFrame(dir + 8);
                            }

                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                GameApp.instance.spawnObject(1, 4, this.posX / 16, this.posY / 16, 0, 0, 0);
                            }
                            break;
                        case 34:
                            this.setFrame(20);
                            if (this.frame == 12) {
                                GameUtil.shakeScreen(6, 6);
                            }
                            break;
                        // State 35 sweeps the current piece's attack box over the team-0 actors
                        // and strikes the first one it overlaps on a hit frame.
                        case 35: {
                            this.setFrame(dir + 16);
                            if (this.frame == this.curSeq.count - 1) {
                                setCooldown(2, SkillData.cooldownTimes[2]);
                            }

                            boolean struck = false;

                            for (int idx = 0; idx < GameUtil.actors.size(); ++idx) {
                                Actor target = (Actor) GameUtil.actors.elementAt(idx);
                                if (target.teamId == 0 && target.hp >= 0 && target.curPiece != null) {
                                    int attackX = this.posX + GameUtil.cameraX + this.curPiece.attackBox.x;
                                    int attackY = this.posY + GameUtil.cameraY + this.curPiece.attackBox.y;
                                    short attackW = this.curPiece.attackBox.width;
                                    short attackH = this.curPiece.attackBox.height;
                                    int targetX;
                                    int targetY;
                                    short targetW;
                                    short targetH;
                                    // Team-0 bodies are placed at localX/localY on screen with
                                    // their offsets subtracted, while the attacker's box is map
                                    // position plus camera.
                                    if (target.teamId == 0) {
                                        targetX = target.curPiece.bodyBox.x + target.localX - target.offsetX;
                                        targetY = target.curPiece.bodyBox.y + target.localY - target.offsetY;
                                        targetW = target.curPiece.bodyBox.width;
                                        targetH = target.curPiece.bodyBox.height;
                                    } else {
                                        targetX = target.posX + GameUtil.cameraX + target.curPiece.bodyBox.x + target.offsetX;
                                        targetY = target.posY + GameUtil.cameraY + target.curPiece.bodyBox.y + target.offsetY;
                                        targetW = target.curPiece.bodyBox.width;
                                        targetH = target.curPiece.bodyBox.height;
                                    }

                                    if (!target.isBusy() && GameUtil.intersects(attackX, attackY, attackW, attackH, targetX, targetY, targetW, targetH)
                                            && this.curPiece.hitFrame) {
                                        int damage = GameUtil.calcDamage(this, GameUtil.players[GameUtil.playerIndex], -1);
                                        GameUtil.showDamage(target, damage);
                                        int reflected = Math.abs(damage) * (1 - target.damageScale);
                                        target.stunTimer = 5;
                                        // Reflection: when players[0] has a positive reflectRate,
                                        // the attacker loses the reflected amount times that rate.
                                        if (GameUtil.players[0].reflectRate > 0) {
                                            this.hp -= reflected * GameUtil.players[0].reflectRate;
                                        }

                                        target.state = 20;
                                        int pushX;
                                        int pushY;
                                        // The struck target is pushed to a fixed spot relative to
                                        // the attacker and turned toward it. For facing 1, with
                                        // the attacker at posY 200 and the target at 170, pushY =
                                        // 95 - 30 = 65, so the target moves up to 105, 95 pixels
                                        // away, if canMove allows it.
                                        switch (this.facing) {
                                            case 1:
                                                pushX = 14 - (this.posX - target.posX);
                                                pushY = 95 - (this.posY - target.posY);
                                                target.moveDir = 1;
                                                target.pushBack(pushY);
                                                target.moveDir = 3;
                                                target.pushBack(pushX);
                                                target.facing = 2;
                                                target.offsetY = -7;
                                                break;
                                            case 2:
                                                pushX = 8 - (target.posX - this.posX);
                                                pushY = 85 - (target.posY - this.posY);
                                                target.moveDir = 2;
                                                target.pushBack(pushY);
                                                target.moveDir = 4;
                                                target.pushBack(pushX);
                                                target.facing = 1;
                                                target.offsetY = 7;
                                                break;
                                            case 3:
                                                pushX = 95 - (this.posX - target.posX);
                                                pushY = this.posY - target.posY - 16;
                                                target.moveDir = 2;
                                                target.pushBack(pushY);
                                                target.moveDir = 3;
                                                target.pushBack(pushX);
                                                target.facing = 4;
                                                target.offsetX = -7;
                                                break;
                                            case 4:
                                                pushX = 95 - (target.posX - this.posX);
                                                pushY = this.posY - target.posY - 16;
                                                target.moveDir = 2;
                                                target.pushBack(pushY);
                                                target.moveDir = 4;
                                                target.pushBack(pushX);
                                                target.facing = 3;
                                                target.offsetX = 7;
                                                break;
                                            default:
                                                break;
                                        }

                                        GameUtil.shakeScreen(2, 4);
                                        if (GameUtil.refreshStatus()) {
                                            target.state = 0;
                                        }

                                        // Only one target is struck per tick. Targets checked
                                        // without a hit get their drawing offsets cleared.
                                        struck = true;
                                        break;
                                    }

                                    target.offsetX = 0;
                                    target.offsetY = 0;
                                }
                            }

                            // hitLanded survives across ticks, so the last frame knows whether any
                            // tick of the sweep struck. It then sends players[0] into state 20
                            // with prevState 12, which leads to the lower airborne arc.
                            if (!this.hitLanded && struck) {
                                this.hitLanded = true;
                            }

                            if (this.frame == this.curSeq.count - 1) {
                                if (this.hitLanded) {
                                    GameUtil.players[0].prevState = 12;
                                    GameUtil.players[0].state = 20;
                                    this.hitLanded = false;
                                }

                                setCooldown(2, SkillData.cooldownTimes[2]);
                            }
                            break;
                        }
                        case 36:
                            this.setFrame(20);
                            if (this.curPiece != null && this.curPiece.hitFrame && this.control == 0) {
                                this.attackEnemy();
                            }

                            if (this.frame == this.curSeq.count - 1) {
                                setCooldown(4, SkillData.cooldownTimes[4]);
                            }
                            break;
                        // State 37 sets cooldownFrames to 10 on its second-to-last frame, jumps to
                        // the last frame and starts skill 5's cooldown. The returns then hold that
                        // frame until update() has counted cooldownFrames down to 0. Before that,
                        // frames past 1 move the actor castCount steps.
                        case 37:
                            this.setFrame(dir + 8);
                            if (this.frame == this.curSeq.count - 2) {
                                this.cooldownFrames = 10;
                            }

                            if (this.cooldownFrames > 0) {
                                if (this.frame == 1) {
                                    this.frame = 0;
                                }

                                if (this.frame == this.curSeq.count - 2) {
                                    this.frame = (byte) (this.curSeq.count - 1);
                                    setCooldown(5, SkillData.cooldownTimes[5]);
                                }

                                return;
                            }

                            if (this.frame > 1) {
                                this.repeatAction(this.castCount, this.getDirection());
                            }

                            if (this.curPiece != null && this.curPiece.hitFrame && this.attackEnemy()) {
                                GameUtil.players[0].prevState = 12;
                            }
                            break;
                        // State 38 restarts from frame 0 while cooldownFrames is positive.
                        // Otherwise, only the first time (calledBack), it queues action 1 bursts
                        // with interval 3, one shot each and step 4. That is five bursts and a
                        // 16-tick hold when lastChoice is even, and one burst when it is odd.
                        case 38:
                            this.setFrame(dir + 8);
                            if (this.frame == this.curSeq.count - 1) {
                                this.prevState = 0;
                                setCooldown(6, SkillData.cooldownTimes[6]);
                                if (this.cooldownFrames > 0) {
                                    this.frame = 0;
                                } else {
                                    int count = 1;
                                    this.action = 1;
                                    if (!this.calledBack) {
                                        this.calledBack = true;
                                        if (this.lastChoice % 2 == 0) {
                                            count = 5;
                                            this.cooldownFrames = 16;
                                        }

                                        this.savedFacing = this.facing;
                                        this.queueEffect(this.action, 3, count, 1, 4);
                                    }
                                }
                            }
                            break;
                        case 39:
                            this.setFrame(16);
                            if (this.frame == this.curSeq.count - 1) {
                                this.action = 2;
                                GameCanvas shot = new GameCanvas((byte) 1, this, this.position.x, this.position.y);
                                GameUtil.projectiles.addElement(shot);
                                setCooldown(7, SkillData.cooldownTimes[7]);
                            }
                            break;
                        // State 40 places one shot on each free slot, where free slots are 6 minus
                        // the counts of items 161 and 162, capped at 4. Holding 1 and 2 leaves 3
                        // slots, so three points are requested from findSpawnPoints and three
                        // shots created. No free slot ends the state at once with the cooldown
                        // started.
                        case 40: {
                            int firstCount = GameUtil.itemCount(161);
                            int secondCount = GameUtil.itemCount(162);
                            int freeSlots = 6 - firstCount - secondCount;
                            if (freeSlots <= 0) {
                                this.state = 0;
                                setCooldown(8, SkillData.cooldownTimes[8]);
                                return;
                            }

                            if (freeSlots > 4) {
                                freeSlots = 4;
                            }

                            this.setFrame(dir + 8);
                            if (this.frame == this.curSeq.count - 1) {
                                this.posList = new Point[freeSlots];

                                for (int idx = 0; idx < this.posList.length; ++idx) {
                                    this.posList[idx] = new Point(-1, -1);
                                }

                                GameApp.instance.findSpawnPoints(this);
                                this.action = 25;

                                for (int idx = 0; idx < this.posList.length; ++idx) {
                                    GameCanvas shot = new GameCanvas((byte) 1, this, this.posList[idx].x, this.posList[idx].y);
                                    GameUtil.projectiles.addElement(shot);
                                }

                                setCooldown(8, SkillData.cooldownTimes[8]);
                            }
                            break;
                        }
                        // setCooldown runs on every tick here, so the ready time keeps moving
                        // forward while the state lasts. The shot goes out on the third-to-last
                        // frame.
                        case 41:
                            setCooldown(9, SkillData.cooldownTimes[9]);
                            this.setFrame(dir + 8);
                            if (this.frame == this.curSeq.count - 3) {
                                this.fireAtTarget();
                            }
                            break;
                        // State 42 pins frame 4 and fires whenever GameCanvas.getTime() is
                        // divisible by 3, four times in all, then returns to idle and resets the
                        // count.
                        case 42:
                            setCooldown(10, SkillData.cooldownTimes[10]);
                            this.setFrame(dir + 8);
                            if (this.spawnCount < 4) {
                                this.frame = 4;
                                if (GameCanvas.getTime() % 3L == 0L) {
                                    ++this.spawnCount;
                                    this.fireAtTarget();
                                }
                            } else {
                                this.state = 0;
                                this.spawnCount = 0;
                            }
                            break;
                        // States 43 and 44 play a vanish sequence chosen by phase. On the last
                        // frame they leave endAction 1 or 3, with the actor inactive, unable to
                        // attack and hidden.
                        case 43:
                            this.setFrame(this.phase + 22);
                            if (this.frame == this.curSeq.count - 1) {
                                this.endAction = 1;
                                this.active = false;
                                this.canAttack = false;
                                this.visible = false;
                            }
                            break;
                        case 44:
                            this.setFrame(this.phase + 24);
                            if (this.frame == this.curSeq.count - 1) {
                                this.endAction = 3;
                                this.active = false;
                                this.canAttack = false;
                                this.visible = false;
                            }
                            break;
                        // State 45 makes the actor active and visible again and leaves endAction 4
                        // when its sequence ends. State 46 instead jumps to targetPos each tick
                        // and strikes on hit frames.
                        case 45:
                            this.active = true;
                            this.canAttack = true;
                            this.setFrame(dir + 16);
                            this.visible = true;
                            if (this.frame == this.curSeq.count - 1) {
                                this.endAction = 4;
                            }
                            break;
                        case 46:
                            this.active = true;
                            this.canAttack = true;
                            this.visible = true;
                            this.setFrame(this.phase + 20);
                            this.endAction = 2;
                            this.posX = this.targetPos.x;
                            this.posY = this.targetPos.y;
                            if (this.curPiece != null && this.curPiece.hitFrame) {
                                this.attackEnemy();
                            }

                            setCooldown(14, SkillData.cooldownTimes[14]);
                            break;
                        // State 47: a landed hit has a further chance (random(0, 10) above 7) to
                        // poison players[0] through buff 6, using the skill-15 hit count and
                        // damage. buffTicks -160 stretches the buff to 211 updates before it
                        // expires.
                        case 47:
                            this.setFrame(dir + 8);
                            if (this.curPiece != null && this.curPiece.hitFrame && this.attackEnemy() && GameUtil.random(0, 10) > 7) {
                                GameUtil.players[0].applyStatus(6, 0, 0);
                                GameUtil.players[0].stock = (byte) SkillData.skillHits[15];
                                GameUtil.players[0].poisonDmg = SkillData.skillDamage[15];
                                GameUtil.players[0].buffTicks = -160;
                            }
                            break;
                        // States 48 and 49 fire a single shot from the actor's position on the
                        // last frame, with action 25 + facing or 24 and savedFacing set. Both
                        // restart their skill cooldown on every tick.
                        case 48:
                            this.setFrame(dir + 16);
                            if (this.frame == this.curSeq.count - 1) {
                                this.action = (byte) (25 + this.facing);
                                this.savedFacing = this.facing;
                                GameCanvas shot = new GameCanvas((byte) 1, this, this.posX, this.posY, 1, 1, 1, 1);
                                GameUtil.projectiles.addElement(shot);
                            }
                            setCooldown(3, SkillData.cooldownTimes[3]);
                            break;
                        case 49:
                            this.setFrame(dir + 8);
                            if (this.frame == this.curSeq.count - 1) {
                                this.action = 24;
                                this.savedFacing = this.facing;
                                GameCanvas shot = new GameCanvas((byte) 1, this, this.posX, this.posY, 1, 3, 0, 1);
                                GameUtil.projectiles.addElement(shot);
                            }
                            setCooldown(16, SkillData.cooldownTimes[16]);
                            break;
                        default:
                            break;
                    }
                    break;

                // The other listed kinds play spriteSet in a loop. Sprites from /gz.crd jump back
                // to the second-to-last frame, so the last two frames repeat. /sd.crd sprites
                // rewind and hide for 50 ticks through delayTimer.
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 13:
                    this.setFrame(this.spriteSet);
                    if (this.frame == this.curSeq.count - 1) {
                        if (this.cropFile.equals("/gz.crd")) {
                            this.frame = (byte) (this.curSeq.count - 2);
                        }

                        if (this.cropFile.equals("/sd.crd")) {
                            this.frame = 0;
                            this.delayTimer = 50;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Frame advance: frame moves on every animSpeed-th call, so speed 2 gives one frame per
        // two updates.
        if (this.curSeq != null) {
            this.frameTick++;
            if (this.frameTick % this.animSpeed == 0) {
                ++this.frame;
                this.frameTick = 0;
            }
            if (this.frame >= this.curSeq.count) {
                // Dying (state 30) holds past the end and shakes two pixels left and right. On the
                // fifth update there, it fires effect 12, queues the actor in removedActors and
                // removes it; resource 1 also triggers onBossKilled.
                if (this.state == 30) {
                    this.frame = (byte) this.curSeq.count;
                    ++this.deathTick;
                    if (this.deathTick % 2 == 0) {
                        this.posX += 2;
                    } else {
                        this.posX -= 2;
                    }

                    if (this.deathTick > 4) {
                        this.fire((byte) 12);
                        this.deathTick = 0;
                        GameUtil.removedActors.addElement(this);
                        GameApp.instance.removeActor(this.teamId, 0, 0);
                        if (this.resourceId == 1) {
                            GameApp.instance.onBossKilled();
                        }
                    }
                    return;
                }

                // Class 6 action 1 holds the end of the sequence for about ten updates with
                // GameUtil.charging set. Class 7 action 1 replays from frame 0 while dodgeCount
                // lasts.
                if (this.state == 2) {
                    if (this.action == 1 && GameUtil.playerClass == 6) {
                        this.frame = (byte) this.curSeq.count;
                        ++this.chargeCount;
                        if (this.chargeCount < 10) {
                            GameUtil.charging = true;
                            return;
                        }

                        GameUtil.charging = false;
                    }

                    if (this.action == 1 && this.dodgeCount > 0 && GameUtil.playerClass == 7) {
                        this.frame = 0;
                        --this.dodgeCount;
                        return;
                    }
                }

                // Hit states hold their last frame while holdTime is at least the sequence length.
                if ((this.state == 20 || this.state == 21) && this.holdTime >= this.curSeq.count) {
                    this.frame = (byte) this.curSeq.count;
                    return;
                }

                // -1 means no loop count: the action ends at once through resetAfterAction, and
                // kind 5 also drops any forced animation. Otherwise a count of n replays n more
                // times and then holds past the end, so setAnimation(a, 2) plays three times.
                if (this.waitFrames == -1) {
                    this.resetAfterAction();
                    switch (this.kind) {
                        case 5:
                            this.setAnimation(-1, 0);
                            break;
                        default:
                            break;
                    }
                } else {
                    --this.waitFrames;
                    if (this.waitFrames < 0) {
                        this.waitFrames = 0;
                        this.frame = (byte) this.curSeq.count;
                    } else {
                        this.resetAfterAction();
                    }
                }
            }
        }

        // touched marks that this pass through the sequence has reached a hit frame; frame 0
        // starts a new pass.
        if (this.frame == 0) {
            this.touched = false;
        }

        if (this.curPiece != null && this.curPiece.hitFrame) {
            this.touched = true;
        }
    }

    /**
     * Shows the frame of the reaction that state 20 is about to enter. For 20 and 21, resource 0
     * uses block 24 and others block 12. Team-0 actors show sequence 28 for 22 and 24 and sequence
     * 30 for 23, while other actors keep their current sequence for those.
     */
    public final void setStateFrame(int nextState, int dir) {
        switch (nextState) {
            case 20:
            case 21:
                if (this.resourceId == 0) {
                    this.setFrame(dir + 24);
                    return;
                }
                this.setFrame(dir + 12);
                return;
            case 22:
            case 24:
                if (this.teamId == 0) {
                    this.setFrame(28);
                    return;
                }
                break;
            case 23:
                if (this.teamId == 0) {
                    this.setFrame(30);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Number of frames in a sequence. An out-of-range index measures sequence 0, and a null entry
     * gives 0.
     */
    public final int sequenceLength(int index) {
        FrameGroup group = this.getFrameGroup(index);
        if (group == null) {
            return 0;
        }
        return group.indices.length;
    }

    /**
     * Clamps bad indices to 0 rather than failing; callers must still make sure sequences is not
     * null.
     */
    private FrameGroup getFrameGroup(int index) {
        if (index < 0 || index >= this.sequences.length) {
            index = 0;
        }

        return this.sequences[index];
    }

    /**
     * Reports whether any hit-frame piece of sequences 8 to 12 could reach other's body. range > 0
     * tests the attack box shifted by range in each of the four directions, for either team. range
     * <= 0 tests it unshifted and counts only when this actor is not on team 0. Team-0 boxes sit
     * at localX/localY on screen, and other boxes at map position plus camera.
     */
    public final boolean touches(Actor other, int range) {
        if (other != null && other.curPiece != null) {
            for (int step = 0; step < 5; step++) {
                int seqIndex = step + 8;

                if (this.sequences == null) {
                    return false;
                }

                FrameGroup group = this.getFrameGroup(seqIndex);
                if (group != null) {
                    int otherX;
                    int otherY;
                    short otherW;
                    short otherH;
                    if (this.teamId == 0) {
                        otherX = other.posX + GameUtil.cameraX + other.curPiece.bodyBox.x + other.offsetX;
                        otherY = other.posY + GameUtil.cameraY + other.curPiece.bodyBox.y + other.offsetY;
                        otherW = other.curPiece.bodyBox.width;
                        otherH = other.curPiece.bodyBox.height;
                    } else {
                        otherX = other.curPiece.bodyBox.x + other.localX - other.offsetX;
                        otherY = other.curPiece.bodyBox.y + other.localY - other.offsetY;
                        otherW = other.curPiece.bodyBox.width;
                        otherH = other.curPiece.bodyBox.height;
                    }

                    for (int idx = 0; idx < group.indices.length; ++idx) {
                        short pieceIndex = group.indices[idx];
                        FramePiece piece = this.pieces[pieceIndex];
                        if (piece != null && piece.hitFrame) {
                            int boxX;
                            int boxY;
                            short boxW;
                            short boxH;
                            if (this.teamId == 0) {
                                boxX = piece.attackBox.x + this.localX;
                                boxY = piece.attackBox.y + this.localY;
                                boxW = piece.attackBox.width;
                                boxH = piece.attackBox.height;
                            } else {
                                boxX = this.posX + GameUtil.cameraX + piece.attackBox.x + this.offsetX;
                                boxY = this.posY + GameUtil.cameraY + piece.attackBox.y + this.offsetY;
                                boxW = piece.attackBox.width;
                                boxH = piece.attackBox.height;
                            }

                            if (range > 0) {
                                if (GameUtil.intersects(boxX + range, boxY, boxW, boxH, otherX, otherY, otherW, otherH)) {
                                    return true;
                                }
                                if (GameUtil.intersects(boxX - range, boxY, boxW, boxH, otherX, otherY, otherW, otherH)) {
                                    return true;
                                }
                                if (GameUtil.intersects(boxX, boxY + range, boxW, boxH, otherX, otherY, otherW, otherH)) {
                                    return true;
                                }
                                if (GameUtil.intersects(boxX, boxY - range, boxW, boxH, otherX, otherY, otherW, otherH)) {
                                    return true;
                                }
                            } else if (GameUtil.intersects(boxX, boxY, boxW, boxH, otherX, otherY, otherW, otherH) && this.teamId != 0) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Moves the drawing offset toward the anchor point. Frames 7 to 9 each add a third of the x
     * gap and lift by a third of the y gap, and frames 10 and 11 take back half of what remains on
     * x and lower by half the y gap. For example, position.x 60 and posX 30 add 10 to offsetX on
     * each of frames 7 to 9.
     */
    private void applyDrift() {
        int dy;
        if (this.frame >= 7 && this.frame <= 9) {
            dy = (this.posY - this.position.y) / 3;
            this.offsetX += (this.position.x - this.posX) / 3;
            this.offsetY -= dy;
        }

        if (this.frame >= 10 && this.frame <= 11) {
            dy = (this.posY - this.position.y) / 2;
            this.offsetX -= (this.position.x + this.offsetX - this.posX) / 2;
            this.offsetY += dy;
        }
    }

    /**
     * Rank 1 or 2 gives GameUtil.random(3, 5), rank 3 or 4 gives GameUtil.random(1, 3), and any
     * other rank 0.
     */
    public static int randomBonus(int rank) {
        int bonus = 0;
        switch (rank) {
            case 1:
            case 2:
                bonus = GameUtil.random(3, 5);
                break;
            case 3:
            case 4:
                bonus = GameUtil.random(1, 3);
                break;
            default:
                break;
        }

        return bonus;
    }

    /**
     * Converts facing into the direction codes of moveInDirection, which run the other way on each
     * axis. Facing 1 (posY decreasing in advanceMovement) becomes 2 (posY decreasing in
     * moveInDirection). Returns 0 for other facings, or when GameCanvas.checkIntegrity6() is true.
     */
    public final int getDirection() {
        if (GameCanvas.checkIntegrity6()) {
            return 0;
        }
        int direction = 0;
        switch (this.facing) {
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 1;
                break;
            case 3:
                direction = 4;
                break;
            case 4:
                direction = 3;
                break;
            default:
                break;
        }

        return direction;
    }

    /**
     * Clears every hit-reaction counter and the drawing offset.
     */
    public final void resetCounters() {
        this.subTick = 0;
        this.vertSpeed = 0;
        this.pulseStep = 0;
        this.pushStep = 0;
        this.pushDist = 0;
        this.pulseMax = 0;
        this.idleTick = 0;
        this.recoilSpeed = 0;
        this.recoilTicks = 0;
        this.recoilCount = 0;
        this.offsetY = 0;
        this.offsetX = 0;
    }

    /**
     * Ends the current action. It restores action from savedAction after a state-2 combo, or after
     * a state-7 action with one pending, and rewinds to startFrame. It drops to idle and forgets
     * lastHitFrame unless the actor is running or waiting.
     */
    public final void resetAfterAction() {
        if (this.state == 2) {
            this.comboStep = 0;
            this.comboCount = 0;
            this.action = this.savedAction;
            this.queuedAction = -1;
        }

        if (this.state == 7 && this.queuedAction != -1) {
            this.action = this.savedAction;
            this.queuedAction = -1;
        }

        this.offsetX = 0;
        this.frame = this.startFrame;
        if (!this.isRunning() && !this.isWaiting()) {
            this.state = 0;
            this.lastHitFrame = -1;
        }

        this.animSpeed = this.baseSpeed;
        this.touched = false;
    }

    /**
     * Pushes the actor distance pixels along moveDir, in facing codes. canMove is asked with
     * facing and stepSize temporarily set to the push, so it tests the real move. Both are
     * restored before anything moves, and a blocked push changes nothing.
     */
    void pushBack(int distance) {
        byte savedFacing = this.facing;
        this.facing = this.moveDir;
        this.stepSize = distance;
        boolean moved = false;
        if (GameApp.instance.canMove(this)) {
            moved = true;
        }

        this.stepSize = this.baseStepSize;
        this.facing = savedFacing;
        // For team-0 actors the map position changes first, and the screen-side adjustment below
        // then keeps localX/localY and the camera in line with it.
        if (this.teamId == 0 && moved) {
            switch (this.moveDir) {
                case 1:
                    this.posY -= distance;
                    break;
                case 2:
                    this.posY += distance;
                    break;
                case 3:
                    this.posX -= distance;
                    break;
                case 4:
                    this.posX += distance;
                    break;
                default:
                    break;
            }

            // scroll the camera while it can, otherwise move the player on screen
            switch (this.moveDir) {
                case 1:
                    if (GameUtil.cameraY + distance < 0 && !GameUtil.atEdge(1)) {
                        GameUtil.cameraY += distance;
                        return;
                    }
                    this.localY -= distance;
                    return;
                case 2:
                    // The lowest camera y is screenHeight minus the map height; for example, 320 -
                    // 30 * 16 = -160. From -150, a push of 20 would pass it, so localY grows
                    // instead.
                    if (GameUtil.cameraY - distance > GameScreen.screenHeight - GameUtil.mapRows * GameUtil.tileHeight && !GameUtil.atEdge(2)) {
                        GameUtil.cameraY -= distance;
                        return;
                    }
                    this.localY += distance;
                    return;
                case 3:
                    if (GameUtil.cameraX + distance < 0 && !GameUtil.atEdge(3)) {
                        GameUtil.cameraX += distance;
                        return;
                    }
                    this.localX -= distance;
                    break;
                case 4:
                    if (GameUtil.cameraX - distance > GameScreen.screenWidth - GameUtil.mapCols * GameUtil.tileWidth && !GameUtil.atEdge(4)) {
                        GameUtil.cameraX -= distance;
                        return;
                    }
                    this.localX += distance;
                    return;
                default:
                    break;
            }
            return;
        }

        if (moved) {
            switch (this.moveDir) {
                case 1:
                    this.posY -= distance;
                    return;
                case 2:
                    this.posY += distance;
                    return;
                case 3:
                    this.posX -= distance;
                    break;
                case 4:
                    this.posX += distance;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Melee strike. Every actor from index 1 on is checked: active, of kind 1, 10 or 11, on
     * screen, not in state 4 or 22 and not busy. A target whose body box meets the current attack
     * box takes damage once per attacker frame, is turned and pushed through moveDir, gets
     * players[0]'s status, and is knocked into state 20 when it can react.
     */
    private void performAttack() {
        if (this.attackCooldown < 20) {
            return;
        }
        if (this.attackCooldown > 20000) {
            this.attackCooldown = 100;
        }

        // The attack box is placed from localX/localY, the attacker's screen position, while
        // targets use map position plus camera.
        int boxX = this.curPiece.attackBox.x + this.localX;
        int boxY = this.curPiece.attackBox.y + this.localY;
        short boxW = this.curPiece.attackBox.width;
        short boxH = this.curPiece.attackBox.height;
        int myY = this.posY;

        for (int idx = 1; idx < GameUtil.actors.size(); ++idx) {
            Actor target = (Actor) GameUtil.actors.elementAt(idx);
            if (target.active && target.state != 22 && target.state != 4 && target.resourceId != 0
                    && (target.kind == 1 || target.kind == 10 || target.kind == 11) && target.curPiece != null
                    && GameUtil.isOnScreen(target)) {
                int targetX = target.posX + GameUtil.cameraX + target.curPiece.bodyBox.x + target.offsetX;
                int targetY = target.posY + GameUtil.cameraY + target.curPiece.bodyBox.y + target.offsetY;
                short targetW = target.curPiece.bodyBox.width;
                short targetH = target.curPiece.bodyBox.height;
                int targetPosY = target.posY;
                if (target.lastHitFrame != this.frame
                        && (myY > targetPosY - 20 && myY < targetPosY + 20 || myY != 0)
                        && target.offsetY > -50
                        && !target.isBusy()
                        && GameUtil.intersects(boxX, boxY, boxW, boxH, targetX, targetY, targetW, targetH)) {
                    target.lastHitFrame = this.frame;
                    int damage = GameUtil.calcDamage(this, target, this.action);
                    target.savedFacing = 0;
                    hitTarget(target);
                    GameUtil.scaleDamage(damage);
                    target.showHealthBar();
                    target.prevState = this.state;
                    target.subTick = 0;
                    target.comboCount = this.comboStep;
                    target.moveDir = this.facing;
                    // Player index 1's first combo hit with action 1 pushes the target the
                    // opposite way to facing, since getDirection swaps the codes on each axis.
                    if (GameUtil.playerIndex == 1 && this.comboStep == 1 && this.action == 1) {
                        target.moveDir = (byte) this.getDirection();
                    }

                    // Targets are turned with the swapped code, so they face back toward the
                    // attacker.
                    target.facing = (byte) this.getDirection();
                    target.applyStatus(GameUtil.players[0].statusType, GameUtil.players[0].statusPower, GameUtil.players[0].statusDuration);
                    target.recentHit = true;
                    // The class and skill bonus from getDamageBonus() is added before the damage is
                    // scaled and applied.
                    int total = damage + this.getDamageBonus(damage);
                    target.hp -= GameUtil.scaleDamage(total);
                    target.offsetY = 0;
                    GameUtil.showDamage(target, total);
                    // A target that cannot react is not interrupted, either because it has
                    // cooldownFrames left or because it is in one of canAct's states. The
                    // attacker's attackCooldown then restarts, so it needs 20 more paints before
                    // striking again.
                    if (target.cooldownFrames <= 0 && target.canAct()) {
                        target.state = 20;
                        target.frame = 0;
                    } else {
                        this.attackCooldown = 0;
                    }

                    // Kill credit goes to players[0]'s expReward only when the target has landed
                    // (offsetY 0) and is not on team 0.
                    if (target.hp <= 0 && target.offsetY == 0 && target.teamId != 0) {
                        GameUtil.players[0].expReward += target.expReward;
                        GameApp.instance.killActor(target, target.teamId);
                    }
                }
            }
        }
    }

    /**
     * Plays the hit effect on the target: fire(7), which uses action 17, when player class 7
     * attacks with action 3, and otherwise fire(5), which uses 15.
     */
    private static void hitTarget(Actor target) {
        if (GameUtil.playerClass == 7 && GameUtil.players[0].action == 3) {
            target.fire((byte) 7);
            return;
        }
        target.fire((byte) 5);
    }

    /**
     * Enemy strike against team-0 actors; returns true on a hit. It rolls two chances to miss and
     * checks the "jd" flag, then strikes the first team-0 actor whose body box meets the current
     * attack box. A hit resets the target to frame 0 with action -1, subtracts the absolute
     * damage, pauses the attacker and usually sends the target into state 20.
     */
    private boolean attackEnemy() {
        // Right after being hit (recentHit, cleared on every fifth paint), the actor strikes only
        // when GameUtil.random(1, 5) returns 2, and otherwise drops to idle.
        if (this.recentHit && GameUtil.random(1, 5) != 2) {
            this.state = 0;
            return false;
        }

        // players[0].avoidChance is a percentage chance for the strike to miss.
        if (GameUtil.random(0, 100) < GameUtil.players[0].avoidChance) {
            return false;
        }

        // With flag "jd" at 3 or 4, this never strikes and only prints a console message.
        if (GameUtil.getFlag("jd") != 3 && GameUtil.getFlag("jd") != 4) {
            for (int idx = 0; idx < GameUtil.actors.size(); ++idx) {
                Actor target = (Actor) GameUtil.actors.elementAt(idx);
                if (target.teamId == 0 && target.hp >= 0 && target.curPiece != null) {
                    // The first team-0 actor found decides: if it is inactive, or this actor
                    // cannot attack, the search ends with no hit.
                    if (!target.active) {
                        return false;
                    }

                    if (!this.canAttack) {
                        return false;
                    }

                    int boxX = this.posX + GameUtil.cameraX + this.curPiece.attackBox.x;
                    int boxY = this.posY + GameUtil.cameraY + this.curPiece.attackBox.y;
                    short boxW = this.curPiece.attackBox.width;
                    short boxH = this.curPiece.attackBox.height;
                    int targetX;
                    int targetY;
                    short targetW;
                    short targetH;
                    if (target.teamId == 0) {
                        targetX = target.curPiece.bodyBox.x + target.localX - target.offsetX;
                        targetY = target.curPiece.bodyBox.y + target.localY - target.offsetY;
                        targetW = target.curPiece.bodyBox.width;
                        targetH = target.curPiece.bodyBox.height;
                    } else {
                        targetX = target.posX + GameUtil.cameraX + target.curPiece.bodyBox.x + target.offsetX;
                        targetY = target.posY + GameUtil.cameraY + target.curPiece.bodyBox.y + target.offsetY;
                        targetW = target.curPiece.bodyBox.width;
                        targetH = target.curPiece.bodyBox.height;
                    }

                    if (!target.isBusy() && GameUtil.intersects(boxX, boxY, boxW, boxH, targetX, targetY, targetW, targetH)) {
                        target.lastHitFrame = this.frame;
                        // A bonusType from 1 to 7 adds its status to the hit on a random(0, 10)
                        // roll above 7.
                        if (this.bonusType > 0 && this.bonusType <= 7 && GameUtil.random(0, 10) > 7) {
                            target.applyStatus(this.bonusType, this.statusPower, this.statusDuration);
                        }

                        target.comboStep = 0;
                        target.comboCount = 2;
                        GameUtil.hurtTimer = 100;
                        GameUtil.charging = false;
                        if (target.comboCount > 3) {
                            target.comboCount = 0;
                        }

                        hitTarget(target);
                        target.action = -1;
                        target.frame = 0;
                        target.state = 0;
                        target.moveDir = this.facing;
                        // Damage is calculated against players[playerIndex], and its absolute
                        // value is subtracted from the target's hp.
                        int damage = GameUtil.calcDamage(this, GameUtil.players[GameUtil.playerIndex], -1);
                        GameUtil.showDamage(target, damage);
                        int amount = Math.abs(damage);
                        target.hp -= amount;
                        target.holdTime = 1;
                        // The attacker freezes for pauseLength + 1 updates (see update()), except
                        // when it strikes from state 10.
                        if (this.state != 10) {
                            this.paused = true;
                        }

                        target.subTick = 0;
                        target.prevState = this.state;
                        // A strike from state 2 knocks the target into state 20 only when it
                        // kills; strikes from other states always do.
                        if (this.state != 2 || target.hp <= 0) {
                            target.state = 20;
                        }

                        GameUtil.refreshStatus();
                        return true;
                    }
                }
            }

            return false;
        }
        System.out.println("Không chi phí máu");
        return false;
    }

    /**
     * Forces sequence anim from frame 0, to be replayed loops more times after the first run (see
     * updateState). anim -1 returns control to the state machine and clears the loop count.
     */
    public final void setAnimation(int anim, int loops) {
        this.frame = 0;
        this.forcedAnim = (byte) anim;
        this.waitFrames = (byte) loops;
        if (this.forcedAnim == -1) {
            this.waitFrames = -1;
        }
    }

    /**
     * Per-tick update, in a fixed order. Timers count down first, and a pending timeout
     * short-circuits into updateState. Then queued bursts fire, team-0 actors lower the shared
     * action cooldowns, buffs and fades run and knockback moves the actor. Only then does
     * updateState run, unless the actor is paused.
     */
    public final void update() {
        if (GameUtil.frozen) {
            this.state = 0;
        }

        if (this.stunTimer > 0) {
            --this.stunTimer;
        }

        // energy refills by one per tick up to recoverRate and is clamped there.
        if (this.energy >= this.recoverRate) {
            this.energy = this.recoverRate;
        } else {
            ++this.energy;
        }

        if (this.cooldownFrames > 0) {
            --this.cooldownFrames;
        }

        if (this.reloadFrames > 0) {
            --this.reloadFrames;
        }

        if (this.blinkTimer > 0) {
            --this.blinkTimer;
        }

        long now = GameCanvas.getTime();
        // A skill becomes ready once the current time passes its ready time; every actor's update
        // repeats this check.
        for (int idx = 0; idx < SkillData.readyTimes.length; ++idx) {
            if (now > SkillData.readyTimes[idx]) {
                SkillData.ready[idx] = true;
            }
        }

        long current = GameCanvas.getTime();
        boolean waiting;
        // While a timeout is still in the future, everything below is skipped and only updateState
        // runs. On expiry the timeout is cleared and mode set to 3, and that tick still runs only
        // updateState.
        if (this.timeoutAt > 0L && this.timeoutAt - current > 0L) {
            waiting = true;
        } else if (this.timeoutAt > 0L && this.timeoutAt - current <= 0L) {
            this.timeoutAt = 0L;
            this.mode = 3;
            waiting = true;
        } else {
            waiting = false;
        }

        if (waiting) {
            this.frozenTicks++;
            this.updateState();
            return;
        }

        // Fires due bursts. An entry fires when tick is a multiple of its interval, which must be
        // positive. Each burst sends entry[3] shots, with spread equal to the burst number and
        // distance (burst number - 1) * step. For [t, 3, 4, 2, 10, 4], the bursts have spread 1 to
        // 4 and distance 0, 10, 20 and 30, and the entry is dropped after the fourth.
        for (int idx = 0; idx < this.spawns.size(); ++idx) {
            int[] entry = (int[]) this.spawns.elementAt(idx);
            if (GameUtil.tick % entry[1] == 0) {
                for (int shot = 0; shot < entry[3]; ++shot) {
                    byte type = (byte) entry[0];
                    int spread = entry[5] - entry[2] + 1;
                    int distance = (entry[5] - entry[2]) * entry[4];
                    this.fireProjectile(type, this.posX, this.posY, spread, distance, shot, entry[3]);
                }

                entry[2]--;
                if (entry[2] <= 0) {
                    // idx steps back after removal, so the entry shifted into this slot is not
                    // skipped.
                    this.spawns.removeElementAt(idx--);
                }
            }
        }

        if (this.teamId == 0) {
            // Each team-0 actor's update lowers the shared cooldowns by one.
            for (int idx = 0; idx < actionCooldowns.length; ++idx) {
                if (actionCooldowns[idx] > 0) {
                    --actionCooldowns[idx];
                }
            }
        }

        // While regenTimer runs, hp gains one per tick up to maxHp.
        if (this.regenTimer > 0) {
            --this.regenTimer;
            if (this.hp < this.maxHp) {
                ++this.hp;
            }
        }

        if (this.respawnTimer > 0) {
            --this.respawnTimer;
        }

        // Buff effects: 1 sets stepSize to 0, 3 sets it to 1, 2 and 4 flag fast or slow attacks, 6
        // applies poison every 20 ticks, and 7 zeroes agility. Once buffTicks passes 50 (51
        // updates from 0), the base values are restored, mode becomes 2 and the buff ends.
        if (this.buff > 0) {
            switch (this.buff) {
                case 1:
                    this.stepSize = 0;
                    break;
                case 2:
                    this.fastAttack = true;
                    break;
                case 3:
                    this.stepSize = 1;
                    break;
                case 4:
                    this.slowAttack = true;
                    break;
                case 6:
                    if (this.hp > 0 && GameUtil.tick % 20 == 0 && this.stock > 0) {
                        --this.stock;
                        this.hp -= this.poisonDmg;
                        GameUtil.showDamage(this, this.poisonDmg);
                        GameUtil.refreshStatus();
                    }
                    break;
                case 7:
                    this.agility = 0;
                    break;
                default:
                    break;
            }

            ++this.buffTicks;
            if (this.buffTicks > 50) {
                this.stepSize = this.baseStepSize;
                this.agility = this.baseAgility;
                this.fastAttack = false;
                this.slowAttack = false;
                this.mode = 2;
                this.buff = 0;
                this.buffTicks = 0;
            }
        }

        ++this.wobble;
        if (this.wobble > 100) {
            this.wobble = -100 - GameUtil.tick % 300;
        }

        if (this.busyTimer > 0) {
            --this.busyTimer;
        }

        if (this.invulnTimer > 0) {
            --this.invulnTimer;
        }

        if (this.hitFlash > 0) {
            --this.hitFlash;
        }

        if (this.reviveTimer > 0) {
            --this.reviveTimer;
        }

        // Fade-out: during the last ten ticks the actor is hidden whenever flashTimer is a
        // multiple of 3. At 0 it is removed and the rest of the update is skipped.
        if (this.flashTimer > 0) {
            --this.flashTimer;
            if (this.flashTimer < 10) {
                if (this.flashTimer % 3 == 0) {
                    this.visible = false;
                } else {
                    this.visible = true;
                }
            }

            if (this.flashTimer == 0) {
                GameApp.instance.removeActor(this.teamId, 0, 0);
                return;
            }
        }

        // Knockback moves by the step each tick until the remaining distance is used up. A
        // remainder of 10 with step -3 moves 3 left four times, 12 in all, because the check runs
        // before the subtraction.
        if (this.knockRemX > 0) {
            this.posX += this.knockStepX;
            this.knockRemX -= Math.abs(this.knockStepX);
        }

        if (this.knockRemY > 0) {
            this.posY += this.knockStepY;
            this.knockRemY -= Math.abs(this.knockStepY);
        }

        // A pause skips updateState entirely, freezing the frame, until pauseTick passes
        // pauseLength.
        if (!this.paused) {
            this.updateState();
        } else {
            ++this.pauseTick;
            if (this.pauseTick > this.pauseLength) {
                this.pauseTick = 0;
                this.paused = false;
            }
        }

        // Once more than 40 updates have passed since showHealthBar, the bar is hidden again.
        ++this.aiTimer;
        if (this.aiTimer > 40) {
            ++this.aiTimer;
            this.showHpBar = false;
        }
    }

    /**
     * Queues a projectile burst for update() to run: count bursts, one every interval ticks, each
     * of repeat shots, with distance growing by step per burst.
     */
    private void queueEffect(int type, int interval, int count, int repeat, int step) {
        // the last slot keeps the starting count
        int[] entry = {type, interval, count, repeat, step, count};
        this.spawns.addElement(entry);
    }

    /**
     * Draws a bobbing quest marker above the actor. It looks up the quest ids for this resource in
     * GameUtil.questTable and takes the first where the actor is the giver below stage 2, or the
     * receiver at stage 2; badgeIndex becomes stage + 1. blinkTicks swings between -2 and 2 to
     * move the icon. iconOffset picks one icon of a pair: icons 0-1, 2-3 and 4-5 for badges 1, 2
     * and 3.
     */
    private void drawBadge(Graphics g, int x, int y) {
        boolean found = false;
        this.badgeIndex = 0;
        if (GameUtil.questTable == null) {
            return;
        }
        Vector quests = (Vector) GameUtil.questTable.get(String.valueOf(this.resourceId));
        if (quests == null) {
            return;
        }
        for (int idx = 0; idx < quests.size(); ++idx) {
            // Quest ids are stored as strings; Integer.parseInt throws NumberFormatException on a
            // non-numeric entry.
            int questId = Integer.parseInt((String) quests.elementAt(idx));
            int stage = GameUtil.questStage(questId);
            int giver = GameUtil.questActor(questId, 1);
            int receiver = GameUtil.questActor(questId, 2);
            if ((this.resourceId == giver && stage < 2 || this.resourceId == receiver && stage == 2) && stage < 4) {
                this.badgeIndex = stage + 1;
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }
        int iconOffset;
        if (this.blinkDir) {
            ++this.blinkTicks;
            iconOffset = 1;
            if (this.blinkTicks > 1) {
                this.blinkDir = false;
            }
        } else {
            --this.blinkTicks;
            iconOffset = 0;
            if (this.blinkTicks < -1) {
                this.blinkDir = true;
            }
        }

        switch (this.badgeIndex) {
            case 0:
                return;
            case 1:
                g.drawImage(GameUtil.questIcons[iconOffset], x + 4, y - 18 - this.blinkTicks, 0);
                return;
            case 2:
                g.drawImage(GameUtil.questIcons[iconOffset + this.badgeIndex], x + 4, y - 18 - this.blinkTicks, 0);
                return;
            case 3:
                g.drawImage(GameUtil.questIcons[iconOffset + this.badgeIndex + 1], x + 4, y - 18 - this.blinkTicks, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the speech line centred on the actor and shifted 5 pixels right. It is raised above
     * the actor by font height, body height and 5 pixels.
     */
    public final void drawSpeech(Graphics g) {
        if (this.hasSpeech) {
            int textWidth = GameScreen.font.stringWidth(this.speechText);
            int rise = GameScreen.fontHeight + this.bodyH + 5;
            g.setColor(16777215);
            GameUtil.drawOutlinedText(g, this.speechText, this.posX + GameUtil.cameraX - textWidth / 2 + 5, this.posY + GameUtil.cameraY - rise, 0, 16776960);
        }
    }

    /**
     * Draws each part of the current piece. imageIds picks the image and the cropGrid row, cropIds
     * the rectangle within that row, and the part's transform and offset place it relative to
     * (gLocX, gLocY). Any exception, such as an index past the crop data, is caught and reported
     * with the current action.
     */
    public final void drawBody(Graphics g, int gLocX, int gLocY) {
        if (GameCanvas.checkIntegrity14()) {
            return;
        }
        try {
            if (this.curPiece != null && this.frames != null) {
                for (int part = 0; part < this.curPiece.partCount; part++) {
                    short imageId = this.curPiece.imageIds[part];
                    short cropId = this.curPiece.cropIds[part];
                    Rect crop = this.cropGrid[imageId][cropId];
                    GameUtil.drawRegion(
                            g,
                            this.frames[imageId],
                            crop.x,
                            crop.y,
                            crop.width,
                            crop.height,
                            this.curPiece.transforms[part],
                            gLocX + this.curPiece.offsetsX[part],
                            gLocY + this.curPiece.offsetsY[part]);
                }
            }
        } catch (Exception ex) {
            System.out.println("crdFileErr!!=" + this.action);
        }
    }

    /**
     * Draws the actor at its map position shifted by originX/originY. paint also drives per-frame
     * counters (attackCooldown, the recentHit reset and the speech timer), so an actor that is
     * hidden or delayed pauses those as well.
     */
    public final void paint(Graphics g, int originX, int originY) {
        if (GameCanvas.checkIntegrity14()) {
            return;
        }
        if (!this.visible) {
            return;
        }
        if (this.delayTimer > 0) {
            return;
        }
        ++this.frameCounter;
        ++this.attackCooldown;
        if (this.frameCounter > 120) {
            this.frameCounter = 0;
        }

        // frameCounter runs from 0 to 120, so recentHit is cleared on every fifth paint.
        if (this.frameCounter % 5 == 0) {
            this.recentHit = false;
        }

        if (this.hasSpeech) {
            this.speechTimer += GameUtil.frameTime;
            if (this.speechTimer > this.speechDuration) {
                this.hasSpeech = false;
                this.speechText = null;
                this.speechTimer = 0;
            }
        }

        int drawX = this.posX + originX;
        int drawY = this.posY + originY;
        // The shadow shrinks as the actor rises. offsetY -28 gives lift 2, so the ellipse moves 2
        // right and down and measures 11 by 3 instead of 15 by 5.
        int lift = Math.abs(this.offsetY) / 10;
        // Shadows are drawn for kinds 0, 1, 8 and 11 only.
        if ((this.kind == 0 || this.kind == 8 || this.kind == 1 || this.kind == 11) && this.kind != 13) {
            g.setColor(0);
            g.fillArc(drawX - 2 + lift, drawY + 2 + lift, 15 - (lift << 1), 5 - (lift > 3 ? 3 : lift), 0, 360);
        }

        // The 20-pixel bar is centred on the body box; a body 10 wide at bodyX 2 puts it at drawX
        // - 3.
        int barX = drawX + (this.bodyX - (20 - this.bodyW) / 2);
        int barY = drawY + 10;
        this.drawBody(g, drawX + this.offsetX, drawY + this.offsetY);

        if (this.showHpBar) {
            // Bar colour compares this level with the current player's: more than 3 below, more
            // than 3 above, or within 3.
            if (this.level + 3 < GameUtil.players[GameUtil.playerIndex].level) {
                g.setColor(13487528);
            } else if (this.level - 3 > GameUtil.players[GameUtil.playerIndex].level) {
                g.setColor(16729927);
            } else {
                g.setColor(1453311);
            }

            // The filled width is hp scaled to 20 pixels, so 165 of 330 gives 10; maxHp must not
            // be 0.
            g.fillRect(barX, barY, this.hp * 20 / this.maxHp, 2);
            g.setColor(6118749);
            g.drawRect(barX - 1, barY, 21, 2);
            String levelText = String.valueOf(this.level);
            // Each extra digit of the level shifts the icon and number 3 pixels left.
            int textShift = (levelText.length() - 1) * 3;
            g.drawImage(GameUtil.levelIcon, barX + 2 - textShift, barY - 8, 0);
            GameUtil.drawNumber(g, GameUtil.numberFont, levelText, barX + 15 - textShift, barY - 8, 0);
        }

        // Kind-0 actors with showName bob blinkTicks, and when they have an animation file and the
        // guide is at step 5, they get a pointer. All other actors draw quest badges, except in
        // game state 12.
        if (this.showName && this.kind == 0) {
            if (this.blinkDir) {
                ++this.blinkTicks;
                if (this.blinkTicks > 1) {
                    this.blinkDir = false;
                }
            } else {
                --this.blinkTicks;
                if (this.blinkTicks < -1) {
                    this.blinkDir = true;
                }
            }

            if (this.animFile != null && GameUtil.guideStep == 5) {
                GameUtil.drawPointer(g, barX - 4, drawY + this.bodyY - 19);
            }
        } else if (GameUtil.gameState != 12) {
            this.drawBadge(g, barX, drawY + this.bodyY - 10);
        }

        // Named kind-8 actors renew a speech line showing imageName on every paint, with a
        // duration of 1.
        if (this.showName && this.kind == 8) {
            this.setSpeech(this.imageName, 1);
        }
    }

    /**
     * Sets buff to type, which update() applies until buffTicks passes 50. Shows the matching text
     * from GameUtil.statusTexts when type lies between 1 and the table length minus 1.
     */
    public final void applyStatus(int type, int power, int duration) {
        if (type > 0 && type < GameUtil.statusTexts.length) {
            this.setSpeech(GameUtil.statusTexts[type], 1000);
        }

        this.buff = type;
    }

    /**
     * Selects sequence index and refreshes curPiece from the current frame. Index 12 falls back to
     * 8 when there is no sequence 12, and any other bad index to 0. When frame is past the
     * sequence end (held frames), curSeq changes but curPiece keeps its previous value.
     */
    public final void setFrame(int index) {
        if (this.sequences == null) {
            return;
        }
        if (index == 12 && index >= this.sequences.length) {
            index = 8;
        }
        if (index < 0 || index >= this.sequences.length) {
            index = 0;
        }
        this.curSeq = this.sequences[index];
        if (this.curSeq != null && this.frame < this.curSeq.indices.length) {
            this.spriteIndex = this.curSeq.indices[this.frame];
            if (this.spriteIndex < this.pieces.length) {
                this.curPiece = this.pieces[this.spriteIndex];
            }
        }
    }

    /**
     * Moves the actor within a 0..maxX by 0..maxY screen box, skipping the move at the box edge.
     * localX/localY move by the step while moveInDirection moves posX/posY by stepSize. Vertical
     * steps are halved when speedLevel is above 4; horizontal ones use stepSize unchanged.
     */
    public final void moveWithinBounds(int direction, int playerX, int playerY, int maxX, int maxY) {
        int step = this.stepSize;
        if (this.speedLevel > 4) {
            step /= 2;
        }

        switch (direction) {
            case 1:
                if (this.localY < maxY) {
                    this.localY += step;
                    this.moveInDirection(direction);
                    return;
                }
                break;
            case 2:
                if (this.localY > 0) {
                    this.localY -= step;
                    this.moveInDirection(direction);
                    return;
                }
                break;
            case 3:
                if (this.localX < maxX) {
                    this.localX += this.stepSize;
                    this.moveInDirection(direction);
                }
                break;
            case 4:
                if (this.localX > 0) {
                    this.localX -= this.stepSize;
                    this.moveInDirection(direction);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves posX/posY by stepSize: 1 increases y, 2 decreases y, 3 increases x and 4 decreases x.
     * getDirection turns a facing into these codes.
     */
    public final void moveInDirection(int direction) {
        switch (direction) {
            case 1:
                this.posY += this.stepSize;
                return;
            case 2:
                this.posY -= this.stepSize;
                return;
            case 3:
                this.posX += this.stepSize;
                break;
            case 4:
                this.posX -= this.stepSize;
                return;
            default:
                break;
        }
    }

    /**
     * True in busy states, while invulnerable or while busyTimer runs, or on the third step of a
     * state-7 combo. Busy actors are skipped by performAttack, attackEnemy and the state-35 sweep.
     */
    public final boolean isBusy() {
        for (int idx = 0; idx < busyStates.length; ++idx) {
            if (this.state == busyStates[idx]) {
                return true;
            }
        }

        if (this.invulnTimer > 0) {
            return true;
        }
        if (this.busyTimer > 0) {
            return true;
        }
        return this.state == 7 && this.comboStep == 3;
    }

    public final boolean isRunning() {
        for (int idx = 0; idx < runStates.length; ++idx) {
            if (this.state == runStates[idx]) {
                return true;
            }
        }

        return false;
    }

    private boolean isWaiting() {
        for (int idx = 0; idx < waitStates.length; ++idx) {
            if (this.state == waitStates[idx]) {
                return true;
            }
        }

        return false;
    }

    public final boolean isInPose() {
        for (int idx = 0; idx < poseStates.length; ++idx) {
            if (this.state == poseStates[idx]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns to facing 1 to 4; ignored in running states and for other values.
     */
    public final void setFacing(int direction) {
        if (this.isRunning()) {
            return;
        }

        switch (direction) {
            case 1:
                this.facing = 1;
                return;
            case 2:
                this.facing = 2;
                return;
            case 3:
                this.facing = 3;
                return;
            case 4:
                this.facing = 4;
                break;
            default:
                break;
        }
    }

    /**
     * One walking step along facing. It sets state 1 and moves by stepOverride when positive, or
     * stepSize otherwise, but only if movement is enabled and the actor is visible. Game state 62
     * takes the facing from the script. Every fifth step, the listed resources start a blinkTimer
     * of 10 to 14 ticks.
     */
    public final void advanceMovement() {
        if (GameUtil.gameState == 62) {
            this.facing = (byte) GameUtil.scriptFacing;
        }

        this.state = 1;
        int moveSpeed = this.stepSize;

        if (this.stepOverride > 0) {
            moveSpeed = this.stepOverride;
        }

        if (this.moveEnabled && this.visible) {
            switch (this.facing) {
                case 1:
                    this.posY -= moveSpeed;
                    break;
                case 2:
                    this.posY += moveSpeed;
                    break;
                case 3:
                    this.posX -= moveSpeed;
                    break;
                case 4:
                    this.posX += moveSpeed;
                    break;
                default:
                    break;
            }

            ++this.moveTick;
            if (this.moveTick % 5 == 0) {
                boolean blinks;
                switch (this.resourceId) {
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 120:
                    case 122:
                    case 123:
                    case 124:
                    case 125:
                    case 126:
                    case 127:
                    case 128:
                    case 130:
                        blinks = true;
                        break;
                    default:
                        blinks = false;
                        break;
                }

                if (blinks) {
                    this.moveTick = 0;
                    this.blinkTimer = GameUtil.random(10, 14);
                }
            }
        }
    }

    /**
     * Steps toward (targetX, targetY) along the axis with the larger gap, choosing vertical on
     * ties. Facing changes only on ticks divisible by 10, so in between the actor keeps its old
     * heading. From (100,100) toward (130,110) the x gap wins and facing becomes 4. Kind 0 returns
     * at once.
     */
    public final void moveToward(int targetX, int targetY, int radius) {
        if (this.kind == 0) {
            return;
        }
        int myX = this.posX;
        int myY = this.posY;
        int distX = Math.abs(myX - targetX);
        int distY = Math.abs(myY - targetY);
        int side;
        if (distY >= distX) {
            if (targetY < myY) {
                side = 0;
            } else {
                side = 1;
            }
        } else if (targetX < myX) {
            side = 2;
        } else {
            side = 3;
        }

        if (GameUtil.tick % 10 == 0) {
            switch (side) {
                case 1:
                    this.setFacing(2);
                    break;
                case 2:
                    this.setFacing(3);
                    break;
                case 3:
                    this.setFacing(4);
                    break;
                default:
                    this.setFacing(1);
                    break;
            }
        }

        if (GameApp.instance.canMove(this)) {
            this.advanceMovement();
        }
    }

    /**
     * Turns to the opposite of the given facing, subject to setFacing's running check.
     */
    public final void faceOpposite(int direction) {
        switch (direction) {
            case 1:
                this.setFacing(2);
                return;
            case 2:
                this.setFacing(1);
                return;
            case 3:
                this.setFacing(4);
                return;
            case 4:
                this.setFacing(3);
                break;
            default:
                break;
        }
    }

    /**
     * Takes up to times steps in direction (moveInDirection codes), rechecking canMove before
     * each. Resource 0 scrolls through scrollPlayer instead of changing its position directly.
     */
    private void repeatAction(int times, int direction) {
        for (int idx = 0; idx < times; ++idx) {
            if (GameApp.instance.canMove(this)) {
                if (this.resourceId == 0) {
                    GameApp.instance.scrollPlayer(direction);
                } else {
                    this.moveInDirection(direction);
                }
            }
        }
    }

    /**
     * Starts a knockback for update() to apply. Remaining distances are compared against zero, so
     * they must be passed as positive values.
     */
    public final void setKnockback(int remainX, int stepX, int remainY, int stepY) {
        this.knockRemX = remainX;
        this.knockRemY = remainY;
        this.knockStepX = stepX;
        this.knockStepY = stepY;
    }

    /**
     * Marks a skill not ready until duration milliseconds from now; update() sets it ready again
     * once GameCanvas.getTime() passes that moment.
     */
    private static void setCooldown(int skill, long duration) {
        SkillData.readyTimes[skill] = System.currentTimeMillis() + duration;
        SkillData.ready[skill] = false;
    }

    /**
     * Fixes stepSize and recoverRate at 10 and sets the shared boosted flag. baseStepSize changes
     * too, so a buff ending keeps the new speed.
     */
    public final void boostStats() {
        boosted = true;
        this.baseStepSize = 10;
        this.stepSize = 10;
        this.recoverRate = 10;
    }

    /**
     * False in states 39, 40 and 43 to 46, which performAttack does not interrupt.
     */
    public final boolean canAct() {
        switch (this.state) {
            case 39:
            case 40:
            case 43:
            case 44:
            case 45:
            case 46:
                return false;
            default:
                return true;
        }
    }

    /**
     * Worked examples for damage 40: action 1 gives +20, +12 or -8 for classes 5, 6 and 7, and
     * action 3 gives +12, +8 or +40. Other actions and classes give 0, and the integer division
     * truncates toward zero.
     */
    public final int getDamageBonus(int damage) {
        int bonus = 0;
        switch (this.action) {
            case 1:
                if (GameUtil.playerClass == 5) {
                    bonus = damage * 50 / 100;
                }

                if (GameUtil.playerClass == 6) {
                    bonus = damage * 30 / 100;
                }

                if (GameUtil.playerClass == 7) {
                    bonus = -damage * 20 / 100;
                }
                break;
            case 3:
                if (GameUtil.playerClass == 5) {
                    bonus = damage * 30 / 100;
                }

                if (GameUtil.playerClass == 6) {
                    bonus = damage * 20 / 100;
                }

                if (GameUtil.playerClass == 7) {
                    bonus = damage;
                }
                break;
            default:
                break;
        }

        return bonus;
    }

    public final boolean isTouched() {
        return this.touched;
    }
}
