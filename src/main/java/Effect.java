/**
 * One sprite of a skill effect or projectile: where it is, how it moves, and how long it lives.
 */
final class Effect
{
    SpriteSheet sprite;
    int x;
    int y;
    /**
     * dx and dy are bytes, so each per-tick step lies within -128 to 127.
     */
    byte dx;
    byte dy;
    byte decayStep;
    byte decayPeriod;
    byte slowStep;
    byte slowPeriod;
    int life;
    int maxLife;
    byte type;
    byte layer;
    byte baseFrame;
    int angle;
    int distance;
    int tick;
    int period;
}
