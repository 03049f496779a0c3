// Menu used after the user snaps to a projected point; runs the chosen action for it.
public final class ActionState
extends MapState {
    // Creates the snap menu with its three entries.
    public ActionState(MapView mapView) {
        this.mapView = mapView;
        items[0] = Labels.addUser;
        items[1] = Labels.assign;
        items[2] = Labels.cancel;
        itemCount = 3;
        layout();
    }

    // Executes the selected action for the snapped point.
    public final void execute() {
        System.out.println("run here ");
        switch (selectedIndex) {
            case 0: { // add user
                System.out.println("Add user " + mapView.canvas.network.getSelectedName());
                // A null user adds nothing to the panel.
                if (mapView.canvas.network.getSelectedName() == null) break;
                mapView.panel.addUser(mapView.canvas.network.getSelectedName());
                break;
            }
            // Opens the item only when no user is selected; falls into cancel below.
            case 1: { // assign, then falls through to cancel
                if (mapView.canvas.network.selectedFriend <= -1 && mapView.canvas.network.selectedOnline > -1) {
                    mapView.canvas.screens.showRequestForm(mapView.canvas.network.onlineNames[mapView.canvas.network.selectedOnline]);
                }
            }
            case 2: { // cancel
                mapView.canvas.softKeyBar.needsRepaint = true;
            }
        }
        // Every action resets the menu to its first entry and restores full-screen mode.
        selectedIndex = 0;
        scrollTop = 0;
        mapView.canvas.setFullScreenMode(true);
        mapView.canvas.softKeyBar.needsRepaint = true;
    }
}
