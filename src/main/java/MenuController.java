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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MenuController implements Runnable, CommandListener {

	public MenuController(final AppMidlet midlet, final MainCanvas gameCanvas) {
		Assets.font.getHeight();
		pageToggled = false;
		listMode = 0;
		midlet_ = midlet;
		display_ = midlet.getDisplay();
		gameCanvas_ = gameCanvas;
	}

	/**
	 * Builds every command and screen. The settings save calls it again after a language change,
	 * so each label is re-read from Labels. Each call replaces all items and screens with new,
	 * empty ones, which drops any typed text and list contents.
	 */
	public final void createScreens() {
		backCmd = new Command(Labels.cancel, Command.CANCEL, 1);
		closeCmd = new Command(Labels.back, Command.BACK, 1);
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

		// commandAction switches on the selected index, so entries 0 to 7 must keep this order.
		final String[] list =
			{Labels.search, Labels.places, Labels.savedPlaces, Labels.clear,
				Labels.online + "...", Labels.maps + "...", Labels.help + "...",
				Labels.exit };

		mainMenu_ = new List(Labels.menu, Choice.IMPLICIT, list, null);
		mainMenu_.addCommand(closeCmd);
		mainMenu_.addCommand(selectCmd);
		mainMenu_.setCommandListener(this);

		placeMenu_ =
			new List(Labels.online, Choice.IMPLICIT,
				new String[] {Labels.newPlace, Labels.feedback, Labels.modeNormal}, null);
		placeMenu_.addCommand(closeCmd);
		placeMenu_.addCommand(selectCmd);
		placeMenu_.setCommandListener(this);

		// Starts with login and register only. expandAccountMenu and trimAccountMenu add and
		// remove the six signed-in entries.
		accountMenu_ =
			new List(Labels.account, Choice.IMPLICIT,
				new String[] {Labels.login, Labels.register}, null);
		accountMenu_.addCommand(closeCmd);
		accountMenu_.addCommand(selectCmd);
		accountMenu_.setCommandListener(this);

		// Order matches the cases in handleAccountCommand.
		accountOptionList_ =
			new List(Labels.accountOptions, Choice.IMPLICIT,
				new String[] {Labels.friends, Labels.sharedPlaces, Labels.editProfile}, null);
		accountOptionList_.addCommand(closeCmd);
		accountOptionList_.addCommand(selectCmd);
		accountOptionList_.setCommandListener(this);

		// Order matches the cases in handleSettingsCommand.
		placeTypeList_ =
			new List(Labels.savedPlaces, Choice.IMPLICIT,
				new String[] {Labels.newPlace, Labels.results}, null);
		placeTypeList_.addCommand(closeCmd);
		placeTypeList_.addCommand(okCmd);
		placeTypeList_.setCommandListener(this);

		friendList_ = new List(Labels.friends, Choice.IMPLICIT);
		friendList_.addCommand(closeCmd);
		friendList_.addCommand(deleteCmd);
		friendList_.setCommandListener(this);

		savedPlaceList_ = new List(Labels.savedPlaces, Choice.IMPLICIT);
		savedPlaceList_.addCommand(closeCmd);
		savedPlaceList_.addCommand(detailCmd);
		savedPlaceList_.addCommand(deleteCmd);
		savedPlaceList_.addCommand(chooseCmd);
		savedPlaceList_.setCommandListener(this);

		savedNameList_ = new List(Labels.sharedPlaces, Choice.IMPLICIT);
		savedNameList_.addCommand(closeCmd);
		savedNameList_.addCommand(detailCmd);
		savedNameList_.addCommand(chooseCmd);
		savedNameList_.addCommand(deleteCmd);
		savedNameList_.setCommandListener(this);

		searchPageChoice = new ChoiceGroup(Labels.results, Choice.EXCLUSIVE);

		searchTypeChoice =
			new ChoiceGroup(Labels.gender, Choice.EXCLUSIVE,
				new String[] {Labels.male, Labels.female}, null);

		profileChoice =
			new ChoiceGroup(Labels.gender, Choice.EXCLUSIVE,
				new String[] {Labels.male, Labels.female}, null);

		genderChoice =
			new ChoiceGroup(Labels.gender, Choice.EXCLUSIVE,
				new String[] {Labels.male, Labels.female}, null);

		shareFriendChoice =
			new ChoiceGroup(Labels.shareWith, Choice.MULTIPLE);

		searchSortChoice =
			new ChoiceGroup(Labels.placeType, Choice.EXCLUSIVE);
		searchSortChoice.append(Labels.placeType1, null);
		searchSortChoice.append(Labels.placeType2, null);
		searchSortChoice.append(Labels.placeType3, null);
		searchSortChoice.append(Labels.placeType4, null);
		searchSortChoice.append(Labels.placeTypeOther, null);

		ratingChoice =
			new ChoiceGroup(Labels.rate, Choice.EXCLUSIVE);
		// Index i is sent as rating i + 1, so 1 to 5.
		ratingChoice.append("1", null);
		ratingChoice.append("2", null);
		ratingChoice.append("3", null);
		ratingChoice.append("4", null);
		ratingChoice.append("5", null);

		signInTypeChoice =
			new ChoiceGroup(Labels.placeType, Choice.EXCLUSIVE);
		signInTypeChoice.append(Labels.placeType1, null);
		signInTypeChoice.append(Labels.placeType2, null);
		signInTypeChoice.append(Labels.placeType3, null);
		signInTypeChoice.append(Labels.placeType4, null);
		signInTypeChoice.append(Labels.placeTypeOther, null);

		searchField = new TextField(Labels.name, null, 120, TextField.ANY);

		searchChoice =
			new ChoiceGroup(Labels.results, Choice.EXCLUSIVE);

		keywordField = new TextField(Labels.name, null, 120, TextField.ANY);

		nameField = new TextField(Labels.name, null, 120, TextField.ANY);
		addressField = new TextField(Labels.address, null, 120, TextField.ANY);
		emailField = new TextField(Labels.username, null, 120, TextField.ANY);
		passwordField =
			new TextField(Labels.password, null, 120, TextField.ANY | TextField.PASSWORD);
		regNameField = new TextField(Labels.username, null, 120, TextField.ANY);
		regPasswordField =
			new TextField(Labels.password, null, 120, TextField.ANY | TextField.PASSWORD);

		phoneField =
			new TextField(Labels.confirmPassword, null, 120, TextField.ANY | TextField.PASSWORD);
		nickField = new TextField(Labels.gender, null, 120, TextField.ANY);

		homepageField = new TextField(Labels.fullName, null, 120, TextField.ANY);

		regEmailField = new TextField(Labels.birthYear, null, 120, TextField.ANY);
		addressNoteField = new TextField(Labels.description, null, 120, TextField.ANY);

		signInNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		signInPasswordField = new TextField(Labels.address, null, 120, TextField.ANY);
		signInExtraField = new TextField(Labels.description, null, 120, TextField.ANY);

		searchNameField = new TextField(Labels.keyword, null, 120, TextField.ANY);
		codeField = new TextField(Labels.code, null, 120, TextField.ANY);

		profileNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		profileAgeField = new TextField(Labels.fullName, null, 120, TextField.ANY);
		profileCityField = new TextField(Labels.birthYear, null, 120, TextField.ANY);
		new TextField(Labels.gender, null, 120, TextField.ANY);

		shareNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		shareTextField = new TextField(Labels.address, null, 120, TextField.ANY);
		shareExtraField = new TextField(Labels.description, null, 120, TextField.ANY);
		infoSenderField = new TextField(Labels.sender, null, 120, TextField.ANY);

		detailNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		detailTypeField = new TextField(Labels.description, null, 120, TextField.ANY);
		detailAddressField = new TextField(Labels.address, null, 120, TextField.ANY);

		infoNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		infoAddressField = new TextField(Labels.description, null, 120, TextField.ANY);
		infoPhoneField = new TextField(Labels.address, null, 120, TextField.ANY);

		requestTitleField = new TextField(Labels.recipient, null, 120, TextField.ANY);
		requestBodyField = new TextField(Labels.content, null, 120, TextField.ANY);

		editFirstField = new TextField(Labels.password, null, 120, TextField.ANY
			| TextField.PASSWORD);
		editSecondField = new TextField(Labels.newPassword, null, 120, TextField.ANY
			| TextField.PASSWORD);
		editThirdField = new TextField(Labels.confirmPassword, null, 120, TextField.ANY
			| TextField.PASSWORD);
		editFullNameField = new TextField(Labels.fullName, null, 120, TextField.ANY);
		editBirthField = new TextField(Labels.birthYear, null, 120, TextField.ANY);

		searchKeywordField = new TextField(Labels.location, null, 120, TextField.ANY);
		commentField = new TextField(Labels.comment, null, 120, TextField.ANY);

		editNameField = new TextField(Labels.name, null, 120, TextField.ANY);
		editExtraField = new TextField(Labels.description, null, 120, TextField.ANY);
		editRegionField = new TextField(Labels.address, null, 120, TextField.ANY);

		ratingCommentField = new TextField(Labels.address, null, 120, TextField.ANY);

		detailPhoneField = new TextField(Labels.username, null, 120, TextField.ANY);
		detailPriceField = new TextField(Labels.rate, null, 120, TextField.ANY);

		resultChoice =
			new ChoiceGroup(Labels.results, Choice.EXCLUSIVE);

		noticeText = new StringItem("", "");
		resultText = new StringItem("", "");
		eventText = new StringItem("", "");
		messageText = new StringItem("", "");
		informText = new StringItem("", "");
		confirmText = new StringItem("", "");
		confirmDetailText = new StringItem("", "");
		confirmHeader = new StringItem(Labels.incoming, "");
		// Set again on every rebuild, so IoUtil always holds the item that sits on the current
		// messageForm.
		IoUtil.progressItem = messageText;

		// FOREVER keeps the alert up until the user dismisses it, and the display then moves to
		// the screen passed to setCurrent.
		alertBox = new Alert(null, null, null, AlertType.INFO);
		alertBox.setTimeout(Alert.FOREVER);

		addPlaceForm = new Form(Labels.newPlace, new Item[] {nameField, addressNoteField, addressField});
		addPlaceForm.addCommand(saveCmd);
		addPlaceForm.addCommand(closeCmd);
		addPlaceForm.setCommandListener(this);

		resultForm = new Form(Labels.search, new Item[] {keywordField, resultChoice});
		resultForm.addCommand(closeCmd);
		resultForm.addCommand(chooseCmd);
		resultForm.setCommandListener(this);

		accountForm = new Form(Labels.login, new Item[] {emailField, passwordField});
		accountForm.addCommand(loginCmd);
		accountForm.addCommand(closeCmd);
		accountForm.setCommandListener(this);

		registerForm = new Form(Labels.register, new Item[] {regNameField, regPasswordField,
			phoneField, homepageField, searchTypeChoice, regEmailField});
		registerForm.addCommand(registerCmd);
		registerForm.addCommand(closeCmd);
		registerForm.setCommandListener(this);

		signInForm = new Form(Labels.onlinePlace, new Item[] {signInNameField, signInPasswordField,
			signInExtraField, signInTypeChoice});
		signInForm.addCommand(saveCmd);
		signInForm.addCommand(closeCmd);
		signInForm.setCommandListener(this);

		System.out.println("run here ");

		searchInputForm = new Form(Labels.onlineSearch, new Item[] {searchNameField, searchKeywordField,
			searchSortChoice});
		searchInputForm.addCommand(sendCmd);
		searchInputForm.addCommand(closeCmd);
		searchInputForm.setCommandListener(this);

		codeForm = new Form(Labels.code, new Item[] {codeField});
		codeForm.addCommand(okCmd);
		codeForm.addCommand(closeCmd);
		codeForm.setCommandListener(this);

		profileForm = new Form(Labels.profile, new Item[] {profileNameField, profileAgeField,
			profileCityField, profileChoice});
		profileForm.addCommand(closeCmd);
		profileForm.setCommandListener(this);

		shareForm = new Form(Labels.sharedPlaces, new Item[] {shareNameField, shareTextField,
			shareExtraField, shareFriendChoice});
		shareForm.addCommand(okCmd);
		shareForm.addCommand(closeCmd);
		shareForm.setCommandListener(this);

		searchResultForm = new Form(Labels.findPlaces, new Item[] {searchPageChoice});
		searchResultForm.addCommand(nextCmd);
		searchResultForm.addCommand(prevCmd);
		searchResultForm.addCommand(detailCmd);
		searchResultForm.addCommand(chooseCmd);
		searchResultForm.addCommand(closeCmd);
		searchResultForm.setCommandListener(this);

		placeDetailForm = new Form(Labels.detail, new Item[] {detailNameField, detailTypeField,
			detailAddressField, detailPhoneField, detailPriceField});
		placeDetailForm.addCommand(saveCmd);
		placeDetailForm.addCommand(closeCmd);
		placeDetailForm.setCommandListener(this);

		placeInfoForm = new Form(Labels.detail, new Item[] {infoNameField, infoAddressField,
			infoPhoneField, infoSenderField});
		placeInfoForm.addCommand(closeCmd);
		placeInfoForm.setCommandListener(this);

		requestForm = new Form(Labels.share, new Item[] {requestTitleField, requestBodyField});
		requestForm.addCommand(closeCmd);
		requestForm.addCommand(okCmd);
		requestForm.setCommandListener(this);

		confirmForm = new Form(Labels.share, new Item[] {confirmHeader, confirmText, confirmDetailText});
		confirmForm.addCommand(closeCmd);
		confirmForm.addCommand(shareCmd);
		confirmForm.setCommandListener(this);

		profileEditForm = new Form(Labels.editProfile, new Item[] {editFirstField, editSecondField,
			editThirdField, editFullNameField, genderChoice, editBirthField});
		profileEditForm.addCommand(closeCmd);
		profileEditForm.addCommand(okCmd);
		profileEditForm.setCommandListener(this);

		commentForm = new Form(Labels.share, new Item[] {commentField});
		commentForm.addCommand(closeCmd);
		commentForm.addCommand(okCmd);
		commentForm.setCommandListener(this);

		editNameForm = new Form(Labels.savedPlaces, new Item[] {editNameField, editExtraField, editRegionField});
		editNameForm.addCommand(closeCmd);
		editNameForm.setCommandListener(this);

		ratingForm = new Form(Labels.rate, new Item[] {ratingCommentField, ratingChoice});
		ratingForm.addCommand(closeCmd);
		ratingForm.addCommand(rateCmd);
		ratingForm.setCommandListener(this);

		mapChoiceList = new List(Labels.categoryList, Choice.IMPLICIT);
		mapChoiceList.addCommand(okCmd);
		mapChoiceList.addCommand(closeCmd);
		mapChoiceList.setCommandListener(this);

		// Its selection flags map one-to-one onto FlagTable.enabled. getSelectedFlags and
		// setSelectedFlags need that array to have at least as many entries as the list.
		categoryFilterList = new List(Labels.categories, Choice.MULTIPLE, FlagTable.names, null);
		categoryFilterList.addCommand(saveCmd);
		// No close command is added, so saving is the only way out.
		categoryFilterList.setCommandListener(this);

		categorySelectList = new List(Labels.category, Choice.EXCLUSIVE, FlagTable.names, null);
		categorySelectList.addCommand(sendCmd);
		categorySelectList.addCommand(closeCmd);
		categorySelectList.setCommandListener(this);

		mapOptionList = new List(Labels.maps, Choice.IMPLICIT,
			new String[] {Labels.builtInMaps, Labels.localMaps, Labels.downloadMaps,
				Labels.categories, Labels.settings + "..."}, null);
		mapOptionList.addCommand(selectCmd);
		mapOptionList.addCommand(closeCmd);
		mapOptionList.setCommandListener(this);

		settingsList = new List(Labels.settings, Choice.IMPLICIT,
			new String[] {Labels.labelsOption, Labels.trailOption, Labels.languageOption,
				Labels.freeMemory}, null);
		settingsList.addCommand(saveCmd);
		settingsList.setCommandListener(this);

		mapFileList_ = new List(Labels.builtInMaps, Choice.IMPLICIT, new String[0], new Image[0]);
		mapFileList_.addCommand(loadCmd);
		mapFileList_.addCommand(deleteCmd);
		mapFileList_.addCommand(detailCmd);
		mapFileList_.addCommand(closeCmd);
		mapFileList_.setCommandListener(this);

		downloadList = new List(Labels.downloadMaps, Choice.IMPLICIT, new String[0], new Image[0]);
		downloadList.addCommand(downloadCmd);
		downloadList.addCommand(detailCmd);
		downloadList.addCommand(closeCmd);
		downloadList.setCommandListener(this);

		new ChoiceGroup(Labels.placeType, Choice.EXCLUSIVE, new String[0], null);

		infoForm = new Form(null, new Item[] {noticeText});
		infoForm.addCommand(closeCmd);
		infoForm.addCommand(doneCmd);
		infoForm.setCommandListener(this);

		statusForm = new Form(Labels.status, new Item[] {resultText});
		statusForm.addCommand(doneCmd);
		statusForm.setCommandListener(this);

		eventForm = new Form(null, new Item[] {eventText});
		eventForm.addCommand(okCmd);
		eventForm.addCommand(backCmd);
		eventForm.setCommandListener(this);

		// This form has no commands or listener, so the user cannot leave it. The job started
		// after showMessage must replace it with an alert or another screen.
		messageForm = new Form(Labels.progress, new Item[] {messageText});

		informForm = new Form("", new Item[] {informText});
		informForm.addCommand(okCmd);
		informForm.setCommandListener(this);

		findForm = new Form(Labels.findPlaces, new Item[] {searchField});
		findForm.addCommand(closeCmd);
		findForm.addCommand(sendCmd);
		findForm.setCommandListener(this);

		System.out.println("run here here");

		// Feedback text is capped at 500 characters.
		feedbackBox = new TextBox(Labels.feedback, null, 500, TextField.ANY);
		feedbackBox.addCommand(backCmd);
		feedbackBox.addCommand(okCmd);
		feedbackBox.setCommandListener(this);
	}

	/**
	 * Fills mapNames and mapNamesLower with the non-empty names among the first itemsCount
	 * entries, with no gaps, and shows the first 10 of them. itemsCount must not be negative: a
	 * negative value gives a negative count and a NegativeArraySizeException. Example: {"A", "",
	 * "B"} with 3 gives mapNames {"A", "B"}.
	 */
	private void setSearchItems(String[] placesList, int itemsCount) {
		int place_id = 0;

		// A count larger than the array is clamped, so callers can pass a total taken from
		// elsewhere.
		if (itemsCount > placesList.length) itemsCount = placesList.length;

		int count = itemsCount;

		for (int i = 0; i < itemsCount; i++)
			if (placesList[i].length() == 0)
				count--;

		mapNames = new String[count];
		mapNamesLower = new String[count];
		resultChoice.deleteAll();
		for (int i = 0; i < itemsCount; i++) {
			if (placesList[i].length() > 0) {
				mapNames[place_id] = placesList[i];
				// The copy that filterResults searches; mapNames keeps the text as displayed, at
				// the same index.
				mapNamesLower[place_id] = IoUtil.normalize(placesList[i]).toLowerCase();
				if (resultChoice.size() < 10)
					resultChoice.append(mapNames[place_id], null);
				place_id++;
			}
		}
	}

	/*
	 * Narrows the result choice to names containing the typed text; names
	 * starting with it are placed first. At most 10 entries are shown.
	 */
	private void filterResults() {
		int start = 0;
		final String text = keywordField.getString();

		// The first poll only records the text, which leaves the list that setSearchItems built.
		// lastKeyword lives on across searches, so a keyword equal to the previous one is not
		// filtered again either.
		if (lastKeyword == null) lastKeyword = text;

		if (text.compareTo(lastKeyword) == 0)
			return;

		lastKeyword = text;
		final String _mapName = text.toLowerCase();
		resultChoice.deleteAll();
		System.out.println("tracking");

		for (int i = 0; i < mapNamesLower.length; i++) {
			int index;
			if ((index = mapNamesLower[i].indexOf(_mapName)) != -1) {
				if (index == 0) {
					// Prefix matches go in at position start, ahead of every substring match and
					// in their original order. If the list already held 10 entries, the last one,
					// which is a substring match, is dropped to keep the cap at 10.
					resultChoice.insert(start, mapNames[i], null);
					if (resultChoice.size() > 10)
						resultChoice.delete(resultChoice.size() - 1);
					start++;
				}
				else if (resultChoice.size() < 10)
					resultChoice.append(mapNames[i], null);

				// && binds tighter than ||. Stop when the list is full and this name is not a
				// prefix match, or when 10 prefix matches are already in. A later name could still
				// be a prefix match and push out a substring match, so a full list alone does not
				// stop the scan.
				if (resultChoice.size() >= 10 && !mapNamesLower[i].startsWith(_mapName) || start >= 10)
					return;
			}
		}
	}

	/**
	 * Worker entry point. Jobs 4 to 12 run once and return. Any other state runs the filter loop,
	 * which calls filterResults every 500 ms until running is cleared, so every path that leaves
	 * resultForm has to set running to false.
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
				addFriendLocation();
				break;
			case 7:
				showFriendLocation();
				break;
			case 8:
				savePlaces();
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
				bookmarkPlace();
				break;
			default:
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
		// Set after every job, the filter loop included. Screens that test state (mapChoiceList
		// tests for 2 and 3) see 0 once a job has ended.
		state = 0;
	}

	/**
	 * The map name is read once, so a later selection cannot change it in the middle. The places
	 * file is fetched and saved before the map itself, so when the second download fails the first
	 * file is already stored. Both outcomes return to downloadList.
	 */
	private void download() {
		byte[] tmp;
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

	private void addFriendLocation() {
		// Pipe-separated fields with the second one left empty. None of these values goes through
		// escapeField.
		final String value =
			"1||" + gameCanvas_.mapView.sprites.userX + "|" + gameCanvas_.mapView.sprites.userY + "|"
				+ gameCanvas_.mapView.mapName + "|" + userTag;
		final String url = "?act=addevent&value=" + value;
		System.out.println(url);
		try {
			IoUtil.download(serverUrl + url);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlert(Labels.connectionError);
		}
	}

	private void showFriendLocation() {
		final String url = "?act=getevent&value=" + gameCanvas_.mapView.mapName;
		System.out.println(url);
		try {
			gameCanvas_.mapView.route.parseEvents(new String(IoUtil.download(serverUrl + url)));
			showAlertThen(Labels.events + " " + Labels.success, gameCanvas_);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, gameCanvas_);
		}
	}

	private void savePlaces() {
		// The visible centre is the view origin plus the canvas offset, converted to geographic
		// coordinates.
		final int x = MapView.unscaleX(gameCanvas_.mapView.offsetX + gameCanvas_.cursor.cursorX);
		final int y = MapView.unscaleY(gameCanvas_.mapView.offsetY + gameCanvas_.cursor.cursorY);
		// Name and address are escaped so that their spaces, '&' and '|' cannot split the query or
		// the fields. "Cafe & Bar" is sent as "Cafe___Bar".
		final String value =
			escapeField(nameField.getString().trim()) + "|" + escapeField(addressField.getString().trim())
				+ "|" + x + "|" + y + "|" + gameCanvas_.mapView.mapName + "|" + userTag;
		final String url = "?act=addplace&value=" + value;
		System.out.println(url);
		try {
			IoUtil.download(serverUrl + url);
			showAlertThen(Labels.addPlace + " " + Labels.success, gameCanvas_);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, gameCanvas_);
		}
	}

	private void showMyPlaces() {
		final String url = "?act=myplaces&value=" + gameCanvas_.mapView.mapName + "|" + userTag;
		System.out.println(url);
		try {
			gameCanvas_.mapView.route.parseMyPlaces(new String(IoUtil.download(serverUrl + url)));
			if (gameCanvas_.mapView.route.myPlaceCount > 0) {
				setSearchItems(gameCanvas_.mapView.route.myPlaceNames, gameCanvas_.mapView.route.myPlaceCount);
				// Results open in the same filtered list used for local names, and polling starts
				// as it does there.
				display_.setCurrent(resultForm);
				running = true;
				startWorker();
				return;
			}
			showAlertThen(Labels.empty, gameCanvas_);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, gameCanvas_);
		}
	}

	private void sendFeedback() {
		final String value = escapeField(feedbackBox.getString().trim()) + "|" + userTag;
		final String url = "?act=feedback&value=" + value;
		System.out.println(url);
		try {
			IoUtil.download(serverUrl + url);
			showAlertThen(Labels.success, gameCanvas_);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, gameCanvas_);
		}
	}

	private void bookmarkPlace() {
		final int index = resultChoice.getSelectedIndex();
		final String name = resultChoice.getString(index);
		// The entry is removed from the choice only after the server call reports success.
		if (gameCanvas_.mapView.route.removeOnline(name, userTag, serverUrl)) {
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
		display_.callSerially(new Runnable() {
			public void run() {
				alertBox.setString(text);
				display_.setCurrent(alertBox, scr == null ? display_.getCurrent() : scr);
			}
		});
	}

	/**
	 * Records the current screen so that returnToGame can come back to it.
	 */
	public final void showMessage(final String text) {
		returnScreen = display_.getCurrent();
		messageText.setText(text);
		display_.setCurrent(messageForm);
	}

	/**
	 * Type 0 returns to the map canvas; any other value returns to the screen shown now.
	 */
	public final void showInfo(final String text, final int type) {
		if (type == 0)
			returnScreen = gameCanvas_;
		else
			returnScreen = display_.getCurrent();
		informText.setText(text);
		display_.setCurrent(informForm);
	}

	public final void returnToGame() {
		// If nothing has set returnScreen it is null, and setCurrent(null) asks the device to move
		// the application to the background. Full-screen mode and the dirty flag are set whatever
		// screen returnScreen is.
		display_.setCurrent(returnScreen);
		gameCanvas_.setFullScreenMode(true);
		gameCanvas_.mapView.game.touchControl.needsRepaint = true;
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
		System.out.println("current search page : " + gameCanvas_.mapView.route.page);

		// Shown again while it is current, the form loses its focus on this host. The test waits
		// for screen changes queued before it, such as the return from the host's command menu.
		display_.callSerially(new Runnable() {
			public void run() {
				if (display_.getCurrent() != searchResultForm)
					display_.setCurrent(searchResultForm);
			}
		});
		searchPageChoice.deleteAll();

		System.out.println("show search place  ");

		// Results are paged 5 at a time. Page 2 shows resultNames[10] to resultNames[14], or fewer
		// when resultCount ends sooner. The detail, save and choose handlers rebuild the array
		// index as page * 5 + selected index, so they depend on this layout.
		final int start = gameCanvas_.mapView.route.page * 5;

		System.out.println("start place : " + start);

		for (int i = start; i < start + 5 && i < gameCanvas_.mapView.route.resultCount; i++)
			searchPageChoice.append(gameCanvas_.mapView.route.resultNames[i], null);
	}

	public final void resetAccountTitle() {
		accountMenu_.set(0, Labels.logout, null);
	}

	private void handleMapListCommand(final Command cmd) {
		if (cmd == closeCmd) {
			display_.setCurrent(gameCanvas_);
			gameCanvas_.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			return;
		}
		if (cmd == okCmd || cmd == List.SELECT_COMMAND) {
			if (state == 2) {
				byte map_id = -1;
				final String curStr = mapChoiceList.getString(mapChoiceList.getSelectedIndex());
				for (int i = 0; i < FlagTable.count; i++) {
					// Compares by reference, not equals(). This relies on the list having been
					// filled from the same FlagTable.names strings. Form titles are compared the
					// same way against Labels fields, which is why createScreens must run again
					// after Labels.reload.
					if (FlagTable.names[i] == curStr)
						map_id = (byte) i;
				}
				if (map_id == -1) return;

				gameCanvas_.mapView.route.reset();

				if (!FlagTable.enabled[map_id])
					gameCanvas_.mapView.route.loadCategory(map_id);

				final String[] results;
				// null means the category has nothing to show, even after loadCategory.
				if ((results = gameCanvas_.mapView.route.getCategoryNames(map_id)) == null) {
					showAlert(Labels.empty);
					return;
				}

				// Category 0 is the only one whose entries can be changed or deleted from
				// resultForm. The commands are added here and removed for every other category.
				if (map_id == 0) {
					setSearchItems(results, results.length);
					resultForm.setTitle(Labels.places);
					resultForm.addCommand(changeCmd);
					resultForm.addCommand(deleteCmd);
					keywordField.setString("");
					display_.setCurrent(resultForm);
					running = true;
					startWorker();
					return;
				}
				// With exactly one entry, the list is skipped and the map jumps straight to that
				// place.
				if (results.length > 1) {
					setSearchItems(results, results.length);
					resultForm.setTitle(Labels.places);
					resultForm.removeCommand(changeCmd);
					resultForm.removeCommand(deleteCmd);
					keywordField.setString("");
					display_.setCurrent(resultForm);
					running = true;
					startWorker();
					return;
				}
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
				gameCanvas_.mapView.route.locate(results[0]);
				System.out.println("truc tiep: " + results[0]);
				return;
			}
			if (state == 3) {
				// The help list was filled from helpTitles in index order, so the selected index
				// also indexes helpTexts.
				noticeText.setText(gameCanvas_.helpTexts[mapChoiceList.getSelectedIndex()]);
				infoForm.setTitle(gameCanvas_.helpTitles[mapChoiceList.getSelectedIndex()]);
				display_.setCurrent(infoForm);
			}
		}
	}

	private void handleShareCommand(final Command cmd) {
		if (cmd == closeCmd) {
			display_.setCurrent(gameCanvas_);
			gameCanvas_.mapView.game.setFullScreenMode(true);
			return;
		}
		if (cmd == okCmd) {
			final String personName = shareNameField.getString();
			final String shareText = shareTextField.getString();
			final String extraText = shareExtraField.getString();
			// Choice index i is client.friends[i] only because showShareForm filled the choice in
			// that order. The friend list must not change while shareForm is shown.
			for (int i = 0; i < shareFriendChoice.size(); i++) {
				if (shareFriendChoice.isSelected(i)) {
					gameCanvas_.mapView.game.projection.startShareLocation(personName, shareText, extraText,
						gameCanvas_.mapView.game.projection.friendNames[i]);
					System.out.println("shared to : " + gameCanvas_.mapView.game.projection.friendNames[i]);
				}
			}
			display_.setCurrent(gameCanvas_);
			gameCanvas_.mapView.game.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
		}
	}

	private void handleSettingsCommand(final Command cmd) {
		if (cmd == closeCmd) {
			display_.setCurrent(gameCanvas_);
			gameCanvas_.mapView.game.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			return;
		}
		if (cmd == okCmd) {
			switch (placeTypeList_.getSelectedIndex()) {
				case 0:
					nameField.setString("");
					addressField.setString("");
					addressNoteField.setString("");
					display_.setCurrent(addPlaceForm);
					return;
				case 1:
					if (gameCanvas_.mapView.route.savedPlaceCount > 0) {
						// listMode 1 lets chooseCmd on savedPlaceList_ move the map to the entry.
						listMode = 1;
						savedPlaceList_.deleteAll();
						for (int i = 0; i < gameCanvas_.mapView.route.savedPlaceCount; i++)
							savedPlaceList_.append(gameCanvas_.mapView.route.savedPlaceNames[i], null);
						display_.setCurrent(savedPlaceList_);
						return;
					}
					showAlertThen(Labels.empty, gameCanvas_);
					break;
			}
		}
	}

	/**
	 * Close returns to the account menu instead of the map.
	 */
	private void handleAccountCommand(final Command cmd) {
		if (cmd == closeCmd) {
			display_.setCurrent(accountMenu_);
			return;
		}
		if (cmd == selectCmd) {
			switch (accountOptionList_.getSelectedIndex()) {
				case 0: // friends
					if (gameCanvas_.mapView.game.projection.friendCount > 0) {
						friendList_.deleteAll();
						for (int i = 0; i < gameCanvas_.mapView.game.projection.friendCount; i++)
							friendList_.append(gameCanvas_.mapView.game.projection.friendNames[i], null);
						display_.setCurrent(friendList_);
						return;
					}
					showAlertThen(Labels.empty, gameCanvas_);
					return;
				case 1: // shared places
					if (gameCanvas_.mapView.route.sharedCount > 0) {
						savedNameList_.deleteAll();
						for (int i = 0; i < gameCanvas_.mapView.route.sharedCount; i++)
							savedNameList_.append(gameCanvas_.mapView.route.sharedNames[i] + " : "
								+ gameCanvas_.mapView.route.sharedSenders[i], null);
						display_.setCurrent(savedNameList_);
						return;
					}
					showAlertThen(Labels.empty, gameCanvas_);
					return;
				case 2: // edit profile
					editFirstField.setString("");
					editSecondField.setString("");
					editThirdField.setString("");
					editFullNameField.setString(gameCanvas_.mapView.game.projection.place.summary);
					System.out.println("Full name : " + gameCanvas_.mapView.game.projection.place.summary);
					editBirthField.setString(Integer.toString(gameCanvas_.mapView.game.projection.place.minX));
					// Gender 0 selects the first entry; any other value selects the second.
					if (gameCanvas_.mapView.game.projection.place.minY == 0) {
						genderChoice.setSelectedIndex(0, true);
						genderChoice.setSelectedIndex(1, false);
					}
					else {
						genderChoice.setSelectedIndex(0, false);
						genderChoice.setSelectedIndex(1, true);
					}
					display_.setCurrent(profileEditForm);
					break;
			}
		}
	}

	public final void commandAction(final Command cmd, final Displayable scr) {
		System.out.println("search place detail called");

		if (scr == mainMenu_) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == selectCmd || cmd == List.SELECT_COMMAND) {
				switch (mainMenu_.getSelectedIndex()) {
					case 0: // search names
						if (!gameCanvas_.mapView.loaded) {
							showAlertThen(Labels.empty, gameCanvas_);
							return;
						}
						state = 1;
						// Passes nameCount - 1, so the last name entry is left out and nameCount
						// must be at least 1.
						setSearchItems(gameCanvas_.mapView.sprites.names, gameCanvas_.mapView.sprites.nameCount - 1);
						resultForm.setTitle(Labels.search);
						resultForm.removeCommand(changeCmd);
						resultForm.removeCommand(deleteCmd);
						keywordField.setString("");
						display_.setCurrent(resultForm);
						running = true;
						startWorker();
						return;
					case 1: // categories
						if (!gameCanvas_.mapView.loaded) {
							showAlertThen(Labels.empty, gameCanvas_);
							return;
						}
						state = 2;
						mapChoiceList.deleteAll();
						for (int i = 0; i < FlagTable.count; i++) {
							if (FlagTable.itemCount((byte) i) > 0)
								mapChoiceList.append(FlagTable.names[i], null);
						}
						mapChoiceList.setTitle(Labels.categoryList);
						display_.setCurrent(mapChoiceList);
						return;
					case 2: // saved places
						display_.setCurrent(placeTypeList_);
						return;
					case 3: // clear
						if (!gameCanvas_.mapView.loaded) {
							showAlertThen(Labels.empty, gameCanvas_);
							return;
						}
						gameCanvas_.mapView.resetRoute();
						display_.setCurrent(gameCanvas_);
						gameCanvas_.setFullScreenMode(true);
						return;
					case 4: // online
						if (!gameCanvas_.mapView.loaded) {
							showAlertThen(Labels.empty, gameCanvas_);
							return;
						}
						display_.setCurrent(placeMenu_);
						return;
					case 5: // maps
						display_.setCurrent(mapOptionList);
						return;
					case 6: // help
						state = 3;
						mapChoiceList.deleteAll();
						for (int i = 0; i < gameCanvas_.helpCount; i++)
							mapChoiceList.append(gameCanvas_.helpTitles[i], null);
						mapChoiceList.setTitle(Labels.help);
						display_.setCurrent(mapChoiceList);
						return;
					case 7: // exit
						// The screen is cleared and destroyApp runs before notifyDestroyed, which
						// ends the MIDlet.
						display_.setCurrent(null);
						final MIDlet midlet = midlet_;
						midlet_.destroyApp(false);
						midlet.notifyDestroyed();
						break;
				}
			}
			return;
		}

		if (scr == placeMenu_) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
			}
			else if (cmd == selectCmd || cmd == List.SELECT_COMMAND) {
				switch (placeMenu_.getSelectedIndex()) {
					case 0: // add
						addPlaceForm.setTitle(Labels.newPlace);
						nameField.setString("");
						addressField.setString("");
						display_.setCurrent(addPlaceForm);
						return;
					case 1: // feedback
						display_.setCurrent(feedbackBox);
						return;
					case 2:
						// Only the entry label and the flag change here.
						pageToggled = !pageToggled;
						if (pageToggled)
							placeMenu_.set(2, Labels.modeAlternate, null);
						else
							placeMenu_.set(2, Labels.modeNormal, null);
						display_.setCurrent(gameCanvas_);
						break;
				}
			}
			return;
		}

		if (scr == accountMenu_) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == selectCmd || cmd == List.SELECT_COMMAND) {
				switch (accountMenu_.getSelectedIndex()) {
					case 0: // login / logout
						// The menu is trimmed back to login and register before logout, while it
						// still has all 8 entries.
						if (gameCanvas_.projection.isConnected()) {
							trimAccountMenu();
							gameCanvas_.projection.startLogout();
							return;
						}
						emailField.setString("");
						passwordField.setString("");
						display_.setCurrent(accountForm);
						return;
					case 1: // register
						regNameField.setString("");
						regPasswordField.setString("");
						phoneField.setString("");
						homepageField.setString("");
						nickField.setString("");
						regEmailField.setString("");
						display_.setCurrent(registerForm);
						return;
					case 2:
						signInNameField.setString("");
						signInExtraField.setString("");
						signInPasswordField.setString("");
						display_.setCurrent(signInForm);
						return;
					case 3: // online search
						searchNameField.setString("");
						display_.setCurrent(searchInputForm);
						return;
					case 4:
						requestTitleField.setString("");
						requestBodyField.setString("");
						display_.setCurrent(requestForm);
						return;
					case 5: // account options
						display_.setCurrent(accountOptionList_);
						return;
					case 6:
						return;
					case 7:
						gameCanvas_.mapView.game.projection.startLoadProfile();
						break;
				}
			}
			return;
		}

		if (scr == resultForm) {
			if (cmd == closeCmd) {
				running = false;
				if (resultForm.getTitle() == Labels.places) {
					gameCanvas_.mapView.route.clearCategory();
					// The filter loop clears state as it ends, so it ends before the list's state is set.
					try {
						worker.join();
					} catch (final InterruptedException e) {
					}
					state = 2;
					display_.setCurrent(mapChoiceList);
					return;
				}
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == chooseCmd) {
				final int index = resultChoice.getSelectedIndex();
				if (index >= 0) {
					if (resultForm.getTitle() == Labels.search)
						gameCanvas_.mapView.sprites.findByName(resultChoice.getString(index));
					else if (resultForm.getTitle() == Labels.places) {
						gameCanvas_.mapView.route.selectedName = resultChoice.getString(index);
						gameCanvas_.mapView.route.locate(gameCanvas_.mapView.route.selectedName);
					}
					else if (resultForm.getTitle() == Labels.onlinePlace)
						gameCanvas_.mapView.route.showOnlinePlace(resultChoice.getString(index));
					// Polling stops before the map is shown again.
					running = false;
					display_.setCurrent(gameCanvas_);
					gameCanvas_.setFullScreenMode(true);
					gameCanvas_.mapView.game.touchControl.needsRepaint = true;
				}
			}
			else if (cmd == deleteCmd) {
				final int index = resultChoice.getSelectedIndex();
				if (index >= 0) {
					if (resultForm.getTitle() == Labels.places) {
						gameCanvas_.mapView.route.deletePlace(resultChoice.getString(index));
						resultChoice.delete(index);
						return;
					}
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
						// A non-null selectedMap makes the next save on addPlaceForm update this
						// entry instead of adding a new place.
						selectedMap = resultChoice.getString(index);
						nameField.setString(selectedMap);
						addressField.setString(gameCanvas_.mapView.route.getAddress(selectedMap));
						addressNoteField.setString(gameCanvas_.mapView.route.getDescription(selectedMap));
						running = false;
						display_.setCurrent(addPlaceForm);
						return;
					}
					if (resultForm.getTitle() == Labels.onlinePlace)
						showAlert(Labels.notSupported);
				}
			}
			return;
		}

		if (scr == findForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == sendCmd)
				gameCanvas_.mapView.game.projection.startSearchNearby(searchNameField.getString(),
					searchKeywordField.getString(), 0, "0");
			return;
		}

		if (scr == addPlaceForm) {
			if (cmd == closeCmd) {
				selectedMap = null;
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
			}
			else if (cmd == saveCmd && nameField.size() > 0) {
				final String name = nameField.getString().trim();
				final String address = addressField.getString().trim();
				final String stype = addressNoteField.getString().trim();
				// With the postPlace title, the untrimmed text goes to the server and the form
				// stays on screen.
				if (addPlaceForm.getTitle() == Labels.postPlace) {
					gameCanvas_.mapView.game.projection.startUploadPosition(nameField.getString(), addressNoteField.getString(),
						addressField.getString(), Integer.toString(signInTypeChoice.getSelectedIndex()));
					return;
				}
				// With no entry chosen through change, a new place is added with id 0, which marks
				// it as local. The detail handler offers rating only for non-zero ids.
				if (selectedMap == null) {
					gameCanvas_.mapView.route.addPlace(name, address, stype, 0L);
					display_.setCurrent(gameCanvas_);
					gameCanvas_.setFullScreenMode(true);
					gameCanvas_.mapView.game.touchControl.needsRepaint = true;
					return;
				}
				gameCanvas_.mapView.route.updatePlace(selectedMap, name, address, stype);
				selectedMap = null;
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
			}
			return;
		}

		if (scr == mapOptionList) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == List.SELECT_COMMAND || cmd == selectCmd) {
				switch (mapOptionList.getSelectedIndex()) {
					case 0: // built-in maps
						mapFileList_.deleteAll();
						for (int i = 0; i < mapFiles.length; i++)
							mapFileList_.append(mapFiles[i], null);
						display_.setCurrent(mapFileList_);
						localList = false;
						return;
					case 1: { // maps stored on the device
						mapFileList_.deleteAll();
						final String[] stores;
						// listRecordStores returns null when the application has no record stores,
						// and the list is then left empty. Only store names ending in ".map" are
						// listed.
						if ((stores = RecordStore.listRecordStores()) != null) {
							for (int i = 0; i < stores.length; i++) {
								if (stores[i].endsWith(".map"))
									mapFileList_.append(stores[i], null);
							}
						}
						localList = true;
						display_.setCurrent(mapFileList_);
						return;
					}
					case 2: // download list
						state = 5;
						showMessage(Labels.loading);
						startWorker();
						return;
					case 3: // categories
						categoryFilterList.setSelectedFlags(FlagTable.enabled);
						display_.setCurrent(categoryFilterList);
						return;
					case 4: // settings
						settingsList.set(0, Labels.labelsOption + ": "
							+ (gameCanvas_.labelsVisible ? Labels.on : Labels.off), null);
						settingsList.set(1, Labels.trailOption + ": "
							+ (gameCanvas_.mapView.trailVisible ? Labels.on : Labels.off), null);
						settingsList.set(2, Labels.languageOption + ": "
							+ Labels.languageNames[Labels.languageIndex], null);
						// Collecting first keeps garbage that can be reclaimed out of the figure.
						// 524288 free bytes show as "512K".
						System.gc();
						settingsList.set(3, Labels.freeMemory + ": "
							+ Runtime.getRuntime().freeMemory() / 1024L + "K", null);
						display_.setCurrent(settingsList);
						break;
				}
			}
			return;
		}

		if (scr == settingsList) {
			if (cmd == saveCmd) {
				// After a language change, labels and category names are reloaded before the
				// screens are rebuilt, so the new screens pick up the new strings.
				if (localeChanged) {
					Labels.reload();
					FlagTable.reload();
					createScreens();
					// The cursor and snap menus copy their labels when they are built.
					gameCanvas_.mapView.keyHandler = new ActionMenu(gameCanvas_.mapView);
					gameCanvas_.mapView.snapMode = new ActionState(gameCanvas_.mapView);
					gameCanvas_.loadHelp();
					gameCanvas_.reloadMap = true;
				}
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
				// The flags are cleared first, so the config is written once per batch of changes.
				if (localeChanged || optionChanged) {
					optionChanged = false;
					localeChanged = false;
					gameCanvas_.saveConfig();
					gameCanvas_.mapView.needsRedraw = true;
				}
			}
			else if (cmd == List.SELECT_COMMAND) {
				switch (settingsList.getSelectedIndex()) {
					case 0:
						gameCanvas_.labelsVisible = !gameCanvas_.labelsVisible;
						settingsList.set(0, Labels.labelsOption + ": "
							+ (gameCanvas_.labelsVisible ? Labels.on : Labels.off), null);
						optionChanged = true;
						return;
					case 1:
						gameCanvas_.mapView.trailVisible = !gameCanvas_.mapView.trailVisible;
						settingsList.set(1, Labels.trailOption + ": "
							+ (gameCanvas_.mapView.trailVisible ? Labels.on : Labels.off), null);
						optionChanged = true;
						return;
					case 2:
						// Cycles through the languages and wraps to 0. With two languages the
						// index goes 0, 1, 0. languageNames must have at least as many entries as
						// languageCodes.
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
			// Every command, close included, acts only when an entry is selected. On an empty list
			// none of them does anything.
			if ((index = downloadList.getSelectedIndex()) >= 0) {
				if (cmd == closeCmd) {
					display_.setCurrent(mapOptionList);
					return;
				}
				if (cmd == downloadCmd) {
					showMessage(Labels.loading);
					state = 4;
					mapName = downloadList.getString(index);
					startWorker();
					return;
				}
				if (cmd == detailCmd)
					showAlert(Labels.fileName + ": " + downloadList.getString(index)
						+ "\n" + Labels.version + ": " + mapVersions[index] / 100 + "."
						+ mapVersions[index] % 100 + "\n" + Labels.size + ": "
						+ mapSizes[index] + "K");
			}
			return;
		}

		if (scr == mapFileList_) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
			}
			else if (cmd != loadCmd && cmd != List.SELECT_COMMAND) {
				// Only record-store maps (localList) can be deleted or sized. The built-in entries
				// answer with an alert.
				if (cmd == deleteCmd && mapFileList_.getSelectedIndex() != -1) {
					if (localList) {
						final String name = mapFileList_.getString(mapFileList_.getSelectedIndex());
						IoUtil.delete(name);
						mapFileList_.delete(mapFileList_.getSelectedIndex());
						showAlert(Labels.deleted + " " + name);
						return;
					}
					showAlert("Not allowed");
					return;
				}
				if (cmd == detailCmd && mapFileList_.getSelectedIndex() != -1) {
					if (localList) {
						final String name = mapFileList_.getString(mapFileList_.getSelectedIndex());
						showAlert(Labels.size + ": " + IoUtil.size(name) / 1024 + "K\n"
							+ Labels.freeMemory + ": " + IoUtil.freeSpace() / 1024 + "K");
						return;
					}
					showAlert("Not allowed");
				}
			}
			else {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				final String name;
				// The new name is compared by reference with the current map name. When they
				// match, the screen switches but the map is not reloaded.
				if (mapFileList_.getSelectedIndex() != -1
					&& (name = mapFileList_.getString(mapFileList_.getSelectedIndex())) != gameCanvas_.mapView.mapName) {
					// switch to the chosen map
					gameCanvas_.mapView.mapName = name;
					// Switching maps resets the view origin and zoom, ends any logged-in session
					// and recenters. The reloadMap flag then makes the canvas load the new map.
					gameCanvas_.mapView.pathFile = name + ".pl";
					gameCanvas_.mapView.offsetX = 0;
					gameCanvas_.mapView.offsetY = 0;
					MapView.zoom = 1;
					if (gameCanvas_.projection.isConnected()) {
						gameCanvas_.projection.startLogout();
					}
					gameCanvas_.moveCursor(gameCanvas_.screenWidth / 2, gameCanvas_.screenHeight / 2);
					gameCanvas_.reloadMap = true;
					gameCanvas_.trackingOn = localList;
				}
			}
			return;
		}

		if (scr == infoForm) {
			if (cmd == closeCmd)
				display_.setCurrent(mapChoiceList);
			else if (cmd == doneCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			return;
		}

		if (scr == statusForm) {
			if (cmd == doneCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
			}
			return;
		}

		if (scr == eventForm) {
			if (cmd == okCmd) {
				// OK sends the user's position in a background job. Every command, OK included,
				// returns to the map.
				state = 6;
				startWorker();
			}
			display_.setCurrent(gameCanvas_);
			gameCanvas_.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			return;
		}

		if (scr == categoryFilterList) {
			if (cmd == saveCmd) {
				// Writes the selection back into FlagTable.enabled; the route is then reset so it
				// reflects the new set.
				categoryFilterList.getSelectedFlags(FlagTable.enabled);
				gameCanvas_.mapView.route.reset();
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.needsRedraw = true;
			}
			return;
		}

		if (scr == feedbackBox) {
			if (cmd == backCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
			}
			else if (cmd == okCmd && feedbackBox.getString().trim().length() > 0) {
				state = 11;
				showMessage(Labels.loading);
				startWorker();
			}
			return;
		}

		if (scr == accountForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == loginCmd)
				gameCanvas_.projection.startLogin(emailField.getString(), passwordField.getString(),
					gameCanvas_.mapView.mapName);
			return;
		}

		if (scr == registerForm) {
			gameCanvas_.mapView.game.setFullScreenMode(true);
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == registerCmd) {
				// The birth-year field must hold an integer. Otherwise register does not run.
				final int birthYear;
				try {
					birthYear = Integer.parseInt(regEmailField.getString());
				} catch (final NumberFormatException e) {
					showAlert(Labels.INVALID_INPUT);
					return;
				}
				final byte gender = (byte) searchTypeChoice.getSelectedIndex();
				gameCanvas_.projection.startRegister(regNameField.getString(), regPasswordField.getString(),
					phoneField.getString(), homepageField.getString(), gender, birthYear);
				System.out.println("registered");
			}
			return;
		}

		if (scr == signInForm) {
			gameCanvas_.mapView.game.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
			}
			else if (cmd == saveCmd)
				gameCanvas_.projection.startUploadPosition(signInNameField.getString(), signInExtraField.getString(),
					signInPasswordField.getString(), Integer.toString(signInTypeChoice.getSelectedIndex()));
			return;
		}

		if (scr == searchInputForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == sendCmd) {
				if (searchKeywordField.getString().length() != 0)
					searchKeywordField.getString();
				System.out.println("run here");
				// Paging starts over for each new search, so nextCmd's page arithmetic begins at
				// page 0.
				gameCanvas_.mapView.route.page = 0;
				gameCanvas_.mapView.route.resultCount = 0;
				gameCanvas_.mapView.game.projection.startSearchNearby(searchNameField.getString(),
					searchKeywordField.getString(), 0, Integer.toString(searchSortChoice.getSelectedIndex()));
			}
			return;
		}

		if (scr == codeForm) {
			if (cmd == closeCmd)
				display_.setCurrent(gameCanvas_);
			else if (cmd == okCmd) {
				gameCanvas_.projection.startNearbyQuery(codeField.getString());
				display_.setCurrent(gameCanvas_);
			}
			gameCanvas_.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			return;
		}

		if (scr == profileForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			return;
		}

		if (scr == shareForm) {
			handleShareCommand(cmd);
			return;
		}

		if (scr == placeDetailForm) {
			// Refers to the row selected on searchResultForm, using the same page * 5 + selection
			// layout.
			final int index = gameCanvas_.mapView.route.page * 5 + searchPageChoice.getSelectedIndex();
			System.out.println(" place index : " + index);
			if (cmd == closeCmd)
				display_.setCurrent(searchResultForm);
			else if (cmd == saveCmd) {
				final short x = gameCanvas_.mapView.route.resultX[index];
				final short y = gameCanvas_.mapView.route.resultY[index];
				gameCanvas_.mapView.route.addSearchResult(gameCanvas_.mapView.route.resultNames[index],
					gameCanvas_.mapView.route.resultAddresses[index],
					gameCanvas_.mapView.route.resultDescriptions[index], x, y,
					gameCanvas_.mapView.route.resultIds[index]);
				display_.setCurrent(searchResultForm);
			}
			return;
		}

		if (scr == searchResultForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == detailCmd && searchPageChoice.getSelectedIndex() >= 0) {
				final int index = searchPageChoice.getSelectedIndex() + gameCanvas_.mapView.route.page * 5;
				detailNameField.setString(gameCanvas_.mapView.route.resultNames[index]);
				detailAddressField.setString(gameCanvas_.mapView.route.resultAddresses[index]);
				detailTypeField.setString(gameCanvas_.mapView.route.resultDescriptions[index]);
				detailPhoneField.setString(gameCanvas_.mapView.route.resultUsers[index]);
				detailPriceField.setString(Integer.toString(gameCanvas_.mapView.route.resultRatings[index]));
				display_.setCurrent(placeDetailForm);
			}
			else if (cmd == nextCmd) {
				// the next page has not been fetched yet
				if ((gameCanvas_.mapView.route.page + 1) * 5 == gameCanvas_.mapView.route.resultCount) {
					gameCanvas_.mapView.route.page++;
					gameCanvas_.mapView.game.projection.startSearchNearby(searchNameField.getString(),
						searchKeywordField.getString(), gameCanvas_.mapView.route.page,
						Integer.toString(searchSortChoice.getSelectedIndex()));
					System.out.println(" Find next  : " + searchNameField.getString());
					return;
				}
				// resultCount is an exact multiple of 5 when the last fetched page was full, and
				// the next page is then fetched from the server. Otherwise more rows may already
				// be loaded. Example: on page 0 with resultCount 8, page 1 shows indexes 5 to 7.
				// With resultCount 3 nothing happens.
				if ((gameCanvas_.mapView.route.page + 1) * 5 < gameCanvas_.mapView.route.resultCount) {
					gameCanvas_.mapView.route.page++;
					showSearchPage();
				}
			}
			else if (cmd == prevCmd) {
				if (gameCanvas_.mapView.route.page > 0) {
					gameCanvas_.mapView.route.page--;
					showSearchPage();
				}
			}
			else if (cmd == chooseCmd && searchPageChoice.getSelectedIndex() >= 0) {
				final int index = gameCanvas_.mapView.route.page * 5 + searchPageChoice.getSelectedIndex();
				final short x = gameCanvas_.mapView.route.resultX[index];
				final short y = gameCanvas_.mapView.route.resultY[index];
				// Coordinates on the map edge or outside it (0 included) are treated as having no
				// location.
				if (x > 0 && x < gameCanvas_.mapView.mapWidth && y > 0 && y < gameCanvas_.mapView.mapHeight) {
					gameCanvas_.mapView.centerOn(x, y);
					System.out.println("go to in search : " + x + " " + y);
					display_.setCurrent(gameCanvas_);
					gameCanvas_.mapView.game.setFullScreenMode(true);
					return;
				}
				showAlert(Labels.empty);
			}
			return;
		}

		if (scr == placeTypeList_) {
			handleSettingsCommand(cmd);
			return;
		}

		if (scr == savedPlaceList_) {
			final int index = savedPlaceList_.getSelectedIndex();
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == chooseCmd) {
				// Only a list filled in listMode 1, from placeTypeList_, can be chosen from.
				if (listMode == 1 && index >= 0) {
					gameCanvas_.mapView.centerOn(gameCanvas_.mapView.route.savedPlaceX[index],
						gameCanvas_.mapView.route.savedPlaceY[index]);
					System.out.println(" i : " + index);
					System.out.println(" go to in ... : x " + gameCanvas_.mapView.route.savedPlaceX[index]
						+ " y : " + gameCanvas_.mapView.route.savedPlaceY[index]);
					display_.setCurrent(gameCanvas_);
					gameCanvas_.mapView.game.setFullScreenMode(true);
					gameCanvas_.mapView.game.touchControl.needsRepaint = true;
				}
			}
			else if (cmd == detailCmd) {
				// Rating is offered only for entries with a non-zero id.
				if (index >= 0 && gameCanvas_.mapView.route.savedPlaceIds[index] != 0L)
					editNameForm.addCommand(rateCmd);
				else
					editNameForm.removeCommand(rateCmd);
				if (index >= 0) {
					editNameField.setString(gameCanvas_.mapView.route.savedPlaceNames[index]);
					editRegionField.setString(gameCanvas_.mapView.route.savedPlaceAddresses[index]);
					editExtraField.setString(gameCanvas_.mapView.route.savedPlaceDescriptions[index]);
					display_.setCurrent(editNameForm);
				}
			}
			else if (cmd == deleteCmd && index >= 0) {
				gameCanvas_.mapView.route.deletePlace(gameCanvas_.mapView.route.savedPlaceNames[index]);
				savedPlaceList_.delete(index);
			}
			return;
		}

		if (scr == placeInfoForm) {
			if (cmd == closeCmd)
				display_.setCurrent(savedNameList_);
			else if (cmd == chooseCmd) {
				final int index = savedNameList_.getSelectedIndex();
				System.out.println("go to : " + gameCanvas_.mapView.route.sharedX[index] + " "
					+ gameCanvas_.mapView.route.sharedY[index]);
				gameCanvas_.mapView.centerOn(gameCanvas_.mapView.route.sharedX[index],
					gameCanvas_.mapView.route.sharedY[index]);
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			return;
		}

		if (scr == requestForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == okCmd)
				gameCanvas_.mapView.game.projection.startAddFriend(requestTitleField.getString(),
					requestBodyField.getString());
			return;
		}

		if (scr == friendList_) {
			if (cmd == closeCmd)
				display_.setCurrent(accountMenu_);
			else {
				final int index;
				if (cmd == deleteCmd && (index = friendList_.getSelectedIndex()) >= 0)
					gameCanvas_.mapView.game.projection.startRemoveFriend(index);
			}
			return;
		}

		if (scr == confirmForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == shareCmd)
				gameCanvas_.mapView.game.projection.startAddFriend(confirmText.getText(), "");
			return;
		}

		if (scr == savedNameList_) {
			final int index = savedNameList_.getSelectedIndex();
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == chooseCmd && index >= 0) {
				// Entries were appended in sharedNames order, so the list index also indexes the
				// shared coordinate arrays.
				gameCanvas_.mapView.centerOn(gameCanvas_.mapView.route.sharedX[index],
					gameCanvas_.mapView.route.sharedY[index]);
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == detailCmd) {
				if (index >= 0) {
					listMode = 3;
					infoNameField.setString(gameCanvas_.mapView.route.sharedNames[index]);
					infoPhoneField.setString(gameCanvas_.mapView.route.sharedAddresses[index]);
					infoAddressField.setString(gameCanvas_.mapView.route.sharedDescriptions[index]);
					infoSenderField.setString(gameCanvas_.mapView.route.sharedSenders[index]);
					display_.setCurrent(placeInfoForm);
				}
			}
			else if (cmd == deleteCmd && index >= 0) {
				gameCanvas_.mapView.route.deleteSharedPlace(gameCanvas_.mapView.route.sharedNames[index]);
				savedNameList_.delete(index);
			}
			return;
		}

		if (scr == accountOptionList_) {
			handleAccountCommand(cmd);
			return;
		}

		if (scr == profileEditForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == okCmd)
				gameCanvas_.mapView.game.projection.startChangePassword(editFirstField.getString(),
					editSecondField.getString(), editThirdField.getString(), editFullNameField.getString(),
					Integer.toString(genderChoice.getSelectedIndex()), editBirthField.getString());
			return;
		}

		if (scr == commentForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == okCmd)
				gameCanvas_.mapView.game.projection.startQuery(commentField.getString());
			return;
		}

		if (scr == informForm) {
			if (cmd != okCmd) {
				if (cmd == loginCmd)
					display_.setCurrent(accountForm);
				else if (cmd == registerCmd)
					display_.setCurrent(registerForm);
				// The login and register commands added by showLoginRequired are removed once
				// either is used, or on any other command except OK.
				informForm.removeCommand(loginCmd);
				informForm.removeCommand(registerCmd);
				return;
			}
			display_.setCurrent(gameCanvas_);
			gameCanvas_.setFullScreenMode(true);
			gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			return;
		}

		if (scr == editNameForm) {
			if (cmd == closeCmd)
				display_.setCurrent(savedPlaceList_);
			else if (cmd == rateCmd)
				display_.setCurrent(ratingForm);
			return;
		}

		if (scr == ratingForm) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
			else if (cmd == rateCmd) {
				// Rates the saved place still selected in savedPlaceList_, the one whose detail
				// opened editNameForm. The choice index plus 1 gives a rating of 1 to 5.
				final long placeId = gameCanvas_.mapView.route.savedPlaceIds[savedPlaceList_.getSelectedIndex()];
				gameCanvas_.mapView.game.projection.startSendMessage(ratingCommentField.getString(),
					Integer.toString(ratingChoice.getSelectedIndex() + 1), Long.toString(placeId));
			}
			return;
		}

		if (scr == categorySelectList) {
			if (cmd == closeCmd) {
				display_.setCurrent(gameCanvas_);
				gameCanvas_.mapView.game.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
				return;
			}
			if (cmd == sendCmd) {
				gameCanvas_.mapView.route.selectCategory(categorySelectList.getSelectedIndex());
				display_.setCurrent(gameCanvas_);
				gameCanvas_.setFullScreenMode(true);
				gameCanvas_.mapView.game.touchControl.needsRepaint = true;
			}
		}
	}

	/**
	 * Each call starts a new thread, and that thread reads state only once it begins running, so
	 * state must already be set for the job wanted. The previous worker is neither stopped nor
	 * awaited.
	 */
	private void startWorker() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Entries are separated by '|' and each one holds "name version size" separated by spaces.
	 * mapVersions and mapSizes are indexed the same way as downloadList. A malformed number
	 * throws, and the catch shows the connection error and returns to the map options.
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
			display_.setCurrent(downloadList);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, mapOptionList);
		}
	}

	/*
	 * Replaces characters that would break the request's field separators.
	 */
	static String escapeField(final String value) {
		return value.replace(' ', '_').replace('&', '_').replace('|', '_');
	}

	private void runSearch() {
		final String keyword = escapeField(searchField.getString().trim());
		final String url = "?act=search&value=" + keyword + "|" + gameCanvas_.mapView.mapName;
		try {
			gameCanvas_.mapView.route.parseSearchResults(new String(IoUtil.download(serverUrl + url)));
			searchChoice.deleteAll();
			for (int i = 0; i < gameCanvas_.mapView.route.resultCount; i++)
				searchChoice.append(gameCanvas_.mapView.route.resultNames[i], null);
		} catch (final Exception ex) {
			System.out.println(ex.toString());
			showAlertThen(Labels.connectionError, gameCanvas_);
		}
	}

	public final void showSignInForm() {
		signInNameField.setString("");
		signInExtraField.setString("");
		signInPasswordField.setString("");
		signInTypeChoice.setSelectedIndex(0, true);
		display_.setCurrent(signInForm);
	}

	public final void showAddPlaceForm() {
		addPlaceForm.setTitle(Labels.newPlace);
		nameField.setString("");
		addressNoteField.setString("");
		addressField.setString("");
		display_.setCurrent(addPlaceForm);
	}

	public final void showCodeForm() {
		display_.setCurrent(codeForm);
	}

	public final void showShareForm() {
		shareFriendChoice.deleteAll();
		shareNameField.setString("");
		shareTextField.setString("");
		shareExtraField.setString("");
		for (int i = 0; i < gameCanvas_.mapView.game.projection.friendCount; i++) {
			final String friend = gameCanvas_.mapView.game.projection.friendNames[i];
			shareFriendChoice.append(friend, null);
		}
		display_.setCurrent(shareForm);
	}

	public final void showConfirm(final String text, final String detail) {
		confirmText.setText(text);
		// The detail is shown after a " : " prefix. The share command sends only confirmText.
		final String line = " : " + detail;
		confirmDetailText.setText(line);
		display_.setCurrent(confirmForm);
	}

	public final void showMapOptions() {
		display_.setCurrent(mapOptionList);
	}

	/**
	 * The user's own details, as login stored them in the network worker's place.
	 */
	public final void showNickForm() {
		final Place me = gameCanvas_.mapView.game.projection.place;
		profileNameField.setString(me.title);
		profileAgeField.setString(me.summary);
		profileCityField.setString(Integer.toString(me.minX));
		profileChoice.setSelectedIndex(me.minY == 0 ? 0 : 1, true);
		display_.setCurrent(profileForm);
	}

	public final void showCommentForm() {
		display_.setCurrent(commentForm);
	}

	public final void showAccountOptions() {
		display_.setCurrent(accountOptionList_);
	}

	public final void showCategorySelect() {
		categorySelectList.setSelectedIndex(0, true);
		display_.setCurrent(categorySelectList);
	}

	public final void showRequestForm(final String recipient) {
		requestTitleField.setString(recipient);
		display_.setCurrent(requestForm);
	}

	/**
	 * Adds login and register commands to the info form and sends a later returnToGame to the map.
	 */
	public final void showLoginRequired() {
		informText.setText(Labels.loginRequired);
		informForm.addCommand(loginCmd);
		informForm.addCommand(registerCmd);
		returnScreen = gameCanvas_;
		display_.setCurrent(informForm);
	}

	public final void saveProfile() {
		gameCanvas_.mapView.game.projection.place.summary = editFullNameField.getString();
		// The birth-year field must hold an integer, or parseInt throws before the gender is
		// stored. The gender is stored as the choice index, 0 or 1.
		gameCanvas_.mapView.game.projection.place.minX = Integer.parseInt(editBirthField.getString());
		gameCanvas_.mapView.game.projection.place.minY = genderChoice.getSelectedIndex();
	}

	/**
	 * The size check makes repeated calls harmless. The entries appended here land at indexes 2 to
	 * 7, which the accountMenu_ switch in commandAction handles as sign-in form, online search,
	 * request form, account options, no action, and load events.
	 */
	public final void expandAccountMenu() {
		if (accountMenu_.size() == 2) {
			accountMenu_.set(0, Labels.logout, null);
			accountMenu_.append(Labels.postPlace, null);
			accountMenu_.append(Labels.findPlaces, null);
			accountMenu_.append(Labels.share, null);
			accountMenu_.append(Labels.accountOptions, null);
			accountMenu_.append(Labels.accountHelp, null);
			accountMenu_.append(Labels.events, null);
		}
	}

	/**
	 * Six deletes at index 2 remove entries 2 to 7 that expandAccountMenu creates. As there, the
	 * size check makes a call on the menu that is already trimmed, or rebuilt, harmless.
	 */
	public final void trimAccountMenu() {
		if (accountMenu_.size() == 2) return;
		accountMenu_.set(0, Labels.login, null);
		accountMenu_.delete(2);
		accountMenu_.delete(2);
		accountMenu_.delete(2);
		accountMenu_.delete(2);
		accountMenu_.delete(2);
		accountMenu_.delete(2);
	}

	public String userTag = "test";
	public static String serverUrl =
		"http://203.0.113.10/maps/";

	private static String[] mapFiles =
		{"tphcm.map", "hanoi.map"};

	/*
	 * ============================================================= Forms.
	 */

	private Form resultForm;
	private Form infoForm;
	public Form statusForm;
	private Form eventForm;
	private Form messageForm;
	private Form accountForm;
	private Form registerForm;
	private Form informForm;
	private Form signInForm;
	private Form codeForm;
	private Form profileForm;
	private Form searchInputForm;
	private Form searchResultForm;
	private Form placeDetailForm;
	private Form addPlaceForm;
	private Form editNameForm;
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

	public List mainMenu_;
	public List accountMenu_;
	private List savedPlaceList_;
	private List savedNameList_;
	private List mapChoiceList;
	private List categoryFilterList;
	private List downloadList;
	private List mapOptionList;
	private List mapFileList_;
	private List placeMenu_;
	private List settingsList;
	private List placeTypeList_;
	private List categorySelectList;
	private List friendList_;
	private List accountOptionList_;

	private ChoiceGroup resultChoice;
	private ChoiceGroup searchChoice;
	private ChoiceGroup searchPageChoice;
	private ChoiceGroup searchTypeChoice;
	private ChoiceGroup profileChoice;
	private ChoiceGroup genderChoice;
	private ChoiceGroup shareFriendChoice;
	private ChoiceGroup searchSortChoice;
	private ChoiceGroup signInTypeChoice;
	private ChoiceGroup ratingChoice;

	/*
	 * ============================================================ Alerts.
	 */

	private Alert alertBox;

	/*
	 * Strings.
	 */

	private StringItem noticeText;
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
	private TextField emailField;
	private TextField passwordField;
	private TextField phoneField;
	private TextField nickField;
	private TextField homepageField;
	private TextField regNameField;
	private TextField regPasswordField;
	private TextField regEmailField;
	private TextField addressNoteField;
	private TextField searchNameField;
	private TextField codeField;
	private TextField profileNameField;
	private TextField profileAgeField;
	private TextField profileCityField;
	private TextField shareNameField;
	private TextField shareTextField;
	private TextField shareExtraField;
	private TextField detailNameField;
	private TextField detailTypeField;
	private TextField detailAddressField;
	private TextField detailPhoneField;
	private TextField detailPriceField;
	private TextField signInNameField;
	private TextField signInPasswordField;
	private TextField signInExtraField;
	private TextField requestTitleField;
	private TextField requestBodyField;
	private TextField editFirstField;
	private TextField editSecondField;
	private TextField editThirdField;
	private TextField editFullNameField;
	private TextField editBirthField;
	private TextField infoSenderField;
	private TextField infoNameField;
	private TextField infoAddressField;
	private TextField infoPhoneField;
	private TextField editNameField;
	private TextField editExtraField;
	private TextField editRegionField;
	private TextField ratingCommentField;
	private TextField searchKeywordField;
	private TextField commentField;

	/*
	 * ============================================================ Commands.
	 */

	private Command backCmd;
	private Command closeCmd;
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
	 * Map chosen in downloadList, read by download().
	 */
	private String mapName;
	private Thread worker;
	private int[] mapVersions;
	private int[] mapSizes;
	/**
	 * Selects the worker job in run(): 4 to 12 name the network and download jobs. Values 1, 2 and
	 * 3 mark the name search, the category list and the help list; with any of them a worker runs
	 * the filter loop. run() sets it back to 0 when a job ends.
	 */
	private byte state;
	/**
	 * Screen that returnToGame shows.
	 */
	private Displayable returnScreen;

	private AppMidlet midlet_;
	private Display display_;
	private MainCanvas gameCanvas_;

	/**
	 * Text seen on the previous filter poll.
	 */
	private String lastKeyword;
	private String[] mapNames;
	private String[] mapNamesLower;
	/**
	 * Non-null once a place is picked through change; addPlaceForm then updates that place instead
	 * of adding one.
	 */
	private String selectedMap;
	private boolean localeChanged;
	private boolean optionChanged;
	private boolean localList;
	private boolean pageToggled;
	/**
	 * 1 while savedPlaceList_ shows saved places, which enables choose; set to 3 when a shared
	 * place's details open.
	 */
	private byte listMode;
}
