import javax.microedition.lcdui.*;
// SKELETON
public class Bounds2 {
    public Bounds2(MainCanvas a0) {}
    public boolean blocked;
    public boolean needsRepaint;
    public boolean contains(int a0, int a1) { return false;}
    public void paint(Graphics a0) {}
    public void setEnabled(boolean a0) {}
}
