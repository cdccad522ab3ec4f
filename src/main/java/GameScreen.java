/*
 * Runs the game's menus and rounds as one state machine keyed by the inherited selection integer.
 * setState enters a state: it clears keys and soft keys, then sets up that state's text, list and
 * music. processState is called each tick to read keys and pick the next state, and paint draws
 * what the current state shows. In states 5003 and 6005 the work passes to a GameBase stage.
 * createStage builds it before the countdown and releaseStage frees it afterwards. Training plays
 * one chosen game and keeps a best score, while the daily run plays four rounds back to back, adds
 * their scores up and saves the total in the profile history.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public final
class GameScreen extends MenuScreen{
	/**
	 * Cursor in the language list of state 4; it is reset to 0 on entering that state and becomes
	 * MenuScreen.language as 1+languageIndex.
	 */
	private int languageIndex=0;
	/**
	 * Profile being selected, edited or deleted. setState(2000/2010) uses it as the list's
	 * starting cursor and then resets it to 0; moveListCursor overwrites it each tick after that.
	 */
	private int editIndex=0;

	/**
	 * Each slot field holds the last highlighted row of one menu or game list, so that re-entering
	 * the menu opens on the same row.
	 */
	private int profileMenuSlot=0;
	private int dailyMenuSlot=0;
	private int categorySlot=0;
	private int mainMenuSlot=0;
	private int calculationSlot=0;
	private int memorySlot=0;
	private int logicSlot=0;
	private int perceptionSlot=0;
	private int trainingMenuSlot=0;
	/**
	 * Ticks left before a round starts; it is set to 29 and paintCountdown shows countdown/10+1,
	 * so 29..20 shows 3, 19..10 shows 2 and 9..0 shows 1.
	 */
	private int countdown=0;
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static GameScreen instance;
	/**
	 * Non-null only between createStage and releaseStage; paint and the round handlers use it
	 * without a check while selection is 5003 or 6005.
	 */
	private static GameBase currentStage=null;
	/**
	 * Row of the options menu, indexing whichever array currentMenuItems returns; it wraps at both
	 * ends.
	 */
	private int cursor=0;
	/**
	 * Daily run counter. State 6007 resets it to 0 and startNextRound increments it before each
	 * round, so while round N is played it equals N+1.
	 */
	private int roundIndex=0;
	/**
	 * In training this is the last stage's score. In the daily run it sums the rounds and is reset
	 * by state 6007.
	 */
	private int score;
	private int[] resultBuffer=new int[2];
	/**
	 * Stage play time in milliseconds, captured before the stage is released and shown by
	 * paintRecord as seconds and tenths.
	 */
	private long elapsedMillis;
	/**
	 * Highlighted row of Tables.pauseMenu while a round is paused.
	 */
	private int pauseSlot=0;
	/**
	 * Round seed taken from the clock. The 0xfffffff mask keeps the low 28 bits, so the int is
	 * never negative.
	 */
	private int seed;
	/**
	 * Position of the birthday scan in profiles. It stays where it was between calls, so each
	 * confirmation in state 22 resumes after the last match.
	 */
	private int scanIndex;
	/**
	 * Set by recordResult when the score beats the level score stored before this round.
	 */
	private boolean newRecord;

	private GameScreen(){}

	public static final GameScreen getInstance(){
		if(null==instance){
			instance=new GameScreen();
		}
		return instance;
	}

	/**
	 * Restarts the birthday scan from the first profile.
	 */
	public final void init(MainCanvas canvas,int screenWidth,int screenHeight){
		super.init(canvas,screenWidth,screenHeight);
		scanIndex=0;
	}

	/**
	 * Looks for profiles whose birthDate begins with today's day of month followed by month
	 * (Calendar months start at 0, hence +1), each padded by padNumber with width 2. On a match it
	 * shows state 22 and only then advances scanIndex, because setState(22) reads the profile at
	 * scanIndex. When no profiles remain it goes to the sound question (state 5) and counts a
	 * play. birthDate must be at least four characters long, or substring throws.
	 */
	private void matchProfileByDate(){
		while(scanIndex<profiles.size()){
			String prefix=getProfile(scanIndex).birthDate.substring(0,4);
			Calendar cal=Calendar.getInstance();
			if(0==prefix.compareTo(new StringBuffer().append(BitmapFont.padNumber(cal.get(5),2)).append(BitmapFont.padNumber(cal.get(2)+1,2)).toString())){
				setState(22);
				scanIndex++;
				return;
			}
			scanIndex++;
		}
		setState(5);
		countPlay();
	}

	public final void processState(){
		// Timed rounds hand input to their own handler and skip the menu key handling below.
		if(isTimedRound()){
			switch(selection){
			case 5003:
				handleTrainingRound();
				return;

			case 6005:
				handleDailyRound();
				return;

			default:
				break;
			}
			return;
		}
		// Any key press resumes a menu that was paused from outside, such as by the host.
		if(0!=getPressedKeys()){
			resume();
		}
		// Input is dropped while a load is shown or the screen is not ready, so keys pressed
		// during loading never reach a state handler.
		if(0<loadProgress||false==ready){
			clearKeys();
		}
		switch(selection){
		case 4:
			handleLanguageSelect();
			break;
		case 5:
			handleSoundQuestion();
			break;
		case 6:
			scrollMessage();
			// State 6 appears when no profile exists, so confirming goes straight into new profile
			// entry.
			if(consumeKeys(270368)){
				setState(2001);
				break;
			}
			break;
		case 7:
			scrollMessage();
			goByKeys(8,-1);
			break;
		case 8:
			// The main menu's highlighted row names the next state; going back leads to the exit
			// prompt, state 21.
			mainMenuSlot=selectAndApply(Tables.mainMenu,21);
			break;
		case 10:
			scrollMessage();
			// Here the 270368 keys are taken and do nothing; only 524288 leaves this message.
			if(consumeKeys(270368)){
				break;
			}
			if(consumeKeys(524288)){
				setState(8);
				break;
			}
			break;
		case 12:
			handleOptionsMenu();
			break;
		case 13:
			scrollMessage();
			goByKeys(-1,8);
			break;
		case 18:
			scrollMessage();
			goByKeys(-1,19);
			break;
		case 19:
			trainingMenuSlot=selectAndApply(Tables.trainingMenu,8);
			break;
		case 20:
			scrollMessage();
			if(consumeKeys(270368)){
				break;
			}
			if(consumeKeys(524288)){
				setState(8);
			}
			break;
		case 21:
			// 270368 hands control to the host through setState(1); 524288 returns to the main
			// menu.
			scrollInfoBox();
			if(consumeKeys(270368)){
				setState(1);
				break;
			}
			if(consumeKeys(524288)){
				setState(8);
				break;
			}
			break;
		case 22:
			scrollMessage();
			if(consumeKeys(270368)){
				// Each confirmation continues the birthday scan, so several profiles that share
				// today's date are greeted one after another.
				matchProfileByDate();
				break;
			}
			break;
		case 2000:
			// The new-profile slot starts name entry; any existing profile opens its profile menu,
			// 2009.
			editIndex=moveListCursor();
			if(consumeKeys(270368)){
				if(isNewProfileSlot(editIndex)){
					setState(2001);
					break;
				}
				setState(2009);
				break;
			}
			if(consumeKeys(524288)){
				setState(8);
				break;
			}
			break;
		case 2002:
            String name=updateNameEntry();
			// 262144 advances only with a non-empty name; 524288 shows message 2012, which returns
			// here on its back key.
			if(consumeKeys(262144)&&null!=name&&0<name.length()){
				setState(2003);
				break;
			}
			if(consumeKeys(524288)){
				setState(2012);
				break;
			}
			break;
		case 2003:
            String code=updateDateEntry();
			// 262144 advances only when ScoreRecord.isValidDate accepts the entered date.
			if(consumeKeys(262144)&&ScoreRecord.isValidDate(code)){
				setState(2004);
				break;
			}
			if(consumeKeys(524288)){
				setState(2013);
				break;
			}
			break;
		case 2004:
			updateAvatarSelect();
			if(consumeKeys(270368)){
				saveProfile();
				break;
			}
			if(consumeKeys(524288)){
				setState(2014);
				break;
			}
			break;
		case 2005:
			deleteProfile();
			break;
		case 2009:
			profileMenuSlot=selectAndApply(Tables.profileMenu,2000);
			break;
		case 2010:
			// Picking an existing profile makes it current and opens the main menu; this list
			// offers no back action.
			editIndex=moveListCursor();
			if(consumeKeys(270368)){
				if(isNewProfileSlot(editIndex)){
					setState(2001);
					break;
				}
				selectProfile(editIndex);
				setState(8);
				break;
			}
			break;
		case 2012:
			scrollMessage();
			goByKeys(-1,2002);
			break;
		case 2013:
			scrollMessage();
			goByKeys(-1,2003);
			break;
		case 2014:
			scrollMessage();
			goByKeys(-1,2004);
			break;
		case 5000:
			categorySlot=selectAndApply(Tables.categoryMenu,19);
			break;
		case 5001:
			scrollInfoBox();
			if(consumeKeys(270368)){
				setState(5002);
				break;
			}
			if(consumeKeys(524288)){
				setState(5013);
				break;
			}
			break;
		case 5002:
			// Counts down before a training round; the stage was already built on entering 5002.
			tickCountdown();
			break;
		case 5004:
			handleRecordScreen();
			break;
		case 5005:
			calculationSlot=selectGameAndApply(Tables.calculationGames,5000);
			break;
		case 5006:
			memorySlot=selectGameAndApply(Tables.memoryGames,5000);
			break;
		case 5007:
			logicSlot=selectGameAndApply(Tables.logicGames,5000);
			break;
		case 5008:
			perceptionSlot=selectGameAndApply(Tables.perceptionGames,5000);
			break;
		case 5009:
			scrollMessage();
			// 270368 returns to the category menu and 524288 to the training menu.
			goByKeys(5000,19);
			break;
		case 5013:
			scrollMessage();
			if(consumeKeys(270368)){
				setState(5002);
				break;
			}
			break;
		case 5014:
			scrollMessage();
			if(consumeKeys(270368)){
				// After the new-record message, returns to the game list of the current category.
				dispatchSelected();
				break;
			}
			break;
		case 5015:
			scrollMessage();
			if(consumeKeys(524288)){
				setState(5000);
				break;
			}
			break;
		case 6000:
			// Uses the same condition as setState(6000), so dailyMenuSlot indexes the table that
			// is actually on screen.
			if(getCurrentProfile().isSameDay()){
				if(active){
					dailyMenuSlot=selectAndApply(Tables.dailyMenu,19);
					break;
				}
				dailyMenuSlot=selectAndApply(Tables.dailyMenuDone,19);
				break;
			}
			dailyMenuSlot=selectAndApply(Tables.dailyMenu,19);
			break;
		case 6001:
			handleHistoryGraph();
			break;
		case 6002:
			waitForInput();
			break;
		case 6003:
			scrollMessage();
			if(consumeKeys(524288)){
				setState(6000);
				break;
			}
			break;
		case 6004:
			tickRoundCountdown();
			break;
		case 6006:
			handleRankText();
			break;
		case 6007:
			scrollMessage();
			// 270368 opens the first round's info box (6009), which starts the countdown; 524288
			// returns to the daily menu.
			goByKeys(6009,6000);
			break;
		case 6008:
			scrollMessage();
			goByKeys(-1,6000);
			break;
		case 6009:
			scrollInfoBox();
			if(consumeKeys(270368)){
				setState(6004);
				break;
			}
			if(consumeKeys(524288)){
				setState(6010);
				break;
			}
			break;
		case 6010:
			scrollMessage();
			if(consumeKeys(270368)){
				setState(6004);
				break;
			}
			break;
		case 9000:
			scrollMessage();
			if(consumeKeys(270368)){
				break;
			}
			if(consumeKeys(524288)){
				// Stops sound and asks the canvas to exit.
				stopAllSound();
				MainCanvas.notifyExit();
				break;
			}
			break;
		default:
			return;
		}
	}

	/**
	 * The first argument is the menu table: the highlighted row's column 1 is the state entered on
	 * 270368. The second argument is the state entered on 524288. Returns the row so the caller
	 * can store it in its slot field.
	 */
	private int selectAndApply(int[][] table,int row){
		int index=moveMenuCursor();
		goByKeys(table[index][1],row);
		return index;
	}

	/**
	 * Same as selectAndApply, but with the game-list cursor.
	 */
	private int selectGameAndApply(int[][] table,int row){
		int selected=moveGameCursor();
		goByKeys(table[selected][1],row);
		return selected;
	}

	/**
	 * -1 turns a direction off. The 270368 check runs first and returns on a match, so only one
	 * transition happens per call.
	 */
	private void goByKeys(int first,int second){
		if(-1!=first&&consumeKeys(270368)){
			setState(first);
			return;
		}
		if(-1!=second&&consumeKeys(524288)){
			setState(second);
		}
	}

	private boolean isTimedRound(){
		if(5003!=selection&&6005!=selection){
			return false;
		}
		return true;
	}

	/**
	 * True for the states that draw the shared menu screen behind their panel; this leaves out
	 * timed rounds, info boxes, the countdown, and the record, result and graph panels.
	 */
	private boolean isMenuState(){
		if(false==isTimedRound()&&21!=selection&&6001!=selection&&6002!=selection&&5004!=selection&&5001!=selection&&6009!=selection&&5002!=selection&&6004!=selection){
			return true;
		}
		return false;
	}

	/**
	 * While a load is in progress only the background and progress bar are drawn, and the soft
	 * keys are skipped. In a round the stage draws itself, with the pause list over it when
	 * paused.
	 */
	public final void paint(Graphics graphics){
		if(isTimedRound()){
			paintBackdrop(graphics);
		}else{
			paintBackground(graphics);
		}
		if(0<loadProgress){
			paintProgress(graphics,height-50,loadProgress,progressMax);
			return;
		}
		if(isTimedRound()){
			switch(selection){
			case 5003:
			case 6005:
				currentStage.paint(graphics);
				if(currentStage.paused){
					paintList(graphics,false);
				}
				break;
			default:
				break;
			}
		}else{
			if(isMenuState()&&loadProgress<=0){
				paintScreen(graphics);
			}
			switch(selection){
			case 4:
				paintPanelDefault(graphics);
				break;
			case 5:
			case 6:
			case 7:
			case 10:
			case 13:
			case 18:
			case 20:
			case 22:
			case 2012:
			case 2013:
			case 2014:
			case 2015:
			case 2016:
			case 5009:
			case 5013:
			case 5014:
			case 5015:
			case 6003:
			case 6006:
			case 6007:
			case 6008:
			case 6010:
			case 9000:
				paintMessage(graphics);
				break;
			case 8:
			case 19:
			case 2009:
			case 5000:
			case 6000:
				paintPanelDefault(graphics);
				break;
			case 12:
				paintOptionsMenu(graphics);
				break;
			case 21:
			case 5001:
			case 6009:
				paintInfoBox(graphics);
				break;
			case 2000:
			case 2010:
				paintProfileList(graphics);
				break;
			case 2002:
				paintNameEntry(graphics);
				break;
			case 2003:
				paintDateEntry(graphics);
				break;
			case 2004:
				paintAvatarSelect(graphics);
				break;
			case 2005:
				paintHelp(graphics,editIndex);
				break;
			case 5002:
			case 6004:
				paintCountdown(graphics);
				break;
			case 5004:
				paintRecord(graphics);
				break;
			case 5005:
			case 5006:
			case 5007:
			case 5008:
				paintGameList(graphics);
				break;
			case 6001:
				paintHistoryGraph(graphics);
				break;
			case 6002:
				paintResultPanel(graphics);
				break;
			default:
				break;
			}
		}
		// Soft keys are drawn last so they sit on top of every panel.
		drawSoftKeys(graphics);
	}

	/**
	 * Calling it again while already paused does nothing. In a round it also freezes the stage and
	 * shows the pause menu; menu states just wait for the next key, which resumes them in
	 * processState.
	 */
	public final void pause(){
		if(paused){
			return;
		}
		paused=true;
		stopAllSound();
		if(isTimedRound()&&null!=currentStage){
			currentStage.pause();
			setSoftKeys(262140,262141);
			setIndexedTable(64,Tables.pauseMenu,0);
		}
	}

	/**
	 * Restarts the last music through replay and unfreezes a running stage.
	 */
	public final void resume(){
		if(false==paused){
			return;
		}
		paused=false;
		resumeMusic();
		if(isTimedRound()&&null!=currentStage){
			currentStage.resume();
		}
	}

	/**
	 * Keys and soft keys are cleared first, so no input carries over and only the new state's soft
	 * keys show. selection is set before the switch, so a nested setState (2001, 2011) leaves the
	 * inner state as the current one. An unknown state number still becomes selection but sets
	 * nothing up.
	 */
	public final void setState(int state){
		clearKeys();
		setSoftKeys(-1,-1);
		selection=state;
		switch(selection){
		case 0:
			selection=state;
			break;

		case 1:
			stopAllSound();
			// Stops sound and passes state 1 to the host canvas.
			host.setState(1);
			break;

		case 4:
			playMusic(-1);
			languageIndex=0;
			setSimpleList(null,MenuScreen.languageNames,languageIndex);
			setSoftKeys(262140,-1);
			break;

		case 5:
			playMusic(-1);
			showSoundQuestion();
			startTransition();
			break;

		case 6:
			playMusic(0);
			setSoftKeys(262140,-1);
			setTitleIds(0,196607);
			break;

		case 7:
			playMusic(0);
			// Makes the profile at editIndex current, which saveProfile has just added to.
			selectProfile(editIndex);
			setSoftKeys(262140,-1);
			setTitleIds(0,196608);
			break;

		case 8:
			playMusic(0);
			setSoftKeys(262140,262142);
			setIndexedTable(7,Tables.mainMenu,mainMenuSlot);
			break;

		case 10:
			playMusic(0);
			setSoftKeys(262140,262141);
			break;

		case 12:
			playMusic(0);
			setSoftKeys(262146,262141);
			initToggles();
			break;

		case 13:
			playMusic(0);
			setSoftKeys(-1,262141);{
				// Builds the about text: the <DEMO> token in the first line of texts[5] becomes
				// "Demo " in demo mode or is dropped otherwise, and the remaining lines are joined
				// with "|". The MIDlet-Version application property is then filled into the
				// result.
				String demoText=BitmapFont.replaceFirst(MenuScreen.demoMode?"Demo ":"","<DEMO>",MenuScreen.texts[5][0]);
				for(int index=1;index<MenuScreen.texts[5].length;index++){
                    demoText=new StringBuffer().append(demoText).append("|").append(MenuScreen.texts[5][index]).toString();
				}
                String fullText=BitmapFont.fillPlaceholder(MainCanvas.getMidlet().getAppProperty("MIDlet-Version"),demoText);
				setTitleAndBody(MenuScreen.getText(13),fullText);
			}
			break;

		case 18:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(0,196608);
			break;

		case 19:
            // Both result slots are zeroed every time the training menu opens.
            resultBuffer[1]=0;
			resultBuffer[0]=0;
			playMusic(0);
			setSoftKeys(262140,262141);
			setIndexedTable(8,Tables.trainingMenu,trainingMenuSlot);
			break;

		case 20:
			playMusic(0);
			setSoftKeys(262140,262141);
			break;

		case 21:
			playMusic(0);
			setSoftKeys(262144,262145);
			setBodyText(MenuScreen.getText(14),MenuScreen.getText(196606));
			break;

		case 22:
			setSoftKeys(262140,-1);{
				String title=MenuScreen.getText(0);
				String profileHint=MenuScreen.getText(196609);
				// Puts the profile at scanIndex into the greeting; matchProfileByDate moves
				// scanIndex past it only after this call.
				setTitleAndBody(title,BitmapFont.replaceFirst(getProfile(scanIndex).name,"<profile name>",profileHint));
			}
			break;

		case 2000:
			playMusic(0);
			setSoftKeys(262140,262141);
			setListItems(MenuScreen.getText(9),getProfileNames(),getProfileScores(),editIndex);
			editIndex=0;
			break;

		case 2001:
			playMusic(0);
			resetNameInput();
			// Clears the name input, then moves on to 2002 at once, so selection ends as 2002.
			setState(2002);
			break;

		case 2002:
			playMusic(0);{
				// The forward soft key appears only when a name is already present, as when an
				// existing profile is being edited.
				String name=updateNameEntry();
				if(null!=name&&0<name.length()){
					setSoftKeys(262140,262153);
					break;
				}
				setSoftKeys(-1,262153);
			}
			break;

		case 2003:
			playMusic(0);{
				if(ScoreRecord.isValidDate(updateDateEntry())){
					setSoftKeys(262140,262153);
					break;
				}
				setSoftKeys(-1,262153);
			}
			break;

		case 2004:
			playMusic(0);
			setSoftKeys(262140,262153);
			break;

		case 2005:
			playMusic(0);
			setSoftKeys(262144,262145);
			setHelpText();
			break;

		case 2009:
			playMusic(0);
			setSoftKeys(262140,262141);
			setTableList(getProfile(editIndex).name,Tables.profileMenu,profileMenuSlot);
			break;

		case 2010:
			playMusic(0);
			setSoftKeys(262140,-1);
			setListItems(MenuScreen.getText(9),getProfileNames(),getProfileScores(),editIndex);
			editIndex=0;
			break;

		case 2011:
			playMusic(0);
			// Loads the existing profile's name first, so editing goes through the same entry
			// states as creation; saveProfile tells the two apart with isNewProfileSlot.
			loadProfileName(editIndex);
			setState(2002);
			break;

		case 2012:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(65535,65555);
			break;

		case 2013:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(65536,65556);
			break;

		case 2014:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(65537,65557);
			break;

		case 2015:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(65538,65558);
			break;

		case 2016:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(65539,65559);
			break;

		case 5000:
			playMusic(0);
			setSoftKeys(262140,262141);
			setIndexedTable(15,Tables.categoryMenu,categorySlot);
			break;

		case 5001:
			playMusic(0);
			setSoftKeys(262140,262153);
			showSelectedText();
			break;

		case 5002:
			playMusic(-1);
			setSoftKeys(-1,-1);
			// The stage is built while entering the countdown, so its loading happens before the
			// round clock starts.
			createSelectedStage();
			countdown=29;
			break;

		case 5003:
			setSoftKeys(-1,262143);
            seed=Math.abs((int)(0xfffffffL&System.currentTimeMillis()));
			// startStage plays music 0 for groups 0 to 3, then seeds and starts the stage.
			startStage(categorySlot);
			break;

		case 5004:
			playMusic(0);
			setSoftKeys(262140,-1);
			// Stores the result and sets the score bar before the record panel shows.
			submitScore();
			break;

		case 5005:
			playMusic(0);
			setSoftKeys(262140,262141);
			// Each game list shows the profile's level scores for the current category and opens
			// on the stored slot.
			setListFromTable(22,Tables.calculationGames,getLevelScores(categorySlot),calculationSlot);
			break;

		case 5006:
			playMusic(0);
			setSoftKeys(262140,262141);
			setListFromTable(23,Tables.memoryGames,getLevelScores(categorySlot),memorySlot);
			break;

		case 5007:
			playMusic(0);
			setSoftKeys(262140,262141);
			setListFromTable(24,Tables.logicGames,getLevelScores(categorySlot),logicSlot);
			break;

		case 5008:
			playMusic(0);
			setSoftKeys(262140,262141);
			setListFromTable(25,Tables.perceptionGames,getLevelScores(categorySlot),perceptionSlot);
			break;

		case 5009:
			playMusic(0);
			setSoftKeys(262140,262141);
			setTitleIds(15,589815);
			break;

		case 5013:
			playMusic(0);
			setSoftKeys(262140,-1);
			showHelpForSelected();
			break;

		case 5014:
			playMusic(0);
			setSoftKeys(262140,-1);
            // Picks the message by score: 800 and up gives 524344, 500..799 gives 524345 and
            // 300..499 gives 524346. For example, 650 gives 524345. handleRecordScreen enters this
            // state only when the score is 300 or more.
            int bonus=0;
			if(800<=score){
				bonus=524344;
			}else{
				if(500<=score){
					bonus=524345;
				}else{
					if(300<=score){
						bonus=524346;
					}
				}
			}
			setTitleIds(15,bonus);
			break;

		case 5015:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(15,589816);
			break;

		case 6000:
			playMusic(0);
			setSoftKeys(262140,262141);
			// Once the profile's daily session is over for the same day and active is false, the
			// menu switches to the table for a finished day.
			if(getCurrentProfile().isSameDay()){
				if(active){
					setIndexedTable(16,Tables.dailyMenu,dailyMenuSlot);
					break;
				}
				setIndexedTable(16,Tables.dailyMenuDone,dailyMenuSlot);
				break;
			}
			setIndexedTable(16,Tables.dailyMenu,dailyMenuSlot);
			break;

		case 6001:
			playMusic(0);
			setSoftKeys(262140,-1);
			break;

		case 6002:
			playMusic(0);
			setSoftKeys(262140,-1);
			// Saves the daily total to the profile history as the result panel opens.
			addScoreHistory();
			break;

		case 6003:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(16,655352);
			break;

		case 6004:
			playMusic(-1);
			setSoftKeys(-1,-1);
			// startNextRound builds the stage and increments roundIndex, which is why state 6005
			// passes roundIndex-1.
			startNextRound();
			countdown=29;
			break;

		case 6005:
			setSoftKeys(-1,262143);
            seed=Math.abs((int)(0xfffffffL&System.currentTimeMillis()));
			startStage(roundIndex-1);
			break;

		case 6006:
			playMusic(0);
			setSoftKeys(262140,-1);
			setTitleAndBody(MenuScreen.getText(16),getRankText(getCurrentProfile().getLastHistory(),getCurrentProfile().avatar));
			break;

		case 6007:
			// Starts a new daily run from round 0 with a zero total.
			roundIndex=0;
			score=0;
			playMusic(0);
			setSoftKeys(262140,262141);
			setTitleIds(16,655350);
			break;

		case 6008:
			playMusic(0);
			setSoftKeys(-1,262141);
			setTitleIds(16,655351);
			break;

		case 6009:
			playMusic(0);
			setSoftKeys(262140,262153);
			showDetailsCurrent();
			break;

		case 6010:
			playMusic(0);
			setSoftKeys(262140,-1);
			showHelpForCurrent();
			break;

		case 9000:
			setTitleAndBody("DEMO",MenuScreen.demoMessage);
			setSoftKeys(-1,262142);
			break;

		default:
			return;
		}
	}

	/**
	 * Language numbers start at 1. Once chosen, the texts are loaded and the birthday scan begins.
	 */
	private void handleLanguageSelect(){
		languageIndex=moveListCursor();
		if(consumeKeys(270368)){
             MenuScreen.language=(1+languageIndex);
			loadLanguageTexts();
			matchProfileByDate();
		}
	}

	private void showSoundQuestion(){
		setTitleAndBody(MenuScreen.getText(1),MenuScreen.getText(196605));
		stopAllSound();
		playMusic(-1);
	}

	/**
	 * In demo mode, after more than three plays, the demo message is shown. Otherwise a single
	 * profile is selected automatically, several profiles lead to the pick list (2010), and none
	 * lead to the welcome message (6).
	 */
	private void afterSoundQuestion(boolean demo){
		if(demo&&3<playCount){
			setState(9000);
			return;
		}
		if(null!=profiles&&0!=profiles.size()){
			if(1==profiles.size()){
				editIndex=0;
				selectProfile(editIndex);
				setState(8);
				return;
			}
			setState(2010);
			return;
		}
		setState(6);
	}

	private void handleSoundQuestion(){
		// soundOn is set before setVolume, which does nothing while sound is off. A stored volume
		// of 0 or less is raised to 3.
		if(consumeKeys(270368)){
			soundOn=true;
			if(volume<=0){
				volume=3;
			}
			setVolume(volume);
			playMusic(0);
			afterSoundQuestion(MenuScreen.demoMode);
			return;
		}
		if(consumeKeys(524288)){
			soundOn=false;
			volume=0;
			setVolume(volume);
			afterSoundQuestion(MenuScreen.demoMode);
		}
	}

	private void handleHistoryGraph(){
		if(consumeKeys(270368)){
			setState(6006);
		}
	}

	/**
	 * Draws the history graph from the first min(30, historyCount) entries. Point x is
	 * startX+55000/(1+min)*(i+1)/1000. For example, with 4 entries 55000/5 is 11000, so the points
	 * fall at +11, +22, +33 and +44. y rises from top+91 by value*56/4000, so 2000 gives top+63.
	 * Values of 0 or less stay on the baseline, and values over 4000 are not clamped.
	 */
	private void paintHistoryGraph(Graphics graphics){
        int left=getAnchorAlt(0);
        int top=getAnchorAlt(1);
		graphics.setColor(9211020);
		graphics.fillRect(left+3,top+9,29,getAnchorAlt(3)-18);
		graphics.setColor(5526612);
		graphics.fillRect(left+32,top+9,2,getAnchorAlt(3)-18);
		paintPanel(graphics,left,top,false);
		if(false==compact){
			largeFont.drawText(graphics,MenuScreen.getText(27),width/2,top+5,Graphics.BOTTOM|Graphics.HCENTER);
		}
		smallFont.setPage(1);
		smallFont.drawText(graphics,getCurrentProfile().name,left+15,top+15,Graphics.VCENTER|Graphics.LEFT);
		paintValueIcon(graphics,0,getCurrentProfile().getLastHistory(),left+70,top+111);
		for(int i=0;i<AngleTable.labels.length;i++){
			largeFont.drawText(graphics,AngleTable.labels[i],left+7,top+25+17*i,Graphics.TOP|Graphics.LEFT);
			graphics.drawImage(menuImages[19],left+7+24,top+25+17*i+7,Graphics.TOP|Graphics.LEFT);
		}
        int min=Math.min(30,getCurrentProfile().historyCount);
        int startX=left+25+10;
		int prevX=-1;
		int prevY=-1;
		// score history graph, scaled to a maximum of 4000
		for(int i=0;i<min;i++){
            int value=getCurrentProfile().history[i];
            int x=startX+55000/(1+min)*(i+1)/1000;
            int y=5+(top+30)+56-(value<=0?0:value*56/4000);
			if(0<=prevX&&0<=prevY){
				graphics.setColor(16739328);
				// Each segment is drawn twice, one pixel apart, to make a two-pixel line.
				graphics.drawLine(prevX+1,prevY+1,x+1,y+1);
				graphics.drawLine(prevX+1,prevY+2,x+1,y+2);
			}
			prevX=x;
			prevY=y;
		}
        int baseX=left+25+10;
		// A second pass draws the markers after all lines, so they sit on top; only the newest
		// point gets its value printed.
		for(int i=0;i<min;i++){
            int value=getCurrentProfile().history[i];
            int x=baseX+55000/(1+min)*(i+1)/1000;
            int y=5+(top+30)+56-(value<=0?0:value*56/4000);
			graphics.drawImage(menuImages[19],x+0,y+0,Graphics.TOP|Graphics.LEFT);
			if(min-1==i){
				largeFont.drawText(graphics,String.valueOf(value),x,y,Graphics.BOTTOM|Graphics.HCENTER);
			}
		}
		smallFont.setPage(1);
        String label=getLevelText(getCurrentProfile().getLastHistory(),getCurrentProfile().avatar);
		// The level label is shortened only when it is wider than the panel width from
		// getAnchorAlt(2).
		if(getAnchorAlt(2)<smallFont.measureWidth(label)){
			label=smallFont.ellipsize(getLevelText(getCurrentProfile().getLastHistory(),getCurrentProfile().avatar),getAnchorAlt(2)-10);
		}
		smallFont.drawText(graphics,label,left+7,top+103,Graphics.TOP|Graphics.LEFT);
		smallFont.drawText(graphics,new StringBuffer().append(MenuScreen.getText(72)).append(" ").append(getCurrentProfile().getLastHistory()).toString(),left+7,top+100+smallFont.getHeight(),Graphics.TOP|Graphics.LEFT);
	}

	private void addScoreHistory(){
		// The bar is scaled against 4000, the same ceiling the graph uses.
		setBars(score,4000,0,0);
		getCurrentProfile().addHistory(score);
		saveState();
	}

	private void waitForInput(){
		// Keeps the bar animation moving; confirming opens the history graph.
		barSprites[0].update();
		if(consumeKeys(270368)){
			setState(6001);
		}
	}

	private void paintResultPanel(Graphics graphics){
        int left=getAnchorAlt(0);
        int top=getAnchorAlt(1);
		paintPanel(graphics,left,top,true);
		if(false==compact){
			largeFont.drawText(graphics,MenuScreen.getText(28),width/2,top+5,Graphics.BOTTOM|Graphics.HCENTER);
		}
		smallFont.setPage(1);
		smallFont.drawText(graphics,getCurrentProfile().name,left+15,top+15,Graphics.VCENTER|Graphics.LEFT);
		paintTextBlock(graphics,AngleTable.labels,false);
		paintValueIcon(graphics,0,score,left+70,top+111);
		smallFont.setPage(1);
		smallFont.drawText(graphics,new StringBuffer().append(smallFont.ellipsize(MenuScreen.getText(70),getAnchorAlt(2)/2)).append(" ").append(score).toString(),left+7,top+100,Graphics.TOP|Graphics.LEFT);
        String label=getLevelText(score,getCurrentProfile().avatar);
		if(getAnchorAlt(2)<smallFont.measureWidth(label)){
			label=smallFont.ellipsize(getLevelText(score,getCurrentProfile().avatar),getAnchorAlt(2)-10);
		}
		smallFont.drawText(graphics,label,left+7,top+100+smallFont.getHeight(),Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * On confirm, removes the profile at editIndex, clears the current profile and saves. With
	 * none left it goes to the welcome message; otherwise to the pick list. 524288 returns to the
	 * profile menu.
	 */
	private void deleteProfile(){
		if(consumeKeys(270368)){
			profiles.removeElementAt(editIndex);
			currentProfile=-1;
			saveState();
			if(null==profiles||0==profiles.size()){
				setState(6);
				return;
			}
			setState(2010);
			return;
		}
		if(consumeKeys(524288)){
			setState(2009);
		}
	}

	/**
	 * Uses codePair when at most one language exists and codeTable otherwise; cursor indexes
	 * whichever array is returned.
	 */
	private int[] currentMenuItems(){
		if(MenuScreen.languageCount<=1){
			return Tables.codePair;
		}
		return Tables.codeTable;
	}

	/**
	 * Each entry id is also its text id. 524288 saves the settings and returns to the main menu.
	 * 270368 acts on the entry: vibration and hints toggle, volume steps up 0..5 and wraps to 0 (0
	 * turns sound off), the sound switch sets volume 3 or 0, and language cycles from 1 to
	 * languageCount. 1028 and 65552 move the cursor with wraparound, and 16392 and 4098 step
	 * volume or language up or down.
	 */
	private void handleOptionsMenu(){
        int[] menuItems=currentMenuItems();
		if(consumeKeys(524288)){
			saveState();
			setState(8);
		}else if(consumeKeys(270368)){
			switch(menuItems[cursor]){
			case 131070:
                vibrateOn=!vibrateOn;
				vibrate();
				toggleSprites[1]=Sprite.createInstance(6,vibrateOn?13:14);
				toggleSprites[1].playSequence(vibrateOn?13:14,false);
				break;
			case 131071:
				// Volume sprites use the volume itself as their sequence, with 12 for muted; for
				// example 5 wraps to 0 and shows 12.
				volume++;
				if(5<volume){
					volume=0;
				}
				if(0==volume){
                    soundOn=false;
					toggleSprites[0]=Sprite.createInstance(6,12);
					toggleSprites[0].playSequence(12,false);
				}else{
                    soundOn=true;
					toggleSprites[0]=Sprite.createInstance(6,volume);
					toggleSprites[0].playSequence(volume,false);
				}
				setVolume(volume);
				if(soundOn){
					stopAllSound();
					playMusic(0);
					break;
				}
				stopAllSound();
				break;
			case 131072:
                soundOn=!soundOn;
				if(soundOn){
					stopAllSound();
					playMusic(0);
                    volume=3;
				}else{
					stopAllSound();
                    volume=0;
				}
				toggleSprites[0]=Sprite.createInstance(6,soundOn?13:14);
				toggleSprites[0].playSequence(soundOn?13:14,false);
				break;
			case 131073:
                hintsOn=!hintsOn;
				toggleSprites[2]=Sprite.createInstance(6,hintsOn?13:14);
				toggleSprites[2].playSequence(hintsOn?13:14,false);
				break;
			case 131074:
                MenuScreen.language++;
				if(MenuScreen.languageCount<MenuScreen.language){
                     MenuScreen.language=1;
				}
				loadLanguageTexts();
				break;
			default:
				break;

			}
		}else if(consumeKeys(1028)){
            cursor--;
			if(cursor<0){
                cursor=menuItems.length-1;
			}
		}else if(consumeKeys(65552)){
            cursor=cursor+1;
			if(menuItems.length<=cursor){
				cursor=0;
			}
		}else if(consumeKeys(16392)){
            switch(menuItems[cursor]){
            case 131071:
                volume++;
                if(5<volume){
                    volume=0;
                }
                if(0==volume){
                    soundOn=false;
                    toggleSprites[0]=Sprite.createInstance(6,12);
                    toggleSprites[0].playSequence(12,false);
                }else{
                    soundOn=true;
                    toggleSprites[0]=Sprite.createInstance(6,volume);
                    toggleSprites[0].playSequence(volume,false);
                }
                setVolume(volume);
                if(soundOn){
                    stopAllSound();
                    playMusic(0);
                    break;
                }
                stopAllSound();
                break;
            case 131074:
                MenuScreen.language++;
                if(MenuScreen.languageCount<MenuScreen.language){
                    MenuScreen.language=1;
                }
                loadLanguageTexts();
                break;
            default:
                break;
            }
		}else{
            if(consumeKeys(4098)){
                switch(menuItems[cursor]){
                case 131071:
                    // Stepping down wraps 0 to 5; other values use sequence 4-volume+6, so volume
                    // 3 gives 7.
                    volume--;
                    if(volume<0){
                        volume=5;
                    }
                    if(5==volume){
                        soundOn=true;
                        toggleSprites[0]=Sprite.createInstance(6,12);
                        toggleSprites[0].playSequence(11,false);
                    }else{
                        soundOn=true;
                        if(0==volume){
                            soundOn=false;
                        }
                        toggleSprites[0]=Sprite.createInstance(6,4-volume+6);
                        toggleSprites[0].playSequence(4-volume+6,false);
                    }
                    setVolume(volume);
                    if(soundOn){
                        stopAllSound();
                        playMusic(0);
                        break;
                    }
                    stopAllSound();
                    break;
                case 131074:
                    MenuScreen.language--;
                    if(MenuScreen.language<1){
                        MenuScreen.language=MenuScreen.languageCount;
                    }
                    loadLanguageTexts();
                    break;
                default:
                    break;
                }
            }
		}
		// All three toggle sprites are animated every tick, so initToggles (run on entering state
		// 12) must have created them.
		toggleSprites[0].update();
		toggleSprites[1].update();
		toggleSprites[2].update();
	}

	/**
	 * Rows start at anchorY+25 and are 12 pixels apart. The highlighted row gets a banner and font
	 * page 1.
	 */
	private void paintOptionsMenu(Graphics graphics){
        int anchorX=getAnchor(0);
        int anchorY=getAnchor(1);
		paintMenuFrame(graphics,anchorX,anchorY,false,false);
		largeFont.drawText(graphics,MenuScreen.getText(12),width/2,anchorY+10,Graphics.HCENTER|Graphics.VCENTER);
        int textX=anchorX+15;
        int textY=anchorY+25;
		int count=0;
        int selectedIndex=cursor;
        int[] menuItems=currentMenuItems();
		for(int i=0;i<menuItems.length;i++){
			if(i==selectedIndex){
				paintBanner(graphics,textX,textY,80);
				smallFont.setPage(1);
			}else{
				smallFont.setPage(0);
			}
			switch(menuItems[i]){
			case 131070:
				{
					smallFont.drawText(graphics,MenuScreen.getText(menuItems[i]),textX+10,textY-1,Graphics.TOP|Graphics.LEFT);
					toggleSprites[1].draw(graphics,textX+smallFont.measureWidth(MenuScreen.getText(menuItems[i]))+12,textY+3);
				}
				break;
			case 131071:
				{
					smallFont.drawText(graphics,smallFont.ellipsize(MenuScreen.getText(menuItems[i]),35),textX+10,textY-1,Graphics.TOP|Graphics.LEFT);
					toggleSprites[0].draw(graphics,textX+smallFont.measureWidth(smallFont.ellipsize(MenuScreen.getText(menuItems[i]),35))+12,textY+3);
				}
				break;
			case 131072:
				{
					smallFont.drawText(graphics,MenuScreen.getText(menuItems[i]),textX+10,textY-1,Graphics.TOP|Graphics.LEFT);
					toggleSprites[0].draw(graphics,textX+smallFont.measureWidth(MenuScreen.getText(menuItems[i]))+12,textY+3);
				}
				break;
			case 131073:
				{
					smallFont.drawText(graphics,smallFont.ellipsize(MenuScreen.getText(menuItems[i]),54),textX+10,textY-1,Graphics.TOP|Graphics.LEFT);
					toggleSprites[2].draw(graphics,textX+smallFont.measureWidth(smallFont.ellipsize(MenuScreen.getText(menuItems[i]),54))+12,textY+3);
				}
				break;
			case 131074:
				{
                    String text=MenuScreen.getText(menuItems[i]);
                    // When the label plus the language name plus 22 pixels of spacing is wider
                    // than 80, the label is shortened to leave room. If the name alone with its
                    // spacing is still wider than 80, only the name is drawn.
                    int totalWidth=smallFont.measureWidth(text)+smallFont.measureWidth(MenuScreen.languageNames[MenuScreen.language-1])+10+12;
					if(80<totalWidth){
                        totalWidth=smallFont.measureWidth(MenuScreen.languageNames[MenuScreen.language-1])+10+12;
						text=smallFont.ellipsize(text,80-totalWidth);
					}
					if(80<totalWidth){
						smallFont.drawText(graphics,MenuScreen.languageNames[MenuScreen.language-1],textX+smallFont.measureWidth(text)-1,textY-1,Graphics.TOP|Graphics.LEFT);
						break;
					}
					smallFont.drawText(graphics,text,textX+10,textY-1,Graphics.TOP|Graphics.LEFT);
					smallFont.drawText(graphics,MenuScreen.languageNames[MenuScreen.language-1],textX+smallFont.measureWidth(text)+12,textY-1,Graphics.TOP|Graphics.LEFT);
				}
				break;
			default:
				break;
			}
            textY=textY+12;
		}
	}

	private void tickRoundCountdown(){
		// At zero, the daily round starts; otherwise one tick is taken off.
		if(countdown<=0){
			stopAllSound();
			setState(6005);
			// a pause requested during the countdown is applied to the new stage
			if(paused){
				// pause() returns early when paused is already true, so the flag is cleared first
				// to make it freeze the new stage and show the pause menu.
				paused=false;
				pause();
				return;
			}
		}else{
			countdown--;
		}
	}

	private void startNextRound(){
		// createStage uses roundIndex as the group, so the rounds run through groups 0 to 3
		// (calculation, memory, logic, perception) in that order.
		int picked=pickDailyIndex(roundIndex);
		createStage(roundIndex,picked);
		roundIndex++;
	}

	/**
	 * While paused, the pause menu either resumes (3000, soft keys restored) or quits (3001) to
	 * the game list. When the stage stops, its score and time are read before releaseStage drops
	 * the reference, and then the record panel opens.
	 */
	private void handleTrainingRound(){
		if(paused){
			pauseSlot=moveMenuCursor();
			if(consumeKeys(270368)){
				switch(Tables.pauseMenu[pauseSlot][1]){
				case 3000:
					setSoftKeys(-1,262143);
					resume();
					break;
				case 3001:
					resume();
					releaseStage();
					dispatchSelected();
					break;
				default:
					break;
				}
				return;
			}
			if(consumeKeys(524288)){
				setSoftKeys(-1,262143);
				resume();
				return;
			}
		}else{
			if(false==currentStage.isRunning()){
				score=currentStage.getScore();
				System.out.println(new StringBuffer().append("score ").append(score).toString());
				elapsedMillis=currentStage.getElapsedTime();
				releaseStage();
				setState(5004);
			}
			if(consumeKeys(524288)){
				pause();
			}
		}
	}

	/**
	 * Fills a new ScoreRecord or overwrites the one at editIndex from the four entry controls,
	 * then saves. A new profile goes on to the welcome screen (7); an edited one is made current
	 * and returns to its profile menu.
	 */
	private void saveProfile(){
		if(isNewProfileSlot(editIndex)){
			ScoreRecord record=new ScoreRecord();
			record.name=updateNameEntry();
			record.birthDate=updateDateEntry();
			record.avatar=updateAvatarSelect();
			record.color=updateColorSelect();
			profiles.addElement(record);
			setState(7);
			saveState();
			return;
		}
		ScoreRecord record=(ScoreRecord)profiles.elementAt(editIndex);
		record.name=updateNameEntry();
		record.birthDate=updateDateEntry();
		record.avatar=updateAvatarSelect();
		record.color=updateColorSelect();
		selectProfile(editIndex);
		setState(2009);
		saveState();
	}

	private void dispatchSelected(){
		// Column 0 of the category row is its text id; ids 22..25 open game lists 5005..5008, and
		// any other id leaves the state unchanged.
		switch(Tables.categoryMenu[categorySlot][0]){
		case 22:
			setState(5005);
			return;
		case 23:
			setState(5006);
			return;
		case 24:
			setState(5007);
			return;
		case 25:
			setState(5008);
			break;
		default:
			break;
		}
	}

	/**
	 * Quitting from the pause menu returns to the daily menu without saving the run. Each finished
	 * round adds its stage score to the total. After the fourth round (roundIndex 4) the result
	 * panel opens; otherwise the next round's info box does.
	 */
	private void handleDailyRound(){
		if(paused){
			pauseSlot=moveMenuCursor();
			if(consumeKeys(270368)){
				switch(Tables.pauseMenu[pauseSlot][1]){
				case 3000:
					setSoftKeys(-1,262143);
					resume();
					break;
				case 3001:
					resume();
					releaseStage();
					setState(6000);
					break;
				default:
					break;
				}
				return;
			}
			if(consumeKeys(524288)){
				setSoftKeys(-1,262143);
				resume();
				return;
			}
		}else{
			if(false==currentStage.isRunning()){
				if(1<=roundIndex){
					score+=currentStage.getScore();
				}
				releaseStage();
				if(4<=roundIndex){
					setState(6002);
				}else{
					setState(6009);
				}
			}
			if(consumeKeys(524288)){
				pause();
			}
		}
	}

	private void handleRankText(){
		scrollMessage();
		if(consumeKeys(270368)){
			// After the rank text, returns to the training menu.
			setState(19);
		}
	}

	private void tickCountdown(){
		if(countdown<=0){
			stopAllSound();
			setState(5003);
			// a pause requested during the countdown is applied to the new stage
			if(paused){
				paused=false;
				pause();
				return;
			}
		}else{
			countdown--;
		}
	}

	/**
	 * Uses roundIndex before startNextRound increments it, so it describes the coming round;
	 * startNextRound then asks pickDailyIndex for the same round again.
	 */
	private void showDetailsCurrent(){
        int round=roundIndex;
        int picked=pickDailyIndex(roundIndex);
		setBodyText(MenuScreen.getText(gameTextId(round,picked)),MenuScreen.getText(Tables.gameInfoTexts[round][picked]));
	}

	private void paintCountdown(Graphics graphics){
		graphics.drawImage(menuImages[17],width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
		// Shows 3, 2, 1 from countdown/10+1.
		largeFont.drawText(graphics,String.valueOf(countdown/10+1),width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
	}

	private void submitScore(){
		// The result is stored before the bar is set; here the bar is scaled against 1000.
		recordResult();
		setBars(score,1000,0,0);
	}

	/**
	 * Converts a value to one of 40 bar frames: value*39/max, 39 when value equals max, and capped
	 * at 39 above it. For example, 250 of 1000 gives 9750/1000 = 9. A max of 0 leaves that bar
	 * unchanged.
	 */
	private void setBars(int value,int max,int otherValue,int otherMax){
		if(0!=max){
            int len=0==value?0:max==value?39:value*39/max;
            barSprites[0].playSequence(Math.min(39,len),false);
		}
		if(0!=otherMax){
            int len=0==otherValue?0:otherMax==otherValue?39:otherValue*39/otherMax;
            barSprites[1].playSequence(Math.min(39,len),false);
		}
	}

	/**
	 * 270368 shows the new-record message only for a new best of at least 300; otherwise it
	 * returns to the category's game list.
	 */
	private void handleRecordScreen(){
		barSprites[0].update();
		if(consumeKeys(270368)){
			if(300<=score&&newRecord){
				setState(5014);
				return;
			}
			dispatchSelected();
		}
	}

	private void paintRecord(Graphics graphics){
        int left=getAnchorAlt(0);
        int top=getAnchorAlt(1);
		paintPanel(graphics,left,top,true);
		if(false==compact){
			largeFont.drawText(graphics,MenuScreen.getText(displayTextId()),width/2,top+5,Graphics.BOTTOM|Graphics.HCENTER);
		}
		smallFont.setPage(1);
		smallFont.drawText(graphics,getCurrentProfile().name,left+15,top+15,Graphics.VCENTER|Graphics.LEFT);
		paintTextBlock(graphics,AngleTable.altLabels,false);
        // For example, 12345 ms prints as 12.3.
        int seconds=(int)(elapsedMillis/1000L);
        int tenths=(int)(elapsedMillis/100L)%10;
		smallFont.drawText(graphics,new StringBuffer().append(MenuScreen.getText(68)).append(" ").append(seconds).append(".").append(tenths).toString(),left+7,top+100,Graphics.TOP|Graphics.LEFT);
		smallFont.drawText(graphics,new StringBuffer().append(MenuScreen.getText(67)).append(" ").append(score).toString(),left+7,top+100+smallFont.getHeight(),Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * With centered false, one bar is drawn at left+40 with labels right-aligned 6 pixels to its
	 * left, starting 26 pixels down and spaced 16 apart. With centered true, a second bar follows
	 * 15 pixels further right with left-aligned labels beside it.
	 */
	private void paintTextBlock(Graphics graphics,String[] lines,boolean centered){
        int left=getAnchorAlt(0);
        int top=getAnchorAlt(1);
		if(centered){
			int top2=top+4;
			int left2=left+35;
			barSprites[0].draw(graphics,left2,top2);
			for(int i=0;i<lines.length;i++){
				largeFont.drawText(graphics,lines[i],left2-6,top2+26+16*i,Graphics.TOP|Graphics.RIGHT);
			}
			int left1=left2+15;
			barSprites[1].draw(graphics,left1,top2);
            int left3=left1+30;
			for(int i=0;i<lines.length;i++){
				largeFont.drawText(graphics,lines[i],left3-6,top2+26+16*i,Graphics.TOP|Graphics.LEFT);
			}
			return;
		}
		int top2=top+4;
		int left2=left+40;
		barSprites[0].draw(graphics,left2,top2);
		for(int i=0;i<lines.length;i++){
            largeFont.drawText(graphics,lines[i],left2-6,top2+26+16*i,Graphics.TOP|Graphics.RIGHT);
		}
	}

	private int displayTextId(){
        int row=categorySlot;
        int col=selectedGame(row);
		return Tables.groupTable[row][col];
	}

	private int gameTextId(int row,int col){
		return Tables.groupTable[row][col];
	}

	/**
	 * Maps the category's text id (22..25) to that category's slot field; any other id gives -1.
	 */
	private int selectedGame(int row){
		int result=-1;
		switch(Tables.categoryMenu[row][0]){
		case 22:
			result=calculationSlot;
			break;

		case 23:
			result=memorySlot;
			break;

		case 24:
			result=logicSlot;
			break;

		case 25:
			result=perceptionSlot;
			break;

		default:
			break;
		}
		return result;
	}

	private void showSelectedText(){
        int row=categorySlot;
        int col=selectedGame(categorySlot);
		setBodyText(MenuScreen.getText(gameTextId(row,col)),MenuScreen.getText(Tables.gameInfoTexts[row][col]));
	}

	private void createSelectedStage(){
        int row=categorySlot;
		createStage(row,selectedGame(row));
	}

	/**
	 * newRecord compares against the stored level score before updateBest runs, so it reflects the
	 * previous best.
	 */
	private void recordResult(){
        int row=categorySlot;
        int best=-1;
		switch(Tables.categoryMenu[row][0]){
		case 22:
			best=calculationSlot;
			break;

		case 23:
			best=memorySlot;
			break;

		case 24:
			best=logicSlot;
			break;

		case 25:
			best=perceptionSlot;
			break;

		default:
			break;
		}
		newRecord=false;
        if(getLevelScores(row)[selectedGame(row)]<score){
			newRecord=true;
		}
		getCurrentProfile().updateBest(score,row,best);
		saveState();
	}

	private void showHelpForSelected(){
        int row=categorySlot;
        int best=-1;
		switch(Tables.categoryMenu[row][0]){
		case 22:
			best=calculationSlot;
			break;

		case 23:
			best=memorySlot;
			break;

		case 24:
			best=logicSlot;
			break;

		case 25:
			best=perceptionSlot;
			break;

		default:
			break;
		}
		setTitleAndBody(MenuScreen.getText(Tables.groupTable[row][best]),MenuScreen.getText(Tables.gameHelpTexts[row][best]));
	}

	private void showHelpForCurrent(){
        int round=roundIndex;
        int picked=pickDailyIndex(roundIndex);
		setTitleAndBody(MenuScreen.getText(Tables.groupTable[round][picked]),MenuScreen.getText(Tables.gameHelpTexts[round][picked]));
	}

	/**
	 * Plays only when sound is on, the key is 0 or more, and the player exists with a non-zero
	 * status. lastMusic remembers the key for resumeMusic; negative keys play nothing and leave
	 * lastMusic unchanged.
	 */
	private void playMusic(int key){
		if(soundOn&&0<=key&&null!=soundPlayer&&0!=soundPlayer.getStatus()){
            lastMusic=key;
			if(-1!=lastMusic){
				soundPlayer.play(key);
			}
		}
	}

	private void setVolume(int value){
		if(soundOn&&null!=soundPlayer){
			// Volume 0..5 becomes 0..100; for example 3 gives 60.
			soundPlayer.setVolume(value*20);
		}
	}

	private void resumeMusic(){
		if(soundOn&&null!=soundPlayer&&-1!=lastMusic&&0!=soundPlayer.getStatus()){
			soundPlayer.replay();
		}
	}

	private void stopAllSound(){
		if(null!=soundPlayer){
			soundPlayer.release();
		}
	}

	/**
	 * Does nothing more than stop sound when no stage exists. Otherwise it frees the stage and
	 * reloads the menu resources through loadStage1, with a full progress bar shown briefly; while
	 * loadProgress is above 0, paint and input show only the loader.
	 */
	private void releaseStage(){
		stopAllSound();
		if(null!=currentStage){
			currentStage.release();
			currentStage=null;
			System.gc();
			try{
				Thread.sleep(100L);
			}catch(Exception ignored){
			}
			loadStage1();
			loadProgress=100;
			flushFrame();
			try{
				Thread.sleep(100L);
			}catch(Exception ignored){
			}
            loadProgress=0;
		}
	}

	private void createStage(int group,int index){
        // Progress shows 1, then 20, then 100 as each step finishes, with flushFrame drawing each
        // value; menu sprites are released first to make room for the stage.
        loadProgress=1;
		flushFrame();
        releaseSprites();
		// group picks the table (0 calculation, 1 memory, 2 logic, 3 perception), and column 0 of
		// the game's row picks the class; ids 37 and 38 share BrainGame with mode 0 and 1.
		switch(group){
		case 0:
			switch(Tables.calculationGames[index][0]){
			case 37:
				currentStage=new BrainGame();
				((BrainGame)currentStage).mode=0;
				break;
			case 38:
				currentStage=new BrainGame();
				((BrainGame)currentStage).mode=1;
				break;
			case 41:
				currentStage=new SequenceScene();
				break;
			default:
				break;
			}
			break;

		case 1:
			switch(Tables.memoryGames[index][0]){
			case 43:
				currentStage=new RunnerScreen();
				break;
			case 44:
				currentStage=new PatternScene();
				break;
			case 46:
				currentStage=new MemoryGameScreen();
				break;
			default:
				break;
			}
			break;

		case 2:
			switch(Tables.logicGames[index][0]){
			case 47:
				currentStage=new PipeScreen();
				break;
			case 48:
				currentStage=new NumberEntryScreen();
				break;
			case 49:
				currentStage=new PuzzleScene();
				break;
			default:
				break;
			}
			break;

		case 3:
			switch(Tables.perceptionGames[index][0]){
			case 53:
				currentStage=new OrbitScreen();
				break;
			case 54:
				currentStage=new CardGridScreen();
				break;
			case 55:
				currentStage=new SwapPuzzleScreen();
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
        loadProgress=20;
		flushFrame();
		currentStage.init(this,largeFont,smallFont,soundPlayer,width,height);
        loadProgress=100;
		flushFrame();
		try{
			Thread.sleep(100L);
		}catch(Exception ignored){
		}
        loadProgress=0;
	}

	private void startStage(int level){
		switch(level){
		case 0:
			playMusic(0);
			break;
		case 1:
			playMusic(0);
			break;
		case 2:
			playMusic(0);
			break;
		case 3:
			playMusic(0);
			break;
		default:
			break;
		}
		// The seed is set before the clock starts.
		currentStage.setSeed(seed);
		currentStage.startClock();
	}

	public final boolean runLoader(){
		// When loading completes, goes to language selection if MenuScreen.loadFailed is set, and
		// otherwise starts the birthday scan.
		if(super.runLoader()){
			if(MenuScreen.loadFailed){
				setState(4);
			}else{
				matchProfileByDate();
			}
			return true;
		}
		return false;
	}

	/**
	 * The text id is a base (524324 for variant 0, 524304 otherwise) plus (value-1)/400*2 plus a
	 * random 0 or 1. For example, 1000 gives 999/400 = 2, so offset 4 or 5; values of 1 or less
	 * use offset 0 or 1.
	 */
	private String getRankText(int value,int variant){
		return MenuScreen.getText((0==variant?524324:524304)+(Math.max(0,value-1)/400*2+Math.abs(random.nextInt())%2));
	}

	/**
	 * Same 400-point bands as getRankText, one id per band; for example 400 gives offset 0 and 401
	 * gives 1.
	 */
	private String getLevelText(int value,int variant){
		return MenuScreen.getText((0==variant?524294:524284)+Math.max(0,value-1)/400);
	}
}
