/**
 * The content of a crop file, as GameUtil.loadSpriteData reads it.
 */
final class SpriteData
{
    /**
     * Size of the whole frame; SpriteSheet.paint halves it to centre the frame when anchor is 1.
     */
    int width;
    int height;
    int imageCount;
    /**
     * Indexed [imageId][cropId], as SpriteSheet.paint reads it.
     */
    Rect[][] cropGrid;
    FramePiece[] pieces;
    FrameGroup[] sequences;
}
