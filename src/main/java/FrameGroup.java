/**
 * A sequence: the pieces it plays, in order.
 */
final class FrameGroup
{
    /**
     * Indexes into SpriteData.pieces; loadSpriteData sizes this array to count.
     */
    short[] indices;
    int count;
}
