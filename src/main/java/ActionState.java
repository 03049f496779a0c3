import javax.microedition.lcdui.Canvas;

// Menu used after the user snaps to a projected point; runs the chosen action for it.
public final class ActionState
extends MapState {
    // Creates the snap menu with its three entries.
    public ActionState(MapView mapView) {
        map = mapView;
        labels[0] = Labels.addUser;
        labels[1] = Labels.assign;
        labels[2] = Labels.cancel;
        labelCount = 3;
        init();
    }

    // Executes the selected action for the snapped point.
    public final void execute() {
        System.out.println("run here ");
        switch (selection) {
            case 0: { // add user
                System.out.println(new StringBuffer("Add user ").append(map.game.projection.selectedUser()).toString());
                // A null user adds nothing to the panel.
                if (map.game.projection.selectedUser() == null) break;
                map.panel.addUser(map.game.projection.selectedUser());
                break;
            }
            // Opens the item only when no user is selected; falls into cancel below.
            case 1: { // assign, then falls through to cancel
                if (map.game.projection.userIndex <= -1 && map.game.projection.itemIndex > -1) {
                    map.game.screens.openItem(map.game.projection.items[map.game.projection.itemIndex]);
                }
            }
            case 2: { // cancel
                map.game.touchControl.needsRepaint = true;
            }
        }
        // Every action resets the menu to its first entry and restores full-screen mode.
        selection = 0;
        scroll = 0;
        ((Canvas) map.game).setFullScreenMode(true);
        map.game.touchControl.needsRepaint = true;
    }
}
