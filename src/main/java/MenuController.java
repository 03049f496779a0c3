/*
 * Builds and drives every menu, list and form the map application shows outside its canvas, and
 * routes each command from them to the map view, its place store, the network worker or a
 * background thread. createScreens must run before anything else here, because commandAction tells
 * screens apart by comparing the source against the fields it fills. It runs again after a
 * language change so every label is rebuilt. Long tasks such as downloads, uploads and online
 * requests go to a new thread through the shared state byte, which run reads to pick the job and
 * resets to 0 when done. While a name list is open, that thread instead polls the keyword field
 * every 500 ms and refilters the results until running is cleared.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object is the body of every worker thread, and CommandListener
 * so one commandAction receives the commands of every screen built here.
 */
public final class MenuController implements Runnable, CommandListener {

	/**
	 * Only stores its collaborators; no screen exists until createScreens runs. listMode starts at
	 * 0, so choose on savedPlaceList does nothing until the saved-places branch sets it to 1.
	 */
	public MenuController(final AppMidlet midlet, final MainCanvas canvas) {
		Assets.font.getHeight();
		alternateMode = false;
		listMode = 0;
		this.midlet = midlet;
		display = midlet.getDisplay();
		this.canvas = canvas;
	}

	/**
	 * Creates every command, list, form and field, and registers this object as the listener of
	 * each screen that has commands. A later call, made when the language changes, replaces all of
	 * them with new objects that carry the reloaded labels.
	 */
	public final void createScreens() {
		// The handlers match commands by identity, so each screen must be given these exact
		// objects; commands from an earlier call no longer match after a rebuild.
		cancelCmd = new Command(Labels.cancel, Command.CANCEL, 1);
		backCmd = new Command(Labels.back, Command.BACK, 1);
		okCmd = new Command(Labels.ok, Command.OK, 1);
		doneCmd = new Command(Labels.done, Command.OK, 1);
		selectCmd = new Command(Labels.select, Command.OK, 1);
		saveCmd = new Command(Labels.save, Command.OK, 1);
		loadCmd = new Command(Labels.load, Command.SCREEN, 1);
		deleteCmd = new Command(Labels.delete, Command.SCREEN, 1);
		changeCmd = new Command(Labels.change, Command.SCREEN, 1);
		chooseCmd = new Command(Labels.choose, Command.SCREEN, 1);
		detailCmd = new Command(Labels.detail, Command.SCREEN, 1);
		downloadCmd = new Command(Labels.download, Command.SCREEN, 1);
		new Command(Labels.addPlace, Command.SCREEN, 1);
		new Command(Labels.help, Command.SCREEN, 1);
		sendCmd = new Command(Labels.send, Command.SCREEN, 1);
		nextCmd = new Command(Labels.next, Command.SCREEN, 1);
		loginCmd = new Command(Labels.login, Command.SCREEN, 1);
		registerCmd = new Command(Labels.register, Command.SCREEN, 1);
		shareCmd = new Command(Labels.share, Command.SCREEN, 1);
		prevCmd = new Command(Labels.previous, Command.SCREEN, 1);
		rateCmd = new Command(Labels.rate, Command.SCREEN, 1);

		// The order of these eight entries is the order of cases 0 to 7 in the mainMenu switch of
		// commandAction; inserting an entry shifts every case after it.
		final String[] list =
			{Labels.search, Labels.places, Labels.savedPlaces, Labels.clear,
				Labels.online + "...", Labels.maps + "...", Labels.help + "...",
				Labels.exit };

		mainMenu = new List(Labels.menu, Choice.IMPLICIT, list, null);
		mainMenu.addCommand(backCmd);
		mainMenu.addCommand(selectCmd);
		mainMenu.setCommandListener(this);

		// Entry 2 is the toggle whose label commandAction swaps between modeNormal and
		// modeAlternate each time it is selected.
		onlineMenu =
			new List(Labels.online, Choice.IMPLICIT,
				new String[] {Labels.newPlace, Labels.feedback, Labels.modeNormal}, null);
		onlineMenu.addCommand(backCmd);
		onlineMenu.addCommand(selectCmd);
		onlineMenu.setCommandListener(this);

		// Starts with only login and register; expandAccountMenu grows it to eight entries after
		// login and trimAccountMenu cuts it back, and the accountMenu switch in commandAction
		// relies on those positions.
		accountMenu =
			new List(Labels.account, Choice.IMPLICIT,
				new String[] {Labels.login, Labels.register}, null);
		accountMenu.addCommand(backCmd);
		accountMenu.addCommand(selectCmd);
		accountMenu.setCommandListener(this);

		// Order matches the cases in handleAccountOptionsCommand.
		accountOptionList =
			new List(Labels.accountOptions, Choice.IMPLICIT,
				new String[] {Labels.friends, Labels.sharedPlaces, Labels.editProfile}, null);
		accountOptionList.addCommand(backCmd);
		accountOptionList.addCommand(selectCmd);
		accountOptionList.setCommandListener(this);

		// Order matches the cases in handleSavedPlacesCommand.
		savedPlacesMenu =
			new List(Labels.savedPlaces, Choice.IMPLICIT,
				new String[] {Labels.newPlace, Labels.results}, null);
		savedPlacesMenu.addCommand(backCmd);
		savedPlacesMenu.addCommand(okCmd);
		savedPlacesMenu.setCommandListener(this);

		// These three lists start empty and are refilled each time they open, so a row index is
		// also the index into the array they were filled from.
		friendList = new List(Labels.friends, Choice.IMPLICIT);
		friendList.addCommand(backCmd);
		friendList.addCommand(deleteCmd);
		friendList.setCommandListener(this);

		savedPlaceList = new List(Labels.savedPlaces, Choice.IMPLICIT);
		savedPlaceList.addCommand(backCmd);
		savedPlaceList.addCommand(detailCmd);
		savedPlaceList.addCommand(deleteCmd);
		savedPlaceList.addCommand(chooseCmd);
		savedPlaceList.setCommandListener(this);

		sharedPlaceList = new List(Labels.sharedPlaces, Choice.IMPLICIT);
		sharedPlaceList.addCommand(backCmd);
		sharedPlaceList.addCommand(detailCmd);
		sharedPlaceList.addCommand(chooseCmd);
		sharedPlaceList.addCommand(deleteCmd);
		sharedPlaceList.setCommandListener(this);

		// Shows one page of at most five online search results; showSearchPage refills it, and the
		// detail and choose handlers add page * 5 to its selected index.
		searchPageChoice = new ChoiceGroup(Labels.results, Choice.EXCLUSIVE);

		registerGenderChoice =
			new ChoiceGroup(Labels.gender, Choice.EXCLUSIVE,
				new String[] {Labels.male, Labels.female}, null);

		profileGenderChoice =
			new ChoiceGroup(Labels.gender, Choice.EXCLUSIVE,
				new String[] {Labels.male, Labels.female}, null);

		genderChoice =
			new ChoiceGroup(Labels.gender, Choice.EXCLUSIVE,
				new String[] {Labels.male, Labels.female}, null);

		shareFriendChoice =
			new ChoiceGroup(Labels.shareWith, Choice.MULTIPLE);

		searchTypeChoice =
			new ChoiceGroup(Labels.placeType, Choice.EXCLUSIVE);
		searchTypeChoice.append(Labels.placeType1, null);
		searchTypeChoice.append(Labels.placeType2, null);
		searchTypeChoice.append(Labels.placeType3, null);
		searchTypeChoice.append(Labels.placeType4, null);
		searchTypeChoice.append(Labels.placeTypeOther, null);

		// Entry i stands for a rating of i + 1, which the ratingForm branch sends as text.
		ratingChoice =
			new ChoiceGroup(Labels.rate, Choice.EXCLUSIVE);
		ratingChoice.append("1", null);
		ratingChoice.append("2", null);
		ratingChoice.append("3", null);
		ratingChoice.append("4", null);
		ratingChoice.append("5", null);

		// Like searchTypeChoice, it sends its selected index as a string, so both lists give the
		// same number for the same type only while their five entries stay in the same order.
		postTypeChoice =
			new ChoiceGroup(Labels.placeType, Choice.EXCLUSIVE);
		postTypeChoice.append(Labels.placeType1, null);
		postTypeChoice.append(Labels.placeType2, null);
		postTypeChoice.append(Labels.placeType3, null);
		postTypeChoice.append(Labels.placeType4, null);
		postTypeChoice.append(Labels.placeTypeOther, null);

		// Every single-line field takes up to 120 characters of any kind; the password fields add
		// the PASSWORD flag so the input is masked.
		searchField = new TextField(Labels.name, null, 120, TextField.ANY);

		searchChoice =
			new ChoiceGroup(Labels.results, Choice.EXCLUSIVE);

		keywordField = new TextField(Labels.name, null, 120, TextField.ANY);

		nameField = new TextField(Labels.name, null, 120, TextField.ANY);
		addressField = new TextField(Labels.address, null, 120, TextField.ANY);
		loginNameField = new TextField(Labels.username, null, 120, TextField.ANY);
		loginPasswordField =
			new TextField(Labels.password, null, 120, TextField.ANY | TextField.PASSWORD);
		registerNameField = new TextField(Labels.username, null, 120, TextField.ANY);
		registerPasswordField =
			new TextField(Labels.password, null, 120, TextField.ANY | TextField.PASSWORD);

		registerConfirmField =
			new TextField(Labels.confirmPassword, null, 120, TextField.ANY | TextField.PASSWORD);
		genderField = new TextField(Labels.gender, null, 120, TextField.ANY);

		registerFullNameField = new TextField(Labels.fullName, null, 120, TextField.ANY);

		registerBirthYearField = new TextField(Labels.birthYear, null, 120, TextField.ANY);
		descriptionField = new TextField(Labels.description, null, 120, TextField.ANY);

		postNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		postAddressField = new TextField(Labels.address, null, 120, TextField.ANY);
		postDescriptionField = new TextField(Labels.description, null, 120, TextField.ANY);

		searchKeywordField = new TextField(Labels.keyword, null, 120, TextField.ANY);
		codeField = new TextField(Labels.code, null, 120, TextField.ANY);

		profileNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		profileFullNameField = new TextField(Labels.fullName, null, 120, TextField.ANY);
		profileBirthYearField = new TextField(Labels.birthYear, null, 120, TextField.ANY);
		new TextField(Labels.gender, null, 120, TextField.ANY);

		shareNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		shareAddressField = new TextField(Labels.address, null, 120, TextField.ANY);
		shareDescriptionField = new TextField(Labels.description, null, 120, TextField.ANY);
		infoSenderField = new TextField(Labels.sender, null, 120, TextField.ANY);

		detailNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		detailDescriptionField = new TextField(Labels.description, null, 120, TextField.ANY);
		detailAddressField = new TextField(Labels.address, null, 120, TextField.ANY);

		infoNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		infoDescriptionField = new TextField(Labels.description, null, 120, TextField.ANY);
		infoAddressField = new TextField(Labels.address, null, 120, TextField.ANY);

		requestRecipientField = new TextField(Labels.recipient, null, 120, TextField.ANY);
		requestBodyField = new TextField(Labels.content, null, 120, TextField.ANY);

		editPasswordField = new TextField(Labels.password, null, 120, TextField.ANY
			| TextField.PASSWORD);
		editNewPasswordField = new TextField(Labels.newPassword, null, 120, TextField.ANY
			| TextField.PASSWORD);
		editConfirmField = new TextField(Labels.confirmPassword, null, 120, TextField.ANY
			| TextField.PASSWORD);
		editFullNameField = new TextField(Labels.fullName, null, 120, TextField.ANY);
		editBirthField = new TextField(Labels.birthYear, null, 120, TextField.ANY);

		searchLocationField = new TextField(Labels.location, null, 120, TextField.ANY);
		commentField = new TextField(Labels.comment, null, 120, TextField.ANY);

		savedNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		savedDescriptionField = new TextField(Labels.description, null, 120, TextField.ANY);
		savedAddressField = new TextField(Labels.address, null, 120, TextField.ANY);

		ratingCommentField = new TextField(Labels.address, null, 120, TextField.ANY);

		detailUserField = new TextField(Labels.username, null, 120, TextField.ANY);
		detailRatingField = new TextField(Labels.rate, null, 120, TextField.ANY);

		resultChoice =
			new ChoiceGroup(Labels.results, Choice.EXCLUSIVE);

		helpText = new StringItem("", "");
		resultText = new StringItem("", "");
		eventText = new StringItem("", "");
		messageText = new StringItem("", "");
		informText = new StringItem("", "");
		confirmText = new StringItem("", "");
		confirmDetailText = new StringItem("", "");
		confirmHeader = new StringItem(Labels.incoming, "");
		// IoUtil gets the same StringItem that messageForm shows, so text written into
		// progressItem appears on the progress screen opened by showMessage; each rebuild points
		// it at the new item.
		IoUtil.progressItem = messageText;

		// With a FOREVER timeout the alert stays until the user dismisses it, and only then does
		// the display move on to the screen given to showAlertThen.
		alertBox = new Alert(null, null, null, AlertType.INFO);
		alertBox.setTimeout(Alert.FOREVER);

		// One form serves three cases, told apart by its title and by selectedPlace: a new local
		// place, an edit of the place named in selectedPlace, or an online post when its title is
		// Labels.postPlace.
		addPlaceForm = new Form(Labels.newPlace, new Item[] {nameField, descriptionField, addressField});
		addPlaceForm.addCommand(saveCmd);
		addPlaceForm.addCommand(backCmd);
		addPlaceForm.setCommandListener(this);

		// Shared by street search, category places and the user's online places; the title set by
		// the branch that opens it picks what choose, delete and change do, and changeCmd and
		// deleteCmd are added or removed to match.
		resultForm = new Form(Labels.search, new Item[] {keywordField, resultChoice});
		resultForm.addCommand(backCmd);
		resultForm.addCommand(chooseCmd);
		resultForm.setCommandListener(this);

		loginForm = new Form(Labels.login, new Item[] {loginNameField, loginPasswordField});
		loginForm.addCommand(loginCmd);
		loginForm.addCommand(backCmd);
		loginForm.setCommandListener(this);

		registerForm = new Form(Labels.register, new Item[] {registerNameField, registerPasswordField,
			registerConfirmField, registerFullNameField, registerGenderChoice, registerBirthYearField});
		registerForm.addCommand(registerCmd);
		registerForm.addCommand(backCmd);
		registerForm.setCommandListener(this);

		postPlaceForm = new Form(Labels.onlinePlace, new Item[] {postNameField, postAddressField,
			postDescriptionField, postTypeChoice});
		postPlaceForm.addCommand(saveCmd);
		postPlaceForm.addCommand(backCmd);
		postPlaceForm.setCommandListener(this);

		System.out.println("run here ");

		searchInputForm = new Form(Labels.onlineSearch, new Item[] {searchKeywordField, searchLocationField,
			searchTypeChoice});
		searchInputForm.addCommand(sendCmd);
		searchInputForm.addCommand(backCmd);
		searchInputForm.setCommandListener(this);

		codeForm = new Form(Labels.code, new Item[] {codeField});
		codeForm.addCommand(okCmd);
		codeForm.addCommand(backCmd);
		codeForm.setCommandListener(this);

		profileForm = new Form(Labels.profile, new Item[] {profileNameField, profileFullNameField,
			profileBirthYearField, profileGenderChoice});
		profileForm.addCommand(backCmd);
		profileForm.setCommandListener(this);

		shareForm = new Form(Labels.sharedPlaces, new Item[] {shareNameField, shareAddressField,
			shareDescriptionField, shareFriendChoice});
		shareForm.addCommand(okCmd);
		shareForm.addCommand(backCmd);
		shareForm.setCommandListener(this);

		// Next and previous page through the fetched results, and next asks the server for more
		// once a full last page is reached.
		searchResultForm = new Form(Labels.findPlaces, new Item[] {searchPageChoice});
		searchResultForm.addCommand(nextCmd);
		searchResultForm.addCommand(prevCmd);
		searchResultForm.addCommand(detailCmd);
		searchResultForm.addCommand(chooseCmd);
		searchResultForm.addCommand(backCmd);
		searchResultForm.setCommandListener(this);

		placeDetailForm = new Form(Labels.detail, new Item[] {detailNameField, detailDescriptionField,
			detailAddressField, detailUserField, detailRatingField});
		placeDetailForm.addCommand(saveCmd);
		placeDetailForm.addCommand(backCmd);
		placeDetailForm.setCommandListener(this);

		placeInfoForm = new Form(Labels.detail, new Item[] {infoNameField, infoDescriptionField,
			infoAddressField, infoSenderField});
		placeInfoForm.addCommand(backCmd);
		placeInfoForm.setCommandListener(this);

		requestForm = new Form(Labels.share, new Item[] {requestRecipientField, requestBodyField});
		requestForm.addCommand(backCmd);
		requestForm.addCommand(okCmd);
		requestForm.setCommandListener(this);

		// confirmText holds the name that shareCmd sends to startAddFriend; confirmHeader keeps
		// its fixed incoming label.
		confirmForm = new Form(Labels.share, new Item[] {confirmHeader, confirmText, confirmDetailText});
		confirmForm.addCommand(backCmd);
		confirmForm.addCommand(shareCmd);
		confirmForm.setCommandListener(this);

		profileEditForm = new Form(Labels.editProfile, new Item[] {editPasswordField, editNewPasswordField,
			editConfirmField, editFullNameField, genderChoice, editBirthField});
		profileEditForm.addCommand(backCmd);
		profileEditForm.addCommand(okCmd);
		profileEditForm.setCommandListener(this);

		commentForm = new Form(Labels.share, new Item[] {commentField});
		commentForm.addCommand(backCmd);
		commentForm.addCommand(okCmd);
		commentForm.setCommandListener(this);

		savedPlaceForm = new Form(Labels.savedPlaces, new Item[] {savedNameField, savedDescriptionField, savedAddressField});
		savedPlaceForm.addCommand(backCmd);
		savedPlaceForm.setCommandListener(this);

		ratingForm = new Form(Labels.rate, new Item[] {ratingCommentField, ratingChoice});
		ratingForm.addCommand(backCmd);
		ratingForm.addCommand(rateCmd);
		ratingForm.setCommandListener(this);

		mapChoiceList = new List(Labels.categoryList, Choice.IMPLICIT);
		mapChoiceList.addCommand(okCmd);
		mapChoiceList.addCommand(backCmd);
		mapChoiceList.setCommandListener(this);

		// Built from FlagTable.names in table order, so row i is category i when the filter is
		// loaded from and saved to FlagTable.enabled.
		categoryFilterList = new List(Labels.categories, Choice.MULTIPLE, FlagTable.names, null);
		categoryFilterList.addCommand(saveCmd);
		// No back command is added, so saving is the only way out.
		categoryFilterList.setCommandListener(this);

		categorySelectList = new List(Labels.category, Choice.EXCLUSIVE, FlagTable.names, null);
		categorySelectList.addCommand(sendCmd);
		categorySelectList.addCommand(backCmd);
		categorySelectList.setCommandListener(this);

		// Entry order matches cases 0 to 4 of the mapOptionList switch in commandAction.
		mapOptionList = new List(Labels.maps, Choice.IMPLICIT,
			new String[] {Labels.builtInMaps, Labels.localMaps, Labels.downloadMaps,
				Labels.categories, Labels.settings + "..."}, null);
		mapOptionList.addCommand(selectCmd);
		mapOptionList.addCommand(backCmd);
		mapOptionList.setCommandListener(this);

		// Rows 0 to 2 are toggled in place by the select handler; row 3 only shows free memory and
		// selecting it does nothing. With save as its sole command, leaving this list always goes
		// through the save branch.
		settingsList = new List(Labels.settings, Choice.IMPLICIT,
			new String[] {Labels.labelsOption, Labels.trailOption, Labels.languageOption,
				Labels.freeMemory}, null);
		settingsList.addCommand(saveCmd);
		settingsList.setCommandListener(this);

		// Filled later with built-in map names or record store names; localList records which,
		// because delete and detail act only on stored maps.
		mapFileList = new List(Labels.builtInMaps, Choice.IMPLICIT, new String[0], new Image[0]);
		mapFileList.addCommand(loadCmd);
		mapFileList.addCommand(deleteCmd);
		mapFileList.addCommand(detailCmd);
		mapFileList.addCommand(backCmd);
		mapFileList.setCommandListener(this);

		downloadList = new List(Labels.downloadMaps, Choice.IMPLICIT, new String[0], new Image[0]);
		downloadList.addCommand(downloadCmd);
		downloadList.addCommand(detailCmd);
		downloadList.addCommand(backCmd);
		downloadList.setCommandListener(this);

		new ChoiceGroup(Labels.placeType, Choice.EXCLUSIVE, new String[0], null);

		helpForm = new Form(null, new Item[] {helpText});
		helpForm.addCommand(backCmd);
		helpForm.addCommand(doneCmd);
		helpForm.setCommandListener(this);

		statusForm = new Form(Labels.status, new Item[] {resultText});
		statusForm.addCommand(doneCmd);
		statusForm.setCommandListener(this);

		eventForm = new Form(null, new Item[] {eventText});
		eventForm.addCommand(okCmd);
		eventForm.addCommand(cancelCmd);
		eventForm.setCommandListener(this);

		// Has no commands, so it stays up until code moves the display elsewhere, for example a
		// worker's alert or screen change.
		messageForm = new Form(Labels.progress, new Item[] {messageText});

		// Shown by showInfo and showLoginRequired; the login and register commands that
		// showLoginRequired adds are removed again when a command other than OK is used.
		informForm = new Form("", new Item[] {informText});
		informForm.addCommand(okCmd);
		informForm.setCommandListener(this);

		findForm = new Form(Labels.findPlaces, new Item[] {searchField});
		findForm.addCommand(backCmd);
		findForm.addCommand(sendCmd);
		findForm.setCommandListener(this);

		System.out.println("run here here");

		// Takes up to 500 characters; OK sends only when the trimmed text is not empty.
		feedbackBox = new TextBox(Labels.feedback, null, 500, TextField.ANY);
		feedbackBox.addCommand(cancelCmd);
		feedbackBox.addCommand(okCmd);
		feedbackBox.setCommandListener(this);
	}

	/**
	 * Fills listNames and listNamesLower with the non-empty names among the first itemsCount
	 * entries, with no gaps, and shows the first 10 of them. itemsCount must not be negative: a
	 * negative value gives a negative count and a NegativeArraySizeException. Example: {"A", "",
	 * "B"} with 3 gives listNames {"A", "B"}.
	 */
	private void setSearchItems(String[] placesList, int itemsCount) {
		int next = 0;

		// Clamps the count to the array, so a caller may ask for more than it holds: 5 on a
		// 3-entry array reads 3 entries.
		if (itemsCount > placesList.length) itemsCount = placesList.length;

		int count = itemsCount;

		// A first pass counts the non-empty names so both arrays can be sized exactly before the
		// second pass fills them.
		for (int i = 0; i < itemsCount; i++)
			if (placesList[i].length() == 0)
				count--;

		listNames = new String[count];
		listNamesLower = new String[count];
		// Clearing here drops any earlier filter view; filterResults later rebuilds the choice
		// from these two arrays.
		resultChoice.deleteAll();
		for (int i = 0; i < itemsCount; i++) {
			if (placesList[i].length() > 0) {
				listNames[next] = placesList[i];
				// The copy that filterResults searches; listNames keeps the text as displayed, at
				// the same index.
				listNamesLower[next] = IoUtil.normalize(placesList[i]).toLowerCase();
				if (resultChoice.size() < 10)
					resultChoice.append(listNames[next], null);
				next++;
			}
		}
	}

	/*
	 * Narrows the result choice to names containing the typed text; names
	 * starting with it are placed first. At most 10 entries are shown.
	 */
	private void filterResults() {
		// start counts prefix matches; each is inserted at position start, so they stay in list
		// order and ahead of the other matches.
		int start = 0;
		final String text = keywordField.getString();

		// On the first call lastKeyword is null, so it takes the current text and the equality
		// test below returns without filtering; setSearchItems has already shown the first
		// entries.
		if (lastKeyword == null) lastKeyword = text;

		// The loop polls twice a second, so filtering only when the text changed keeps repeated
		// calls from clearing and refilling the choice.
		if (text.compareTo(lastKeyword) == 0)
			return;

		lastKeyword = text;
		// Matching is case-insensitive against listNamesLower. Example: names {"Cab", "Abc"} with
		// text "ab": "cab" matches at 1 and is appended, then "abc" matches at 0 and is inserted
		// at 0, giving Abc, Cab.
		final String keyword = text.toLowerCase();
		resultChoice.deleteAll();
		System.out.println("tracking");

		for (int i = 0; i < listNamesLower.length; i++) {
			int index;
			if ((index = listNamesLower[i].indexOf(keyword)) != -1) {
				if (index == 0) {
					// Inserting a prefix match can push the choice to 11 entries; the last one is
					// then deleted, which drops a non-prefix match first when any are shown.
					resultChoice.insert(start, listNames[i], null);
					if (resultChoice.size() > 10)
						resultChoice.delete(resultChoice.size() - 1);
					start++;
				}
				else if (resultChoice.size() < 10)
					resultChoice.append(listNames[i], null);

				// The scan stops once the choice is full and the current match is not a prefix, or
				// once 10 prefix matches sit on top.
				if (resultChoice.size() >= 10 && !listNamesLower[i].startsWith(keyword) || start >= 10)
					return;
			}
		}
	}

	/**
	 * The state byte set just before startWorker picks the job: 4 to 12 each run one network or
	 * storage task, and any other value, as set for name, category and help lists, runs the filter
	 * loop.
	 */
	public final void run() {
		switch (state) {
			case 4:
				download();
				break;
			case 5:
				loadDownloadList();
				break;
			case 6:
				addEvent();
				break;
			case 7:
				loadEvents();
				break;
			case 8:
				uploadPlace();
				break;
			case 9:
				showMyPlaces();
				break;
			case 10:
				runSearch();
				break;
			case 11:
				sendFeedback();
				break;
			case 12:
				deleteOnlinePlace();
				break;
			default:
				// Polls keywordField every 500 ms, as no item listener reports typing; setting
				// running to false ends the loop after at most one more sleep.
				while (running) {
					filterResults();
					try {
						Thread.sleep(500);
					} catch (final Exception e) {
					}
					System.out.println(" running ......");
				}
				break;
		}
		state = 0;
	}

	/**
	 * Fetches two files for mapName: the .txt file is stored as name + ".map.pl" and the map as
	 * name + ".map". For "city" that gives city.map and city.map.pl, which the load branch finds
	 * again through mapName and pathFile. Either failure shows the failure alert; a path file
	 * saved before the map fails stays stored.
	 */
	private void download() {
		byte[] tmp;
		// Read once, so both files and the alert use the same name even if mapName is set again
		// while the thread runs.
		final String name = mapName;
		System.out.println(serverUrl + name);

		try {
			tmp = IoUtil.download(serverUrl + name + ".txt");
			IoUtil.save(tmp, name + ".map.pl");
			tmp = IoUtil.download(serverUrl + name + ".map");
			IoUtil.save(tmp, name + ".map");
			System.out.println("download successfull!!!");
			showAlertThen(Labels.download + " " + name + " " + Labels.success, downloadList);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.download + " " + name + " " + Labels.failed, downloadList);
		}
	}

	/**
	 * Sends the user's position on the current map with userTag as one '|'-separated value;
	 * success shows nothing, only a failure brings an alert.
	 */
	private void addEvent() {
		final String value =
			"1||" + canvas.mapView.streets.userX + "|" + canvas.mapView.streets.userY + "|"
				+ canvas.mapView.mapName + "|" + userTag;
		final String url = "?act=addevent&value=" + value;
		System.out.println(url);
		try {
			IoUtil.download(serverUrl + url);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlert(Labels.connectionError);
		}
	}

	/**
	 * Asks the server for the current map's events and hands the reply text to parseEvents;
	 * success and failure both return to the canvas after the alert.
	 */
	private void loadEvents() {
		final String url = "?act=getevent&value=" + canvas.mapView.mapName;
		System.out.println(url);
		try {
			canvas.mapView.places.parseEvents(new String(IoUtil.download(serverUrl + url)));
			showAlertThen(Labels.events + " " + Labels.success, canvas);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, canvas);
		}
	}

	/**
	 * The place's position is the cursor moved by the view's scroll offset, passed through
	 * MapView.unscaleX and unscaleY.
	 */
	private void uploadPlace() {
		final int x = MapView.unscaleX(canvas.mapView.offsetX + canvas.cursor.cursorX);
		final int y = MapView.unscaleY(canvas.mapView.offsetY + canvas.cursor.cursorY);
		// Name and address go through escapeField because they are user text inside a
		// '|'-separated query value; the remaining fields are numbers, the map name and userTag.
		final String value =
			escapeField(nameField.getString().trim()) + "|" + escapeField(addressField.getString().trim())
				+ "|" + x + "|" + y + "|" + canvas.mapView.mapName + "|" + userTag;
		final String url = "?act=addplace&value=" + value;
		System.out.println(url);
		try {
			IoUtil.download(serverUrl + url);
			showAlertThen(Labels.addPlace + " " + Labels.success, canvas);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, canvas);
		}
	}

	/**
	 * Parses the user's online places for this map; with at least one, they fill resultForm
	 * through setSearchItems and a new worker is started, otherwise an empty alert returns to the
	 * canvas.
	 */
	private void showMyPlaces() {
		final String url = "?act=myplaces&value=" + canvas.mapView.mapName + "|" + userTag;
		System.out.println(url);
		try {
			canvas.mapView.places.parseMyPlaces(new String(IoUtil.download(serverUrl + url)));
			if (canvas.mapView.places.myPlaceCount > 0) {
				setSearchItems(canvas.mapView.places.myPlaceNames, canvas.mapView.places.myPlaceCount);
				display.setCurrent(resultForm);
				running = true;
				startWorker();
				return;
			}
			showAlertThen(Labels.empty, canvas);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, canvas);
		}
	}

	/**
	 * Sends the trimmed, escaped feedback text with userTag; the progress screen opened before the
	 * worker started stays until the alert moves to the canvas.
	 */
	private void sendFeedback() {
		final String value = escapeField(feedbackBox.getString().trim()) + "|" + userTag;
		final String url = "?act=feedback&value=" + value;
		System.out.println(url);
		try {
			IoUtil.download(serverUrl + url);
			showAlertThen(Labels.success, canvas);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, canvas);
		}
	}

	/**
	 * Runs on a worker after delete on resultForm. The name comes from the selected choice entry,
	 * and that entry is removed only when removeOnline reports success.
	 */
	private void deleteOnlinePlace() {
		final int index = resultChoice.getSelectedIndex();
		final String name = resultChoice.getString(index);
		if (canvas.mapView.places.removeOnline(name, userTag, serverUrl)) {
			resultChoice.delete(index);
			return;
		}
		showAlert(Labels.connectionError);
	}

	/**
	 * After dismissal the display returns to the screen shown when the alert goes up. It must not
	 * be called while alertBox is itself shown, because MIDP rejects an Alert as the next screen.
	 */
	public final void showAlert(final String text) {
		showAlertThen(text, null);
	}

	/**
	 * scr must not be an Alert; null returns to the screen shown when the alert goes up. It goes
	 * up through the display's queue, after a screen change that the host has queued before the
	 * command, which would otherwise replace it.
	 */
	public final void showAlertThen(final String text, final Displayable scr) {
		display.callSerially(new Runnable() {
			public void run() {
				alertBox.setString(text);
				display.setCurrent(alertBox, scr == null ? display.getCurrent() : scr);
			}
		});
	}

	/**
	 * Remembers the screen it covers in returnScreen, so returnToGame can go back there once the
	 * task finishes.
	 */
	public final void showMessage(final String text) {
		returnScreen = display.getCurrent();
		messageText.setText(text);
		display.setCurrent(messageForm);
	}

	/**
	 * Type 0 makes returnToGame go to the canvas; any other type returns to the screen shown
	 * before informForm.
	 */
	public final void showInfo(final String text, final int type) {
		if (type == 0)
			returnScreen = canvas;
		else
			returnScreen = display.getCurrent();
		informText.setText(text);
		display.setCurrent(informForm);
	}

	/**
	 * Shows returnScreen as left by showMessage, showInfo or showLoginRequired, and sets the
	 * canvas back to full-screen mode with a soft-key bar repaint, as the handlers here do
	 * whenever they return to the map.
	 */
	public final void returnToGame() {
		display.setCurrent(returnScreen);
		canvas.setFullScreenMode(true);
		canvas.softKeyBar.needsRepaint = true;
		if (returnScreen == registerForm)
			System.out.println("set returnScreen is register form");
		else if (returnScreen == informForm)
			System.out.println("set returnScreen is inform form");
		try {
			Thread.sleep(20);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void showSearchPage() {
		System.out.println("current search page : " + canvas.mapView.places.page);

		// Shown again while it is current, the form loses its focus on this host. The test waits
		// for screen changes queued before it, such as the return from the host's command menu.
		display.callSerially(new Runnable() {
			public void run() {
				if (display.getCurrent() != searchResultForm)
					display.setCurrent(searchResultForm);
			}
		});
		searchPageChoice.deleteAll();

		System.out.println("show search place  ");

		// Page p shows results p * 5 up to p * 5 + 4, cut at resultCount: page 2 with 12 results
		// shows indexes 10 and 11.
		final int start = canvas.mapView.places.page * 5;

		System.out.println("start place : " + start);

		for (int i = start; i < start + 5 && i < canvas.mapView.places.resultCount; i++)
			searchPageChoice.append(canvas.mapView.places.resultNames[i], null);
	}

	/**
	 * Changes only the label of entry 0; unlike expandAccountMenu it adds no entries.
	 */
	public final void resetAccountTitle() {
		accountMenu.set(0, Labels.logout, null);
	}

	/**
	 * mapChoiceList serves two lists and state tells them apart: 2 for categories, as filled by
	 * the mainMenu categories case, and 3 for help titles.
	 */
	private void handleMapListCommand(final Command cmd) {
		if (cmd == backCmd) {
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
			return;
		}
		if (cmd == okCmd || cmd == List.SELECT_COMMAND) {
			if (state == 2) {
				byte category = -1;
				// The category number is the FlagTable index whose name is the selected label;
				// when none matches, the command does nothing.
				final String name = mapChoiceList.getString(mapChoiceList.getSelectedIndex());
				for (int i = 0; i < FlagTable.count; i++) {
					if (FlagTable.names[i] == name)
						category = (byte) i;
				}
				if (category == -1) return;

				// Resets the places first; a category not enabled in the filter is loaded on
				// demand so it can still be listed.
				canvas.mapView.places.reset();

				if (!FlagTable.enabled[category])
					canvas.mapView.places.loadCategory(category);

				final String[] results;
				if ((results = canvas.mapView.places.getCategoryNames(category)) == null) {
					showAlert(Labels.empty);
					return;
				}

				// Only category 0 adds change and delete to resultForm; the other categories
				// remove them.
				if (category == 0) {
					setSearchItems(results, results.length);
					resultForm.setTitle(Labels.places);
					resultForm.addCommand(changeCmd);
					resultForm.addCommand(deleteCmd);
					keywordField.setString("");
					display.setCurrent(resultForm);
					running = true;
					startWorker();
					return;
				}
				// With more than one name the list opens; otherwise the map goes straight to the
				// first name.
				if (results.length > 1) {
					setSearchItems(results, results.length);
					resultForm.setTitle(Labels.places);
					resultForm.removeCommand(changeCmd);
					resultForm.removeCommand(deleteCmd);
					keywordField.setString("");
					display.setCurrent(resultForm);
					running = true;
					startWorker();
					return;
				}
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
				canvas.mapView.places.locate(results[0]);
				System.out.println("truc tiep: " + results[0]);
				return;
			}
			if (state == 3) {
				// helpTitles and helpTexts share an index, and the help case filled this list from
				// helpTitles in that order, so the selected index picks the matching text.
				helpText.setText(canvas.helpTexts[mapChoiceList.getSelectedIndex()]);
				helpForm.setTitle(canvas.helpTitles[mapChoiceList.getSelectedIndex()]);
				display.setCurrent(helpForm);
			}
		}
	}

	/**
	 * Sends one share request per checked friend, then returns to the map; back leaves without
	 * sending.
	 */
	private void handleShareCommand(final Command cmd) {
		if (cmd == backCmd) {
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			return;
		}
		if (cmd == okCmd) {
			final String placeName = shareNameField.getString();
			final String address = shareAddressField.getString();
			final String description = shareDescriptionField.getString();
			// Choice index i is friendNames[i] only because showShareForm filled the choice in
			// that order. The friend list must not change while shareForm is shown.
			for (int i = 0; i < shareFriendChoice.size(); i++) {
				if (shareFriendChoice.isSelected(i)) {
					canvas.network.startSharePlace(placeName, address, description,
						canvas.network.friendNames[i]);
					System.out.println("shared to : " + canvas.network.friendNames[i]);
				}
			}
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
		}
	}

	/**
	 * Entry 0 opens an empty add-place form; entry 1 lists the saved places, or shows an empty
	 * alert over the canvas when there are none.
	 */
	private void handleSavedPlacesCommand(final Command cmd) {
		if (cmd == backCmd) {
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
			return;
		}
		if (cmd == okCmd) {
			switch (savedPlacesMenu.getSelectedIndex()) {
				case 0:
					nameField.setString("");
					addressField.setString("");
					descriptionField.setString("");
					display.setCurrent(addPlaceForm);
					return;
				case 1:
					if (canvas.mapView.places.savedPlaceCount > 0) {
						// listMode 1 lets chooseCmd on savedPlaceList move the map to the entry.
						listMode = 1;
						savedPlaceList.deleteAll();
						for (int i = 0; i < canvas.mapView.places.savedPlaceCount; i++)
							savedPlaceList.append(canvas.mapView.places.savedPlaceNames[i], null);
						display.setCurrent(savedPlaceList);
						return;
					}
					showAlertThen(Labels.empty, canvas);
					break;
			}
		}
	}

	/**
	 * Back returns to the account menu instead of the map.
	 */
	private void handleAccountOptionsCommand(final Command cmd) {
		if (cmd == backCmd) {
			display.setCurrent(accountMenu);
			return;
		}
		if (cmd == selectCmd) {
			switch (accountOptionList.getSelectedIndex()) {
				case 0: // friends
					// The lists are rebuilt from the current counts on each open, so row i is
					// array index i for the friend and shared-place handlers.
					if (canvas.network.friendCount > 0) {
						friendList.deleteAll();
						for (int i = 0; i < canvas.network.friendCount; i++)
							friendList.append(canvas.network.friendNames[i], null);
						display.setCurrent(friendList);
						return;
					}
					showAlertThen(Labels.empty, canvas);
					return;
				case 1: // shared places
					if (canvas.mapView.places.sharedCount > 0) {
						sharedPlaceList.deleteAll();
						for (int i = 0; i < canvas.mapView.places.sharedCount; i++)
							sharedPlaceList.append(canvas.mapView.places.sharedNames[i] + " : "
								+ canvas.mapView.places.sharedSenders[i], null);
						display.setCurrent(sharedPlaceList);
						return;
					}
					showAlertThen(Labels.empty, canvas);
					return;
				case 2: // edit profile
					editPasswordField.setString("");
					editNewPasswordField.setString("");
					editConfirmField.setString("");
					editFullNameField.setString(canvas.network.profile.fullName);
					System.out.println("Full name : " + canvas.network.profile.fullName);
					editBirthField.setString(Integer.toString(canvas.network.profile.birthYear));
					// For an EXCLUSIVE choice MIDP ignores setSelectedIndex with false, so the
					// call with true decides the selection; gender 0 selects the first entry and
					// any other value the second.
					if (canvas.network.profile.gender == 0) {
						genderChoice.setSelectedIndex(0, true);
						genderChoice.setSelectedIndex(1, false);
					}
					else {
						genderChoice.setSelectedIndex(0, false);
						genderChoice.setSelectedIndex(1, true);
					}
					display.setCurrent(profileEditForm);
					break;
			}
		}
	}

	/**
	 * Compares scr with each screen field in turn and handles the command in the first match, then
	 * leaves. Commands are matched by identity, so only the objects from the latest createScreens
	 * match.
	 */
	public final void commandAction(final Command cmd, final Displayable scr) {
		System.out.println("search place detail called");

		if (scr == mainMenu) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == selectCmd || cmd == List.SELECT_COMMAND) {
				switch (mainMenu.getSelectedIndex()) {
					case 0: // search names
						if (!canvas.mapView.loaded) {
							showAlertThen(Labels.empty, canvas);
							return;
						}
						// State 1 marks a street-name search; like 2 and 3 it sends the worker
						// started below into the filter loop.
						state = 1;
						setSearchItems(canvas.mapView.streets.names, canvas.mapView.streets.nameCount - 1);
						resultForm.setTitle(Labels.search);
						resultForm.removeCommand(changeCmd);
						resultForm.removeCommand(deleteCmd);
						keywordField.setString("");
						display.setCurrent(resultForm);
						running = true;
						startWorker();
						return;
					case 1: // categories
						if (!canvas.mapView.loaded) {
							showAlertThen(Labels.empty, canvas);
							return;
						}
						// Only categories with at least one item are listed; handleMapListCommand
						// maps the chosen label back to its index.
						state = 2;
						mapChoiceList.deleteAll();
						for (int i = 0; i < FlagTable.count; i++) {
							if (FlagTable.itemCount((byte) i) > 0)
								mapChoiceList.append(FlagTable.names[i], null);
						}
						mapChoiceList.setTitle(Labels.categoryList);
						display.setCurrent(mapChoiceList);
						return;
					case 2: // saved places
						display.setCurrent(savedPlacesMenu);
						return;
					case 3: // clear
						if (!canvas.mapView.loaded) {
							showAlertThen(Labels.empty, canvas);
							return;
						}
						canvas.mapView.resetRoute();
						display.setCurrent(canvas);
						canvas.setFullScreenMode(true);
						return;
					case 4: // online
						if (!canvas.mapView.loaded) {
							showAlertThen(Labels.empty, canvas);
							return;
						}
						display.setCurrent(onlineMenu);
						return;
					case 5: // maps
						display.setCurrent(mapOptionList);
						return;
					case 6: // help
						state = 3;
						mapChoiceList.deleteAll();
						for (int i = 0; i < canvas.helpCount; i++)
							mapChoiceList.append(canvas.helpTitles[i], null);
						mapChoiceList.setTitle(Labels.help);
						display.setCurrent(mapChoiceList);
						return;
					case 7: // exit
						// Clears the display before destroyApp and notifyDestroyed end the MIDlet.
						display.setCurrent(null);
						midlet.destroyApp(false);
						midlet.notifyDestroyed();
						break;
				}
			}
			return;
		}

		if (scr == onlineMenu) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			else if (cmd == selectCmd || cmd == List.SELECT_COMMAND) {
				switch (onlineMenu.getSelectedIndex()) {
					case 0: // add
						addPlaceForm.setTitle(Labels.newPlace);
						nameField.setString("");
						addressField.setString("");
						display.setCurrent(addPlaceForm);
						return;
					case 1: // feedback
						display.setCurrent(feedbackBox);
						return;
					case 2:
						// Each select flips alternateMode and sets the entry's label to match,
						// then returns to the map.
						alternateMode = !alternateMode;
						if (alternateMode)
							onlineMenu.set(2, Labels.modeAlternate, null);
						else
							onlineMenu.set(2, Labels.modeNormal, null);
						display.setCurrent(canvas);
						break;
				}
			}
			return;
		}

		if (scr == accountMenu) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == selectCmd || cmd == List.SELECT_COMMAND) {
				switch (accountMenu.getSelectedIndex()) {
					case 0: // login / logout
						// Entry 0 reads logout while connected; the menu is trimmed before
						// startLogout so it shows only login and register again.
						if (canvas.network.isConnected()) {
							trimAccountMenu();
							canvas.network.startLogout();
							return;
						}
						// The login and register forms are cleared each time they open, so earlier
						// input never shows again.
						loginNameField.setString("");
						loginPasswordField.setString("");
						display.setCurrent(loginForm);
						return;
					case 1: // register
						registerNameField.setString("");
						registerPasswordField.setString("");
						registerConfirmField.setString("");
						registerFullNameField.setString("");
						genderField.setString("");
						registerBirthYearField.setString("");
						display.setCurrent(registerForm);
						return;
					case 2:
						postNameField.setString("");
						postDescriptionField.setString("");
						postAddressField.setString("");
						display.setCurrent(postPlaceForm);
						return;
					case 3: // online search
						searchKeywordField.setString("");
						display.setCurrent(searchInputForm);
						return;
					case 4:
						requestRecipientField.setString("");
						requestBodyField.setString("");
						display.setCurrent(requestForm);
						return;
					case 5: // account options
						display.setCurrent(accountOptionList);
						return;
					case 6:
						return;
					case 7:
						canvas.network.startLoadEvents();
						break;
				}
			}
			return;
		}

		if (scr == resultForm) {
			if (cmd == backCmd) {
				running = false;
				// For category places, back clears the loaded category and goes back to the
				// category list instead of the map.
				if (resultForm.getTitle() == Labels.places) {
					canvas.mapView.places.clearCategory();
					// The filter loop clears state as it ends, so it ends before the list's state is set.
					try {
						worker.join();
					} catch (final InterruptedException e) {
					}
					state = 2;
					display.setCurrent(mapChoiceList);
					return;
				}
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == chooseCmd) {
				// A negative index means nothing is selected, for example when the filter left the
				// choice empty; then nothing happens and the filter keeps running.
				final int index = resultChoice.getSelectedIndex();
				if (index >= 0) {
					if (resultForm.getTitle() == Labels.search)
						canvas.mapView.streets.findByName(resultChoice.getString(index));
					else if (resultForm.getTitle() == Labels.places) {
						canvas.mapView.places.selectedName = resultChoice.getString(index);
						canvas.mapView.places.locate(canvas.mapView.places.selectedName);
					}
					else if (resultForm.getTitle() == Labels.onlinePlace)
						canvas.mapView.places.showOnlinePlace(resultChoice.getString(index));
					// Clearing running ends the filter loop after its current sleep.
					running = false;
					display.setCurrent(canvas);
					canvas.setFullScreenMode(true);
					canvas.softKeyBar.needsRepaint = true;
				}
			}
			else if (cmd == deleteCmd) {
				final int index = resultChoice.getSelectedIndex();
				if (index >= 0) {
					if (resultForm.getTitle() == Labels.places) {
						canvas.mapView.places.deletePlace(resultChoice.getString(index));
						resultChoice.delete(index);
						return;
					}
					// The online delete runs on a worker as state 12, since removeOnline is given
					// serverUrl and talks to the server.
					if (resultForm.getTitle() == Labels.onlinePlace) {
						state = 12;
						startWorker();
					}
				}
			}
			else if (cmd == changeCmd) {
				final int index = resultChoice.getSelectedIndex();
				if (index >= 0) {
					if (resultForm.getTitle() == Labels.places) {
						// A non-null selectedPlace makes the next save on addPlaceForm update this
						// entry instead of adding a new place.
						selectedPlace = resultChoice.getString(index);
						nameField.setString(selectedPlace);
						addressField.setString(canvas.mapView.places.getAddress(selectedPlace));
						descriptionField.setString(canvas.mapView.places.getDescription(selectedPlace));
						running = false;
						display.setCurrent(addPlaceForm);
						return;
					}
					if (resultForm.getTitle() == Labels.onlinePlace)
						showAlert(Labels.notSupported);
				}
			}
			return;
		}

		if (scr == findForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == sendCmd)
				canvas.network.startSearchNearby(searchKeywordField.getString(),
					searchLocationField.getString(), 0, "0");
			return;
		}

		if (scr == addPlaceForm) {
			if (cmd == backCmd) {
				selectedPlace = null;
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			else if (cmd == saveCmd && nameField.size() > 0) {
				final String name = nameField.getString().trim();
				final String address = addressField.getString().trim();
				final String stype = descriptionField.getString().trim();
				// A form titled postPlace sends the field texts and the post type index to the
				// network worker and leaves the form on screen.
				if (addPlaceForm.getTitle() == Labels.postPlace) {
					canvas.network.startPostPlace(nameField.getString(), descriptionField.getString(),
						addressField.getString(), Integer.toString(postTypeChoice.getSelectedIndex()));
					return;
				}
				// A null selectedPlace adds a new local place with id 0, which keeps rate off for
				// it in savedPlaceList; otherwise the named entry is updated and selectedPlace
				// cleared so the next save adds again.
				if (selectedPlace == null) {
					canvas.mapView.places.addPlace(name, address, stype, 0L);
					display.setCurrent(canvas);
					canvas.setFullScreenMode(true);
					canvas.softKeyBar.needsRepaint = true;
					return;
				}
				canvas.mapView.places.updatePlace(selectedPlace, name, address, stype);
				selectedPlace = null;
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			return;
		}

		if (scr == mapOptionList) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == List.SELECT_COMMAND || cmd == selectCmd) {
				switch (mapOptionList.getSelectedIndex()) {
					case 0: // built-in maps
						mapFileList.deleteAll();
						for (int i = 0; i < mapFiles.length; i++)
							mapFileList.append(mapFiles[i], null);
						display.setCurrent(mapFileList);
						localList = false;
						return;
					case 1: { // maps stored on the device
						mapFileList.deleteAll();
						final String[] stores;
						// listRecordStores returns null when the MIDlet owns no record stores,
						// hence the check; only names ending in .map are listed.
						if ((stores = RecordStore.listRecordStores()) != null) {
							for (int i = 0; i < stores.length; i++) {
								if (stores[i].endsWith(".map"))
									mapFileList.append(stores[i], null);
							}
						}
						localList = true;
						display.setCurrent(mapFileList);
						return;
					}
					case 2: // download list
						state = 5;
						showMessage(Labels.loading);
						startWorker();
						return;
					case 3: // categories
						// Loads the current enabled flags into the checkboxes; the
						// categoryFilterList save branch writes them back.
						categoryFilterList.setSelectedFlags(FlagTable.enabled);
						display.setCurrent(categoryFilterList);
						return;
					case 4: // settings
						settingsList.set(0, Labels.labelsOption + ": "
							+ (canvas.labelsVisible ? Labels.on : Labels.off), null);
						settingsList.set(1, Labels.trailOption + ": "
							+ (canvas.mapView.trailVisible ? Labels.on : Labels.off), null);
						settingsList.set(2, Labels.languageOption + ": "
							+ Labels.languageNames[Labels.languageIndex], null);
						// Asks for a collection first so the figure includes memory only waiting
						// to be reclaimed; dividing by 1024 turns bytes into K, so 524288 shows as
						// 512K.
						System.gc();
						settingsList.set(3, Labels.freeMemory + ": "
							+ Runtime.getRuntime().freeMemory() / 1024L + "K", null);
						display.setCurrent(settingsList);
						break;
				}
			}
			return;
		}

		if (scr == settingsList) {
			if (cmd == saveCmd) {
				// A language change rebuilds every screen with the reloaded labels and reloaded
				// flag table, reloads help and flags the map for reload.
				if (localeChanged) {
					Labels.reload();
					FlagTable.reload();
					createScreens();
					// The cursor and snap menus copy their labels when they are built.
					canvas.mapView.cursorMenu = new ActionMenu(canvas.mapView);
					canvas.mapView.snapMenu = new ActionState(canvas.mapView);
					canvas.loadHelp();
					canvas.reloadMap = true;
				}
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
				// The config is saved only when an option or the language changed; both flags are
				// cleared so the next visit starts from no change.
				if (localeChanged || optionChanged) {
					optionChanged = false;
					localeChanged = false;
					canvas.saveConfig();
					canvas.mapView.needsRedraw = true;
				}
			}
			else if (cmd == List.SELECT_COMMAND) {
				switch (settingsList.getSelectedIndex()) {
					case 0:
						canvas.labelsVisible = !canvas.labelsVisible;
						settingsList.set(0, Labels.labelsOption + ": "
							+ (canvas.labelsVisible ? Labels.on : Labels.off), null);
						optionChanged = true;
						return;
					case 1:
						canvas.mapView.trailVisible = !canvas.mapView.trailVisible;
						settingsList.set(1, Labels.trailOption + ": "
							+ (canvas.mapView.trailVisible ? Labels.on : Labels.off), null);
						optionChanged = true;
						return;
					case 2:
						// languageIndex wraps around: with three language codes it goes 0, 1, 2,
						// 0. The new labels apply only when save runs, through localeChanged.
						if (++Labels.languageIndex == Labels.languageCodes.length)
							Labels.languageIndex = 0;
						settingsList.set(2, Labels.languageOption + ": "
							+ Labels.languageNames[Labels.languageIndex], null);
						localeChanged = true;
						break;
				}
			}
			return;
		}

		if (scr == mapChoiceList) {
			handleMapListCommand(cmd);
			return;
		}

		if (scr == downloadList) {
			final int index;
			// Every command, back included, acts only when an entry is selected. On an empty list
			// none of them does anything.
			if ((index = downloadList.getSelectedIndex()) >= 0) {
				if (cmd == backCmd) {
					display.setCurrent(mapOptionList);
					return;
				}
				if (cmd == downloadCmd) {
					showMessage(Labels.loading);
					state = 4;
					mapName = downloadList.getString(index);
					startWorker();
					return;
				}
				// mapVersions and mapSizes were filled in the same loop as downloadList, so one
				// row index reads both. A version of 205 shows as 2.5 and 250 as 2.50, since the
				// remainder is printed without padding.
				if (cmd == detailCmd)
					showAlert(Labels.fileName + ": " + downloadList.getString(index)
						+ "\n" + Labels.version + ": " + mapVersions[index] / 100 + "."
						+ mapVersions[index] % 100 + "\n" + Labels.size + ": "
						+ mapSizes[index] + "K");
			}
			return;
		}

		if (scr == mapFileList) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			else if (cmd != loadCmd && cmd != List.SELECT_COMMAND) {
				if (cmd == deleteCmd && mapFileList.getSelectedIndex() != -1) {
					// Only record-store maps, listed with localList true, can be deleted or
					// inspected; built-in files get a refusal alert.
					if (localList) {
						final String name = mapFileList.getString(mapFileList.getSelectedIndex());
						IoUtil.delete(name);
						mapFileList.delete(mapFileList.getSelectedIndex());
						showAlert(Labels.deleted + " " + name);
						return;
					}
					showAlert("Not allowed");
					return;
				}
				if (cmd == detailCmd && mapFileList.getSelectedIndex() != -1) {
					if (localList) {
						final String name = mapFileList.getString(mapFileList.getSelectedIndex());
						showAlert(Labels.size + ": " + IoUtil.size(name) / 1024 + "K\n"
							+ Labels.freeMemory + ": " + IoUtil.freeSpace() / 1024 + "K");
						return;
					}
					showAlert("Not allowed");
				}
			}
			else {
				// Load and the list's implicit select both switch maps; the display goes to the
				// canvas first, whatever is chosen.
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				final String name;
				// When the switch goes ahead, the name becomes mapName and name + ".pl" its path
				// file, matching the files download stores. The view goes back to offset 0 and
				// zoom 1, a connected session is logged out, the cursor moves to screen centre,
				// and reloadMap tells the canvas to load the map.
				if (mapFileList.getSelectedIndex() != -1
					&& (name = mapFileList.getString(mapFileList.getSelectedIndex())) != canvas.mapView.mapName) {
					// switch to the chosen map
					canvas.mapView.mapName = name;
					canvas.mapView.pathFile = name + ".pl";
					canvas.mapView.offsetX = 0;
					canvas.mapView.offsetY = 0;
					MapView.zoom = 1;
					if (canvas.network.isConnected()) {
						canvas.network.startLogout();
					}
					canvas.moveCursor(canvas.screenWidth / 2, canvas.screenHeight / 2);
					canvas.reloadMap = true;
					canvas.localMap = localList;
				}
			}
			return;
		}

		if (scr == helpForm) {
			if (cmd == backCmd)
				display.setCurrent(mapChoiceList);
			else if (cmd == doneCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			return;
		}

		if (scr == statusForm) {
			if (cmd == doneCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			return;
		}

		if (scr == eventForm) {
			// OK starts addEvent on a worker; OK and cancel both return to the map at once,
			// without waiting for it.
			if (cmd == okCmd) {
				state = 6;
				startWorker();
			}
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
			return;
		}

		if (scr == categoryFilterList) {
			if (cmd == saveCmd) {
				// Writes the selection back into FlagTable.enabled; the places are then reset so they
				// reflect the new set.
				categoryFilterList.getSelectedFlags(FlagTable.enabled);
				canvas.mapView.places.reset();
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.mapView.needsRedraw = true;
			}
			return;
		}

		if (scr == feedbackBox) {
			if (cmd == cancelCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			else if (cmd == okCmd && feedbackBox.getString().trim().length() > 0) {
				// State 11 runs sendFeedback on a worker while the progress screen is shown.
				state = 11;
				showMessage(Labels.loading);
				startWorker();
			}
			return;
		}

		if (scr == loginForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == loginCmd)
				canvas.network.startLogin(loginNameField.getString(), loginPasswordField.getString(),
					canvas.mapView.mapName);
			return;
		}

		if (scr == registerForm) {
			canvas.setFullScreenMode(true);
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == registerCmd) {
				// The birth-year field must hold an integer. Otherwise register does not run.
				final int birthYear;
				try {
					birthYear = Integer.parseInt(registerBirthYearField.getString());
				} catch (final NumberFormatException e) {
					showAlert(Labels.INVALID_INPUT);
					return;
				}
				// The selected index is the gender code: 0 for the first entry, male, and 1 for
				// female.
				final byte gender = (byte) registerGenderChoice.getSelectedIndex();
				canvas.network.startRegister(registerNameField.getString(), registerPasswordField.getString(),
					registerConfirmField.getString(), registerFullNameField.getString(), gender, birthYear);
				System.out.println("registered");
			}
			return;
		}

		if (scr == postPlaceForm) {
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
			}
			else if (cmd == saveCmd)
				canvas.network.startPostPlace(postNameField.getString(), postDescriptionField.getString(),
					postAddressField.getString(), Integer.toString(postTypeChoice.getSelectedIndex()));
			return;
		}

		if (scr == searchInputForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == sendCmd) {
				if (searchLocationField.getString().length() != 0)
					searchLocationField.getString();
				System.out.println("run here");
				// Paging is reset before a new search, so next and previous count from the first
				// page of the new results; the type goes as the index of searchTypeChoice.
				canvas.mapView.places.page = 0;
				canvas.mapView.places.resultCount = 0;
				canvas.network.startSearchNearby(searchKeywordField.getString(),
					searchLocationField.getString(), 0, Integer.toString(searchTypeChoice.getSelectedIndex()));
			}
			return;
		}

		if (scr == codeForm) {
			if (cmd == backCmd)
				display.setCurrent(canvas);
			else if (cmd == okCmd) {
				// Back and OK both end on the canvas; OK sends the code first.
				canvas.network.startSendCode(codeField.getString());
				display.setCurrent(canvas);
			}
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
			return;
		}

		if (scr == profileForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			return;
		}

		if (scr == shareForm) {
			handleShareCommand(cmd);
			return;
		}

		if (scr == placeDetailForm) {
			// Turns the page position back into a result index: page 1 with the third entry
			// selected gives 5 + 2 = 7.
			final int index = canvas.mapView.places.page * 5 + searchPageChoice.getSelectedIndex();
			System.out.println(" place index : " + index);
			if (cmd == backCmd)
				display.setCurrent(searchResultForm);
			else if (cmd == saveCmd) {
				final short x = canvas.mapView.places.resultX[index];
				final short y = canvas.mapView.places.resultY[index];
				// Saves the result with resultIds[index] as its id; savedPlaceList offers rating
				// only for a non-zero id.
				canvas.mapView.places.addSearchResult(canvas.mapView.places.resultNames[index],
					canvas.mapView.places.resultAddresses[index],
					canvas.mapView.places.resultDescriptions[index], x, y,
					canvas.mapView.places.resultIds[index]);
				display.setCurrent(searchResultForm);
			}
			return;
		}

		if (scr == searchResultForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == detailCmd && searchPageChoice.getSelectedIndex() >= 0) {
				final int index = searchPageChoice.getSelectedIndex() + canvas.mapView.places.page * 5;
				detailNameField.setString(canvas.mapView.places.resultNames[index]);
				detailAddressField.setString(canvas.mapView.places.resultAddresses[index]);
				detailDescriptionField.setString(canvas.mapView.places.resultDescriptions[index]);
				detailUserField.setString(canvas.mapView.places.resultUsers[index]);
				detailRatingField.setString(Integer.toString(canvas.mapView.places.resultRatings[index]));
				display.setCurrent(placeDetailForm);
			}
			else if (cmd == nextCmd) {
				// the next page has not been fetched yet
				if ((canvas.mapView.places.page + 1) * 5 == canvas.mapView.places.resultCount) {
					canvas.mapView.places.page++;
					canvas.network.startSearchNearby(searchKeywordField.getString(),
						searchLocationField.getString(), canvas.mapView.places.page,
						Integer.toString(searchTypeChoice.getSelectedIndex()));
					System.out.println(" Find next  : " + searchKeywordField.getString());
					return;
				}
				// Otherwise next moves only when a later page is already loaded. With resultCount
				// 10, page 0 shows page 1 locally and page 1 asks the server for page 2; with
				// resultCount 7, page 1 stays.
				if ((canvas.mapView.places.page + 1) * 5 < canvas.mapView.places.resultCount) {
					canvas.mapView.places.page++;
					showSearchPage();
				}
			}
			else if (cmd == prevCmd) {
				if (canvas.mapView.places.page > 0) {
					canvas.mapView.places.page--;
					showSearchPage();
				}
			}
			else if (cmd == chooseCmd && searchPageChoice.getSelectedIndex() >= 0) {
				final int index = canvas.mapView.places.page * 5 + searchPageChoice.getSelectedIndex();
				final short x = canvas.mapView.places.resultX[index];
				final short y = canvas.mapView.places.resultY[index];
				// The coordinates must lie strictly inside the map; a result at 0 or beyond the
				// edges shows an empty alert instead of moving.
				if (x > 0 && x < canvas.mapView.mapWidth && y > 0 && y < canvas.mapView.mapHeight) {
					canvas.mapView.centerOn(x, y);
					System.out.println("go to in search : " + x + " " + y);
					display.setCurrent(canvas);
					canvas.setFullScreenMode(true);
					return;
				}
				showAlert(Labels.empty);
			}
			return;
		}

		if (scr == savedPlacesMenu) {
			handleSavedPlacesCommand(cmd);
			return;
		}

		if (scr == savedPlaceList) {
			final int index = savedPlaceList.getSelectedIndex();
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == chooseCmd) {
				// Only a list filled in listMode 1, from savedPlacesMenu, can be chosen from.
				if (listMode == 1 && index >= 0) {
					canvas.mapView.centerOn(canvas.mapView.places.savedPlaceX[index],
						canvas.mapView.places.savedPlaceY[index]);
					System.out.println(" i : " + index);
					System.out.println(" go to in ... : x " + canvas.mapView.places.savedPlaceX[index]
						+ " y : " + canvas.mapView.places.savedPlaceY[index]);
					display.setCurrent(canvas);
					canvas.setFullScreenMode(true);
					canvas.softKeyBar.needsRepaint = true;
				}
			}
			else if (cmd == detailCmd) {
				// savedPlaceForm is shared, so rate is added or removed on every detail open;
				// places added locally through addPlaceForm have id 0 and get no rate.
				if (index >= 0 && canvas.mapView.places.savedPlaceIds[index] != 0L)
					savedPlaceForm.addCommand(rateCmd);
				else
					savedPlaceForm.removeCommand(rateCmd);
				if (index >= 0) {
					savedNameField.setString(canvas.mapView.places.savedPlaceNames[index]);
					savedAddressField.setString(canvas.mapView.places.savedPlaceAddresses[index]);
					savedDescriptionField.setString(canvas.mapView.places.savedPlaceDescriptions[index]);
					display.setCurrent(savedPlaceForm);
				}
			}
			else if (cmd == deleteCmd && index >= 0) {
				// Deletes the place in the store by name and removes the same row from the list.
				canvas.mapView.places.deletePlace(canvas.mapView.places.savedPlaceNames[index]);
				savedPlaceList.delete(index);
			}
			return;
		}

		if (scr == placeInfoForm) {
			// Back returns to the shared-place list that opened these details.
			if (cmd == backCmd)
				display.setCurrent(sharedPlaceList);
			else if (cmd == chooseCmd) {
				final int index = sharedPlaceList.getSelectedIndex();
				System.out.println("go to : " + canvas.mapView.places.sharedX[index] + " "
					+ canvas.mapView.places.sharedY[index]);
				canvas.mapView.centerOn(canvas.mapView.places.sharedX[index],
					canvas.mapView.places.sharedY[index]);
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			return;
		}

		if (scr == requestForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == okCmd)
				canvas.network.startAddFriend(requestRecipientField.getString(),
					requestBodyField.getString());
			return;
		}

		if (scr == friendList) {
			if (cmd == backCmd)
				display.setCurrent(accountMenu);
			else {
				final int index;
				// friendList was filled from friendNames in order, so the selected row is the
				// friend index passed to startRemoveFriend.
				if (cmd == deleteCmd && (index = friendList.getSelectedIndex()) >= 0)
					canvas.network.startRemoveFriend(index);
			}
			return;
		}

		// Share sends the text that showConfirm put in confirmText as the name, with an empty
		// message.
		if (scr == confirmForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == shareCmd)
				canvas.network.startAddFriend(confirmText.getText(), "");
			return;
		}

		if (scr == sharedPlaceList) {
			final int index = sharedPlaceList.getSelectedIndex();
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == chooseCmd && index >= 0) {
				canvas.mapView.centerOn(canvas.mapView.places.sharedX[index],
					canvas.mapView.places.sharedY[index]);
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == detailCmd) {
				if (index >= 0) {
					// listMode 3 keeps choose on savedPlaceList off until the saved-places menu
					// sets it to 1 again.
					listMode = 3;
					infoNameField.setString(canvas.mapView.places.sharedNames[index]);
					infoAddressField.setString(canvas.mapView.places.sharedAddresses[index]);
					infoDescriptionField.setString(canvas.mapView.places.sharedDescriptions[index]);
					infoSenderField.setString(canvas.mapView.places.sharedSenders[index]);
					display.setCurrent(placeInfoForm);
				}
			}
			else if (cmd == deleteCmd && index >= 0) {
				canvas.mapView.places.deleteSharedPlace(canvas.mapView.places.sharedNames[index]);
				sharedPlaceList.delete(index);
			}
			return;
		}

		if (scr == accountOptionList) {
			handleAccountOptionsCommand(cmd);
			return;
		}

		if (scr == profileEditForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == okCmd)
				canvas.network.startEditProfile(editPasswordField.getString(),
					editNewPasswordField.getString(), editConfirmField.getString(), editFullNameField.getString(),
					Integer.toString(genderChoice.getSelectedIndex()), editBirthField.getString());
			return;
		}

		if (scr == commentForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == okCmd)
				canvas.network.startPostComment(commentField.getString());
			return;
		}

		if (scr == informForm) {
			// Any command other than OK, login and register included, removes the two commands
			// that showLoginRequired added; OK goes to the map and leaves them.
			if (cmd != okCmd) {
				if (cmd == loginCmd)
					display.setCurrent(loginForm);
				else if (cmd == registerCmd)
					display.setCurrent(registerForm);
				informForm.removeCommand(loginCmd);
				informForm.removeCommand(registerCmd);
				return;
			}
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvas.softKeyBar.needsRepaint = true;
			return;
		}

		if (scr == savedPlaceForm) {
			if (cmd == backCmd)
				display.setCurrent(savedPlaceList);
			else if (cmd == rateCmd)
				display.setCurrent(ratingForm);
			return;
		}

		if (scr == ratingForm) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
			else if (cmd == rateCmd) {
				// Rates the saved place still selected in savedPlaceList, the one whose detail
				// opened savedPlaceForm. The choice index plus 1 gives a rating of 1 to 5.
				final long placeId = canvas.mapView.places.savedPlaceIds[savedPlaceList.getSelectedIndex()];
				canvas.network.startRatePlace(ratingCommentField.getString(),
					Integer.toString(ratingChoice.getSelectedIndex() + 1), Long.toString(placeId));
			}
			return;
		}

		if (scr == categorySelectList) {
			if (cmd == backCmd) {
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
				return;
			}
			if (cmd == sendCmd) {
				// The selected index is the category number, since the list is built from
				// FlagTable.names in table order.
				canvas.mapView.places.selectCategory(categorySelectList.getSelectedIndex());
				display.setCurrent(canvas);
				canvas.setFullScreenMode(true);
				canvas.softKeyBar.needsRepaint = true;
			}
		}
	}

	/**
	 * Each call starts a fresh thread on this object; worker keeps only the latest, which is the
	 * one the resultForm back handler joins.
	 */
	private void startWorker() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Each '|'-separated entry is name, version and size split on spaces, so "city 205 300" lists
	 * city with version 205 and size 300. A malformed entry throws out of parseInt or the array
	 * read and falls to the connection-error alert.
	 */
	private void loadDownloadList() {
		try {
			final String[] list = IoUtil.split("tphcm 1 250|hanoi 1 250", '|');
			mapVersions = new int[list.length];
			mapSizes = new int[list.length];
			downloadList.deleteAll();
			for (int i = 0; i < list.length; i++) {
				System.out.println(i + list[i]);
				final String[] parts = IoUtil.split(list[i], ' ');
				downloadList.append(parts[0], null);
				mapVersions[i] = Integer.parseInt(parts[1]);
				mapSizes[i] = Integer.parseInt(parts[2]);
				System.out.println(parts[2]);
			}
			display.setCurrent(downloadList);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, mapOptionList);
		}
	}

	/*
	 * Replaces characters that would break the request's field separators.
	 */
	static String escapeField(final String value) {
		// Example: "a b|c&d" becomes "a_b_c_d".
		return value.replace(' ', '_').replace('&', '_').replace('|', '_');
	}

	/**
	 * Searches the current map's places by the text in searchField and lists the result names in
	 * searchChoice; a failed request or parse shows the connection-error alert over the canvas.
	 */
	private void runSearch() {
		final String keyword = escapeField(searchField.getString().trim());
		final String url = "?act=search&value=" + keyword + "|" + canvas.mapView.mapName;
		try {
			canvas.mapView.places.parseSearchResults(new String(IoUtil.download(serverUrl + url)));
			searchChoice.deleteAll();
			for (int i = 0; i < canvas.mapView.places.resultCount; i++)
				searchChoice.append(canvas.mapView.places.resultNames[i], null);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, canvas);
		}
	}

	/**
	 * Clears the post fields and selects the first type before showing the form.
	 */
	public final void showPostPlaceForm() {
		postNameField.setString("");
		postDescriptionField.setString("");
		postAddressField.setString("");
		postTypeChoice.setSelectedIndex(0, true);
		display.setCurrent(postPlaceForm);
	}

	public final void showAddPlaceForm() {
		addPlaceForm.setTitle(Labels.newPlace);
		nameField.setString("");
		descriptionField.setString("");
		addressField.setString("");
		display.setCurrent(addPlaceForm);
	}

	public final void showCodeForm() {
		display.setCurrent(codeForm);
	}

	/**
	 * Rebuilds the friend checkboxes from friendNames in order, which handleShareCommand relies on
	 * when it reads them back.
	 */
	public final void showShareForm() {
		shareFriendChoice.deleteAll();
		shareNameField.setString("");
		shareAddressField.setString("");
		shareDescriptionField.setString("");
		for (int i = 0; i < canvas.network.friendCount; i++) {
			final String friend = canvas.network.friendNames[i];
			shareFriendChoice.append(friend, null);
		}
		display.setCurrent(shareForm);
	}

	/**
	 * The detail is shown after a " : " prefix, so detail "x" appears as " : x".
	 */
	public final void showConfirm(final String text, final String detail) {
		confirmText.setText(text);
		final String line = " : " + detail;
		confirmDetailText.setText(line);
		display.setCurrent(confirmForm);
	}

	public final void showMapOptions() {
		display.setCurrent(mapOptionList);
	}

	/**
	 * The user's own details, as login stored them in the network worker's profile.
	 */
	public final void showProfileForm() {
		final Place me = canvas.network.profile;
		profileNameField.setString(me.username);
		profileFullNameField.setString(me.fullName);
		profileBirthYearField.setString(Integer.toString(me.birthYear));
		profileGenderChoice.setSelectedIndex(me.gender == 0 ? 0 : 1, true);
		display.setCurrent(profileForm);
	}

	public final void showCommentForm() {
		display.setCurrent(commentForm);
	}

	public final void showAccountOptions() {
		display.setCurrent(accountOptionList);
	}

	public final void showCategorySelect() {
		categorySelectList.setSelectedIndex(0, true);
		display.setCurrent(categorySelectList);
	}

	public final void showRequestForm(final String recipient) {
		requestRecipientField.setString(recipient);
		display.setCurrent(requestForm);
	}

	/**
	 * Adds login and register to informForm and makes the canvas the return screen; the informForm
	 * branch of commandAction removes the two commands again.
	 */
	public final void showLoginRequired() {
		informText.setText(Labels.loginRequired);
		informForm.addCommand(loginCmd);
		informForm.addCommand(registerCmd);
		returnScreen = canvas;
		display.setCurrent(informForm);
	}

	/**
	 * Copies the edited values into the profile. A birth year that is not an integer makes
	 * parseInt throw after fullName is stored and before gender is.
	 */
	public final void saveProfile() {
		canvas.network.profile.fullName = editFullNameField.getString();
		canvas.network.profile.birthYear = Integer.parseInt(editBirthField.getString());
		canvas.network.profile.gender = genderChoice.getSelectedIndex();
	}

	/**
	 * The size check makes repeated calls harmless. The entries appended here land at indexes 2 to
	 * 7, which the accountMenu switch in commandAction handles as post-place form, online search,
	 * request form, account options, no action, and load events.
	 */
	public final void expandAccountMenu() {
		if (accountMenu.size() == 2) {
			accountMenu.set(0, Labels.logout, null);
			accountMenu.append(Labels.postPlace, null);
			accountMenu.append(Labels.findPlaces, null);
			accountMenu.append(Labels.share, null);
			accountMenu.append(Labels.accountOptions, null);
			accountMenu.append(Labels.accountHelp, null);
			accountMenu.append(Labels.events, null);
		}
	}

	/**
	 * Six deletes at index 2 remove entries 2 to 7 that expandAccountMenu creates. As there, the
	 * size check makes a call on the menu that is already trimmed, or rebuilt, harmless.
	 */
	public final void trimAccountMenu() {
		if (accountMenu.size() == 2) return;
		accountMenu.set(0, Labels.login, null);
		accountMenu.delete(2);
		accountMenu.delete(2);
		accountMenu.delete(2);
		accountMenu.delete(2);
		accountMenu.delete(2);
		accountMenu.delete(2);
	}

	/**
	 * Sent as the last field of the user's requests to the server.
	 */
	public String userTag = "test";
	/**
	 * Prefix of every request URL and download path built here.
	 */
	public static String serverUrl =
		"http://203.0.113.10/maps/";

	/**
	 * Names the maps menu lists as built-in maps, with localList false.
	 */
	private static String[] mapFiles =
		{"tphcm.map", "hanoi.map"};

	/*
	 * ============================================================= Forms.
	 */

	private Form resultForm;
	private Form helpForm;
	public Form statusForm;
	private Form eventForm;
	private Form messageForm;
	private Form loginForm;
	private Form registerForm;
	private Form informForm;
	private Form postPlaceForm;
	private Form codeForm;
	private Form profileForm;
	private Form searchInputForm;
	private Form searchResultForm;
	private Form placeDetailForm;
	private Form addPlaceForm;
	private Form savedPlaceForm;
	private Form ratingForm;
	private Form shareForm;
	private Form placeInfoForm;
	private Form requestForm;
	private Form confirmForm;
	private Form profileEditForm;
	private Form commentForm;
	private Form findForm;

	/*
	 * ============================================================= Lists.
	 */

	public List mainMenu;
	public List accountMenu;
	private List savedPlaceList;
	private List sharedPlaceList;
	private List mapChoiceList;
	private List categoryFilterList;
	private List downloadList;
	private List mapOptionList;
	private List mapFileList;
	private List onlineMenu;
	private List settingsList;
	private List savedPlacesMenu;
	private List categorySelectList;
	private List friendList;
	private List accountOptionList;

	/**
	 * Shows at most 10 entries of listNames at a time; setSearchItems and filterResults rewrite
	 * it.
	 */
	private ChoiceGroup resultChoice;
	private ChoiceGroup searchChoice;
	private ChoiceGroup searchPageChoice;
	private ChoiceGroup registerGenderChoice;
	private ChoiceGroup profileGenderChoice;
	private ChoiceGroup genderChoice;
	private ChoiceGroup shareFriendChoice;
	private ChoiceGroup searchTypeChoice;
	private ChoiceGroup postTypeChoice;
	private ChoiceGroup ratingChoice;

	/*
	 * ============================================================ Alerts.
	 */

	private Alert alertBox;

	/*
	 * Strings.
	 */

	private StringItem helpText;
	public StringItem resultText;
	private StringItem eventText;
	private StringItem messageText;
	private StringItem informText;
	private StringItem confirmText;
	private StringItem confirmDetailText;
	private StringItem confirmHeader;

	/*
	 * Text boxes.
	 */

	private TextBox feedbackBox;

	/*
	 * Text fields.
	 */

	private TextField keywordField;
	private TextField nameField;
	private TextField addressField;
	private TextField searchField;
	private TextField loginNameField;
	private TextField loginPasswordField;
	private TextField registerConfirmField;
	private TextField genderField;
	private TextField registerFullNameField;
	private TextField registerNameField;
	private TextField registerPasswordField;
	private TextField registerBirthYearField;
	private TextField descriptionField;
	private TextField searchKeywordField;
	private TextField codeField;
	private TextField profileNameField;
	private TextField profileFullNameField;
	private TextField profileBirthYearField;
	private TextField shareNameField;
	private TextField shareAddressField;
	private TextField shareDescriptionField;
	private TextField detailNameField;
	private TextField detailDescriptionField;
	private TextField detailAddressField;
	private TextField detailUserField;
	private TextField detailRatingField;
	private TextField postNameField;
	private TextField postAddressField;
	private TextField postDescriptionField;
	private TextField requestRecipientField;
	private TextField requestBodyField;
	private TextField editPasswordField;
	private TextField editNewPasswordField;
	private TextField editConfirmField;
	private TextField editFullNameField;
	private TextField editBirthField;
	private TextField infoSenderField;
	private TextField infoNameField;
	private TextField infoDescriptionField;
	private TextField infoAddressField;
	private TextField savedNameField;
	private TextField savedDescriptionField;
	private TextField savedAddressField;
	private TextField ratingCommentField;
	private TextField searchLocationField;
	private TextField commentField;

	/*
	 * ============================================================ Commands.
	 */

	private Command cancelCmd;
	private Command backCmd;
	private Command okCmd;
	private Command selectCmd;
	private Command loadCmd;
	private Command deleteCmd;
	private Command detailCmd;
	private Command downloadCmd;
	private Command doneCmd;
	private Command changeCmd;
	private Command chooseCmd;
	private Command saveCmd;
	private Command sendCmd;
	private Command nextCmd;
	private Command prevCmd;
	private Command loginCmd;
	private Command registerCmd;
	private Command shareCmd;
	private Command rateCmd;

	/*
	 * ============================================================ Fields.
	 */

	private boolean running;
	/**
	 * The map download fetches, set from downloadList before state 4 starts.
	 */
	private String mapName;
	private Thread worker;
	/**
	 * Row-aligned with downloadList, like mapSizes, and filled by loadDownloadList.
	 */
	private int[] mapVersions;
	private int[] mapSizes;
	/**
	 * Shared with run: set before startWorker to pick the job, or to 1, 2 or 3 to mark which list
	 * is open; run sets it back to 0 when it ends.
	 */
	private byte state;
	/**
	 * Where returnToGame goes; set by showMessage, showInfo and showLoginRequired.
	 */
	private Displayable returnScreen;

	private AppMidlet midlet;
	private Display display;
	private MainCanvas canvas;

	/**
	 * Last text filterResults acted on; it is kept from one list to the next.
	 */
	private String lastKeyword;
	/**
	 * Same length and index order as listNamesLower, which holds the lowered copies that
	 * filterResults searches.
	 */
	private String[] listNames;
	private String[] listNamesLower;
	/**
	 * Name of the place being edited, or null when addPlaceForm adds a new place.
	 */
	private String selectedPlace;
	/**
	 * Set when the language changes in settings; makes save rebuild the screens.
	 */
	private boolean localeChanged;
	private boolean optionChanged;
	/**
	 * True when mapFileList shows record-store maps, which the load branch passes on to
	 * canvas.localMap.
	 */
	private boolean localList;
	/**
	 * Toggled by entry 2 of onlineMenu, whose label follows it.
	 */
	private boolean alternateMode;
	/**
	 * 1 while savedPlaceList shows saved places, which enables choose; set to 3 when a shared
	 * place's details open.
	 */
	private byte listMode;
}
