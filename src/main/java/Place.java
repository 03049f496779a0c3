public final class Place {

    public String title;
    public String summary;
    /**
     * Both grid coordinates start at -1 rather than 0.
     */
    public int gridX = -1;
    public int gridY = -1;
    public int minX;
    public int minY;
}
