/**
 * A box in pixels: a crop of a sheet image, or the body or attack box of a frame piece.
 */
final class Rect
{
    /**
     * Shorts, so every coordinate and size must fit in -32768..32767 pixels.
     */
    short x;
    short y;
    short width;
    short height;
}
