// Point in rectangle.
public final class Bounds {
    /**
     * Tests whether point px, py lies in the w-by-h rectangle at x, y; the left and top edges
     * count as inside, x + w and y + h do not (x 0, w 10 holds 0 to 9).
     */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }
}
