/*
 * One placed map tile from MapManager: pixel-centre position, frame rectangle, alpha and optional
 * sub ids.
 */
package af.anim;

public final class TileInfo
{

    public short variant;

    public int col;
    public int row;

    public int frameX;
    public int frameY;
    public int frameW;
    public int frameH;

    public byte alpha;

    public short[] subIds;

    public TileInfo()
    {
        col = 0;
        row = 0;
    }
}
