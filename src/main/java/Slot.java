import javax.microedition.lcdui.*;
// SKELETON
public class Slot {

}
