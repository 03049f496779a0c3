import javax.microedition.lcdui.*;
// SKELETON
public class Cursor {
    public Cursor(MainCanvas a0) {}
    public boolean active;
    public int cursorX;
    public int cursorY;
    public void move(int a0, int a1) {}
    public void paint(Graphics a0) {}
    public void setAnchor(int a0, int a1) {}
}
