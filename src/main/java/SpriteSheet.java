import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame data from a crop file. Actor extends it for the units; a skill effect uses it with one
 * PNG, looping sequence frameIndex.
 */
class SpriteSheet
{
    SpriteData levelData;
    FramePiece curPiece;
    FrameGroup curSeq;
    Rect[][] cropGrid;
    FramePiece[] pieces;
    FrameGroup[] sequences;
    byte startFrame;
    byte frameIndex;
    /** 1 centres the frame on the drawn position; 0 puts its top left corner there. */
    byte anchor;
    /**
     * Starts at -1 so that the first update() lands on position 0 of the sequence.
     */
    int currentFrame = -1;
    int frameCount;
    private Image image;

    SpriteSheet()
    {
    }

    SpriteSheet(String png, String crd)
    {
        levelData = GameUtil.loadSpriteData(null, crd);
        cropGrid = levelData.cropGrid;
        pieces = levelData.pieces;
        sequences = levelData.sequences;
        image = GameUtil.loadImage(null, png, null);
    }

    /** Steps to the next piece of sequence frameIndex (sequence 0 when out of range). */
    public void update()
    {
        curSeq = sequences[(frameIndex < 0 || frameIndex >= sequences.length) ? 0 : frameIndex];
        frameCount = curSeq.count;
        // Wraps to startFrame, not 0, so the positions before startFrame play only once.
        if (++currentFrame >= frameCount)
        {
            currentFrame = startFrame;
        }
        // indices maps a position in the sequence to an index in pieces.
        curPiece = pieces[curSeq.indices[currentFrame]];
    }

    public void paint(Graphics g, int x, int y)
    {
        // Nothing is drawn before the first update() or after release().
        if (curPiece == null)
        {
            return;
        }
        if (anchor == 1)
        {
            // Centring uses the crop file's frame size, not this piece's: a width of 32 moves x
            // left by 16.
            x -= levelData.width / 2;
            y -= levelData.height / 2;
        }
        for (int part = 0; part < curPiece.partCount; ++part)
        {
            Rect crop = cropGrid[curPiece.imageIds[part]][curPiece.cropIds[part]];
            GameUtil.drawRegion(g, image, crop.x, crop.y, crop.width, crop.height, curPiece.transforms[part], x + curPiece.offsetsX[part], y + curPiece.offsetsY[part]);
        }
    }

    public void release()
    {
        // After this, paint draws nothing, but update() would throw on the null sequences.
        levelData = null;
        curPiece = null;
        curSeq = null;
        cropGrid = null;
        pieces = null;
        sequences = null;
        image = null;
    }
}
