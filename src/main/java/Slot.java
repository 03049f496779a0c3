/**
 * One of the five slots NetworkWorker.init makes; nothing reads or fills them.
 */
public final class Slot {
}
