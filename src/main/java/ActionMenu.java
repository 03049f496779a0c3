/**
 * Holds a nine-entry menu of map actions and runs the chosen one. The constructor fills items from
 * Labels, sets itemCount and a row height taken from the canvas's small font, then calls layout().
 * execute() dispatches on selectedIndex through mapView.canvas to the screens, the network worker
 * and the soft-key bar. The add-place, share, edit-user and comment entries first require
 * network.isConnected() and otherwise open the login-required screen. Position-based entries add
 * the map offset to the cursor's screen position, unscale it and convert it to longitude and
 * latitude. Every call ends by putting the selection and scroll back to the top.
 */
public final class ActionMenu extends MapState {

    public ActionMenu(MapView mapView) {
        this.mapView = mapView;
        items[0] = Labels.labelItem0;
        items[1] = Labels.labelItem1;
        items[2] = Labels.labelItem2;
        items[3] = Labels.labelItem3;
        items[4] = Labels.labelItem4;
        items[5] = Labels.labelItem5;
        items[6] = Labels.labelItem6;
        items[7] = Labels.labelItem7;
        items[8] = Labels.labelItem8;
        // Must match the nine labels stored above; execute() has a case for each index 0 through
        // 8, and any other index does nothing but the final reset.
        itemCount = 9;
        mapView.canvas.smallFont.stringWidth(items[5]);
        // Four pixels of spacing are added to the font height, so a 14-pixel font gives 18-pixel
        // rows; layout() runs only after this and itemCount are set.
        lineHeight = mapView.canvas.smallFont.getHeight() + 4;
        layout();
    }

    public final void execute() {
        switch (selectedIndex) {
            case 0: // add place
                // Only this case and cases 3, 4 and 5 test the connection; cases 1, 2, 6, 7 and 8
                // act without it.
                if (!mapView.canvas.network.isConnected()) {
                    mapView.canvas.screens.showLoginRequired();
                } else {
                    // The cursor's screen position plus the map offset is unscaled and converted
                    // to longitude and latitude. It is stored before the post-place form opens.
                    mapView.canvas.network.pendingX = mapView.nodeLongitude(
                            MapView.unscaleX(mapView.canvas.cursor.cursorX + mapView.offsetX));
                    mapView.canvas.network.pendingY = mapView.nodeLatitude(
                            MapView.unscaleY(mapView.canvas.cursor.cursorY + mapView.offsetY));
                    System.out.println("Place pos X = "
                            + mapView.canvas.network.pendingX);
                    System.out.println("Place pos Y = "
                            + mapView.canvas.network.pendingY);
                    mapView.canvas.screens.showPostPlaceForm();
                }
                break;
            case 1:
                mapView.canvas.screens.showAddPlaceForm();
                break;
            case 2:
                // The map position is kept in the profile alongside the coordinates being sent.
                mapView.canvas.network.profile.mapX = MapView.unscaleX(mapView.canvas.cursor.cursorX + mapView.offsetX);
                mapView.canvas.network.profile.mapY = MapView.unscaleY(mapView.canvas.cursor.cursorY + mapView.offsetY);
                // send location
                float longitude = mapView.nodeLongitude(
                        MapView.unscaleX(mapView.canvas.cursor.cursorX + mapView.offsetX));
                float latitude = mapView.nodeLatitude(
                        MapView.unscaleY(mapView.canvas.cursor.cursorY + mapView.offsetY));
                mapView.canvas.network.startSendPosition(longitude, latitude);
                break;
            case 3: // share
                if (!mapView.canvas.network.isConnected()) {
                    mapView.canvas.screens.showLoginRequired();
                } else {
                    mapView.canvas.screens.showShareForm();
                }
                break;
            case 4: // edit user
                if (!mapView.canvas.network.isConnected()) {
                    mapView.canvas.screens.showLoginRequired();
                } else {
                    mapView.canvas.screens.showProfileForm();
                }
                break;
            case 5: // comment
                if (!mapView.canvas.network.isConnected()) {
                    mapView.canvas.screens.showLoginRequired();
                } else {
                    mapView.canvas.screens.showCommentForm();
                }
                break;
            case 6: // options
                mapView.canvas.screens.showMapOptions();
                break;
            // Falls through to case 8, so snapping also marks the soft-key bar for repainting.
            case 7:
                mapView.snapToSelection();
            case 8:
                mapView.canvas.softKeyBar.needsRepaint = true;
                break;
        }
        // This reset runs after every index, so the next use starts from the first entry with no
        // scroll.
        selectedIndex = 0;
        scrollTop = 0;
    }

}
