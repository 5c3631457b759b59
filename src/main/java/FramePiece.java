/**
 * One drawn frame of a sprite: its parts (a crop of an image each, with a transform and an
 * offset), its body box, and an attack box that hits while hitFrame is set.
 */
final class FramePiece
{
    Rect bodyBox;
    Rect attackBox;
    boolean hitFrame;
    /**
     * The length of each of the five part arrays below.
     */
    int partCount;
    short[] imageIds;
    short[] cropIds;
    int[] transforms;
    short[] offsetsX;
    short[] offsetsY;
}
