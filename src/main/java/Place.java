public final class Place {

    public String username;
    public String fullName;
    /**
     * Both map coordinates start at -1 rather than 0.
     */
    public int mapX = -1;
    public int mapY = -1;
    public int birthYear;
    public int gender;
}
