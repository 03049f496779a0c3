/*
 * Loads the user-visible strings for one of two languages into public static fields: init picks
 * the language index from the saved config and calls reload, which parses that language's
 * key=value file into a table and copies each entry into the field of the same name. A key absent
 * from the file leaves its field holding the key's own name, so a missing or partial file still
 * yields non-null text. reload can be called again after languageIndex changes; the fields are
 * reassigned, so strings a caller copied earlier keep the previous language.
 */
import java.util.Hashtable;

/**
 * Every label and message, read per language from /txt/<code>.txt: one key=value a line, UTF-8.
 */
public final class Labels {

    // Vietnamese first: the code's own messages are Vietnamese.
    public static final String[] languageCodes = {"vi", "en"};
    /**
     * Display names, index for index with languageCodes; languageIndex selects one entry from both
     * arrays.
     */
    public static final String[] languageNames = {"Tiếng Việt", "English"};
    /**
     * Index into languageCodes; it stays 0 (Vietnamese) unless init finds a valid saved value or a
     * caller sets it before reload.
     */
    public static int languageIndex;

    public static String CONNECTION_LOST, CONNECT_FAILED, DONE, INVALID_INPUT, LOGGING_IN,
            LOGGING_OUT, LOGIN_FAILED, LOGIN_SUCCESS, NEW_MESSAGE, NOT_LOGGED_IN,
            OLD_PASSWORD_REQUIRED, REGISTERING, REGISTER_FAILED, REGISTER_SUCCESS, REQUEST_DENIED,
            SENDING, TIMEOUT, account, accountHelp, accountOptions, addPlace, addUser, address,
            assign, back, birthYear, builtInMaps, cancel, categories, category, categoryList,
            change, choose, clear, code, comment, confirmPassword, connectionError, content,
            delete, deleted, description, detail, done, download, downloadMaps, editProfile, empty,
            events, exit, failed, feedback, female, fileName, findPlaces, freeMemory, friends,
            fullName, gender, help, incoming, keyword, labelItem0, labelItem1, labelItem2,
            labelItem3, labelItem4, labelItem5, labelItem6, labelItem7, labelItem8, labelsOption,
            languageOption, load, loading, loadingText, localMaps, location, login, loginRequired,
            logout, male, maps, menu, modeAlternate, modeNormal, name, newPassword, newPlace, next,
            notSupported, off, ok, on, online, onlinePlace, onlineSearch, password, placeType,
            placeType1, placeType2, placeType3, placeType4, placeTypeOther, places, postPlace,
            previous, profile, progress, rate, recipient, register, results, save, savedPlaces,
            search, select, send, sender, settings, share, shareWith, sharedPlaces, size, status,
            success, trailOption, username, version;

    /**
     * Key-to-value map of the current language; every reload replaces it with a fresh table, so
     * keys from the previous file don't linger.
     */
    private static Hashtable table;

    /** At start: the language saved in the config (byte 26), so menus built before loadConfig use it. */
    public static void init() {
        byte[] cfg = IoUtil.readFile("emap.cfg");
        // Only a 64-byte config with byte 26 in 0..1 is accepted; for example cfg[26] == 1 selects
        // "en", while 2 or a negative byte leaves languageIndex unchanged.
        if (cfg != null && cfg.length == 64 && cfg[26] >= 0 && cfg[26] < languageCodes.length) {
            languageIndex = cfg[26];
        }
        // reload runs even when the config is missing or invalid, so the current (default)
        // language is still loaded.
        reload();
    }

    /** Reads the labels of languageIndex; a key the file lacks shows as its own name. */
    public static void reload() {
        table = new Hashtable();
        // Index 0 reads "/txt/vi.txt"; a null result is treated as empty text, which adds no
        // entries.
        String text = IoUtil.readText("/txt/" + languageCodes[languageIndex] + ".txt");
        String[] lines = IoUtil.split(text == null ? "" : text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            int p = lines[i].indexOf('=');
            // The split is at the first '=', so "a=b=c" stores key "a" with value "b=c"; a line
            // with no '=' or starting with '=' is skipped, and trim also strips a trailing
            // carriage return. A repeated key keeps the later value.
            if (p > 0) {
                table.put(lines[i].substring(0, p).trim(), lines[i].substring(p + 1).trim());
            }
        }
        // Each field takes the key spelled like its own name; a new label needs a declaration, a
        // line here and an entry in every language file, or it shows as its key.
        CONNECTION_LOST = get("CONNECTION_LOST"); CONNECT_FAILED = get("CONNECT_FAILED");
        DONE = get("DONE"); INVALID_INPUT = get("INVALID_INPUT"); LOGGING_IN = get("LOGGING_IN");
        LOGGING_OUT = get("LOGGING_OUT"); LOGIN_FAILED = get("LOGIN_FAILED");
        LOGIN_SUCCESS = get("LOGIN_SUCCESS"); NEW_MESSAGE = get("NEW_MESSAGE");
        NOT_LOGGED_IN = get("NOT_LOGGED_IN"); OLD_PASSWORD_REQUIRED = get("OLD_PASSWORD_REQUIRED");
        REGISTERING = get("REGISTERING"); REGISTER_FAILED = get("REGISTER_FAILED");
        REGISTER_SUCCESS = get("REGISTER_SUCCESS"); REQUEST_DENIED = get("REQUEST_DENIED");
        SENDING = get("SENDING"); TIMEOUT = get("TIMEOUT"); account = get("account");
        accountHelp = get("accountHelp"); accountOptions = get("accountOptions");
        addPlace = get("addPlace"); addUser = get("addUser"); address = get("address");
        assign = get("assign"); back = get("back"); birthYear = get("birthYear");
        builtInMaps = get("builtInMaps"); cancel = get("cancel"); categories = get("categories");
        category = get("category"); categoryList = get("categoryList"); change = get("change");
        choose = get("choose"); clear = get("clear"); code = get("code"); comment = get("comment");
        confirmPassword = get("confirmPassword"); connectionError = get("connectionError");
        content = get("content"); delete = get("delete"); deleted = get("deleted");
        description = get("description"); detail = get("detail"); done = get("done");
        download = get("download"); downloadMaps = get("downloadMaps");
        editProfile = get("editProfile"); empty = get("empty"); events = get("events");
        exit = get("exit"); failed = get("failed"); feedback = get("feedback");
        female = get("female"); fileName = get("fileName"); findPlaces = get("findPlaces");
        freeMemory = get("freeMemory"); friends = get("friends"); fullName = get("fullName");
        gender = get("gender"); help = get("help"); incoming = get("incoming");
        keyword = get("keyword"); labelItem0 = get("labelItem0"); labelItem1 = get("labelItem1");
        labelItem2 = get("labelItem2"); labelItem3 = get("labelItem3");
        labelItem4 = get("labelItem4"); labelItem5 = get("labelItem5");
        labelItem6 = get("labelItem6"); labelItem7 = get("labelItem7");
        labelItem8 = get("labelItem8"); labelsOption = get("labelsOption");
        languageOption = get("languageOption"); load = get("load"); loading = get("loading");
        loadingText = get("loadingText"); localMaps = get("localMaps"); location = get("location");
        login = get("login"); loginRequired = get("loginRequired"); logout = get("logout");
        male = get("male"); maps = get("maps"); menu = get("menu");
        modeAlternate = get("modeAlternate"); modeNormal = get("modeNormal"); name = get("name");
        newPassword = get("newPassword"); newPlace = get("newPlace"); next = get("next");
        notSupported = get("notSupported"); off = get("off"); ok = get("ok"); on = get("on");
        online = get("online"); onlinePlace = get("onlinePlace");
        onlineSearch = get("onlineSearch"); password = get("password");
        placeType = get("placeType"); placeType1 = get("placeType1");
        placeType2 = get("placeType2"); placeType3 = get("placeType3");
        placeType4 = get("placeType4"); placeTypeOther = get("placeTypeOther");
        places = get("places"); postPlace = get("postPlace"); previous = get("previous");
        profile = get("profile"); progress = get("progress"); rate = get("rate");
        recipient = get("recipient"); register = get("register"); results = get("results");
        save = get("save"); savedPlaces = get("savedPlaces"); search = get("search");
        select = get("select"); send = get("send"); sender = get("sender");
        settings = get("settings"); share = get("share"); shareWith = get("shareWith");
        sharedPlaces = get("sharedPlaces"); size = get("size"); status = get("status");
        success = get("success"); trailOption = get("trailOption"); username = get("username");
        version = get("version");
    }

    private static String get(String key) {
        String value = (String) table.get(key);
        // Falling back to the key keeps every field non-null, even when the language file is
        // absent.
        return value == null ? key : value;
    }
}
