/**
 * Timings and hit data of the unit skills, indexed by skill. readyTimes and ready are set when a
 * skill is used and cleared as its time passes.
 */
public interface SkillData
{
    /** How long each skill rests after use, in milliseconds. */
    long[] cooldownTimes = {3000, 4000, 5000, 4000, 5000, 4000, 6000, 5000, 8000, 4000, 4000, 3000, 3000, 3000, 6000, 3000, 5000};
    /**
     * One entry per skill, seventeen like cooldownTimes; interface fields are static, so all units
     * share these arrays.
     */
    long[] readyTimes = new long[17];
    boolean[] ready = new boolean[17];
    /** Poison ticks and damage per tick of each skill. */
    byte[] skillHits = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0};
    /**
     * A skill's poison totals hits times damage: skill 15 deals 5 × 8 = 40.
     */
    short[] skillDamage = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0};
}
