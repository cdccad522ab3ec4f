/*
 * Runs the menu layer of a MIDP game. It restores settings, profiles and text entries from a
 * record store, then picks a language from a list file and the device locale. It loads that
 * language's text sections, fonts, sounds, sprite banks and a packed image file, raising a 0–100
 * progress value and asking the host canvas to repaint after each step. Paint methods draw framed
 * lists, scrolling text, name, date and avatar pads and soft-key icons from shared cursor and
 * scroll fields, which the update methods change from consumed key bits. Call init, then a loader,
 * before any paint method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The unqualified tables used below (angleSteps, soundSources, fontPalettes, backgroundColors,
 * barColors, letterRows, digitRows, colorRows, avatarTextIds) are not declared in this class, so
 * they come from the two implemented interfaces.
 */
public class MenuScreen implements AngleTable, Tables
{
    /**
     * One static saved clip for the whole program: saveClip overwrites it, restoreClip reapplies
     * it, and intersectClip measures against it rather than the live clip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    
    //Record store
    private String recordStoreName = "EBG_1";
	
    //demo
	public static boolean demoMode = false;
	/**
	 * Filled by checkDemo from the matching line of the demo section; the fixed fallback text is
	 * set only when reading that section throws before any message was set.
	 */
	public static String demoMessage;
	
	//text resources
	public static String[][] texts;
	/**
	 * The ini file currently open; loadLanguageTexts and checkDemo each assign it and then null
	 * it, so it holds a file only briefly while sections are read.
	 */
	public static IniResource textFile = null;
	
	//language
	public static int language = 0;
	/**
	 * Number of listed languages whose text file could be opened, and so the number of usable
	 * entries at the front of languageCodes.
	 */
	public static int languageCount;
	/**
	 * Indexed with language - 1, because language is 1-based and 0 means no language has been
	 * chosen or saved yet.
	 */
	public static String[] languageCodes = null;
    public static String[] languageNames = null;
	/**
	 * Set by init when resolveLanguage reports that a language choice is still pending.
	 */
	public static boolean loadFailed = false;
	public static int phase;
	
	/**
	 * Not read or written by any method here.
	 */
	public boolean active = false;
	
	//menu selection
	public int selection = 0;
	
	//host canvas
	public MainCanvas host = null;
	
	//fonts
	public BitmapFont smallFont  = null;
	public BitmapFont largeFont = null;
	
	//sound
	public SoundPlayer soundPlayer = null;

	//profiles
	public Vector profiles = new Vector();	//ScoreRecord's
	/**
	 * Index into profiles. It is -1 after init, and getCurrentProfile returns null for any value
	 * outside the list.
	 */
	public int currentProfile;
	
	//graphic resources
	public Sprite[] menuSprites = null;
	/**
	 * The five slots are filled in loadStage2 only when a current profile exists, and
	 * setListFromTable and drawRating index them by list position.
	 */
	public Sprite[] ratingSprites = new Sprite[5];
	public Sprite[] barSprites = null;
	/**
	 * Slots 0, 1 and 2 show the sound, vibrate and hints settings, as set up by initToggles.
	 */
	public Sprite[] toggleSprites = new Sprite[3];
	public Sprite[] glyphSprites = new Sprite[21];
	/**
	 * Filled in file order from /menu.bin, so each index has a fixed role. 0 is the progress-bar
	 * frame, 1–3 the panel top, 4–6 the banner strip, 7–15 the nine-slice frame, 16 the scroll
	 * arrow, 18 the letter cursor, 19 the row marker and 21 the scroll marker.
	 */
	public Image[] menuImages = null;
	
	//dimensions
	public int width = 0;
	public int height = 0;
	
	//settings
	public boolean vibrateOn = true;
	public boolean soundOn = true;
	public int lastMusic = -1;
	/**
	 * Default of 3, which loadState also sets when no saved record exists.
	 */
	public int volume = 3;
	public boolean hintsOn = false;
	
	//demo
	public int playCount;
	
	//loading
	public boolean paused;
	/**
	 * Clamped to 100 by Math.min at each loader step. paintProgress draws nothing while it is 0 or
	 * below, so loaders set it back to 0 when they finish to hide the bar.
	 */
	public int loadProgress;
	/**
	 * Divisor that paintLoading passes to paintProgress for the fill width.
	 */
	public int progressMax = 100;
	
	private String title;
	private String[] bodyLines;
	/**
	 * Index of the first visible body line. Scrolling moves it and paint code shifts the text up
	 * by one line height for each step.
	 */
	private int scrollOffset;
	
	/**
	 * Text-id codes whose icons drawSoftKeys shows in the bottom corners; -1 hides that side.
	 */
	private int leftKey;
	private int rightKey;
	
	private String typedName;
	/**
	 * Eight characters, one per date digit, with '_' marking slots not yet filled.
	 */
	private String dateEntry;
	
	/**
	 * Flat index into the letter string walked by moveSelection; padIndex does the same for the
	 * digit string.
	 */
	private int nameCursor;
	private int listCursor;
	
	private String listHeader;
	private String[] listItems;
	private int[] listValues;
	
	private boolean autoScroll;
	private boolean scrollWrap;
	private int scrollStep;
	
	/**
	 * Last value computed by clampScroll, the number of lines that do not fit, which
	 * scrollOffsetFor compares against the current offset.
	 */
	private int maxScroll;
	private int scrollPixels;
	
	/**
	 * False while the title transition runs; most panels draw their contents only once it is true
	 * again.
	 */
	public boolean ready;
	/**
	 * Frames left in the title transition, counted down in paintScreen.
	 */
	private int transitionTimer;
	
	//entry editing
	private int padIndex;
	private int datePos;
	private int avatarIndex;
	private int selectedAvatar;
	private int colorIndex;
	private int lastColor;
	
	//randomizer
	public Random random;
	
	/**
	 * Index into backgroundColors and barColors. It is 0 by default and becomes the profile
	 * version plus 1 after loadStage2 finds a current profile.
	 */
	private int themeIndex = 0;
	
	public Vector entries = new Vector();
	public Sprite overlaySprites[];
	/**
	 * Vertical offset of the menu, set to height - 160 in init; a 208-pixel screen gives 48, which
	 * the anchor methods add.
	 */
	public int menuY = 0;
	/**
	 * Set when the screen is shorter than 155 pixels, which changes how paintScreen,
	 * paintMenuFrame and startTransition treat the title.
	 */
	public boolean compact = false;
	
	/**
	 * Loaders call this after each progress step so the host repaints the bar between blocking
	 * loads.
	 */
	public final void flushFrame() {
	    host.requestRepaint();
	}
	
	public MenuScreen() {
		random = new Random();		
	}
	
	/**
	 * Vibrates for 300 ms only when the setting is on; any failure from the display is printed and
	 * ignored.
	 */
	public final void vibrate() {
        if (vibrateOn) {
	        try {
		        MainCanvas.getDisplay().vibrate(300);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
        }
	}
	
	public final void clearKeys() {
		host.clearKeys();
	}
	
	public final int getPressedKeys() {
		return host.pressedKeys;
	}
	
	public final boolean isKeyHeld(int a) {
		return host.isKeyHeld(a);
	}
	
	public final boolean consumeKeys(int a) {
		return host.consumeKeys(a);
	}
	
	/**
	 * Reads and discards a leading int so that the returned stream points at the first
	 * length-prefixed image entry.
	 */
	public final DataInputStream openResource(String path) throws Exception {
	    DataInputStream a = null;
	    a = new DataInputStream(getClass().getResourceAsStream(path));
		a.readInt();
	    return a;
	}
	
	/**
	 * Each entry is an int byte count followed by that many encoded image bytes. readFully throws
	 * if the file is shorter, which ends the caller's loop.
	 */
	public final Image readImage(DataInputStream a, int paletteIndex) throws Exception {
		byte[] buf = null;
		int alen = a.readInt();
		buf = new byte[alen];
		a.readFully(buf);
		return createImage(paletteIndex, buf);
	}
	
	/**
	 * Same entry layout as readImage, decoded through createImageAlt.
	 */
	public final Image readAltImage(DataInputStream a, int paletteIndex) throws Exception {
		byte[] buf = null;
		int alen = a.readInt();
		buf = new byte[alen];
		a.readFully(buf);
		return createImageAlt(paletteIndex, buf);
	}
	
	public final void closeStream(DataInputStream a) throws Exception {
	    if (null != a) {
	        a.close();
	    }
	}
	
	public static final void saveClip(Graphics g) {
	    clipX = g.getClipX();
	    clipY = g.getClipY();
	    clipWidth = g.getClipWidth();
	    clipHeight = g.getClipHeight();
	}
	
	public static final void restoreClip(Graphics g) {
	    g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Intersects the requested rectangle with the saved clip, so saveClip must run first. For
	 * x=10, w=20 against a clip spanning 0..25, rx=10 and rx2=25, giving a 15-pixel wide clip; a
	 * negative size returns false without changing the clip.
	 */
	private static final boolean intersectClip(Graphics g, int x, int y, int w, int h) {
		int rx = Math.max(x, clipX);
		int ry = Math.max(y, clipY);
		int rx2 = Math.min(x + w, clipX + clipWidth);
		int ry2 = Math.min(y + h, clipY + clipHeight);
		int rw = rx2 - rx;
		int rh = ry2 - ry;
		if (rw < 0 || rh < 0) {
			return false;
		}
		g.setClip(rx, ry, rw, rh);
		return true;
	}
	
	public static final void drawAt(Graphics g, Image a, int x, int y, int anchor) {
	    g.drawImage(a, x, y, anchor);
	}
	
	/**
	 * Each sheet row holds {x offset, y offset, width, height}. The whole image is shifted left
	 * and up by the offset so the chosen frame lands at x,y, and the clip hides the rest of the
	 * sheet.
	 */
	public final void drawFrame(Graphics g, int index, int x, int y, int[][] sheet, int frame) {
	    saveClip(g);
	    if (intersectClip(g, x, y, sheet[frame][2], sheet[frame][3])) {
	        drawAt(g, menuImages[index], x - sheet[frame][0], y - sheet[frame][1], Graphics.TOP | Graphics.LEFT);
	    }
	    restoreClip(g);
	}
	
    /**
     * Writes, in this exact order: language, sound, vibrate, volume, hints, play count, current
     * profile, profile count with each record, then entry count with each UTF string. loadState
     * reads the same order, so both methods must change together.
     */
    public final void saveState() {
	    try {
	        RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bos);
	        byte[] data = null;
	        
	        try {
	            dos.writeInt(language);
	            dos.writeBoolean(soundOn);
	            dos.writeBoolean(vibrateOn);
	            dos.writeInt(volume);
	            dos.writeBoolean(hintsOn);
	            dos.writeInt(playCount);
	            
	            //profiles
	            dos.writeInt(currentProfile);
	            dos.writeInt(profiles.size());
	            for (int i = 0; i < profiles.size(); i++) {
	                ((ScoreRecord)profiles.elementAt(i)).write(dos);
	            }
	            
	            //text entries
	            dos.writeInt(entries.size());
	            for (int i = 0; i < entries.size(); i++) {
	                dos.writeUTF((String)entries.elementAt(i));
	            }
	            dos.flush();
	            data = bos.toByteArray();
	            // The settings always live in record 1. In a new store setRecord throws
	            // InvalidRecordIDException and addRecord creates the record instead; RMS numbers
	            // the first record 1, so later saves overwrite it.
	            rs.setRecord(1, data, 0, data.length);
	        } catch (InvalidRecordIDException ire) {
                rs.addRecord(data, 0, data.length);
	        } finally {
	            // Closing in finally keeps the store from staying open when a write or the record
	            // call fails.
	            rs.closeRecordStore();
	        }
	        dos.close();
	        bos.close();
	        // Any exception, including opening the store, is printed and swallowed, so a failed
	        // save leaves the caller unaware.
	        System.gc();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
    /**
     * Returns true on every path. A missing record is not reported to the caller; it only switches
     * the settings to their defaults.
     */
    public final boolean loadState() {
		boolean missing = false;
		
	    try {
	        RecordStore rs = null;
	        byte[] data = null;
	        DataInputStream dis = null;
	        
	        try {
	            rs = RecordStore.openRecordStore(recordStoreName, true);
	            try {
	                data = rs.getRecord(1);
	                // An empty record is treated like a missing one by jumping to the catch below.
	                if (data == null || data.length == 0) {
	                    throw new IllegalStateException();
	                }
	            } catch (Exception ex) {
	                // A zero-filled 1024-byte buffer is read instead, so the language read below
	                // yields 0 (not chosen) and the missing flag selects the defaults branch.
	                data = new byte[1024];
	                missing = true;	//no saved record yet
	            }
	            rs.closeRecordStore();
	            System.gc();
	        } catch (Exception e) {
	            
	        }
	        
	        try {
	            dis = new DataInputStream(new ByteArrayInputStream(data));
    	        // Language is read on both paths, so a new install always starts with language 0.
    	        language = dis.readInt();
    	        
    	        if (!missing) {
    	            //settings
        	        soundOn = dis.readBoolean();
        	        vibrateOn = dis.readBoolean();
        		    volume = dis.readInt();
        		    
        	        hintsOn = dis.readBoolean();
        		    
        		    //demo
        		    playCount = dis.readInt();
        		    
        		    //profiles
        		    currentProfile = dis.readInt();
        		    int l = dis.readInt();
        		    // The profile list is replaced, but entries below is not cleared first, so
        		    // loaded texts are appended to whatever it already holds.
        		    profiles.removeAllElements();
        		    for (int i = 0; i < l; i++) {
        		        ScoreRecord sr = new ScoreRecord();
        		        sr.read(dis);
        		        profiles.addElement(sr);
        		    }
        		    
        		    //text entries
        		    l = dis.readInt();
        		    for (int i = 0; i < l; i++) {
        		        String sr = dis.readUTF();
        		        entries.addElement(sr);
        		    }
    	        } else {
    	            // Defaults for a missing record; hints and the play count keep their field
    	            // values.
    	            soundOn = true;
    	            vibrateOn = true;
    	            volume = 3;
    	        }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        } finally {
	            if (null != dis) {
		            dis.close();
	            }
		        System.gc();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return true;
	}
	
	/**
	 * An id packs section and index as section * 65535 + index. For example 65554 gives 65554 /
	 * 65535 = 1 and 65554 % 65535 = 19, so texts[1][19]. 262140 is answered with a literal before
	 * any lookup, and any bad index or unloaded table gives "NO TEXT".
	 */
	public static final String getText(int a) {
	    if (262140 == a) {
	        return "OK";
	    }
	    try {
	        return texts[a / 65535][a % 65535];
	    } catch (Exception ex) {
	        return "NO TEXT";
	    }
    }
	
	/**
	 * Loads the sections in a fixed order. The position in texts is the section part of a text id,
	 * so "profiles" at slot 1 serves ids 65535 and up. It then refreshes the demo state and the
	 * title sequence, which depends on both language and demo mode.
	 */
	public final void loadLanguageTexts() {
	    try {
	        String temp;
	        temp = languageCodes[language - 1];
	        try {
	            // Dropping the previous table and collecting before opening the new file keeps
	            // only one language's strings in memory.
	            texts = null;
	            System.gc();
	            
	        	textFile = new IniResource("/text__" + temp + ".txt");

	        	texts = new String[14][];
	        	texts[0] = textFile.getSection("menu");
	        	texts[1] = textFile.getSection("profiles");
	        	texts[2] = textFile.getSection("options");
	        	texts[3] = textFile.getSection("messages");
	        	texts[4] = textFile.getSection("softkeys");
	        	texts[5] = textFile.getSection("about");
	        	texts[6] = textFile.getSection("help");
	        	texts[7] = textFile.getSection("quotations");
	        	texts[8] = textFile.getSection("trophys");
	        	texts[9] = textFile.getSection("free_training");
	        	texts[10] = textFile.getSection("daily_exercises");
	        	texts[11] = textFile.getSection("multiplayer");
	        	texts[12] = textFile.getSection("weekly_competition");
	        	texts[13] = textFile.getSection("game_messages");
	        	
	        	textFile = null;
	        	System.gc();
	        } catch (Exception e) {
	        	System.out.println("loadStrings " + e);
	        }
	        
	        // checkDemo takes a 0-based index into languageCodes.
	        checkDemo(language - 1);
	        
	        // Throws when called before sprites exist, as from init; the outer catch prints and
	        // ignores it.
	        menuSprites[0].playSequence(getTitleSequence(false, demoMode), false);
	    } catch (Exception e) {
	    	System.out.println("loadStrings " + e);
	    }
    }
	
	/**
	 * Scans the demo section of /lang.txt for lines containing "msg__" plus the language code,
	 * keeps the text after '=', and turns demo mode on if that text is non-empty. A later matching
	 * line overrides an earlier one. A missing file returns at once, leaving demoMode as it was.
	 */
	public static final void checkDemo(int language) {
	    try {
	    	textFile = new IniResource("/lang.txt");
		} catch (Exception e) {
			return;
		}
		
		try {
		    String[] section = textFile.getSection("demo");
		    
			for (int i = 0; i < section.length; i++) {
				if (section[i].indexOf("msg__" + languageCodes[language]) != -1) {
				    demoMessage = afterEquals(section[i]);
				    if (demoMessage.length() > 0) {
				        demoMode = true;
				    }
				}
			}
		} catch (Exception e) {
		    if (demoMessage == null) {
		        demoMessage = "Demo is over";
		    }
		}
		// Runs after both the success and the failure path, so lang.txt is not kept open.
		releaseTexts();
	}
	
	/**
	 * Clears the parsed sections before dropping the reference so their strings can be collected;
	 * a null textFile does nothing.
	 */
	public static final void releaseTexts() {
	    if (textFile != null) {
    	    textFile.sections.clear();
    	    textFile = null;
    	    System.gc();
	    }
	}
	
	/**
	 * Without '=' indexOf returns -1 and the start becomes 0, so the whole string is returned;
	 * "msg__en=Demo" returns "Demo".
	 */
	public static final String afterEquals(String a) {
	    return a.substring(a.indexOf("=") + 1, a.length());
	}
	
	/**
	 * Returns true when the language can be used now. With one or no usable language, 1 is forced.
	 * When nothing was saved (language 0), the locale guess is applied and false is returned so
	 * init marks the choice as pending. Otherwise the saved value stands.
	 */
	public final boolean resolveLanguage() {
        loadLanguageList();
        if (languageCount <= 1) {
            language = 1;
            return true;
        } else if (language == 0) {
            detectLocaleLanguage();
            return false;
        } else {
            return true;
        }
	}
	
	/**
	 * Each line of the lang section is "code,name". A language whose text file cannot be opened is
	 * skipped without advancing count, so the next one overwrites the same slot. languageNames is
	 * then rebuilt to exactly languageCount entries. Any failure, including a missing lang.txt, is
	 * swallowed and leaves languageCount unchanged.
	 */
	public final void loadLanguageList() {
	    IniResource lg = null;
        try {
            try {
                lg = new IniResource("/lang.txt");
            } catch (Exception ex) {
                System.out.println("file lang.txt not found");
            }
            String[] tempStrings = lg.getSection("lang");
            languageCodes = new String[tempStrings.length];
            languageNames = new String[tempStrings.length];
            
            int count = 0;
            Vector _v = new Vector();
            for (int i = 0; i < tempStrings.length; i++) {
                int ix = tempStrings[i].indexOf(",");
                languageCodes[count] = tempStrings[i].substring(0, ix);
                languageNames[count] = tempStrings[i].substring(ix + 1, tempStrings[i].length());
                try {
                    // Opening and closing the stream only probes for the text file; any exception
                    // skips this language.
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[count] + ".txt"));
                    dis.close();
                } catch (Exception e1) {
                    System.out.println("/text__" + languageCodes[count] + ".txt" + " NOT FOUND");
                    continue;
                }
                _v.addElement(languageNames[count]);
                count++;
            }
            languageCount = count;
            languageNames = new String[languageCount];
            int _i = 0;
            for (Enumeration en = _v.elements(); en.hasMoreElements();) {
                languageNames[_i] = (String)en.nextElement();
                _i++;
            }
        } catch (Exception e) {
        }
	}
	
	/**
	 * Walks the 1-based language index until the locale starts with that code. With locale "pt-BR"
	 * and codes {en, pt}, it stops at 2. With no match the index runs to languageCount + 1 and is
	 * reset to 1, as it is for a null locale.
	 */
	public final void detectLocaleLanguage() {
	    String browserLocale = System.getProperty("microedition.locale");
	    if (browserLocale == null) {
	        language = 1;
	        return;
	    }

	    language = 1;
	    while ((language <= languageCount) && (!browserLocale.startsWith(languageCodes[language - 1]))) {
	        language++;
	    }
	    if (language >= languageCount + 1) {
	        language = 1;
	    }
	}
		
    /**
     * menuY and compact are derived from the screen height before anything is drawn. Saved state
     * is read before the language is resolved because resolveLanguage depends on the restored
     * language value.
     */
    public void init(MainCanvas parent, int targetWidth, int targetHeight) {
	    host = parent;
	    width = targetWidth;
	    height = targetHeight;
	    menuY = height - 160;

	    if (height < 155) {
	        compact = true;
	    }
	    loadFailed = false;
	    loadState();
	    // On false, the texts are not loaded here, so the caller must have a language picked and
	    // load the texts later.
	    if (!resolveLanguage()) {
	        loadFailed = true;
	        if (language == 0) {
	            language = 1;
	        }
	    } else {
	        loadLanguageTexts();
	    }
	    loadProgress = 0;
	    ready = true;
	    transitionTimer = 0;
	    // Set after loadState, so a profile index restored from storage is discarded and no
	    // profile is current until selectProfile runs.
	    currentProfile = -1;
	}
	
	/**
	 * Only demo mode counts plays, and each count is written to storage at once so it survives a
	 * restart.
	 */
	public final void countPlay() {
	    if (demoMode) {
	        playCount++;
	        saveState();
	    }
	}
	
	/**
	 * Passing -1 for a side hides that icon in drawSoftKeys.
	 */
	public final void setSoftKeys(int left, int right) {
	    if (leftKey != left || rightKey != right) {
	        leftKey = left;
	        rightKey = right;
	    }
	}
	
	public final void drawSoftKeys(Graphics g) {
	    if (-1 != leftKey) {
		    drawKeyIcon(g, leftKey, 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
	    }
	    if (-1 != rightKey) {
	        drawKeyIcon(g, rightKey, width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
	    }
	}
	
	/**
	 * Maps each code to a sequence of sprite bank 7, with 0 for unknown codes. The sprite is drawn
	 * from its top-left, so for RIGHT or BOTTOM anchors its width or height is subtracted: a
	 * 12-pixel icon at x = width - 3 with RIGHT ends up at width - 15.
	 */
	private void drawKeyIcon(Graphics g, int code, int x, int y, int anchor) {
	    int frame = 0;
	    switch (code) {
		    case 262140:
		        frame = 3;
		        break;
		    case 262141:
		        frame = 7;
		        break;
		    case 262142:
		        frame = 4;
		        break;
		    case 262143:
		        frame = 9;
		        break;
		    case 262144:
		        frame = 3;
		        break;
		    case 262145:
		        frame = 4;
		        break;
		    case 262146:
		        frame = 3;
		        break;
		    case 262147:
		        frame = 10;
		        break;
		    case 262148:
		        frame = 2;
		        break;
		    case 262149:
		        frame = 2;
		        break;
		    case 262150:
		        frame = 5;
		        break;
		    case 262151:
		        frame = 0;
		        break;
	        case 262152:
	            frame = 1;
	            break;
		    case 262153:
		        frame = 11;
		        break;
		    default:
		        break;
        }
	    
	    menuSprites[7].playSequence(frame, false);
	    menuSprites[7].advanceFrame();
	    // The bounds are read after the sequence is chosen and advanced, so they match the icon
	    // being drawn.
	    int ox = menuSprites[7].getRight() - menuSprites[7].getLeft();
	    int oy = menuSprites[7].getBottom() - menuSprites[7].getTop();
	    if (0 != (Graphics.RIGHT & anchor)) {
	    	x -= ox;
	    }
	    if (0 != (Graphics.BOTTOM & anchor)) {
	    	y -= oy;
	    }
	    menuSprites[7].draw(g, x, y);
	}
	
	/**
	 * A null array is ignored. Each sprite is released, stopped and its slot nulled, but the array
	 * itself is kept for reuse.
	 */
	private void disposeSprites(Sprite[] a) {
	    if (null == a) {
	        return;
	    }
	    for (int i = 0; i < a.length; i++) {
	        if (null != a[i]) {
	            a[i].releaseSelf();
	            a[i].stop();
	            a[i] = null;
	        }
	    }
	}
	
	/**
	 * Sequence 13 shows a setting as on and 14 as off, both for the sprite's creation and the
	 * sequence it plays.
	 */
	public final void initToggles() {
	    toggleSprites[0] = createSprite(6, soundOn ? 13:14);
	    toggleSprites[0].playSequence(soundOn ? 13:14, false);
	    toggleSprites[1] = createSprite(6, vibrateOn ? 13:14);
	    toggleSprites[2] = createSprite(6, hintsOn ? 13:14);
	    toggleSprites[1].playSequence(vibrateOn ? 13:14, false);
	    toggleSprites[2].playSequence(hintsOn ? 13:14, false);
	}
	
	/**
	 * Frees every sprite array except overlaySprites, then flushes the shared sprite cache.
	 */
	public final void disposeAll() {
	    disposeSprites(menuSprites);
	    disposeSprites(barSprites);
	    disposeSprites(toggleSprites);
	    disposeSprites(ratingSprites);
	    disposeSprites(glyphSprites);
	    Sprite.flushCache();
	    System.gc();
	}
	
	/**
	 * Clears the sprite patch first so the new sprite is built without one.
	 */
	public final Sprite createSprite(int bank, int sequence) {
	    clearPatch(bank);
	    return Sprite.createInstance(bank, sequence);
	}
	
	private boolean clearPatch(int bank) {
	    Sprite.setPatch(null);
	    return true;
	}
	
	private Image createImage(int paletteIndex, byte[] data) throws Exception {
	    return Image.createImage(data, 0, data.length);
	}
	
	private Image createImageAlt(int paletteIndex, byte[] data) throws Exception {
	    return Image.createImage(data, 0, data.length);
	}
	
	/**
	 * Releases only cache banks 0 and 8 before flushing.
	 */
	public final void releaseSprites() {
	    Sprite.releaseCacheIndex(0);
        Sprite.releaseCacheIndex(8);
	    Sprite.flushCache();
	    System.gc();
	}
	
	/**
	 * Builds the title sprite and the 15 looping overlay effects from bank 8, adding 20 progress
	 * at each of three steps. The title anchor is moved to its top so it hangs down from the y it
	 * is drawn at.
	 */
	public final void loadStage1() {
	    try {
	        loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
	        phase = 0;
	        clearPatch(0);
	        menuSprites[0] = createSprite(0, getTitleSequence(false, demoMode));
	        
	        menuSprites[0].setAnchor(0, menuSprites[0].getTop());
	        loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
	        
	        phase = 0;
	        //create graphical effects
	        overlaySprites = new Sprite[15];
	        for (int i = 0; i < overlaySprites.length; i++) {
	    	    overlaySprites[i] = createSprite(8, i);
	    	    overlaySprites[i].playSequence(i, true);
	        }
	        loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
	    } catch (Exception ex) {
	        logError(ex);
	    }
    }
	
	/**
	 * Loads the sprite cache only when none exists, then creates one menu sprite per bank 0–8 at
	 * sequence 0, plus two bar sprites from bank 2. The profile's version then chooses the theme
	 * and number padding. Finally 22 images are read from /menu.bin, adding 20 progress after each
	 * of three steps.
	 */
	public final void loadStage2() {
	    try {
	        phase = 0;
	        //current profile
	        ScoreRecord sc = getCurrentProfile();
	        //load sprite graphics
	        if (Sprite.cache == null) {
	            Sprite.loadAll();
	        }
	        
	        //menu sprites
		    menuSprites = new Sprite[9];
		    for (int i = 0; i < 9; i++) {
		    	clearPatch(i);
		        menuSprites[i] = createSprite(i, 0);
		        if (i == 2) {
		            barSprites = new Sprite[2];
			        barSprites[0] = createSprite(i, 0);
			        barSprites[1] = createSprite(i, 0);
			        barSprites[0].setAnchor(-9, -90);
			        barSprites[1].setAnchor(-9, -90);
		        }
		        
		        if (0 == i) {
		            menuSprites[0].playSequence(getTitleSequence(false, demoMode), false);
		            menuSprites[0].setAnchor(0, menuSprites[0].getTop());
		        }
		    }
		    
		    //create graphical effects
		    overlaySprites = new Sprite[15];
		    for (int i = 0; i < overlaySprites.length; i++) {
	    	    overlaySprites[i] = createSprite(8, i);
	    	    overlaySprites[i].playSequence(i, true);
		    }

		    //menu offsets
	        menuSprites[1].setAnchor(-57, -89);
	        menuSprites[5].setAnchor(-63, -85);

		    loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
		    
			if (null != sc) {
			    largeFont.padNumber(angleSteps[sc.version], 0);
			    // themeIndex = version + 1 because index 0 is kept for the no-profile colors.
			    themeIndex = sc.version + 1;
			    
			    for (int i = 0; i < ratingSprites.length; i++) {
			        ratingSprites[i] = createSprite(4, 0);
			    }
			}

			loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
		    
	        DataInputStream a = null;
		    
			menuImages = new Image[22];
            a = openResource("/menu.bin");
            // The count must match the number of entries in the file; a shorter file throws out of
            // the loop and leaves the remaining slots null.
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = readImage(a, i);
            }
            closeStream(a);
		    
		    loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
	    } catch (Exception ex) {
	        logError(ex);
	    }
	}
	
	/**
	 * Progress runs 10, 20, 40 and 60 here; loadStage2 adds 20 three times, clamped at 100. The
	 * value is then forced to 100 and held for 100 ms so the full bar shows, and reset to 0 to
	 * hide it. Returns true even when loading failed.
	 */
	public boolean runLoader() {
	    try {
	        loadProgress = Math.min(loadProgress + 10, 100);
	        flushFrame();
	        //load background sound
	        soundPlayer = new SoundPlayer();
	        soundPlayer.loadSources(soundSources);
	        loadProgress = Math.min(loadProgress + 10, 100);
	        flushFrame();
	        
		    //load fonts
	        smallFont = new BitmapFont(fontPalettes);
	        largeFont = new BitmapFont();
	        smallFont.load("/sfont");
	        largeFont.load("/mfont");

	        loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
	        
	        if (Sprite.cache == null) {
	            Sprite.loadAll();
	        }
	        
	        loadProgress = Math.min(loadProgress + 20, 100);
	        flushFrame();
	        
	        loadStage2();
	        
	        loadProgress = 100;
	        flushFrame();
	        Thread.sleep(100L);
	        loadProgress = 0;
	     } catch (Exception ex) {
		    logError(ex);
	    }
	    return true;
	}
	
	/**
	 * Fills the whole screen with the theme color after resetting the clip, so earlier clip
	 * changes cannot leave parts unpainted.
	 */
	public final void paintBackground(Graphics g) {
	    //blank
	    g.setClip(0, 0, width, height);
	    g.setColor(backgroundColors[themeIndex]);
	    g.fillRect(0, 0, width, height);
	}
	
	public final void paintBackdrop(Graphics g) {
        //blank
	    g.setClip(0, 0, width, height);
	    g.setColor(backgroundColors[themeIndex]);
	    g.fillRect(0, 0, width, height);
	}
	
	public final int getBackgroundColor() {
		return backgroundColors[themeIndex];
	}
	
	/**
	 * In compact mode the countdown runs first and the title is drawn only while not ready;
	 * otherwise the title is drawn every frame and the countdown follows. In both modes, when the
	 * timer reaches 0 the menu becomes ready and the soft keys are set.
	 */
	public final void paintScreen(Graphics g)
	{
	    int w = width / 2;
	    if (compact) {
	        if (null != menuSprites && null != menuSprites[0]) {
    		    if (0 < transitionTimer) {
		            transitionTimer--;
		            if (0 == transitionTimer) {
		                ready = true;
		                setSoftKeys(262140, 262145);
		            }
		        }
		        
			    if (false == ready) {
			        menuSprites[0].update();
		        	menuSprites[0].draw(g, w, 4);
		        }
	        }
	    } else {
	        if (null != menuSprites && null != menuSprites[0]) {
		        menuSprites[0].update();
	            menuSprites[0].draw(g, w, 4);
		        if (0 < transitionTimer) {
		            transitionTimer--;
		            if (0 == transitionTimer) {
			            ready = true;
		                setSoftKeys(262140, 262145);
		            }
		        }
	        }
	    }
	}
	
	/**
	 * Four language codes have their own title sequence pairs, (plain, demo); for them _first is
	 * ignored. Other languages use 0 for plain, 1 for demo and 2 for the first showing. Math.max
	 * keeps language 0 pointing at the first code.
	 */
	private int getTitleSequence(boolean _first, boolean _demo) {
	    String lang =  languageCodes[Math.max(0, language - 1)];
    	if (0 == "es".compareTo(lang)) {
            //spanish
            return _demo ? 4:3;
        } else if (0 == "pt".compareTo(lang)) {
            //portuguese
            return _demo ? 6:5;
        } else if (0 == "it".compareTo(lang)) {
            //italian
            return _demo ? 8:7;
        } else if (0 == "pl".compareTo(lang)) {
            //polish
            return _demo ? 10:9;
        } else if (_demo) {
 			return 1;
 		} else if (_first) {
 			return 2;
 		} else {
 			return 0;
 		}
	}
	
	/**
	 * Plays the intro sequence and queues the looping one behind it. It marks the menu not ready
	 * for 30 frames, which paintScreen counts down before setting the soft keys.
	 */
	public final void startTransition() {
	    menuSprites[0].playSequence(getTitleSequence(true, demoMode), false);
	    menuSprites[0].queueSequence(getTitleSequence(false, demoMode), false);
        if (compact) {
		    menuSprites[1].playSequence(0, false);
		    menuSprites[0].update();
    	} else {
    	    menuSprites[1].playSequence(1, false);
    	    menuSprites[1].queueSequence(0, true);
    	}
	    // Both assignments must happen together: paintScreen only restores ready when it sees the
	    // timer reach 0.
	    ready = false;
	    transitionTimer = 30;
	}
	
	public final void paintLoading(Graphics g)
	{
        paintBackground(g);
        paintProgress(g, height - 50, loadProgress, progressMax);
	}
	
	/**
	 * Loads image 0 on its own if the full image set is not ready yet. The fill is the image width
	 * minus 4, scaled by curs / max: a 104-pixel frame gives w = 100, so 40 of 100 fills 40
	 * pixels. The fill is a 1-pixel line inset by 2.
	 */
	public final void paintProgress(Graphics g, int y, int curs, int max) {
	    if (loadProgress <= 0) {
	        return;
	    }
	    if (null == menuImages || null == menuImages[0]) {
		    try {
	            DataInputStream a = null;
				menuImages = new Image[22];
	            a = openResource("/menu.bin");
	            menuImages[0] = readImage(a, 0);
	            closeStream(a);
		    } catch (Exception ex) {}
	    }

	    int w = menuImages[0].getWidth();
	    w -= 4;
        int ww = w * curs / max;
        
        int x = (width - w) / 2;
	    drawAt(g, menuImages[0], x, y, Graphics.TOP | Graphics.LEFT);
	    
	    g.setColor(barColors[themeIndex]);
	    g.fillRect(x + 2, y + 2, ww, 1);
	}

	public final void setHighlightColor(Graphics g) {
	    g.setColor(barColors[themeIndex]);
	}
	
	/**
	 * Resets all scroll state so a new text starts at the top, then wraps the body at 66 pixels; a
	 * null text leaves no body, which the paint methods skip.
	 */
	public final void setTitleAndBody(String title, String text)
	{
	    scrollOffset = 0;
	    this.title = title;
		scrollStep = 0;
		scrollPixels = 0;
		autoScroll = false;
		scrollWrap = false;
	
		if (null != text)
		{
		    bodyLines = smallFont.wrapLines(text, 66);
		}
		else
		{
		    bodyLines = null;
		}
	}
	
	public final void setTitleIds(int headerId, int bodyId)
	{
	    setTitleAndBody(getText(headerId), getText(bodyId));
	}
	
	public final void paintPanel(Graphics g, int x, int y, boolean highlight)
	{
        menuSprites[5].update();
        menuSprites[5].draw(g, x, y);
	}
	
	public final void paintMenuFrame(Graphics g, int x, int y, boolean track, boolean banner)
	{
	    //frame
	    if (false == ready && compact) {
		    return;
	    }
	    
        menuSprites[1].update();  
        menuSprites[1].draw(g, x, y);
        
	    if (ready)
	    {
		    if (track)
		    {
	    		if (banner) {
				    paintBannerFrame(g, x + 14, y + 22, 80, 53, false);
				} else {
				    paintBannerFrame(g, x + 14, y + 22, 80, 53, false);
				}
	    	}
	    }
	}
	
	/**
	 * Draws body lines from iy + 24, each line shifted up by one line height per scroll step. The
	 * loop stops once a line's top passes y2 + 47, and the 83x50 clip hides partial lines. The
	 * scroll marker uses the 47-pixel text mode.
	 */
	public final void paintMessage(Graphics g)
	{
	    int ix = getAnchor(0);
	    int iy = getAnchor(1);
	    int h = smallFont.getHeight();
	    paintMenuFrame(g, ix, iy, true, true);
	    if (null != bodyLines && ready)
	    {
	    	largeFont.drawText(g, title, width / 2, iy + 10, Graphics.HCENTER | Graphics.VCENTER);

	        int x1 = ix + 18;
	        int y2 = iy + 24;
	        int y32 = y2 - h * scrollOffset;
	        g.setClip(x1, y2, 83, 50);

	        smallFont.setPage(1);
	        for (int i = 0; i < bodyLines.length && bodyLines.length > i && y2 + 47 >= y32 + scrollOffsetFor(h); y32 += h, i++)
	        {
	            smallFont.drawText(g, bodyLines[i], x1, y32 + scrollOffsetFor(h), Graphics.TOP | Graphics.LEFT);
	        }
	        g.setClip(0, 0, width, height);
	    }
	    if (null != bodyLines)
	        drawScrollMarker(g, getAnchor(0), getAnchor(1), 59, scrollOffset * h - scrollOffsetFor(h), bodyLines.length * h, h, false);
	}

	/**
	 * Title id 4 reads texts[0][4]. Body id 65554 reads texts[1][19] and is wrapped at 80 pixels.
	 * The scroll state is reset as in setTitleAndBody.
	 */
	public final void setHelpText()
	{
	    scrollOffset = 0;
	    title = getText(4);
		scrollStep = 0;
		scrollPixels = 0;
		autoScroll = false;
		scrollWrap = false;
	
		if (null != MenuScreen.getText(65554))
		{
		    bodyLines = smallFont.wrapLines(MenuScreen.getText(65554), 80);
		}
		else
		{
		    bodyLines = null;
		}
	}
	
	/**
	 * The start position steps a fixed 12 pixels per scroll offset while lines advance by the font
	 * height, so the two match only when the font is 12 pixels tall. bodyLines must be set first,
	 * as setHelpText does.
	 */
	public final void paintHelp(Graphics g, int progress)
	{
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    //header
	    paintMenuFrame(g, x, y, false, false);
	    largeFont.drawText(g, title, width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
	    //page body
	    x += 15;
        y += 17;
        int y32 = y - 12 * scrollOffset;
        g.setClip(x, y, 83, 50);
        smallFont.setPage(0);
        for (int i = 0; i < bodyLines.length && bodyLines.length > i && y + 47 >= y32 + scrollOffsetFor(12); y32 += smallFont.getHeight(), i++) {
            smallFont.drawText(g, bodyLines[i], x, y32 + scrollOffsetFor(12), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, width, height);
	}
	
	public final void setBodyText(String title, String text)
	{
	    scrollOffset = 0;
	    this.title = title;
		scrollStep = 0;
		scrollPixels = 0;
		autoScroll = false;
		scrollWrap = false;
	
		if (null != text)
		{
		    bodyLines = smallFont.wrapLines(text, 80);
		}
		else
		{
		    bodyLines = null;
		}
	}
	
	/**
	 * Moves the body offset by one line per held key without wrapping; clampScroll also refreshes
	 * maxScroll for the next paint.
	 */
	public final void scrollInfoBox()
	{
	    scrollOffset = clampScroll(scrollOffset, isKeyHeld(1028), isKeyHeld(65552), bodyLines.length, smallFont.getHeight(), 47, false);	
	}
	
	/**
	 * A 110x80 frame centered on screen. Lines are drawn from 16 pixels below its top and drawing
	 * stops once a line would start more than 47 pixels below that.
	 */
	public final void paintInfoBox(Graphics g)
	{
	    int w = 110;
	    int h = 80;
	    int x = (width - w) / 2;
	    int y = (height - h) / 2;
	    paintBannerFrame(g, x, y, w, h, false);
	    if (null != bodyLines && ready)
	    {
	        y += 4;
	    	largeFont.drawText(g, title, width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
	
	        x += 15;
	        y += 12;
	        int h2 = smallFont.getHeight();
	        int y2 = y;
	        smallFont.setPage(1);
	        for (int i = 0; i < bodyLines.length && bodyLines.length > i; i++)
	        {
	            if (y + 47 < y2)
	            {
                    return;
	            }
	            smallFont.drawText(g, bodyLines[i], x, y2, Graphics.TOP | Graphics.LEFT);
                y2 += h2;
	        }
	    }
	}
	
	public final void scrollMessage()
	{
	    scrollOffset = clampScroll(scrollOffset, isKeyHeld(1028), isKeyHeld(65552), bodyLines.length, smallFont.getHeight(), 47, false);	
	}
	
	/**
	 * Stores references, not copies, so later changes to the arrays show on the next paint.
	 */
	public final void setListItems(String header, String[] items, int[] ratings, int index)
	{
	    listCursor = index;
	    listHeader = header;
	    listItems = items;
	    listValues = ratings;
	}
	
	/**
	 * Wraps from the last item to the first and back.
	 */
	public final int moveListCursor() {
		listCursor = wrapIndex(listCursor, consumeKeys(1028), consumeKeys(65552), listItems.length, true);
		
		return listCursor;
	}
	
	/**
	 * Shows two 24-pixel rows. The start index keeps the cursor on the last visible row: with 4
	 * items and cursor 3, two rows show from index 2. While fewer than 5 profiles exist, the final
	 * item is the add-profile line, drawn as one 12-pixel row with a plain banner.
	 */
	public final void paintProfileList(Graphics g)
	{
        int itemsDisplayed = 2;
        int itemHeight = 12 + 12;
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    paintMenuFrame(g, x, y, false, false);
	    if (null != listItems && ready)
		{
		    largeFont.drawText(g, listHeader, width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);

	        int visibleCount = Math.min(listItems.length, itemsDisplayed);
	        int startIndex = Math.max(0, listCursor - (visibleCount - 1));
	        int x1 = x + 15;
	        int y1 = y + 25;
	        
	        g.setClip(x1, y1, 83, 50);
	        for (int i = 0; i < visibleCount; i++)
	        {
		    	if (listItems.length - 1 == startIndex + i && profiles.size() < 5) {
		    		//add profile
		    		if (i + startIndex == listCursor) {
	                    paintBanner(g, x1, y1, 80);
				        smallFont.setPage(1);
				    } else {
				        smallFont.setPage(0);
				    }
				    smallFont.drawText(g, listItems[i + startIndex], x1 + 10, y1 - 1, Graphics.TOP | Graphics.LEFT);
				    y1 += 12;
		    	} else {
		    		if (i + startIndex == listCursor) {
				        paintBannerFrame(g, x1, y1, 80, 24, false);
	                    g.drawImage(menuImages[19], x1 + 3, y1 + 12, Graphics.VCENTER | Graphics.LEFT);
				        smallFont.setPage(1);
				    } else {
				        smallFont.setPage(0);
				    }
			    	paintValueIcon(g, i, listValues[i + startIndex], x1 + 44, (y1 - 1) + 8);
				    smallFont.drawText(g, listItems[i + startIndex], x1 + 10, y1 - 1, Graphics.TOP | Graphics.LEFT);
				    y1 += 12;
				    smallFont.drawText(g, getText(72) + " " + listValues[i + startIndex], x1 + 10, y1 - 1, Graphics.TOP | Graphics.LEFT);
				    y1 += 12;
		    	}
	        }
	    }
	    g.setClip(0, 0, width, height);
	    drawScrollMarker(g, getAnchor(0), getAnchor(1), 59, listCursor * 12 * 2, listItems.length * 12 * 2, itemHeight, true);
	}
	
	/**
	 * Values 1..4000 map to sequences 0..9 by (value - 1) * 10 / 4000: 2000 gives 4 and 4000 gives
	 * 9. A value of 0 or less shows sequence 10.
	 */
	public final void paintValueIcon(Graphics g, int index, int value, int x, int y) {
	    int icon = 0;
		if (0 < value) {
	        icon = (value - 1) * 10 / 4000;
	        menuSprites[3].playSequence(icon, false);
	        menuSprites[3].advanceFrame();
		    menuSprites[3].draw(g, x, y);
		} else {
	        menuSprites[3].playSequence(10, false);
	        menuSprites[3].advanceFrame();
		    menuSprites[3].draw(g, x, y);
		}
	}
	
    /**
     * Ellipsizes each title to 63 pixels and sets the rating sprite for that row: 800 and up plays
     * 0, 500 and up plays 1, 300 and up plays 2. Below 300 it stays 0, but drawRating hides those.
     * Needs one rating sprite per item.
     */
    public final void setListFromTable(int headerId, int[][] items, int[] ratings, int index)
	{
	    String[] titles = new String[items.length];
	    for (int i = 0; i < titles.length; i++)
	    {
	        titles[i] = smallFont.ellipsize(getText(items[i][0]), 63);
	        int rating = 0;
	        
	        if (800 <= ratings[i]) {
	        	rating = 0;
	        } else if (500 <= ratings[i]) {
	        	rating = 1;
	        } else if (300 <= ratings[i]) {
	        	rating = 2;
	        }
	        
	        ratingSprites[i].playSequence(rating, true);
	    }
	    setListData(getText(headerId), titles, ratings, index);
	}
	
    public final void setListData(String header, String[] items, int[] ratings, int index)
	{
	    listCursor = index;
	    listHeader = header;
	    listItems = items;
	    listValues = ratings;
	}
	
	public final int moveGameCursor()
	{
		listCursor = wrapIndex(listCursor, consumeKeys(1028), consumeKeys(65552), listItems.length, true);
		
		return listCursor;
	}
	
	/**
	 * Same two-row layout and start-index rule as paintProfileList, with a rating sprite at the
	 * right of each row and the value under its title.
	 */
	public final void paintGameList(Graphics g)
	{
        int itemsDisplayed = 2;
        int itemHeight = 12 + 12;
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    paintMenuFrame(g, x, y, false, false);
	    if (null != listItems && ready)
		{
			largeFont.drawText(g, listHeader, width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);

	        int visibleCount = Math.min(listItems.length, itemsDisplayed);
	        int startIndex = Math.max(0, listCursor - (visibleCount - 1));
	        int x1 = x + 15;
	        int y1 = y + 25;
	        g.setClip(x1, y1, 83, 50);
	        for (int i = 0; i < visibleCount; i++)
	        {
		    	if (i + startIndex == listCursor) {
			        paintBannerFrame(g, x1, y1, 80, 24, false);
                    g.drawImage(menuImages[19], x1 + 3, y1 + 12, Graphics.VCENTER | Graphics.LEFT);
			        smallFont.setPage(1);
			    } else {
			        smallFont.setPage(0);
			    }
		    	
		    	drawRating(g, i + startIndex, listValues[i + startIndex], x1 + 50, (y1 - 1) + 6);
			    smallFont.drawText(g, listItems[i + startIndex], x1 + 10, y1 - 1, Graphics.TOP | Graphics.LEFT);
			    y1 += 12;
			    smallFont.drawText(g, getText(67) + " " + listValues[i + startIndex], x1 + 10, y1 - 1, Graphics.TOP | Graphics.LEFT);
			    y1 += 12;
	        }
	    }
	    g.setClip(0, 0, width, height);
	    drawScrollMarker(g, getAnchor(0), getAnchor(1), 59, listCursor * 12 * 2, listItems.length * 12 * 2, itemHeight, true);
	}
	
	/**
	 * Rows scoring below 300 show no rating sprite.
	 */
	private void drawRating(Graphics g, int index, int value, int x, int y) {
	    if (300 <= value) {
	        ratingSprites[index].update();
	        ratingSprites[index].draw(g, x, y);
	    }
	}

	public final void setSimpleList(String header, String[] items, int index)
	{
	    listCursor = index;
	    listHeader = header;
	    listItems = items;
	}
	
    /**
     * Ellipsizes each title to 63 pixels and, unlike setListFromTable, keeps no values or ratings.
     */
    public final void setTableList(String header, int[][] items, int index)
	{
	    String[] titles = new String[items.length];
	    for (int i = 0; i < titles.length; i++)
	    {
	        titles[i] = smallFont.ellipsize(getText(items[i][0]), 63);
	    }
	    setSimpleList(header, titles, index);
	}
	
	public final void setIndexedTable(int headerId, int[][] items, int index)
	{
	    String[] titles = new String[items.length];
	    for (int i = 0; i < titles.length; i++)
	    {
	        titles[i] = smallFont.ellipsize(getText(items[i][0]), 63);
	    }
	    setSimpleList(getText(headerId), titles, index);
	}
	
	/**
	 * Four 12-pixel rows. The start index keeps the cursor on the last visible row, and without a
	 * frame the whole background is cleared first.
	 */
	public final void paintList(Graphics g, boolean drawFrame)
	{
	    int itemsDisplayed = 4;
	    int itemHeight = 12;
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    if (false == drawFrame)
	    {
		    paintBackground(g);
	    }
	    
	    paintMenuFrame(g, x, y, false, drawFrame);
	    if (null != listItems && ready)
		{
		    if (null != listHeader) {
		        largeFont.drawText(g, listHeader, width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
		    }

	        int visibleCount = Math.min(listItems.length, itemsDisplayed);
	        int startIndex = Math.max(0, listCursor - (visibleCount - 1));
	        int x1 = x + 15;
	        int y1 = y + 25;
	        g.setClip(x1, y1, 83, 50);
	        for (int i = 0; i < visibleCount; i++)
	        {
			    if (i + startIndex == listCursor) {
                    paintBanner(g, x1, y1, 83);
			        smallFont.setPage(1);
			    } else {
			        smallFont.setPage(0);
			    }
			    smallFont.drawText(g, listItems[i + startIndex], x1 + 10, y1 - 1, Graphics.TOP | Graphics.LEFT);
			    y1 += itemHeight;
	        }
	    }
	    g.setClip(0, 0, width, height);
	    drawScrollMarker(g, getAnchor(0), getAnchor(1), 59, listCursor * 12, listItems.length * 12, itemHeight, true);
	}
	
	public final void paintPanelDefault(Graphics g)
	{
	    paintList(g, true);
	}
	
	/**
	 * Passing no left or bottom pieces makes drawNineSlice draw only the three-piece top strip;
	 * the full screen height serves only as the clip.
	 */
	public final void paintBanner(Graphics g, int x1, int y1, int length) {
	    drawNineSlice(g, x1, y1, length, height, menuImages[4], menuImages[5], menuImages[6], null, null, null, null, null, null);
	}
	
	/**
	 * The optional arrow sits at the right edge, half the height of image 15 down from the top.
	 */
	public final void paintBannerFrame(Graphics g, int x1, int y1, int w, int h, boolean scroll) {
		drawNineSlice(g, x1, y1, w, h, menuImages[9], menuImages[12], menuImages[15], menuImages[8], menuImages[11], menuImages[14], menuImages[7], menuImages[10], menuImages[13]);
		
		if (scroll) {
			int x2 = x1 + w - 1;
			int y2 = y1 + menuImages[15].getHeight() / 2;
	    	g.drawImage(menuImages[16], x2, y2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final int moveMenuCursor()
	{
		listCursor = wrapIndex(listCursor, consumeKeys(1028), consumeKeys(65552), listItems.length, true);

	    return listCursor;
	}
	
	/**
	 * Records how many lines do not fit: 10 lines of 12 pixels in 47 pixels show 3, so maxScroll
	 * becomes 7. The index itself is moved by wrapIndex over all lines, so it can go past
	 * maxScroll; scrollOffsetFor then stops adding its pixel shift.
	 */
	private int clampScroll(int index, boolean forward, boolean backward, int totalLines, int lineHeight, int visiblePixels, boolean wrap)
	{
	    int itemsVisible = visiblePixels / lineHeight;
	    int max = Math.max(0, totalLines - itemsVisible);
	    maxScroll = max;
		index = wrapIndex(index, forward, backward, totalLines, wrap);
		
	    return index;
	}
	
	/**
	 * One third of scrollPixels, used as the pixel shift when neither auto-scroll nor wrap is set.
	 */
	private int scrollStepSize()
	{
	    return (scrollPixels / 3);
	}
	
	/**
	 * Pixel adjustment added to text positions. With auto-scroll the step is added. Otherwise it
	 * is 0 once the offset passes maxScroll, else the negated wrap step or a third of
	 * scrollPixels. After any set-text call all of these are 0, so the result is 0.
	 */
	private int scrollOffsetFor(int lineHeight)
	{
	    return autoScroll ? scrollStep:(scrollWrap ? (Math.max(0, maxScroll) * lineHeight < scrollOffset * lineHeight ? 0: -scrollStep):((Math.max(0, maxScroll) * lineHeight < scrollOffset * lineHeight ? 0: -scrollStepSize())));
	}
	
	public final ScoreRecord getCurrentProfile() {
	    ScoreRecord sc = null;
	    // Bounds checks return null instead of throwing for -1 or a stale index.
	    if (null != profiles && profiles.size() > currentProfile && currentProfile >= 0) {
	        sc = ((ScoreRecord)profiles.elementAt(currentProfile));
	    }
	    return sc;
	}
	
	public final ScoreRecord getProfile(int i) {
	    ScoreRecord sc = null;
	    if (null != profiles && profiles.size() > i && i >= 0) {
	        sc = ((ScoreRecord)profiles.elementAt(i));
	    }
	    return sc;
	}
		
	/**
	 * Reloads all sprites and images so the theme and rating sprites follow the new profile,
	 * stepping progress 20, 40, then 100 and back to 0.
	 */
	public final void selectProfile(int i) {
	    currentProfile = i;
	    loadProgress = Math.min(loadProgress + 20, 100);
	    flushFrame();
	    disposeAll();
	    loadProgress = Math.min(loadProgress + 20, 100);
	    flushFrame();
	    loadStage2();
	    loadProgress = 100;
	    flushFrame();
	    loadProgress = 0;
	}
	
    /**
     * The eight underscores match the eight date slots that updateDateEntry fills.
     */
    public final void resetNameInput() {
    	nameCursor = 0;
    	padIndex = 0;
    	datePos = 0;
    	typedName = "";
    	dateEntry = "________";
	    selectedAvatar = 0;
	    lastColor = 0;
    }

	/**
	 * Copies the stored name and date so editing the strings does not touch the record until it is
	 * written back elsewhere.
	 */
	public final void loadProfileName(int i) {
	    ScoreRecord sc = (ScoreRecord)profiles.elementAt(i);

    	nameCursor = 0;
    	padIndex = 0;
    	datePos = 0;
    	typedName = new String(sc.name);
    	dateEntry = new String(sc.birthDate);
    	selectedAvatar = sc.avatar;
	    lastColor = sc.color;
	}
	
	// moves a cursor through a grid whose row lengths are given in rows
	private int moveSelection(int i, int[] rows, boolean up, boolean down, boolean left, boolean right) {
	    if (!up && !down && !left && !right) {
	        return i;
	    }
	    // c counts cells in reading order until it reaches i, which fixes the current row and
	    // column before the move.
	    int c = 0;
	    int column = 0;
	    int row = 0;
	    
	    rowLoop:
	    while (row < rows.length) {
	        column = 0;
	        while (true) {
	            if (column >= rows[row]) {
	                row++;
	                continue rowLoop;
	            }
	            if (c == i) {
	                // Up and down keep the column and wrap through the rows, skipping rows too
	                // short for that column. With rows {3,2}, down from flat index 2 (row 0,
	                // column 2) skips row 1 and wraps to row 0, so it stays at 2.
	                if (up) {
	                    if (--row < 0) {
	                        row = rows.length - 1;
	                    }
	                    // skip rows too short for the current column
	                    for (int ia = 0; ia < rows.length && column >= rows[row]; ia++) {
	                        if (--row < 0) {
	                            row = rows.length - 1;
	                        }
	                    }
	                    break;
	                }
	                if (down) {
	                    row++;
	                    if (rows.length <= row) {
	                        row = 0;
	                    }
	                    for (int ia = 0; ia < rows.length && column >= rows[row]; ia++) {
	                        row++;
	                        if (rows.length <= row) {
	                            row = 0;
	                        }
	                    }
	                    break;
	                }
	                // Left and right wrap within the current row only.
	                if (left) {
	                    if (--column < 0) {
	                        column = rows[row] - 1;
	                    }
	                    break;
	                }
	                if (right) {
	                    column++;
	                    if (rows[row] <= column) {
	                        column = 0;
	                    }
	                }
	                break;
	            }
	            c++;
	            column++;
	        }
	        // Reached only after the cursor is found; leaving here keeps row and column for the
	        // flattening below.
	        break;
	    }

		// Turns row and column back into a flat index: with rows {3,2}, row 1 column 1 gives 3 + 1
		// = 4.
		int w = 0;
		for (int iw2 = 0; iw2 < row; iw2++) {
		    w += rows[iw2];
		}
		return w + column;
	}
	
	/**
	 * Moves over the letter grid. The action key either deletes the last character when the cursor
	 * is on '<' or appends the selected character, up to 6. The left soft key is hidden once the
	 * name is empty and shown again after any character is added.
	 */
	public final String updateNameEntry() {
		nameCursor = moveSelection(nameCursor, letterRows, consumeKeys(1028), consumeKeys(65552), consumeKeys(4098), consumeKeys(16392));
    	
		if (consumeKeys(8224)) {
			if ('<' == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(nameCursor)) {
				if (0 < typedName.length()) {
					typedName = typedName.substring(0, typedName.length() - 1);
					if (typedName.length() <= 0) {
						setSoftKeys(-1, 262153);
					}
				}
			} else {
				if (typedName.length() < 6) {
					typedName += "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(nameCursor);
					setSoftKeys(262140, 262153);
				}
			}
		}
		
		return typedName;
	}
	
	/**
	 * Both flags together cancel out. With count 3 and index 2, a forward move gives 3, which
	 * wraps to 0 or is held at 2 without wrap.
	 */
	private int wrapIndex(int index, boolean up, boolean down, int count, boolean wrap)
	{
	    if (up) {
	        index--;
	    }
	    if (down) {
	        index++;
	    }
	    if (index < 0) {
	        if (wrap) {
	            index = count - 1;
	        } else {
	            index = 0;
	        }
	    }
	    if (count <= index) {
	        if (wrap) {
	            index = 0;
	        } else {
	            index = count - 1;
	        }
	    }
	    return index;
	}
	
	/**
	 * Cells sit 7 pixels apart with 9-pixel rows. si counts cells in the same reading order
	 * moveSelection uses, so it lines up with nameCursor.
	 */
	public final void paintNameEntry(Graphics g)
	{
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    paintMenuFrame(g, x, y, false, true);
		largeFont.drawText(g, getText(65535), width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
		x += 4;
		y += 21;
		int si = 0;

		for (int i1 = 0; i1 < letterRows.length; i1++) {
        	int iy = y + 6 + i1 * 9;
			for (int i2 = 0; i2 < letterRows[i1]; i2++) {
	        	int ix = x + 14 + i2 * 7;
			    if (si == nameCursor) {
                    g.drawImage(menuImages[18], ix, iy + 1, Graphics.HCENTER | Graphics.VCENTER);
    			    smallFont.setPage(1);
    			} else {
    			    smallFont.setPage(0);
    			}
		        smallFont.drawText(g, String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !.<".charAt(si)), ix, iy, Graphics.HCENTER | Graphics.VCENTER);
		        si++;
			}
		}
	    drawPanelFrame(g, getAnchor(0) + 15, getAnchor(1) + 52 + 11, 66);
	    smallFont.setPage(1);
	    smallFont.drawText(g, typedName, getAnchor(0) + 15 + 10, getAnchor(1) + 52 + 11 + 10, Graphics.HCENTER | Graphics.LEFT);
	}
	
	/**
	 * Draws the digit pad as 15-pixel cells on 14-pixel rows, highlighting padIndex. Below it,
	 * each date slot is either an underscore line or its digit, with an orange line under the slot
	 * being edited.
	 */
	public final void paintDateEntry(Graphics g)
	{
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    int cursor = padIndex;
	    paintMenuFrame(g, x, y, false, true);
	    largeFont.drawText(g, getText(65536), width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
	    x += 4;
	    y += 21;
	    int si = 0;
	    smallFont.setPage(1);
	    for (int i1 = 0; i1 < digitRows.length; i1++) {
	        int iy = y + 9 + i1 * 14;
	        for (int i2 = 0; i2 < digitRows[i1]; i2++) {
	            int ix = x + 24 + i2 * 15;
	            overlaySprites[13].update();
	            overlaySprites[13].draw(g, ix - 9, iy - 9);
	            if (si == cursor) {
	                overlaySprites[14].update();
	                overlaySprites[14].draw(g, ix - 9, iy - 9);
	            }
	            smallFont.setPage(0);
	            smallFont.drawText(g, String.valueOf("1234560789<".charAt(si)), ix - 2, iy - 2, Graphics.HCENTER | Graphics.VCENTER);
	            si++;
	        }
	    }
	    smallFont.setPage(1);
	    drawPanelFrame(g, getAnchor(0) + 15, getAnchor(1) + 52 + 11, 66);
	    // Slots are 6 pixels apart with extra gaps after the second and fourth, giving groups of
	    // 2, 2 and 4.
	    int offset = 0;
	    for (int pos = 0; pos < dateEntry.length(); pos++) {
	        if ('_' == dateEntry.charAt(pos)) {
	            g.setColor(0xffffff);
	            g.fillRect(getAnchor(0) + 15 + offset + 4, getAnchor(1) + 52 + 11 + 9, 5, 1);
	        } else {
	            smallFont.drawText(g, String.valueOf(dateEntry.charAt(pos)), getAnchor(0) + 15 + offset + 6, getAnchor(1) + 52 + 11 + 10, Graphics.HCENTER | Graphics.RIGHT);
	        }
	        if (pos == datePos) {
	            g.setColor(0xff6600);
	            g.fillRect(getAnchor(0) + 15 + offset + 4, getAnchor(1) + 52 + 11 + 11, 5, 1);
	        }
	        offset += 6;
	        // extra gaps after the second and fourth digits
	        if (1 == pos) {
	            offset += 6;
	        }
	        if (3 == pos) {
	            offset += 6;
	        }
	    }
	}
	
	/**
	 * The action key on '<' steps back one slot and clears it. On a digit it writes at datePos and
	 * advances, up to 8 slots. After each write the left soft key shows only when ScoreRecord
	 * accepts the date. Direct digit keys do the same and move the pad cursor to that digit: 0 is
	 * at index 6 of the pad string.
	 */
	public final String updateDateEntry() {
	    padIndex = moveSelection(padIndex, digitRows, consumeKeys(4), consumeKeys(16), consumeKeys(2), consumeKeys(8));
	    if (consumeKeys(32)) {
	        if ('<' == "1234560789<".charAt(padIndex)) {
	            if (0 < datePos) {
	                datePos--;
	                dateEntry = dateEntry.substring(0, datePos) + "_" + dateEntry.substring(datePos + 1, dateEntry.length());
	            }
	        } else if (datePos < 8) {
	            dateEntry = dateEntry.substring(0, datePos) + "1234560789<".charAt(padIndex) + dateEntry.substring(datePos + 1, dateEntry.length());
	            datePos++;
	            if (ScoreRecord.isValidDate(dateEntry)) {
	                setSoftKeys(262140, 262153);
	            } else {
	                setSoftKeys(-1, 262153);
	            }
	        }
	    }
	    int digit = getPressedDigit();
	    if (0 <= digit && datePos < 8) {
	        padIndex = "1234560789<".indexOf(String.valueOf(digit));
	        dateEntry = dateEntry.substring(0, datePos) + "1234560789<".charAt(padIndex) + dateEntry.substring(datePos + 1, dateEntry.length());
	        datePos++;
	        if (ScoreRecord.isValidDate(dateEntry)) {
	            setSoftKeys(262140, 262153);
	        } else {
	            setSoftKeys(-1, 262153);
	        }
	    }
	    return dateEntry;
	}
	
	/**
	 * Checks the bits in a fixed order and consumes only the first one pressed; -1 means no digit.
	 */
	public final int getPressedDigit() {
	    int digit = -1;
	    if (consumeKeys(256)) {
	        digit = 0;
	    } else if (consumeKeys(512)) {
	        digit = 1;
	    } else if (consumeKeys(1024)) {
	        digit = 2;
	    } else if (consumeKeys(2048)) {
	        digit = 3;
	    } else if (consumeKeys(4096)) {
	        digit = 4;
	    } else if (consumeKeys(8192)) {
	        digit = 5;
	    } else if (consumeKeys(16384)) {
	        digit = 6;
	    } else if (consumeKeys(32768)) {
	        digit = 7;
	    } else if (consumeKeys(65536)) {
	        digit = 8;
	    } else if (consumeKeys(131072)) {
	        digit = 9;
	    }
	    return digit;
	}
	
	/**
	 * Draws the two avatar sprites 18 pixels apart with the highlight at choice % 3 * 18, and the
	 * chosen avatar's text id from avatarTextIds in the panel below.
	 */
	public final void paintAvatarSelect(Graphics g)
	{
	    int x = getAnchor(0);
	    int y = getAnchor(1);
	    int choice = avatarIndex;
	    paintMenuFrame(g, x, y, false, true);
	    largeFont.drawText(g, getText(65537), width / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
	    x += 25;
	    y += 36;
	    overlaySprites[10].update();
	    overlaySprites[10].draw(g, x, y);
	    overlaySprites[11].update();
	    overlaySprites[11].draw(g, x + 18, y);
	    overlaySprites[12].update();
	    overlaySprites[12].draw(g, x + choice % 3 * 18, y);
	    drawPanelFrame(g, getAnchor(0) + 15, getAnchor(1) + 52 + 11, 66);
	    smallFont.setPage(1);
	    smallFont.drawText(g, getText(avatarTextIds[choice]), getAnchor(0) + 15 + 10, getAnchor(1) + 52 + 11 + 10, Graphics.HCENTER | Graphics.LEFT);
	}
	
	/**
	 * With only two choices, any single horizontal or vertical step flips between 0 and 1.
	 */
	public final int updateAvatarSelect() {
	    avatarIndex = wrapIndex(avatarIndex, consumeKeys(4098), consumeKeys(16392), 2, true);
	    if (consumeKeys(1028)) {
	        for (int i = 0; i < 1; i++) {
	            avatarIndex = wrapIndex(avatarIndex, true, false, 2, true);
	        }
	    } else if (consumeKeys(65552)) {
	        for (int i = 0; i < 1; i++) {
	            avatarIndex = wrapIndex(avatarIndex, false, true, 2, true);
	        }
	    }
	    selectedAvatar = avatarIndex;
	    return selectedAvatar;
	}
	
	/**
	 * Walks colorRows with the same grid rules as the letter pad and keeps the result as the
	 * chosen color.
	 */
	public final int updateColorSelect() {
	    colorIndex = moveSelection(colorIndex, colorRows, consumeKeys(1028), consumeKeys(65552), consumeKeys(4098), consumeKeys(16392));
	    lastColor = colorIndex;
	    return lastColor;
	}
	
	/**
	 * Draws only the three-piece top strip of a w-wide panel; the screen height is passed only as
	 * the clip height.
	 */
	private void drawPanelFrame(Graphics g, int x, int y, int w) {
    	drawNineSlice(g, x, y, w, height, menuImages[1], menuImages[2], menuImages[3], null, null, null, null, null, null);
	}
	
	/**
	 * Tiles each middle piece first and then draws the corners over it. A final middle tile is
	 * right-aligned against the right corner so the row ends flush however the width divides. A
	 * null left piece skips the body and a null bottomLeft skips the bottom row. The clip is set
	 * to the box and reset to the full screen at the end.
	 */
	private void drawNineSlice(Graphics g, int ex, int wy, int ww, int hh, Image topLeft, Image top, Image topRight, Image left, Image center, Image right, Image bottomLeft, Image bottom, Image bottomRight) {
	    g.setClip(ex, wy, ww, hh);
	    //top row
	    int topEnd = ex + ww - (topLeft.getWidth() + topRight.getWidth());
	    for (int x = ex + topLeft.getWidth(); x < topEnd; x += top.getWidth()) {
	        drawAt(g, top, x, wy, Graphics.TOP | Graphics.LEFT);
	    }
	    drawAt(g, topLeft, ex, wy, Graphics.TOP | Graphics.LEFT);
	    drawAt(g, topRight, ex + ww, wy, Graphics.TOP | Graphics.RIGHT);
	    drawAt(g, top, ex + ww - topRight.getWidth(), wy, Graphics.TOP | Graphics.RIGHT);
	    
	    //content
	    if (null != left) {
	        int bottomHeight = null != bottomLeft ? bottomLeft.getHeight() : 0;
	        int midEnd = ex + ww - (left.getWidth() + right.getWidth());
	        // Body rows advance by the center tile height and stop before the bottom band, whose
	        // height is 0 when there is no bottom row.
	        for (int y = wy + topLeft.getHeight(); y < wy + hh - bottomHeight; y += center.getHeight()) {
	            drawAt(g, left, ex, y, Graphics.TOP | Graphics.LEFT);
	            for (int x = ex + topLeft.getWidth(); x < midEnd; x += center.getWidth()) {
	                drawAt(g, center, x, y, Graphics.TOP | Graphics.LEFT);
	            }
	            drawAt(g, right, ex + ww, y, Graphics.TOP | Graphics.RIGHT);
	            drawAt(g, center, ex + ww - right.getWidth(), y, Graphics.TOP | Graphics.RIGHT);
	        }
	    }
	    
	    //bottom row
	    if (null != bottomLeft) {
	        int bottomEnd = ex + ww - (bottomLeft.getWidth() + bottomRight.getWidth());
	        for (int x = ex + bottomLeft.getWidth(); x < bottomEnd; x += bottom.getWidth()) {
	            drawAt(g, bottom, x, wy + hh, Graphics.BOTTOM | Graphics.LEFT);
	        }
	        drawAt(g, bottomLeft, ex, wy + hh, Graphics.BOTTOM | Graphics.LEFT);
	        drawAt(g, bottomRight, ex + ww, wy + hh, Graphics.BOTTOM | Graphics.RIGHT);
	        drawAt(g, bottom, ex + ww - bottomRight.getWidth(), wy + hh, Graphics.BOTTOM | Graphics.RIGHT);
	    }

		g.setClip(0, 0, width, height);
	}

	/**
	 * Up to five slots. While fewer than 5 profiles exist, one more slot holds the ellipsized
	 * add-profile text id 5, so 2 profiles give 3 names.
	 */
	public final String[] getProfileNames() {
	    String[] sn = new String[Math.min(5, profiles.size() + 1)];
	    for (int i = 0; i < profiles.size(); i++) {
	        sn[i] = ((ScoreRecord)profiles.elementAt(i)).name;
	    }
	    if (profiles.size() < 5) {
	        sn[profiles.size()] = smallFont.ellipsize(getText(5), 63);
	    }
	    return sn;
	}
	
	/**
	 * One spare slot past the profiles stays 0, lining up with the add-profile row.
	 */
	public final int[] getProfileScores() {
	    int[] sn = new int[profiles.size() + 1];
	    for (int i = 0; i < profiles.size(); i++) {
	        sn[i] = ((ScoreRecord)profiles.elementAt(i)).getLastHistory();
	    }
	    return sn;
	}

	/**
	 * Each level owns five consecutive entries of bestScores starting at index * 5; a current
	 * profile must exist.
	 */
	public final int[] getLevelScores(int index) {
	    int[] sn = new int[5];
	    ScoreRecord sc = getCurrentProfile();
	    short[] scores = sc.bestScores;
	    for (int i = 0; i < sn.length; i++) {
	        sn[i] = scores[index * 5 + i];
	    }
	    return sn;
	}

	/**
	 * True only for the index just past the last profile, and only while fewer than 5 exist.
	 */
	public final boolean isNewProfileSlot(int i) {
	    boolean yes = false;
	    if (profiles.size() == i && profiles.size() < 5) {
    	    yes = true;
	    }
	    return yes;
	}
	
	public final void logError(Exception e) {
	    e.printStackTrace();
	}

	/**
	 * Centers a 107-pixel frame: a 176-pixel-wide screen gives x = 34. y sits 47 pixels below
	 * menuY; indices 2 and 3 return fixed sizes and anything else returns 0.
	 */
	public final int getAnchor(int i) {
	    switch (i) {
	    case 0:
	        return (width - 107) / 2;
	    case 1:
	        return 47 + menuY;
	    case 2:
	        return 66;
	    case 3:
	        return 52;
	    }
	    return 0;
    }
	
	/**
	 * Centers a 105-pixel area; compact screens move y down 7 more pixels.
	 */
	public final int getAnchorAlt(int i) {
	    switch (i) {
	    case 0:
	        return (width - 105) / 2;
	    case 1:
	    	if (compact) {
	    		return 19 + menuY + 7;
	    	} else {
	    		return 19 + menuY;
	    	}
	    case 2:
	        return 105;
	    case 3:
	        return 135;
	    }
	    return 0;
    }
	
    /**
     * The seed is the whole-day count since the epoch, plus the offset and a fixed 419, so the
     * same offset gives the same choice all day. The shared random field is replaced, and the
     * result is taken modulo 3.
     */
    public final int pickDailyIndex(int offset) {
	    long ms = System.currentTimeMillis();
	    int days = (int)(ms / (1000 * 60 * 60 * 24));
	    int fixedSeed = 419;
	    random = new Random(offset + days + fixedSeed);
	    return Math.abs(random.nextInt()) % 3;
	}
    
    // draws the scroll marker beside a list; returns 0 when nothing to scroll, 1 at top, 2 in between, 3 past the end
    private int drawScrollMarker(Graphics g, int startX, int startY, int trackHeight, int progress, int listHeight, int itemHeight, boolean imgs)
	{
	    // In list mode a list shorter than the track shows no marker. In text mode the 47-pixel
	    // view is used for both the limit and the travel.
	    int maxheight;
	    if (imgs) {
	    	maxheight = Math.max(0, listHeight - itemHeight);
	    	if (listHeight < trackHeight) {
	    		return 0;
	    	}
	    } else {
	    	maxheight = Math.max(0, listHeight - 47);
	    	if (listHeight < 47) {
	    		return 0;
	    	}
	    }

	    int c;
	    if (0 == progress) {
	        c = 1;
	    } else {
	        c = 2;
	    }
	    
	    int cur = 0;
		// The marker moves in proportion to progress: a 59-pixel track, 6 rows of 24 pixels (144)
		// and a 24-pixel item give a travel of 120, so progress 48 places it at 59 * 48 / 120 =
		// 23. Going past the track pins it one pixel below the end and returns 3.
		if (0 < progress && 0 < maxheight) {
			cur = trackHeight * progress / maxheight;
		}
		if (trackHeight < cur) {
			cur = trackHeight + 1;
			c = 3;
		}
	    g.drawImage(menuImages[21], startX + 4, startY + cur + 18, Graphics.TOP | Graphics.LEFT);
	    return c;
	}
}
