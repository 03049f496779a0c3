import javax.microedition.lcdui.*;
// SKELETON
public class SpriteLayer {
    public SpriteLayer(MapView a0) {}
    public int endFlag;
    public short endX;
    public short endY;
    public short lineCount;
    public byte[] lineType;
    public short[] lineX;
    public short[] lineY;
    public boolean loading;
    public short nameCount;
    public String[] names;
    public short[] nameStart;
    public short[] path;
    public int pathLength;
    public short[] pathLines;
    public int progress;
    public String routeDescription;
    public int selected;
    public int selectedX;
    public int selectedY;
    public int startFlag;
    public short startX;
    public short startY;
    public int userX;
    public int userY;
    public void allocate() {}
    public void draw(int a0, int a1, int a2, int a3, int a4, Graphics a5) {}
    public void drawEnd(Graphics a0) {}
    public void drawStart(Graphics a0) {}
    public void findByName(String a0) {}
    public short nameIndex(short a0) { return (short) 0;}
    public void pick(int a0, int a1) {}
    public void placeEnd() {}
    public void placeStart() {}
    public void prepare() {}
    public void release() {}
    public void rescale() {}
}
