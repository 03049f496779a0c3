/*
 * Runs the client's server requests on background threads and keeps the friend and online-user
 * lists that the map draws. Each start method stores its inputs in args, sets a numeric state and
 * usually a countdown of 1000, then spawns a thread whose run loop handles that state every 10 ms
 * until state returns to 0. A request is sent on the first pass, when the countdown is 1000. The
 * loop then idles until an inbound handler such as onLoginSuccess or onSuccess sets state to 0, or
 * until the countdown reaches 0 and a timeout notice appears. Inbound handlers also fill the
 * parallel friend and online arrays, which paintOverlay, paintFriends and selectAt read to draw
 * markers and bubbles and to pick users.
 */
import javax.microedition.lcdui.Graphics;

public final class NetworkWorker implements Runnable {
    private MapView mapView;
    /**
     * Current request code: 0 idle, 1 login, 2 logout, 3 register, 4 post place, 5 send drag
     * position, 6 send given position, 7 search, 8 comment, 9 add friend, 10 remove friend, 11
     * friend response, 12 share place, 13 edit profile, 14 send code, 15 rate place, 16 load
     * events. run keeps looping while it is non-zero.
     */
    private int state;
    /**
     * Inputs of the pending request, written by a start method and read back by position in run;
     * no request uses more than the first six slots.
     */
    private String[] args = new String[10];
    /**
     * Loop passes left before a request times out. Most start methods set it to 1000. run sends
     * when it equals 1000 and gives up when it reaches 0, so with the 10 ms pause per pass the
     * wait is roughly ten seconds plus the time each pass spends.
     */
    private int countdown;
    /**
     * The signed-in user's own data: the username set at login, the name, year and gender from the
     * login reply, and the map position. A negative mapX or mapY hides the own-position dot.
     */
    public Place profile;
    private Slot[] slots;
    /**
     * Session token from the login reply, sent back in the logout packet.
     */
    private String token;
    /**
     * Place count read from the last place list reply.
     */
    private long placeCount;
    /**
     * Text of the bubble for the user picked by selectAt; an empty string means no bubble is
     * drawn.
     */
    String selectedMessage;
    /**
     * Screen position of that bubble: the picked user's scaled map position minus the view offset
     * at the moment of selection.
     */
    private int selectionX;
    private int selectionY;
    /**
     * True from a successful login until logout or a lost connection; it gates posting, searching,
     * sharing and the drawing of users.
     */
    private boolean connected;
    /**
     * Map point for the next post place request. -1 marks that none is set, and the post place
     * case consumes the point and resets it.
     */
    float pendingX;
    float pendingY;
    /**
     * Indexes into the friend or online arrays of the user picked by selectAt, with -1 for none.
     */
    int selectedFriend;
    int selectedOnline;
    /**
     * Friend index given to startRemoveFriend; onRemoveFriendSuccess closes the gap at this index.
     */
    private int targetIndex;
    /**
     * Friend data lives in parallel arrays that share an index and are valid below friendCount.
     * onLoginSuccess allocates them with 100 entries.
     */
    public String[] friendNames;
    private String[] friendAliases;
    /**
     * Status byte per friend: 0 draws a square marker, any other value a circle.
     */
    private byte[] friendStatus;
    private int[] friendLevels;
    /**
     * Friend positions, already converted to map units with toMapX and toMapY.
     */
    private short[] friendX;
    private short[] friendY;
    /**
     * Note per friend, shown in that friend's bubble; an empty note shows no bubble.
     */
    private String[] friendNotes;
    /**
     * 1 when the friend is online; only those friends are drawn.
     */
    private byte[] friendOnline;
    /**
     * Number of valid friend entries; a server count above the array length is clamped.
     */
    public int friendCount;
    public int onlineCount;
    /**
     * Online users, in parallel arrays indexed below onlineCount and allocated at login like the
     * friend arrays.
     */
    public String[] onlineNames;
    private byte[] onlineStatus;
    private short[] onlineX;
    private short[] onlineY;
    private String[] onlineAliases;
    private int[] onlineLevels;
    int routeIndex;
    // The socket server; AppMidlet may replace both from the JAD.
    public static String serverHost = "192.168.6.35";
    public static int serverPort = 11886;
    // Map position of the user that selectAt picked.
    public MapPoint selectedPoint = new MapPoint();

    /**
     * Sets idle defaults: an empty selection bubble, no user picked, not connected and no pending
     * post point. The friend and online arrays stay null until onLoginSuccess.
     */
    public NetworkWorker(MapView mapView) {
        this.profile = new Place();
        this.selectedMessage = "";
        this.selectedFriend = -1;
        this.selectedOnline = -1;
        this.connected = false;
        this.mapView = mapView;
        this.pendingX = -1.0f;
        this.pendingY = -1.0f;
    }

    /**
     * Must run before any request. It hands the network configuration, and this worker as owner,
     * to Network and Config. It places the own dot at a fixed longitude and latitude converted to
     * map units and creates five empty slots.
     */
    public final void init() {
        Network.configure(Config.handler, Config.create());
        Config.setOwner(this);
        this.profile.mapX = this.mapView.toMapX(106.64275f);
        this.profile.mapY = this.mapView.toMapY(10.62173f);
        this.connected = false;
        this.slots = new Slot[5];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new Slot();
        }
        this.onlineCount = 0;
    }

    /**
     * Returns the picked friend's name first, then the picked online user's name, otherwise null.
     * A friend pick wins even if an older online index is still set.
     */
    public final String getSelectedName() {
        if(this.selectedFriend > -1){
            return this.friendNames[this.selectedFriend];
        }
        else if(this.selectedOnline > -1){
            return this.onlineNames[this.selectedOnline];
        }

        return null;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * Ignored while another request is active. The countdown of 1000 makes run connect and send on
     * its first pass.
     */
    public final void startLogin(String username, String password, String mapName) {
        System.out.println("map name : " + mapName);
        if (this.state == 0) {
            this.args[0] = username;
            this.args[1] = password;
            this.args[2] = mapName;
            this.state = 1;
            this.countdown = 1000;
            startThread();
        }
    }

    /**
     * Runs even when another request is active and replaces that request's state code.
     */
    public final void startLogout() {
        this.state = 2;
        startThread();
    }

    /**
     * Gender and birth year travel as strings in args and run parses them back. The call is
     * ignored while another request is active.
     */
    public final void startRegister(String username, String password, String confirmPassword, String fullName, byte gender, int birthYear) {
        if (this.state == 0) {
            this.args[0] = username;
            this.args[1] = password;
            this.args[2] = confirmPassword;
            this.args[3] = fullName;
            this.args[4] = Integer.toString(gender);
            this.args[5] = Integer.toString(birthYear);
            this.state = 3;
            this.countdown = 1000;
            startThread();
        }
    }

    /**
     * args[3] must hold a number, because run parses it as the place type.
     */
    public final void startPostPlace(String title, String description, String address, String type) {
        this.args[0] = title;
        this.args[1] = description;
        this.args[2] = address;
        this.args[3] = type;
        this.state = 4;
        this.countdown = 1000;
        startThread();
    }

    /**
     * Only sent when idle. No countdown is set because the send-position case finishes in one
     * pass.
     */
    public final void startSendPosition(float longitude, float latitude) {
        if (this.state != 0) {
            return;
        }
        this.args[0] = Float.toString(longitude);
        this.args[1] = Float.toString(latitude);
        this.state = 6;
        startThread();
    }

    /**
     * An empty radius becomes "0", which makes run choose the plain search packet. The page number
     * is stored as text and parsed back in run.
     */
    public final void startSearchNearby(String keyword, String radius, int page, String category) {
        if (radius.length() == 0) {
            radius = "0";
        }
        this.args[0] = keyword;
        this.args[1] = radius;
        this.args[2] = Integer.toString(page);
        this.args[3] = category;
        this.state = 7;
        this.countdown = 1000;
        startThread();
    }

    /**
     * One-pass request, so no countdown is set.
     */
    public final void startPostComment(String comment) {
        this.args[0] = comment;
        this.state = 8;
        startThread();
    }

    /**
     * Each pass of the add friend state is handled by sendAddFriend.
     */
    public final void startAddFriend(String friendName, String message) {
        this.args[0] = friendName;
        this.args[1] = message;
        this.state = 9;
        this.countdown = 1000;
        startThread();
    }

    /**
     * index must be below friendCount. The friend's name is looked up here and stored in args for
     * the packet.
     */
    public final void startRemoveFriend(int index) {
        this.targetIndex = index;
        this.args[0] = this.friendNames[index];
        this.state = 10;
        this.countdown = 1000;
        startThread();
    }

    /**
     * Sends the user's answer to a friend request in a single pass.
     */
    public final void startFriendResponse(String friendName, String message) {
        this.args[0] = friendName;
        this.args[1] = message;
        this.state = 11;
        startThread();
    }

    /**
     * Blocks the caller, polling every 10 ms, until no request is active, so another active
     * request keeps its inputs in args.
     */
    public final void startSharePlace(String name, String address, String description, String recipient) {
        while (this.state != 0) {
            pauseMillis(10);
        }
        this.args[0] = name;
        this.args[1] = address;
        this.args[2] = description;
        this.args[3] = recipient;
        this.state = 12;
        startThread();
    }

    /**
     * All fields arrive as strings. run parses gender as a byte and birth year as an int, so both
     * must hold numbers.
     */
    public final void startEditProfile(String oldPassword, String newPassword, String confirmPassword, String fullName, String gender, String birthYear) {
        this.args[0] = oldPassword;
        this.args[1] = newPassword;
        this.args[2] = confirmPassword;
        this.args[3] = fullName;
        this.args[4] = gender;
        this.args[5] = birthYear;
        this.countdown = 1000;
        this.state = 13;
        startThread();
    }

    /**
     * run parses the code; text that is not a non-negative number ends the request without sending
     * anything.
     */
    public final void startSendCode(String code) {
        this.args[0] = code;
        this.countdown = 1000;
        this.state = 14;
        startThread();
    }

    /**
     * In run, rating must parse as an int and placeId as a long.
     */
    public final void startRatePlace(String comment, String rating, String placeId) {
        this.args[0] = comment;
        this.args[1] = rating;
        this.args[2] = placeId;
        this.countdown = 1000;
        this.state = 15;
        startThread();
    }

    public final void startLoadEvents() {
        this.countdown = 1000;
        this.state = 16;
        startThread();
    }

    /**
     * Each request gets its own thread running run.
     */
    private void startThread() {
        new Thread(this).start();
    }

    /**
     * Handles one pass of the add friend request. If the name already appears in the friend list,
     * ignoring case, the request ends with a done notice and nothing is sent. Otherwise the packet
     * goes out on the first pass, the countdown drops by one on every pass, and the request times
     * out when the countdown reaches 0.
     */
    private void sendAddFriend() {
        String friendName = this.args[0];
        String message = this.args[1];
        for (int i = 0; i < this.friendCount; i++) {
            if (friendName.equalsIgnoreCase(this.friendNames[i])) {
                this.state = 0;
                this.mapView.canvas.screens.showInfo(Labels.DONE, 0);
                pauseMillis(2000);
                this.mapView.canvas.screens.returnToGame();
                return;
            }
        }
        if (this.countdown == 1000) {
            this.mapView.canvas.screens.showInfo(Labels.SENDING, 0);
            Packet packet = new Packet(103, 23);
            PacketIO.writeString(this.profile.username, packet);
            PacketIO.writeString(friendName, packet);
            PacketIO.writeString(message, packet);
            Network.send(packet);
        }
        if (this.countdown == 0) {
            this.mapView.canvas.screens.returnToGame();
            this.state = 0;
            this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
            pauseMillis(2000);
            this.mapView.canvas.screens.returnToGame();
        }
        this.countdown--;
    }

    /**
     * Acts only while connected. Once resetSession has cleared the session, further problem
     * reports show no notice.
     */
    public final void onConnectionProblem() {
        System.out.println("connection problem");
        if (this.connected) {
            resetSession();
            this.mapView.canvas.screens.trimAccountMenu();
            this.mapView.canvas.screens.showInfo(Labels.CONNECTION_LOST, 0);
            pauseMillis(2000);
            this.mapView.canvas.screens.returnToGame();
            this.mapView.needsRedraw = true;
        }
    }

    /**
     * Clears state so the login loop in run stops, shows the failure for two seconds, then returns
     * to the map.
     */
    public final void onLoginFail() {
        System.out.println("Login fail");
        this.mapView.canvas.screens.returnToGame();
        this.state = 0;
        this.mapView.canvas.screens.showInfo(Labels.LOGIN_FAILED, 0);
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mapView.canvas.screens.returnToGame();
    }

    /**
     * Clears state, which ends the login loop, and stores the profile fields from the reply. After
     * the two-second notice it marks the session connected and allocates fresh 100-entry friend
     * and online arrays with zero counts. The list handlers index these arrays, so they need this
     * reply first.
     */
    public final void onLoginSuccess(String token, String fullName, int birthYear, byte gender) {
        this.state = 0;
        this.profile.fullName = fullName;
        this.profile.birthYear = birthYear;
        this.profile.gender = gender;
        this.token = token;
        this.mapView.canvas.screens.showInfo(Labels.LOGIN_SUCCESS, 0);
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.resetAccountTitle();
        this.mapView.canvas.screens.expandAccountMenu();
        this.connected = true;
        // This size is also the cap in onAddFriendSuccess, and boundedCount applies it through the
        // array lengths.
        int maxSize = 100;
        this.friendNames = new String[maxSize];
        this.friendAliases = new String[maxSize];
        this.friendStatus = new byte[maxSize];
        this.friendLevels = new int[maxSize];
        this.friendX = new short[maxSize];
        this.friendY = new short[maxSize];
        this.friendNotes = new String[maxSize];
        this.friendOnline = new byte[maxSize];
        this.friendCount = 0;
        this.onlineNames = new String[maxSize];
        this.onlineStatus = new byte[maxSize];
        this.onlineLevels = new int[maxSize];
        this.onlineX = new short[maxSize];
        this.onlineY = new short[maxSize];
        this.onlineAliases = new String[maxSize];
        this.onlineCount = 0;
    }

    public final void onRegisterFail() {
        System.out.println("Register fail");
        this.mapView.canvas.screens.returnToGame();
        this.state = 0;
        System.out.println("show register fail ");
        this.mapView.canvas.screens.showInfo(Labels.REGISTER_FAILED, 1);
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mapView.canvas.screens.returnToGame();
        System.out.println("hide form in register ");
    }

    /**
     * state is cleared only after the notice, so the register loop keeps passing and counting down
     * during those two seconds.
     */
    public final void onRegisterSuccess() {
        System.out.println("Register success");
        this.mapView.canvas.screens.showInfo(Labels.REGISTER_SUCCESS, 0);
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mapView.canvas.screens.returnToGame();
        this.state = 0;
    }

    /**
     * Reads the count as a long, then one record per place: id, title, summary, address, longitude
     * and latitude as text, category and level. Coordinates are converted to map units before each
     * place is added. Afterwards the search page opens and state is cleared, which ends the search
     * loop.
     */
    public final void onPlaceList(Packet packet) {
        this.placeCount = PacketIO.readLong(packet);
        System.out.println("numOfPlace : " + this.placeCount);
        for (int i = 0; i < this.placeCount; i++) {
            long id = PacketIO.readLong(packet);
            String title = PacketIO.readString(packet);
            String summary = PacketIO.readString(packet);
            String address = PacketIO.readString(packet);
            float rawX = Float.parseFloat(PacketIO.readString(packet));
            float rawY = Float.parseFloat(PacketIO.readString(packet));
            short x = this.mapView.toMapX(rawX);
            short y = this.mapView.toMapY(rawY);
            String category = PacketIO.readString(packet);
            int level = PacketIO.readInt(packet);
            System.out.println("place comming  : " + title + " x : " + x + " y : " + y);
            this.mapView.places.addPlace(id, title, summary, address, x, y, category, level);
        }
        this.mapView.canvas.screens.showSearchPage();
        this.state = 0;
    }

    public final void onOnlineUsers(Packet packet) {
        // The server's count is clamped to the array size. For example, 150 reads only 100
        // records, and a negative count reads none.
        this.onlineCount = boundedCount(PacketIO.readLong(packet), this.onlineNames.length);
        System.out.println("Num of user online :" + this.onlineCount);
        this.mapView.canvas.screens.returnToGame();
        for (int i = 0; i < this.onlineCount; i++) {
            this.onlineNames[i] = PacketIO.readString(packet);
            this.onlineAliases[i] = PacketIO.readString(packet);
            // The status is a single raw byte read straight from the buffer, not a PacketIO int.
            this.onlineStatus[i] = packet.buffer().get();
            this.onlineLevels[i] = PacketIO.readInt(packet);
            float rawX = Float.parseFloat(PacketIO.readString(packet));
            float rawY = Float.parseFloat(PacketIO.readString(packet));
            short x = this.mapView.toMapX(rawX);
            short y = this.mapView.toMapY(rawY);
            this.onlineX[i] = x;
            this.onlineY[i] = y;
        }
        this.state = 0;
        this.mapView.needsRedraw = true;
    }

    /**
     * Moves the first friend whose name matches, ignoring case, and marks that friend online.
     * Unknown names are ignored, and no redraw is requested.
     */
    public final void updateFriendPosition(String name, float rawX, float rawY) {
        short mapX = this.mapView.toMapX(rawX);
        short mapY = this.mapView.toMapY(rawY);
        for (int i = 0; i < this.friendCount; i++) {
            if (!name.equalsIgnoreCase(this.friendNames[i])) continue;
            this.friendX[i] = mapX;
            this.friendY[i] = mapY;
            this.friendOnline[i] = 1;
            return;
        }
    }

    /**
     * Marks the first matching friend offline, which hides the friend's marker and bubble, and
     * requests a redraw.
     */
    public final void onFriendOffline(String name) {
        for (int i = 0; i < this.friendCount; i++) {
            if (!this.friendNames[i].equalsIgnoreCase(name)) continue;
            this.friendOnline[i] = 0;
            this.mapView.needsRedraw = true;
            return;
        }
    }

    /**
     * Works like updateFriendPosition, but leaves the online flag as it is and requests a redraw.
     */
    public final void onUserMoved(String name, float rawX, float rawY) {
        System.out.println("one user change pos : x : " + rawX + " y : " + rawY);
        System.out.println("numOfFriend : " + this.friendCount);
        int mapX = this.mapView.toMapX(rawX);
        int mapY = this.mapView.toMapY(rawY);
        for (int i = 0; i < this.friendCount; i++) {
            System.out.println("user name : " + i + ":" + this.friendNames[i]);
            if (!this.friendNames[i].equalsIgnoreCase(name)) continue;
            this.friendX[i] = (short) mapX;
            this.friendY[i] = (short) mapY;
            this.mapView.needsRedraw = true;
            return;
        }
    }

    /**
     * Replaces the bubble text of the first matching friend; no redraw is requested.
     */
    public final void setFriendNote(String name, String note) {
        for (int i = 0; i < this.friendCount; i++) {
            if (!this.friendNames[i].equalsIgnoreCase(name)) continue;
            this.friendNotes[i] = note;
            return;
        }
    }

    /**
     * Draws, in order: the user's own dot, the picked user's bubble, then, at zoom 4 or more, a
     * note bubble for each online friend and an alias bubble for each online user. Screen
     * positions are scaled map coordinates minus the view offset.
     */
    public final void paintOverlay(Graphics g) {
        int screenX;
        int screenY;
        if (this.profile.mapX >= 0 && this.profile.mapY >= 0) {
            int rawX = MapView.scaleX(this.profile.mapX);
            int rawY = MapView.scaleY(this.profile.mapY);
            screenX = rawX - this.mapView.offsetX;
            screenY = rawY - this.mapView.offsetY;
            // The bounds are strict: a dot at exactly 0 or at the edge is skipped, and the bottom
            // bar height is excluded from the visible area.
            if (screenX > 0 && screenX < MapView.width && screenY > 0 && screenY < MapView.height - this.mapView.canvas.bottomBarHeight) {
                g.setColor(16744512);
                g.fillArc(screenX, screenY, 10, 10, 0, 360);
            }
        }
        if (this.connected && this.selectedMessage.length() > 0) {
            // With useQuadrant set, the picked user's bubble grows away from the nearest screen
            // corner.
            this.drawMessageBubble(this.selectedMessage, this.selectionX, this.selectionY, g, true);
        }

        int minZoomForNames = 4;
        if (MapView.zoom >= minZoomForNames) {
            for (int i = 0; i < this.friendCount; i++) {
                if (this.friendOnline[i] != 1) continue;
                screenX = MapView.scaleX(this.friendX[i]) - this.mapView.offsetX;
                screenY = MapView.scaleY(this.friendY[i]) - this.mapView.offsetY;
                // Friends with an empty note are skipped, as are friends off screen.
                if (screenX <= 0 || screenX >= MapView.width || screenY <= 0 || screenY >= MapView.height || this.friendNotes[i].length() <= 0) continue;
                this.drawMessageBubble(this.friendNotes[i], screenX, screenY, g, false);
            }
        }

        if (MapView.zoom >= minZoomForNames) {
            // Online users get a bubble whether or not their alias is empty.
            for (int k = 0; k < this.onlineCount; ++k) {
                screenX = MapView.scaleX(this.onlineX[k]) - this.mapView.offsetX;
                screenY = MapView.scaleY(this.onlineY[k]) - this.mapView.offsetY;
                if (screenX <= 0 || screenX >= MapView.width || screenY <= 0 || screenY >= MapView.height) continue;
                this.drawMessageBubble(this.onlineAliases[k], screenX, screenY, g, false);
            }
        }
    }

    /**
     * Draws nothing until login. Online friends are drawn first, then every online user. Each
     * marker is a 7-unit square when its status byte is 0 and a circle otherwise, and friends and
     * online users use different colours.
     */
    public final void paintFriends(Graphics g) {
        if (!this.connected) {
            return;
        }
        for (int i = 0; i < this.friendCount; i++) {
            if (this.friendOnline[i] != 1) continue;
            int rawX = MapView.scaleX(this.friendX[i]);
            int rawY = MapView.scaleY(this.friendY[i]);
            System.out.println("frd_x : " + this.friendX[i] + "frd_y : " + this.friendY[i]);
            System.out.println("draw friend " + i + " x : " + rawX + " y : " + rawY);

            int screenX = rawX - this.mapView.offsetX;
            int screenY = rawY - this.mapView.offsetY;
            // The visibility test uses the offset-relative position. Unlike paintOverlay, it
            // accepts 0 as visible.
            if (screenX < 0 || screenX >= MapView.width || screenY < 0 || screenY >= MapView.height) continue;
            int circleSize = 7;
            if (this.friendStatus[i] == 0) {
                g.setColor(2683000);
                g.fillRect(rawX, rawY, circleSize, circleSize);
                continue;
            }
            g.setColor(2683000);
            g.fillArc(rawX, rawY, circleSize, circleSize, 0, 360);
        }

        for (int k = 0; k < this.onlineCount; ++k) {
            int rawX = MapView.scaleX(this.onlineX[k]);
            int rawY = MapView.scaleY(this.onlineY[k]);
            int screenX = rawX - this.mapView.offsetX;
            int screenY = rawY - this.mapView.offsetY;
            if (screenX < 0 || screenX >= MapView.width || screenY < 0 || screenY >= MapView.height) continue;
            int circleSize = 7;
            if (this.onlineStatus[k] == 0) {
                g.setColor(1925968);
                g.fillRect(rawX, rawY, circleSize, circleSize);
                continue;
            }
            g.setColor(1925968);
            g.fillArc(rawX, rawY, circleSize, circleSize, 0, 360);
        }
    }

    /**
     * Draws a fixed-width popup and wraps the message into it character by character. The height
     * allows one line per 13 characters plus two: a 30-character message gives 30/13 = 2, so four
     * font heights. With useQuadrant, the box grows right and down from a point in the top-left
     * quarter, left and down in the top-right, right and up in the bottom-left, and left and up in
     * the bottom-right. Without it, the box grows left and up.
     */
    private void drawMessageBubble(String message, int bubbleX, int bubbleY, Graphics g, boolean useQuadrant) {
        int offsetRightX;
        int offsetBottomY;
        int length = message.length();
        int lines = length / 13;
        // Half the screen width less 10, e.g. 110 on a 240-pixel-wide screen.
        int bubbleWidth = MapView.width / 2 - 10;
        int bubbleHeight = MainCanvas.smallFont.getHeight() * (lines + 2);
        if (useQuadrant) {
            if (bubbleX < MapView.width / 2 && bubbleY < MapView.height / 2) {
                offsetRightX = 0;
                offsetBottomY = 0;
            } else if (bubbleY < MapView.height / 2) {
                offsetRightX = 1;
                offsetBottomY = 0;
            } else if (bubbleX < MapView.width / 2) {
                offsetRightX = 0;
                offsetBottomY = 1;
            } else {
                offsetRightX = 1;
                offsetBottomY = 1;
            }
        } else {
            offsetRightX = 1;
            offsetBottomY = 1;
        }
        int borderColor = 0x3a75;
        int borderThickness = 0;
        int backgroundColor = 13296895;
        int textColor = 0xffffff;
        int margin = 5;
        String suffix = "";
        // Moving up by the full bubble height puts the box's lower edge at the point.
        int bubbleY2 = bubbleY - offsetBottomY * MainCanvas.smallFont.getHeight() * (lines + 2);
        bubbleX -= offsetRightX * bubbleWidth;
        Popup.draw(g, bubbleX, bubbleY2, bubbleWidth, bubbleHeight, borderColor, backgroundColor, textColor, suffix);
        g.setColor(borderColor);
        g.setFont(MainCanvas.smallFont);
        String line = "";

        int k = 0;

        // wrap the text into lines that fit the bubble width
        while (k < message.length()) {

            // Once the collected text is at least the bubble width less 10, it is drawn, and a new
            // line starts with the current character; otherwise the character is appended to the
            // line.
            if (MainCanvas.smallFont.stringWidth(line) >= bubbleWidth - 10) {

                System.out.println(" temp lenght  : " + line + " " + MainCanvas.smallFont.stringWidth(line));

                System.out.println(" width : " + bubbleWidth);

                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the line's top-left corner sits at
                // the margin and the current y.
                g.drawString(line, bubbleX + margin, bubbleY2, 20);
                line = String.valueOf(message.charAt(k));
                bubbleY2 += MainCanvas.smallFont.getHeight() + borderThickness;

            } else {

                line = line + message.charAt(k);

            }

            ++k;
        }

        // Whatever remains, possibly an empty string, is drawn after the loop.
        g.drawString(line, bubbleX + margin, bubbleY2, 20);

    }

    /**
     * Shows the notice for two seconds and returns to the map. It does not touch state; each
     * caller decides what happens next.
     */
    private void showNotLoggedIn() {
        this.mapView.canvas.screens.showInfo(Labels.NOT_LOGGED_IN, 0);
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mapView.canvas.screens.returnToGame();
    }

    /**
     * Clamps a count read from a packet to the range 0..capacity. With capacity 100, -3 gives 0,
     * 150 gives 100 and 40 gives 40.
     */
    private static int boundedCount(long count, int capacity) {
        if (count < 0L) {
            return 0;
        }
        if (count > capacity) {
            return capacity;
        }
        return (int) count;
    }

    /**
     * Sleeps on the calling thread. An interrupt ends the pause early, and its stack trace is
     * printed.
     */
    private static void pauseMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hit-tests a point given in scaled map coordinates, before the view offset is applied.
     * Friends are tested first, then online users. The first user within 6 units on both axes (a
     * difference under 7) is picked. A hit shows the user's name, sets the bubble text and its
     * screen position, and records the index and map point.
     */
    public final boolean selectAt(int x, int y) {
        // friends
        for (int i = 0; i < this.friendCount; i++) {
            int userX = MapView.scaleX(this.friendX[i]);
            int userY = MapView.scaleY(this.friendY[i]);
            if (Math.abs(x - userX) >= 7 || Math.abs(y - userY) >= 7) continue;
            this.mapView.canvas.setMessage(this.friendNames[i]);
            this.selectedMessage = this.friendNotes[i];
            this.selectionX = userX - this.mapView.offsetX;
            this.selectionY = userY - this.mapView.offsetY;
            this.selectedFriend = i;
            this.selectedPoint.mapX = this.friendX[i];
            this.selectedPoint.mapY = this.friendY[i];
            return true;
        }

        // check online
        for (int i = 0; i < this.onlineCount; i++) {
            int userX = MapView.scaleX(this.onlineX[i]);
            int userY = MapView.scaleY(this.onlineY[i]);
            if (Math.abs(x - userX) >= 7 || Math.abs(y - userY) >= 7) continue;
            this.mapView.canvas.setMessage(this.onlineNames[i]);
            this.selectedMessage = this.onlineAliases[i];
            this.selectionX = userX - this.mapView.offsetX;
            this.selectionY = userY - this.mapView.offsetY;
            this.selectedOnline = i;
            this.selectedFriend = -1;
            this.selectedPoint.mapX = this.onlineX[i];
            this.selectedPoint.mapY = this.onlineY[i];
            return true;
        }

        this.selectedFriend = -1;
        return false;
    }

    /**
     * Clears the session locally. Both counts drop to 0, so no users are drawn or hit; the own
     * position goes to -1, which hides its dot; and the panel is reset. The arrays keep their
     * contents until the next login reallocates them.
     */
    private void resetSession() {
        this.connected = false;
        this.friendCount = 0;
        this.onlineCount = 0;
        this.profile.mapX = -1;
        this.profile.mapY = -1;
        this.mapView.panel.reset();
    }

    /**
     * Worker loop shared by all requests. Each pass handles the current state once, then sleeps 10
     * ms, until something sets state to 0. Requests with a countdown send on the pass where it is
     * 1000 and show a timeout once it reaches 0. Inbound handlers end the loop earlier by clearing
     * state.
     */
    public final void run() {
        while (this.state != 0) {
            switch (this.state) {
                case 1: { // LOGIN
                    String username = this.args[0];
                    String password = this.args[1];
                    String mapName = this.args[2];
                    // First pass only: connect, allow one second for the connection to open, then
                    // validate the input and send.
                    if (this.countdown == 1000) {
                        Network.connect(serverHost, serverHost, serverPort);
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (Network.isOpen()) {
                            System.out.println(" Connect successfully");
                            // Input is checked only after the connection opens. An empty name or
                            // password ends the request without sending.
                            if (username.length() == 0 || password.length() == 0) {
                                this.mapView.canvas.screens.showInfo(Labels.INVALID_INPUT, 1);
                                pauseMillis(1000);
                                this.mapView.canvas.screens.returnToGame();
                                this.state = 0;
                                break;
                            }
                            // The login packet carries the encoded name, password and map name,
                            // followed by fixed fields.
                            Packet loginRequest = new Packet(90, 23);
                            PacketIO.writeString(Encoder.encode(username), loginRequest);
                            PacketIO.writeString(Encoder.encode(password), loginRequest);
                            PacketIO.writeString(Encoder.encode(mapName), loginRequest);
                            PacketIO.writeInt(1, loginRequest);
                            PacketIO.writeString("Status String", loginRequest);
                            PacketIO.writeString("106.1", loginRequest);
                            PacketIO.writeString("10.7", loginRequest);
                            // shown before sending, so that a quick answer finds it up
                            this.mapView.canvas.screens.showMessage(Labels.LOGGING_IN);
                            Network.send(loginRequest);
                            System.out.println("login message sent ");
                            // The username is kept because later requests name the sender with it.
                            this.profile.username = username;
                        } else {
                            System.out.println(" Connect fail");
                            this.mapView.canvas.screens.showInfo(Labels.CONNECT_FAILED, 1);
                            pauseMillis(2000);
                            this.mapView.canvas.screens.returnToGame();
                            this.state = 0;
                            Network.disconnect();
                            break;
                        }
                    }
                    // Login decrements before testing for zero, so starting from 1000 it times out
                    // on the 1000th pass.
                    --this.countdown;
                    if (this.countdown == 0) {
                        this.mapView.canvas.screens.returnToGame();
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 0);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                        this.state = 0;
                    }
                    break;
                }
                case 4: { // POST PLACE
                    String title = this.args[0];
                    String description = this.args[1];
                    String address = this.args[2];
                    String mapName = this.mapView.mapName;
                    int type = Integer.parseInt(this.args[3]);
                    // The post carries longitude and latitude "0" unless a pending point was set.
                    String longitude = "0";
                    String latitude = "0";


                    if (this.countdown == 1000) {
                        if (!this.connected) {
                            showNotLoggedIn();
                        } else {
                            this.mapView.canvas.screens.showInfo(Labels.SENDING, 1);
                            // Both pending values must be positive. They are reset to -1 after
                            // use, so the next post does not reuse the point.
                            if (this.pendingX > 0.0f && this.pendingY > 0.0f) {
                                longitude = Float.toString(this.pendingX);
                                latitude = Float.toString(this.pendingY);
                                this.pendingX = -1.0f;
                                this.pendingY = -1.0f;
                            }
                            this.mapView.canvas.screens.showInfo(Labels.SENDING, 1);
                            Requests.sendMapStatus(this.profile.username, title, description, address, longitude, latitude, type, mapName);
                            System.out.println("position upload : " + longitude + " " + latitude);
                        }
                    }
                    // Post place tests for zero before decrementing, so it times out on pass 1001.
                    // Without a session, only the notice appears, and the request waits for this
                    // timeout.
                    if (this.countdown == 0) {
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 0);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    break;
                }
                // Logout finishes in one pass. The session is cleared locally, and the account
                // notice shown, before the token packet is sent.
                case 2: { // LOGOUT
                    this.connected = false;
                    this.mapView.canvas.screens.showInfo(Labels.LOGGING_OUT, 0);
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.mapView.canvas.screens.returnToGame();
                    this.resetSession();
                    Packet logoutRequest = new Packet(95, 23);
                    PacketIO.writeString(this.token, logoutRequest);
                    Network.send(logoutRequest);
                    this.state = 0;
                    break;
                }
                case 3: { // REGISTER
                    String username = this.args[0];
                    String password = this.args[1];
                    String confirmPassword = this.args[2];
                    String fullName = this.args[3];
                    byte gender = (byte) Integer.parseInt(this.args[4]);
                    int birthYear = Integer.parseInt(this.args[5]);
                    // Registration connects afresh on its first pass, like login. It then requires
                    // a non-empty name, password and full name and matching password fields before
                    // sending.
                    if (this.countdown == 1000) {
                        Network.connect(serverHost, serverHost, serverPort);
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (Network.isOpen()) {
                            System.out.println("connect successfully");
                            if (username.length() == 0 || password.length() == 0 || fullName.length() == 0 || !password.equals(confirmPassword)) {
                                this.mapView.canvas.screens.showInfo(Labels.INVALID_INPUT, 1);
                                pauseMillis(2000);
                                this.mapView.canvas.screens.returnToGame();
                                this.state = 0;
                                break;
                            }
                            this.mapView.canvas.screens.showMessage(Labels.REGISTERING);
                            Packet registerRequest = new Packet(89, 23);
                            PacketIO.writeString(Encoder.encode(username), registerRequest);
                            PacketIO.writeString(Encoder.encode(password), registerRequest);
                            PacketIO.writeString(fullName, registerRequest);
                            PacketIO.writeInt(gender, registerRequest);
                            PacketIO.writeInt(birthYear, registerRequest);
                            Network.send(registerRequest);
                            System.out.println("registered");
                        } else {
                            System.out.println("connect fail");
                            this.mapView.canvas.screens.showInfo(Labels.CONNECT_FAILED, 0);
                            pauseMillis(2000);
                            this.mapView.canvas.screens.returnToGame();
                            this.state = 0;
                        }
                    }
                    // After a connect failure or invalid input, state is already 0, so the loop
                    // ends after this pass.
                    if (this.countdown == 0) {
                        this.state = 0;
                        this.mapView.canvas.screens.returnToGame();
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 0);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    System.out.println("waiting time : " + this.countdown);
                    break;
                }
                // Converts the canvas drag point back to longitude and latitude and posts it with
                // a fixed address, type and map name.
                case 5: { // SEND POSITION
                    String title = this.args[0];
                    String description = this.args[1];
                    float longitude = this.mapView.nodeLongitude(MapView.unscaleX(this.mapView.canvas.dragX));
                    float latitude = this.mapView.nodeLatitude(MapView.unscaleY(this.mapView.canvas.dragY));
                    if (!this.connected) {
                        showNotLoggedIn();
                        break;
                    }
                    Requests.sendMapStatus(this.profile.username, title, description, "address", Float.toString(longitude), Float.toString(latitude), 1, "map name");
                    break;
                }
                case 6: { // SEND SPECIFIED POSITION
                    String longitude = this.args[0];
                    String latitude = this.args[1];
                    // Without a session the position is dropped silently; either way the request
                    // ends in one pass.
                    if(this.connected) {
                        System.out.println("send position  x : " + longitude + " y : " + latitude);
                        Packet packet = new Packet(88, 23);
                        PacketIO.writeString(this.profile.username, packet);
                        PacketIO.writeString(longitude, packet);
                        PacketIO.writeString(latitude, packet);
                        Network.send(packet);
                    }
                    this.state = 0;
                    break;
                }
                case 7: { // SEARCH NEARBY
                    String keyword = this.args[0];
                    String radiusText = this.args[1];
                    int page = Integer.parseInt(this.args[2]);
                    int category = Integer.parseInt(this.args[3]);

                    int searchRadiusInt = 0;

                    // A session is required on the first pass. Without one only the notice
                    // appears, and the request later ends with a timeout.
                    if (this.countdown == 1000) {
                        if (!this.connected) {
                            this.showNotLoggedIn();
                        } else {
                            this.mapView.canvas.screens.showInfo(
                                    Labels.SENDING, 1);

                            // Text that does not parse as an int counts as 0, which falls back to
                            // the plain search packet.
                            if (radiusText.length() > 0) {
                                try {
                                    searchRadiusInt = Integer.parseInt(radiusText);
                                } catch (Exception e) {
                                    searchRadiusInt = 0;
                                }
                            }

                            if (searchRadiusInt == 0) {
                                System.out.println("rad = " + searchRadiusInt);
                                Packet packet = new Packet(93, 23);
                                PacketIO.writeString(keyword, packet);
                                PacketIO.writeInt(5, packet);
                                PacketIO.writeInt(category, packet);
                                PacketIO.writeString(this.mapView.mapName, packet);
                                PacketIO.writeInt(page, packet);
                                Network.send(packet);
                            } else {
                                System.out.println("rad = " + searchRadiusInt);

                                // A radius search is centred on the cursor. The cursor's screen
                                // position plus the view offset is unscaled to map units and
                                // converted to longitude and latitude text.
                                String positionX = Float.toString(
                                        this.mapView.nodeLongitude(
                                                MapView.unscaleX(this.mapView.canvas.cursor.cursorX
                                                        + this.mapView.offsetX)));

                                String positionY = Float.toString(
                                        this.mapView.nodeLatitude(
                                                MapView.unscaleY(this.mapView.canvas.cursor.cursorY
                                                        + this.mapView.offsetY)));

                                Packet packet = new Packet(113, 23);
                                PacketIO.writeString(keyword, packet);
                                PacketIO.writeInt(5, packet);
                                PacketIO.writeInt(category, packet);
                                PacketIO.writeString(this.mapView.mapName, packet);
                                PacketIO.writeInt(page, packet);
                                PacketIO.writeInt(searchRadiusInt, packet);
                                PacketIO.writeString(positionX, packet);
                                PacketIO.writeString(positionY, packet);

                                System.out.println(" x : " + positionX + "y : " + positionY);
                                Network.send(packet);
                            }
                        }
                    }
                    if (this.countdown == 0) {
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 0);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    break;
                }
                // One pass; the comment is sent without checking for a session.
                case 8: { // COMMENT
                    String comment = this.args[0];
                    Packet packet = new Packet(96, 23);
                    PacketIO.writeString(this.profile.username, packet);
                    PacketIO.writeString(comment, packet);
                    Network.send(packet);
                    this.state = 0;
                    break;
                }
                case 9: { // ADD FRIEND SENDING REQUEST
                    this.sendAddFriend();
                    break;
                }
                // The friend's name is sent once. The local list changes only in
                // onRemoveFriendSuccess, which uses targetIndex.
                case 10: { // REMOVE FRIEND
                    String friendName = this.args[0];
                    if (this.countdown == 1000) {
                        this.mapView.canvas.screens.showInfo(Labels.SENDING, 1);

                        Packet packet = new Packet(108, 23);
                        PacketIO.writeString(this.profile.username, packet);
                        PacketIO.writeString(friendName, packet);
                        Network.send(packet);
                    }
                    if (this.countdown == 0) {
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 0);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    break;
                }
                case 11: { // FRIEND RESPONSE
                    String friendName = this.args[0];
                    String message = this.args[1];
                    Packet packet = new Packet(109, 23);
                    PacketIO.writeString(this.profile.username, packet);
                    PacketIO.writeString(friendName, packet);
                    PacketIO.writeString(message, packet);
                    Network.send(packet);
                    this.state = 0;
                    break;
                }
                case 12: { // SHARE PLACE
                    if (!this.connected) {
                        this.showNotLoggedIn();
                        break;
                    }
                    String name = this.args[0];
                    String address = this.args[1];
                    String description = this.args[2];
                    String recipient = this.args[3];
                    // The point under the cursor is converted to longitude and latitude text the
                    // same way as in the radius search.
                    String positionX = Float.toString(this.mapView.nodeLongitude(MapView.unscaleX(this.mapView.canvas.cursor.cursorX + this.mapView.offsetX)));
                    String positionY = Float.toString(this.mapView.nodeLatitude(MapView.unscaleY(this.mapView.canvas.cursor.cursorY + this.mapView.offsetY)));
                    Packet packet = new Packet(105, 23);
                    PacketIO.writeString(this.profile.username, packet);
                    PacketIO.writeString(recipient, packet);
                    PacketIO.writeString(name, packet);
                    PacketIO.writeString(address, packet);
                    PacketIO.writeString(description, packet);
                    PacketIO.writeString(positionX, packet);
                    PacketIO.writeString(positionY, packet);
                    Network.send(packet);
                    System.out.println("share for : " + recipient + positionX + " " + positionY);
                    this.state = 0;
                    break;
                }
                case 13: { // EDIT PROFILE
                    String oldPassword = this.args[0];
                    String newPassword = this.args[1];
                    String confirmPassword = this.args[2];
                    String fullName = this.args[3];
                    byte gender = Byte.parseByte(this.args[4]);
                    int birthYear = Integer.parseInt(this.args[5]);
                    System.out.println("full name : " + fullName);
                    // Validation runs on every pass before sending. An empty old password, or a
                    // non-empty new password that differs from the confirmation, ends the request
                    // with a notice. An empty new password passes the check.
                    if (oldPassword.length() == 0) {
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.OLD_PASSWORD_REQUIRED, 1);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                        break;
                    }
                    if (newPassword.length() > 0 && !newPassword.equals(confirmPassword)) {
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.INVALID_INPUT, 1);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                        break;
                    }
                    if (this.countdown == 1000) {
                        this.mapView.canvas.screens.showInfo(Labels.SENDING, 0);
                        Packet packet = new Packet(111, 23);
                        PacketIO.writeString(Encoder.encode(this.profile.username), packet);
                        PacketIO.writeString(fullName, packet);
                        PacketIO.writeString(Encoder.encode(oldPassword), packet);
                        PacketIO.writeString(Encoder.encode(newPassword), packet);
                        PacketIO.writeInt(gender, packet);
                        PacketIO.writeInt(birthYear, packet);
                        Network.send(packet);
                    }
                    if (this.countdown == 0) {
                        this.mapView.canvas.screens.returnToGame();
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    break;
                }
                case 14: { // SEND CODE
                    String codeText = this.args[0];
                    int code;
                    try {
                        code = Integer.parseInt(codeText);
                    } catch (Exception e) {
                        code = -1;
                    }
                    // A code that is not a number, such as "12a", becomes -1 and, like any
                    // negative code, ends the request silently.
                    if (code < 0) {
                        this.state = 0;
                        break;
                    }
                    if (this.countdown == 1000) {
                        // The code is sent together with the map name and the cursor's longitude
                        // and latitude.
                        String positionX = Float.toString(this.mapView.nodeLongitude(MapView.unscaleX(this.mapView.canvas.cursor.cursorX + this.mapView.offsetX)));
                        String positionY = Float.toString(this.mapView.nodeLatitude(MapView.unscaleY(this.mapView.canvas.cursor.cursorY + this.mapView.offsetY)));
                        this.mapView.canvas.screens.showInfo(Labels.SENDING, 0);
                        String mapName = this.mapView.mapName;
                        Packet packet = new Packet(114, 23);
                        PacketIO.writeString(mapName, packet);
                        PacketIO.writeInt(code, packet);
                        PacketIO.writeString(positionX, packet);
                        PacketIO.writeString(positionY, packet);
                        Network.send(packet);
                    }
                    if (this.countdown == 0) {
                        this.mapView.canvas.screens.returnToGame();
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    break;
                }
                case 15: { // RATE PLACE
                    String comment = this.args[0];
                    int rating = Integer.parseInt(this.args[1]);
                    long placeId = Long.parseLong(this.args[2]);
                    if (this.countdown == 1000) {
                        this.mapView.canvas.screens.showInfo(Labels.SENDING, 1);
                        String username = this.profile.username;
                        Packet packet = new Packet(117,23);
                        PacketIO.writeString(username, packet);
                        // 8-byte big-endian place id
                        packet.buffer().reserve(8);
                        // Worked example: placeId 258 is written with shifts of 56 down to 0 bits,
                        // giving bytes 00 00 00 00 00 00 01 02, highest first.
                        for (int i = 7; i >= 0; --i) {
                            packet.buffer().put((byte) (placeId >> (i << 3)));
                        }
                        PacketIO.writeString(comment, packet);
                        PacketIO.writeInt(rating, packet);
                        Network.send(packet);
                    }
                    if (this.countdown == 0) {
                        this.mapView.canvas.screens.returnToGame();
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                    break;
                }
                case 16: { // LOAD EVENTS
                    if (this.countdown == 1000) {
                        this.mapView.canvas.screens.showInfo(Labels.SENDING, 1);
                        String mapName = this.mapView.mapName;
                        // The request carries the map name, then a raw byte written after
                        // reserving room for it, two "0.0" strings, a zero int and an empty
                        // string.
                        Packet packet = new Packet(115, 23);
                        PacketIO.writeString(mapName, packet);
                        packet.buffer().reserve(1);
                        packet.buffer().put((byte) 1);
                        PacketIO.writeString("0.0", packet);
                        PacketIO.writeString("0.0", packet);
                        PacketIO.writeInt(0, packet);
                        PacketIO.writeString("", packet);
                        Network.send(packet);
                    }
                    if (this.countdown == 0) {
                        this.mapView.canvas.screens.returnToGame();
                        this.state = 0;
                        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
                        pauseMillis(2000);
                        this.mapView.canvas.screens.returnToGame();
                    }
                    --this.countdown;
                }
            }
            // This pause sets the pace of every countdown.
            pauseMillis(10);
        }
        // Leaves the countdown at 0 once idle; the start methods that need it set it again.
        this.countdown = 0;
    }

    public final void onNameResolved(String value, String key) {
        // The parameter order is value, then key, while the panel stores the value under key.
        this.mapView.panel.put(key, value);
    }

    public final void onOfflineMessages(Packet packet) {
        System.out.println("Offline messages comming ");
        // Reads a long count, then per message: sender, type, title, summary, details, and
        // longitude and latitude as text. A message becomes a map marker only while the place list
        // holds fewer than 20 entries. Every message is listed in the notice as one "sender :
        // title" line. With no messages, nothing is shown.
        long count = PacketIO.readLong(packet);
        System.out.println("num of place : " + count);
        String username = null;
        String placeType = null;
        String title = null;
        String summary = null;
        String messagesFrom = "";
        float longitude = 0.0f;
        float latitude = 0.0f;
        for (int i = 0; i < count; i++) {
            username = PacketIO.readString(packet);
            placeType = PacketIO.readString(packet);
            title = PacketIO.readString(packet);
            summary = PacketIO.readString(packet);
            String details = PacketIO.readString(packet);
            longitude = Float.parseFloat(PacketIO.readString(packet));
            latitude = Float.parseFloat(PacketIO.readString(packet));
            System.out.println("receive offline message from : " + username);
            if (this.mapView.places.count < 20) {
                int x = this.mapView.toMapX(longitude);
                int y = this.mapView.toMapY(latitude);
                this.mapView.places.addMessage(title, summary, details, username, (short) x, (short) y);
            }
            messagesFrom = messagesFrom + username + " : " + title + "\r\n";
        }
        if (count > 0L) {
            String text = Labels.NEW_MESSAGE + " : \r\n" + messagesFrom;
            this.mapView.canvas.screens.showInfo(text, 0);
            pauseMillis(2000);
        }
    }

    public final void onSuccess() {
        // Generic success reply: it clears state to end the request loop and shows a done notice
        // for two seconds.
        System.out.println("on success called");
        this.state = 0;
        this.mapView.canvas.screens.showInfo(Labels.DONE, 0);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
    }

    public final void onAddFriendSuccess(String name, String alias, byte status, int levels, float x, float y, String note) {
        // After the notice, appends the new friend, marked online. The limit of 100 matches the
        // arrays allocated at login; when the list is full, the entry is dropped but the redraw
        // still happens.
        System.out.println("on add friend success called");
        this.state = 0;
        this.mapView.canvas.screens.showInfo(Labels.DONE, 0);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
        if (this.friendCount < 100) {
            this.friendNames[this.friendCount] = name;
            this.friendAliases[this.friendCount] = alias;
            this.friendStatus[this.friendCount] = status;
            this.friendLevels[this.friendCount] = levels;
            this.friendX[this.friendCount] = this.mapView.toMapX(x);
            this.friendY[this.friendCount] = this.mapView.toMapY(y);
            this.friendNotes[this.friendCount] = note;
            this.friendOnline[this.friendCount] = 1;
            ++this.friendCount;
        }
        this.mapView.needsRedraw = true;
    }

    public final void onRemoveFriendSuccess() {
        this.state = 0;
        // Closes the gap at targetIndex by moving each later entry down by one. Example: with 4
        // friends and targetIndex 1, entries 2 and 3 move to 1 and 2 and the count becomes 3; the
        // old last slot keeps its data beyond the count.
        System.out.println("on remove friends success");
        for (int i = this.targetIndex; i < this.friendCount - 1; i++) {
            this.friendNames[i] = this.friendNames[i + 1];
            this.friendAliases[i] = this.friendAliases[i + 1];
            this.friendStatus[i] = this.friendStatus[i + 1];
            this.friendLevels[i] = this.friendLevels[i + 1];
            this.friendX[i] = this.friendX[i + 1];
            this.friendY[i] = this.friendY[i + 1];
            this.friendNotes[i] = this.friendNotes[i + 1];
            this.friendOnline[i] = this.friendOnline[i + 1];
        }
        --this.friendCount;
        this.mapView.canvas.screens.showInfo(Labels.DONE, 0);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
    }

    public final void showMessage(String title, String text) {
        // Passes the title and text to the confirm screen.
        this.mapView.canvas.screens.showConfirm(title, text);
    }

    /* -----------------------------------------------------------------------
     * Inbound message handlers
     * --------------------------------------------------------------------- */

    public final void onFriendList(Packet packet) {
        // Replaces the friend list. The count is clamped to the array size, then each record gives
        // a name, a status byte, longitude and latitude as text, a note and an online byte. It
        // needs the arrays allocated by onLoginSuccess.
        System.out.println("Get friend list");
        this.friendCount = boundedCount(PacketIO.readLong(packet), this.friendNames.length);
        System.out.println("num of Friend : " + this.friendCount);
        for (int i = 0; i < this.friendCount; i++) {
            this.friendNames[i] = PacketIO.readString(packet);
            this.friendStatus[i] = packet.buffer().get();
            String xs = PacketIO.readString(packet);
            String ys = PacketIO.readString(packet);
            System.out.println(" x : " + xs + "y : " + ys);
            this.friendX[i] = this.mapView.toMapX(Float.parseFloat(xs));
            this.friendY[i] = this.mapView.toMapY(Float.parseFloat(ys));
            this.friendNotes[i] = PacketIO.readString(packet);
            this.friendOnline[i] = packet.buffer().get();
            System.out.println(" friedn is online : " + this.friendOnline[i]);
        }
        this.mapView.needsRedraw = true;
    }

    public final void onPlaceMessage(String sender, String title, String summary, String details, float x, float y) {
        // Adds a message marker and shows a two-second notice only while fewer than 20 places
        // exist; otherwise the message is dropped without a notice.
        System.out.println(" One place message comming");
        if (this.mapView.places.count < 20) {
            short mapX = this.mapView.toMapX(x);
            short mapY = this.mapView.toMapY(y);
            this.mapView.places.addMessage(title, summary, details, sender, mapX, mapY);
            String text = Labels.NEW_MESSAGE + "\r\n " + sender + " : " + title;
            this.mapView.canvas.screens.showInfo(text, 1);
            pauseMillis(2000);
        }
    }

    public final void onServerClosed() {
        // After the notice it trims the account menu and marks the session lost. Unlike
        // onConnectionProblem, it leaves the counts, lists and own position as they are.
        this.mapView.canvas.screens.showInfo(Labels.CONNECTION_LOST, 0);
        pauseMillis(2000);
        this.mapView.canvas.screens.trimAccountMenu();
        this.connected = false;
    }

    public final void onAddFriendDone() {
        // Ends the add friend request with a done notice, then saves the profile through the
        // screens.
        this.state = 0;
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.showInfo(Labels.DONE, 1);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.saveProfile();
    }

    public final void onRequestRejected() {
        // A rejection clears state and shows the invalid input notice for two seconds.
        this.state = 0;
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.showInfo(Labels.INVALID_INPUT, 1);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
    }

    public final void onTimeout() {
        // Ends the active request with the timeout notice.
        this.state = 0;
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
    }

    public final void onServerTimeout() {
        // Behaves exactly like onTimeout.
        this.state = 0;
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.showInfo(Labels.TIMEOUT, 1);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
    }

    public final void onDenied() {
        // A denial ends the request with the denied notice.
        this.state = 0;
        this.mapView.canvas.screens.returnToGame();
        this.mapView.canvas.screens.showInfo(Labels.REQUEST_DENIED, 1);
        pauseMillis(2000);
        this.mapView.canvas.screens.returnToGame();
    }

    public final void onEvents(Packet packet) {
        // Reads an int count, then per event: name, address, longitude and latitude text, and a
        // type. Events of any type except 3 become map events. A type-3 entry only supplies the
        // text shown at the end, and the last one wins, so with none an empty notice is shown.
        this.state = 0;
        String message = "";
        this.mapView.canvas.screens.returnToGame();
        int count = PacketIO.readInt(packet);
        System.out.println("number of event : " + count);
        for (int i = 0; i < count; i++) {
            String name = PacketIO.readString(packet);
            String address = PacketIO.readString(packet);
            System.out.println("event name : " + name);
            float rawX = Float.parseFloat(PacketIO.readString(packet));
            float rawY = Float.parseFloat(PacketIO.readString(packet));
            int type = PacketIO.readInt(packet);
            if (type != 3) {
                this.mapView.places.addEvent(name, address, this.mapView.toMapX(rawX), this.mapView.toMapY(rawY), type);
                continue;
            }
            message = address;
        }
        this.mapView.canvas.screens.showInfo(message, 0);
    }

}
