// A position in map units.
public final class MapPoint {
    public int mapX;
    public int mapY;
}
