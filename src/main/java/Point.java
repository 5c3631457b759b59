/**
 * A position: in pixels for a unit, in tiles for a spawn point.
 */
final class Point
{
    /**
     * Pixels for a unit, tiles for a spawn point; nothing here converts between them.
     */
    int x;
    int y;

    Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
