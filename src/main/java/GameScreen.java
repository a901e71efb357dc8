/*
 * Runs a keypad fighting game on a fixed 176 by 208 canvas. Its own thread loads the logo, texts,
 * saved record and packed images, then calls updateState and repaint about every 83 ms. Key events
 * arrive on the platform thread and only set shared fields such as subIndex and pendingAction,
 * which the next update tick consumes; paint draws whatever screen holds. setState is the only
 * method that assigns screen, and it also sets the soft key labels and starts or stops music. Most
 * game state is static and shared by these threads; loadStage swaps one opponent's frames into the
 * sprite table before a level starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {
    // Key sequence on the title screen that toggles the cheat mode
    private static final int[] cheatCode = {
        KEY_POUND, KEY_NUM7, KEY_NUM2, KEY_NUM7, KEY_NUM4, KEY_NUM3
    };
    /**
     * Indexed by level (0 to 7) on the loading screen, so there is one name per opponent.
     */
    private static final String[] opponentNames = {
        "\u80af",
        "\u5e03\u5170\u5361",
        "\u53e4\u70c8",
        "\u8fbe\u5c14\u9521",
        "\u6625\u4e3d",
        "\u6851\u57fa\u5c14\u592b",
        "\u6c99\u5361\u7279",
        "\u62dc\u68ee"
    };
    /**
     * Hit streak: starts at 1 each round, and each landed hit adds 100 * (combo - 1) before
     * incrementing it; blocks and mistimed hits reset it to 1.
     */
    private static int combo;
    /**
     * Screen code, read by keyPressed, updateState and paint. Codes in use: 14 logo, 15 language
     * menu, 1 title, 2 loading, 3 to 5 text screens, 6 new game, 7 fight, 8 pause, 9 round end, 10
     * results, 11 game over, 12 ending, 16 continue prompt.
     */
    private static int screen = 0;
    /**
     * Frames the ending screen stays up; set to 45 when the level counter reaches 8.
     */
    private static int endTimer;
    /**
     * Capped at 9999999 by paint before it is drawn.
     */
    private static int score;
    /**
     * Set to 40 on entering screen 11, which lasts until it reaches 0; its message is drawn only
     * once it drops below 30.
     */
    private static int messageTimer;
    /**
     * Round time: 999 at round start, minus 1 per fight tick and clamped at 0. When it hits 0 the
     * round ends on the gauges. It is shown as bonus / 10, and a won round adds it rounded down to
     * tens.
     */
    private static int bonus;
    /**
     * Gauge of the left fighter (row 0 of the attack tables), 0 to 100. Notes in lanes 0 to 2 that
     * are not blocked lower it by penalty.
     */
    private static int leftGauge;
    /**
     * Gauge of the right fighter, 0 to 100, lowered by damage when a note in lanes 3 to 5 is
     * answered correctly.
     */
    private static int rightGauge;
    /**
     * Frames left to answer the current note. Keys count only while it is positive. At 0 the note
     * is resolved, and at -6 the next note is chosen, so each note is followed by a six-tick gap.
     */
    private static int beatTimer;
    /**
     * Ticks during which fight keys are ignored: 5 after any accepted key, 7 after an unanswered
     * attack.
     */
    private static int cooldown;
    /**
     * Counts the 35-frame round intro down to 0; notes start only after it ends.
     */
    private static int roundIntroTimer;
    /**
     * Frames the win or loss banner stays on screen 9; set to 20 there.
     */
    private static int holdTimer;
    /**
     * Round number within a level, starting at 1. It rises after every round, won or lost, and
     * selects the round sprite shown in the intro.
     */
    private static int round;
    /**
     * Opponent index 0 to 7. It selects the background, frames and attack-table row (level + 1);
     * reaching 8 ends the game.
     */
    private static int level;
    /**
     * Set once the level advance of the current results screen has run, so it runs only once.
     */
    private static int turnDone;
    /**
     * Countdown of the results screen, set to 65; paint draws its parts at 60, 55 and 50.
     */
    private static int resultTimer;
    /**
     * Keypad digit pressed during the fight, -1 for the other listed keys, 0 when none is waiting.
     * updateState consumes it on the next tick.
     */
    private static int pendingAction;
    /**
     * Frame 0 to 3 of the left fighter; also picks which of the right fighter's effect slots is
     * used.
     */
    private static int leftPose;
    /**
     * Frame 0 to 3 of the right fighter; also picks which of the left fighter's effect slots is
     * used.
     */
    private static int rightPose;
    /**
     * Digit 1 to 9 the player must press for the current note. It is -1 after a new game and 0 at
     * round start, and no prompt is drawn until it is at least 1.
     */
    private static int target;
    /**
     * Note lane 0 to 5: lanes 0 to 2 are attacks on the left fighter and lanes 3 to 5 are chances
     * for it to strike.
     */
    private static int lane;
    /**
     * 0 makes the fight screen clear itself to black once before drawing; set again after the
     * intro and on pause.
     */
    private static int backgroundDrawn;
    /**
     * Taken from rightGauge per landed hit: 10 at the start, then 8, 6 and 5 as levels rise.
     */
    private static int damage;
    /**
     * Taken from leftGauge per missed attack: 35 at the start, then 40 to 60 from level 6 on.
     */
    private static int penalty;
    /**
     * Rounds won in the current level; 2 advance the level and reset this and strikes.
     */
    private static int roundWins;
    /**
     * Rounds lost in the current level; a second loss ends the game.
     */
    private static int strikes;
    /**
     * 0 while the round runs, 1 when the right gauge empties or time runs out with left >= right,
     * 2 otherwise.
     */
    private static int outcome;
    /**
     * Saved by saveRecord and raised from score on the ending screen and when leaving the continue
     * prompt.
     */
    static int highScore;
    /**
     * Sub-state of the current screen: the title's option, the first-entry flag of the fight, or
     * the loading progress counter.
     */
    static int subIndex;
    /**
     * 0 plays music and 1 keeps it stopped; toggled on the title and in the fight, and saved with
     * the record.
     */
    static int soundMode;
    /**
     * Start time of the last frame, used to pace the loop.
     */
    private static long lastFrameTime;
    /**
     * 94 slots filled by createSprite. Fixed groups: 0 to 7 backgrounds (sprites[level]), 8 to 15
     * loading portraits (8 + level), 17 to 22 the left fighter's six frames, 23 to 70 six frames
     * per opponent, 73 to 81 the digit prompts.
     */
    private static Image[] sprites;
    /**
     * Every text layout measures this font, so positions depend on its height.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Scratch string reused by paint and its helpers.
     */
    static String text;
    static Random random = new Random();
    /**
     * How many keys of cheatCode have been matched in a row on the title screen.
     */
    private int cheatIndex = 0;
    /**
     * While true, unanswered attacks cost nothing below level 7 and a landed hit empties the right
     * gauge at once.
     */
    private boolean cheatEnabled = false;
    /**
     * Cleared for good the first time the cheat is toggled; it changes which text screens 3 to 5
     * show.
     */
    private boolean defaultMode = true;
    /**
     * Row 0 holds x and row 1 holds y. Slots 0 to 5 are the frames of the left fighter; slots 6 to
     * 11 place effects drawn on it.
     */
    private int leftPositions[][];
    /**
     * Same layout as leftPositions, for the right fighter and the effects drawn on it.
     */
    private int rightPositions[][];
    /**
     * Holds the five menu labels after loadTexts, then the 43 strings of the chosen language.
     */
    private String texts[];
    /**
     * Start of each sprite in the img resource, plus one end entry so every sprite's length can be
     * computed.
     */
    private int[] imageOffsets;
    /**
     * 0 idle, 1 an exchange in lanes 3 to 5 (right fighter struck), 2 an exchange in lanes 0 to 2
     * (left fighter struck).
     */
    private int phase;
    /**
     * One-pixel x jitter of the struck fighter: -1 when a hit lands, flipped every tick, 0 once
     * the animation ends. Blocks are only taken while it is 0.
     */
    private int shake;
    /**
     * Ticks of the current exchange animation; it is set to 7 and also decremented on the tick
     * that sets it.
     */
    private int animTimer;
    /**
     * True when the current exchange was stopped rather than landed; the struck side then shows
     * frame 4 and the block effect.
     */
    private boolean missed;
    private Main midlet;
    private byte[] imageData;
    /**
     * The five language labels of the first menu.
     */
    private String[] menuItems;
    /**
     * Left and right soft key texts, drawn at the bottom of every screen except 14 and 15.
     */
    private String[] softKeyLabels;
    private Player music;
    /**
     * Indexed by playMusic: 0 loops for the fight, 1 and 2 play once; index 3 means stop.
     */
    private String[] songFiles;
    private Image logo;
    /**
     * Makes the first paint of the language menu wait one second, once.
     */
    private boolean introShown;
    /**
     * Selected language 0 to 4, restored by loadRecords and saved with the record.
     */
    int menuIndex;
    /**
     * Cleared to end the frame loop; run also returns at once when it is false.
     */
    private boolean running;
    /**
     * Set by hideNotify on the system thread and read by loadStage's wait loop and setState(7),
     * hence volatile.
     */
    volatile boolean paused;
    /**
     * Row 0 belongs to the left fighter and rows 1 to 8 to the opponents (level + 1); each row
     * gives three lane heights above the ground line.
     */
    private static final int[][] attackHeights = {
        {
            56, 35, 12
        }, {
            68, 56, 12
        }, {
            57, 43, 4
        }, {
            56, 24, 16
        }, {
            66, 34, 16
        }, {
            72, 53, 45
        }, {
            73, 47, 7
        }, {
            74, 59, 4
        }, {
            67, 52, 41
        }
    };
    /**
     * Same rows as attackHeights; each entry is the horizontal reach of that lane's strike, used
     * to place hit and block effects.
     */
    private static final int[][] attackReaches = {
        {
            60, 62, 73
        }, {
            78, 60, 79
        }, {
            75, 82, 96
        }, {
            64, 78, 91
        }, {
            66, 67, 106
        }, {
            78, 63, 81
        }, {
            91, 75, 85
        }, {
            87, 91, 83
        }, {
            86, 92, 87
        }
    };

    public GameScreen(Main midlet) {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them for
        // getKeyStates.
        super(false);
        leftPositions = new int[2][12];
        rightPositions = new int[2][12];
        menuItems = null;
        softKeyLabels = (new String[] {
            " ", " "
        });
        songFiles = (new String[] {
            "stage.mid", "gameover.mid", "clear.mid"
        });
        logo = null;
        introShown = false;
        running = true;
        paused = false;
        this.midlet = midlet;
        // Full-screen mode gives the fixed 176 by 208 layout used by paint.
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }
    // Loads the sprites of the given opponent and computes the pose positions
    private void loadStage(int stageId) {
        // loadStage shows the loading screen through setState(2), so the caller's screen and
        // sub-state are saved here and restored at the end.
        int screenBackup = screen;
        int subBackup = subIndex;
        setState(2, 0);
        // Frees every opponent frame but this stage's six; for example stageId 2 keeps slots 35 to
        // 40.
        for (int i = 23; i <= 70; i++) {
            if (sprites[i] != null) {
                if (i < 23 + stageId * 6 || i > 28 + stageId * 6) {
                    sprites[i] = null;
                }
            }
        }
        // Only this stage's background among slots 0 to 7 is kept.
        for (int i = 0; i <= 7; i++) {
            if (sprites[i] != null) {
                if (i != stageId) {
                    sprites[i] = null;
                }
            }
        }
        // Freed images are collected before the new ones are decoded.
        System.gc();
        int imgIndex = 23 + 6 * stageId;
        try {
            int j = 0;
            // subIndex doubles as a progress counter and advances once per loaded frame;
            // createSprite leaves a slot null if decoding fails.
            do {
                if (j >= 6) {
                    break;
                }
                if (sprites[imgIndex] == null) {
                    sprites[imgIndex] = createSprite(imgIndex);
                }
                imgIndex++;
                subIndex++;
                repaint();
                j++;
            } while (true);
            if (sprites[stageId] == null) {
                sprites[stageId] = createSprite(stageId);
            }
            subIndex++;
            repaint();
        } catch (Exception ex) {
        }

        for (int j = 0; j < 6; j++) {
            leftPositions[0][j] = 36;
            // Left frames stand at x 36 with their bottoms on y 166.
            leftPositions[1][j] = 166 - sprites[17 + j].getHeight();
            // Right frames end 32 px plus an inset from the right edge: 8 for frames 0 to 3, 6 for
            // frame 4, 4 for frame 5. For example a 50 px wide frame 0 gets x = 176 - 50 - 32 - 8
            // = 86.
            rightPositions[0][j] = 176 - sprites[stageId * 6 + 23 + j].getWidth() - 32 -
                      (j >= 4 ? j != 4 ? 4 : 6 : 8);
            // Per-opponent corrections for frames whose shape differs from the rest.
            if (stageId == 6 && j == 1) {
                rightPositions[0][j] -= 23;
            }
            if (stageId == 7 && j != 4) {
                rightPositions[0][j] += 13;
            }
            rightPositions[1][j] = 166 - sprites[stageId * 6 + 23 + j].getHeight();
        }

        for (int k = 0; k < 3; k++) {
            // Slots 6-8 place hit effects and slots 9-11 place block effects for the three lanes.
            // Row 0 of the attack tables belongs to the player and row stageId + 1 to the
            // opponent, so both tables need one row more than the number of opponents.
            leftPositions[0][6 + k] =
                (144 - attackReaches[stageId + 1][k]) - 10;
            leftPositions[1][6 + k] =
                157 - attackHeights[stageId + 1][k];
            rightPositions[0][6 + k] =
                24 + attackReaches[0][k] + 10;
            rightPositions[1][6 + k] =
                157 - attackHeights[0][k];
        }

        // Block effects sit one pixel higher than hit effects. For stage 0, lane 0: x = 144 - 78 -
        // 10 = 56 and y = 156 - 68 = 88 on the left; x = 24 + 60 + 10 = 94 and y = 156 - 56 = 100
        // on the right.
        for (int k = 0; k < 3; k++) {
            leftPositions[0][9 + k] =
                (144 - attackReaches[stageId + 1][k]) - 10;
            leftPositions[1][9 + k] =
                156 - attackHeights[stageId + 1][k];
            rightPositions[0][9 + k] =
                24 + attackReaches[0][k] + 10;
            rightPositions[1][9 + k] =
                156 - attackHeights[0][k];
        }

        subIndex++;
        repaint();
        // With sound on, loading waits while the jingle started by setState(2) is still playing.
        // With sound off it shows the loading screen for 2 s. A pause ends the wait early,
        // because hideNotify waits for this method to finish.
        do {
            if (paused) {
                break;
            }
            if (soundMode == 0) {
                if (music.getState() != Player.STARTED) {
                    break;
                }
                continue;
            }
            try {
                Thread.sleep(2000L);
                break;
            } catch (Exception ex) {
            }
        } while (true);

        // Restoring re-runs the entry logic of the saved screen; both callers switch to the fight
        // right after.
        setState(screenBackup, subBackup);
    }
    /**
     * The img resource starts with imageCount big-endian ints and then holds the packed image
     * bytes. offsets[imageCount] is set to a fixed end value so the last sprite has a length.
     * imageData[0] holds the byte found at offsets[0], which is why createSprite subtracts
     * offsets[0].
     */
    private void loadImageData(int[] offsets, int imageCount) throws Exception {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int k = 0; k < imageCount; k++) {
                offsets[k] = dis.readInt();
            }
            offsets[imageCount] = 119334;
            int datalength = 119334 - offsets[0];
            imageData = new byte[datalength];
            for (int p = 0; p < datalength; p++) {
                imageData[p] = dis.readByte();
            }
        } catch(Exception exception) { }
        // Closing has its own try, so a failure there is ignored as well.
        try {
            dis.close();
        } catch(Exception ex) { }
    }
    /**
     * Decodes sprite n from the packed bytes. It returns null on any failure, so callers must
     * handle empty slots.
     */
    private Image createSprite(int n) {
        Image image = null;
        try{
            // The length of sprite n is the distance to the next offset. This needs imageOffsets[n
            // + 1], which is why the array has imageCount + 1 entries.
            image = Image.createImage(imageData, imageOffsets[n] - imageOffsets[0], imageOffsets[n + 1] - imageOffsets[n]);
        } catch(Exception ex) {
            image = null;
        } finally {
            System.gc();
        }
        return image;
    }

    private void loadResources() {
        int imageCount = 0;
        try {
            // Texts come first because the language menu that follows is drawn from menuItems.
            menuItems = loadTexts();
            menuIndex = 0;
            // loadRecords may replace the menuIndex of 0 just set with the saved language.
            loadRecords();
            imageCount = 94;
            imageOffsets = new int[imageCount + 1];
            loadImageData(imageOffsets, imageCount);
            sprites = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                // Only slot 0 (first background), slots 8 to 22 (portraits and the left fighter)
                // and slots 71 to 93 (effects and interface images) are decoded here. Other
                // backgrounds and all opponent frames wait for loadStage.
                if (i != 0 && (i < 8 || i > 22) && i < 71) {
                    continue;
                }
                sprites[i] = createSprite(i);
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    /**
     * soundMode 1 stops whatever plays, whatever the index; with soundMode 0, index 3 stops and 0
     * to 2 load a song. Song 0 loops without end (-1) and the others play once.
     */
    private void playMusic(int index) {
        if(soundMode == 1) {
            try {
                stopSound();
            } catch(Exception ex) {
            }
        } else {
            if ( index == 3 ) {
                stopSound();
            } else {
                try {
                    loadSong(songFiles[index]);
                    if(index == 0)
                        playSound(-1);
                    else playSound(1);
                } catch(Exception ex) {
                }
            }
        }
    }

    /**
     * Any previous player is released first, so only one player exists at a time. Controls are
     * read after realize, and prefetch readies the song for a quick start. On failure music can
     * remain null, and playSound then does nothing.
     */
    private void loadSong(String filename) {
        if(music != null) {
            releaseMusic();
        }
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
            music.realize();
            setVolume(100);
            music.prefetch();
            music.getControl("MIDIControl");
        } catch(Exception ex) {
            System.out.println("loadSong " + ex);
        }
    }

    /**
     * The loop count is set before start, since a started player does not accept a new one.
     */
    private void playSound(int loop) {
        if(music == null)
            return;
        try {
            music.setLoopCount(loop);
            music.start();
        } catch(Exception ex) {
            System.out.println("play " + ex);
        }
    }

    private void stopSound() {
        if(music == null)
            return;
        // Only a started player is stopped; any other state returns at once.
        if(music.getState() != Player.STARTED)
        {
            return;
        }
        try {
            music.stop();
        } catch(Exception ex) {
            System.out.println("stopSound " + ex);
        }
    }

    private void releaseMusic() {
        if(music != null) {
            stopSound();
            // Polls until the player has left the started state, then closes it; music becomes
            // null so loadSong will create a new one.
            do {
                if(music.getState() != Player.STARTED)
                    break;
            } while(true);
            music.close();
            music = null;
        }
    }

    /**
     * Called from loadSong after realize; any exception here lands in loadSong's catch.
     */
    private void setVolume(int vol) {
        VolumeControl volumeControl = (VolumeControl)music.getControl("VolumeControl");
        volumeControl.setLevel(vol);
    }

    /**
     * Stores the new screen and sub-state, then runs that screen's entry work: labels, music and
     * counters.
     */
    private void setState(int state, int subState) {
        screen = state;
        subIndex = subState;
        switch(state)
        {
        // subIndex 0 marks the first entry into this screen, and music is stopped only then.
        // resultTimer counts down the 65 frames of the results display.
        case 10:
            if(subIndex == 0) {
                playMusic(3);
                subIndex = 1;
            }
            resultTimer = 65;
            setSoftKey(0, "");
            setSoftKey(1, "");
            break;
        case 16:
            // texts is the text table of one language. These indices require loadLanguageTexts to
            // have run from the menu first.
            setSoftKey(0, texts[20]);
            setSoftKey(1, texts[19]);
            break;
        case 12:
            setSoftKey(0, "");
            setSoftKey(1, "");
            break;
        case 2:
            setSoftKey(0, "");
            setSoftKey(1, "");
            playMusic(2);
            break;
        default:
            break;
        // A new game resets score, round counters, level and the note difficulty to their
        // first-level values.
        case 6:
            score = 0;
            messageTimer = 0;
            holdTimer = 0;
            damage = 10;
            penalty = 35;
            target = -1;
            lane = -1;
            strikes = 0;
            roundWins = 0;
            level = 0;
            round = 1;
            leftPose = 0;
            rightPose = 0;
            break;
        // subIndex 0 starts a fresh round: full gauges, a 35-frame intro, bonus 999 and combo 1.
        // Other values resume a round with its state kept, as after pause or a sound toggle.
        case 7:
            if(subIndex == 0) {
                phase = 0;
                shake = 0;
                animTimer = 0;
                backgroundDrawn = 0;
                outcome = 0;
                leftGauge = 100;
                rightGauge = 100;
                roundIntroTimer = 35;
                target = 0;
                turnDone = 0;
                combo = 1;
                bonus = 999;
            }
            setSoftKey(0, texts[42]);
            // The right label names the current sound setting: texts[15] while soundMode is
            // nonzero, texts[14] otherwise.
            setSoftKey(1, texts[soundMode != 0 ? 15 : 14]);
            // While the canvas is hidden, no fight music is started.
            if(!paused) {
                playMusic(0);
            }
            break;

        case 5:
        case 4:
            setSoftKey(0, "");
            // With subIndex 0 there is no right label; entering with any other value shows
            // texts[40].
            if(subIndex == 0) {
                setSoftKey(1, "");
            } else {
                setSoftKey(1, texts[40]);
            }
            break;

        // The title stops any song.
        case 1:
            playMusic(3);
            setSoftKey(0, "");
            setSoftKey(1, texts[39]);
            break;

        case 3:
            setSoftKey(0, "");
            setSoftKey(1, texts[41]);
            break;

        case 11:
            messageTimer = 40;
            leftPose = 0;
            setSoftKey(0, "");
            setSoftKey(1, "");
            playMusic(1);
            break;

        // Pausing stops music; the left key resumes and the right key quits.
        case 8:
            playMusic(3);
            setSoftKey(0, texts[41]);
            setSoftKey(1, texts[40]);
            break;

        // The round-end banner holds for 20 frames before updateState scores the round.
        case 9:
            setSoftKey(0, "");
            setSoftKey(1, "");
            holdTimer = 20;
            break;
        }
    }
    /**
     * Called on the platform's event thread; it only changes state fields, and the frame loop acts
     * on them.
     */
    public final void keyPressed(int key) {
        if(screen == 1) {
            // Each key that matches the next code key advances cheatIndex; any other key restarts
            // at 0. Entering #, 7, 2, 7, 4, 3 on the title toggles the cheat.
            if(cheatCode[cheatIndex] == key) {
                if(++cheatIndex == cheatCode.length) {
                    cheatEnabled = !cheatEnabled;
                    defaultMode = false;
                    cheatIndex = 0;
                }
            } else {
                cheatIndex = 0;
            }
        }
        // Key code -7 on the title or screen 0 saves the record and ends the application.
        if(key == -7 && (screen == 1 || screen == 0)) {
            saveRecord();
            running = false;
            midlet.exitApp();
        }

        switch(screen) {
        default:
            break;

        case 15:
            if(key == KEY_NUM2 || key == -1) {
                // Up and down wrap through the five entries: 0 up gives 4, 4 down gives 0.
                menuIndex = menuIndex != 0 ? menuIndex - 1 : 4;
            }
            if(key == KEY_NUM8 || key == -2) {
                menuIndex = menuIndex != 4 ? menuIndex + 1 : 0;
            }
            if(key == KEY_NUM5 || key == -5) {
                // Each menu entry selects a 43-string text block. Screens after this use texts
                // from that block.
                loadLanguageTexts(menuIndex);
                setState(1, 0);
            }
            break;
        // With only two title options, left and right both toggle subIndex between 0 (start) and 1
        // (sound).
        case 1:
            if(key == KEY_NUM4 || key == -3) {
                subIndex = subIndex + 1;
                if(subIndex > 1) {
                    subIndex = 0;
                }
            }
            if(key == KEY_NUM6 || key == -4) {
                subIndex = subIndex - 1;
                if(subIndex < 0) {
                    subIndex = 1;
                }
            }
            if(key == -5 || key == KEY_NUM5) {
                switch(subIndex) {
                case 0:
                    setState(6, subIndex);
                    break;

                case 1:
                    // Toggles soundMode between 0 and 1; paint shows the matching label.
                    soundMode++;
                    if(soundMode > 1) {
                        soundMode = 0;
                    }
                    break;
                }
            }
            break;

        case 3:
            if(key == -1 || key == -2 || key == KEY_NUM2 || key == KEY_NUM8) {
                subIndex++;
                if(subIndex > 1) {
                    subIndex = 0;
                }
            } else if(key == -7 || key == -5 && subIndex == 1) {
                setState(1, 2);
            } else
            if(key == -5 && subIndex == 0) {
                if(defaultMode)
                    setState(4, 0);
                else setState(5, 1);
            }
            break;

        case 5:
            if(subIndex == 1 && (key == -5 || key == KEY_NUM5 || key == -7)) {
                setState(1, 2);
            }
            break;

        // -6 goes to the title, keeping a better score as the high score. -7 restarts at the
        // current level with score 0; setState(6) resets level, so it is saved and put back. That
        // opponent's frames are still loaded, so no loadStage call is needed.
        case 16:
            if(key == -6) {
                setState(1, 0);
                if(highScore < score) {
                    highScore = score;
                }
            } else if(key == -7) {
                int savedLevel = level;
                score = 0;
                setState(6, 0);
                level = savedLevel;
                setState(7, 0);
            }
            break;

        case 8:
            if(key == -6) {
                // subIndex 1 resumes the round without resetting it.
                setState(7, 1);
            } else
            if(key == -7) {
                setState(1, 0);
            }
            break;
        case 7:
            if(key == -6) {
                setState(8, subIndex);
                break;
            }
            // Toggles sound, then re-enters the fight with subIndex 1, which restarts or leaves
            // off the fight music and updates the label.
            if(key == -7) {
                soundMode++;
                if(soundMode > 1) {
                    soundMode = 0;
                }
                setState(7, 1);
                break;
            }
            // Fight keys count only when no cooldown runs, both gauges are above 0, the intro is
            // over and a note is open.
            if(cooldown != 0 || leftGauge <= 0 || rightGauge <= 0 || 
                roundIntroTimer != 0 || beatTimer <= 0) {
                break;
            }
            // Every accepted key starts a 5-tick cooldown, even one that maps to no action. Digits
            // become pendingAction and match target directly; for example 4 gives pendingAction 4
            // and rightPose 2.
            pendingAction = 0;
            leftPose = 0;
            cooldown = 5;
            if(key == KEY_NUM1) {
                pendingAction = 1;
                rightPose = 1;
            }
            if(key == KEY_NUM4) {
                pendingAction = 4;
                rightPose = 2;
            }
            if(key == KEY_NUM7) {
                pendingAction = 7;
                rightPose = 3;
            }
            if(key == KEY_NUM3) {
                pendingAction = 3;
                rightPose = 0;
            }
            if(key == KEY_NUM6) {
                pendingAction = 6;
                rightPose = 0;
            }
            if(key == KEY_NUM9) {
                pendingAction = 9;
                rightPose = 0;
            }
            if(key == KEY_NUM5) {
                pendingAction = 5;
                rightPose = 1;
            }
            if(key == KEY_NUM2) {
                pendingAction = 2;
                rightPose = 1;
            }
            if(key == KEY_NUM8) {
                pendingAction = 8;
                rightPose = 1;
            }
            // The listed non-digit keys send -1, which never equals a target of 1 to 9, so they
            // count as wrong answers.
            if(key == KEY_POUND || key == KEY_STAR || key == KEY_NUM0 || key == -1 || key == -2 ||
                key == -3 || key == -4 || key == -5) {
                pendingAction = -1;
                rightPose = 1;
            }
            break;
        }
    }

    public final void run() {
        // The call handed over through callSerially at the end arrives here with running false and
        // returns.
        if(!running) {
            return;
        }
        long sleepTime = 0;
        try {
            // If the logo cannot be loaded it stays null.
            logo = Image.createImage("/logo.png");
        } catch(Exception ex) { }
        // The logo screen is shown while loadResources decodes the images.
        setState(14, 0);
        repaint();
        try {
            loadResources();
            setState(15, 0);
        } catch(Exception ex) {
            System.out.println("run " + ex);
            running = false;
            midlet.exitApp();
        }
        lastFrameTime = System.currentTimeMillis();
        do {
            if(!running)
                break;
            // Frames are paced at 83 ms: if the last frame ended 20 ms ago, sleepTime is -63 and
            // the loop sleeps 63 ms. A frame that took longer does not sleep.
            sleepTime = System.currentTimeMillis() - lastFrameTime - 83L;
            if(sleepTime < 0L) {
                try {
                    Thread.sleep(-sleepTime);
                } catch(Exception ex) { }
            }
            lastFrameTime = System.currentTimeMillis();
            updateState();
            repaint();
        } while(true);
        // Once the loop ends, the runnable is handed to the display thread before exiting. With
        // running false, that run returns without loading or exiting again.
        Display.getDisplay(midlet).callSerially(this);
        midlet.exitApp();
    }

    private static void chooseNextNote() {
        // nextInt() % 6 spans -5 to 5, and folding the sign gives lanes 0 to 5 about evenly.
        lane = random.nextInt() % 6;
        target = random.nextInt() % 5;
        if(lane < 0) {
            lane = -lane;
        }
        // The remainder of -4 to 4 shifted by 5 gives targets 1 to 9, with 5 about twice as likely
        // as each other digit.
        target += 5;

        // On levels 0 to 2, targets 2, 8 and 5 become 1, 7 and 3, so only 1, 3, 4, 6, 7 and 9
        // appear.
        if(level <= 2) {
            if(target == 2) {
                target = 1;
            } else if(target == 8) {
                target = 7;
            } else if(target == 5) {
                target = 3;
            }
        }
        // Answer windows shrink with level: 40 ticks (about 3.3 s) on levels 0 to 1, down to 16
        // from level 7. damage and penalty are only reset by a new game.
        if(level < 2) {
            beatTimer = 40;
        } else if(level < 4) {
            beatTimer = 25;
            damage = 8;
        } else if(level < 6) {
            beatTimer = 20;
            damage = 6;
        } else if(level < 7) {
            beatTimer = 19;
            damage = 6;
            penalty = 40;
            // The early return skips the +5 except in round 2. So levels 6 and up charge 45 or 60
            // per miss in round 2, and 40 or 55 in other rounds.
            if(round != 2) {
                return;
            }
            penalty += 5;
        } else {
            beatTimer = 16;
            damage = 5;
            penalty = 55;
            if(round != 2) {
                return;
            }
            penalty += 5;
        }
    }

    /**
     * Called once per frame by the run loop; advances the current screen by one tick.
     */
    private void updateState() {
        
        switch(screen) {
        default:
            break;

        // Screen 4 passes straight to screen 5, which waits for a key.
        case 4:
            setState(5, 0);
            break;

        case 5:
            if(subIndex == 0) {
                break;
            }
            break;

        // A new game loads the first opponent before the first round starts.
        case 6:
            loadStage(0);
            setState(7, 0);
            break;

        case 7:
            if(roundIntroTimer != 0) {
                roundIntroTimer--;
                if(roundIntroTimer == 0) {
                    backgroundDrawn = 0;
                    // Setting -5 makes the next tick reach -6, so the first note is chosen one
                    // tick after the intro.
                    beatTimer = -5;
                }
                break;
            }
            // With 83 ms frames, the 999 ticks of round time last about 83 seconds.
            bonus--;
            if(bonus < 0) {
                bonus = 0;
            }
            if(cooldown != 0) {
                cooldown--;
            }
            beatTimer--;
            if(beatTimer == 0) {
                // An attack left unanswered until its window closes costs penalty, unless the
                // cheat is on, and starts the hit animation; an expired own-lane note is simply
                // replaced.
                if(lane == 0 || lane == 1 || lane == 2) {
                    if(!cheatEnabled) {
                        leftGauge -= penalty;
                    }
                    phase = 2;
                    missed = false;
                    animTimer = 7;
                    shake = -1;
                    cooldown = 7;
                    if(lane == 0)
                        rightPose = 1;
                    else if(lane == 1)
                        rightPose = 2;
                    else rightPose = 3;
                } else {
                    chooseNextNote();
                }
            } else if(beatTimer == -6) {
                chooseNextNote();
            }
            // An answer is consumed on the tick after the key press.
            if(pendingAction != 0) {
                if(lane == 0 || lane == 1 || lane == 2) {
                    phase = 2;
                    // A wrong digit against an attack costs penalty; the cheat does not spare it
                    // on level 7. A right digit blocks for 100 - beatTimer points, so with 30
                    // ticks left that gives 70.
                    if(target != pendingAction) {
                        if(!cheatEnabled || level == 7) {
                            leftGauge -= penalty;
                        }
                        animTimer = 7;
                        shake = -1;
                        missed = false;
                        if(lane == 0)
                            rightPose = 1;
                        else if(lane == 1)
                            rightPose = 2;
                        else rightPose = 3;
                    } else if(shake == 0) {
                        score += 100 - beatTimer;
                        combo = 1;
                        animTimer = 7;
                        missed = true;
                        if(lane == 0)
                            rightPose = 1;
                        else if(lane == 1)
                            rightPose = 2;
                        else rightPose = 3;
                    }
                } else if(lane == 3 || lane == 4 || lane == 5) {
                    phase = 1;
                    if(target == pendingAction) {
                        // A right digit lands a hit: damage comes off, or the gauge drops straight
                        // to 0 with the cheat below level 7. With 30 ticks left and combo 3, score
                        // gains 70 + 200 = 270 and combo becomes 4.
                        rightGauge = !cheatEnabled || level >= 7 ? rightGauge - damage : 0;
                        animTimer = 7;
                        shake = -1;
                        missed = false;
                        score += 100 - beatTimer;
                        score += 100 * (combo - 1);
                        combo++;
                        font.stringWidth(texts[25] + " 10");
                        if(lane == 3)
                            leftPose = 1;
                        else
                        if(lane == 4)
                            leftPose = 2;
                        else leftPose = 3;
                    } else if(shake == 0) 
                    {
                        // A wrong digit in the player's own lane shows the strike as stopped and
                        // resets the streak.
                        combo = 1;
                        animTimer = 7;
                        missed = true;
                        leftPose = lane != 3 ? lane != 4 ? 3 : 2 : 1;
                    }
                }
                // beatTimer 0 starts the six-tick gap before chooseNextNote runs at -6.
                pendingAction = 0;
                beatTimer = 0;
            }
            if(leftGauge < 0) {
                leftGauge = 0;
            }
            if(rightGauge < 0) {
                rightGauge = 0;
            }
            // An empty right gauge is checked first, so if both empty on one tick outcome is 1. On
            // time out a tie also gives 1.
            if(rightGauge <= 0) {
                outcome = 1;
            } else
            if(leftGauge <= 0) {
                outcome = 2;
            } else
            if(bonus == 0) {
                if(leftGauge < rightGauge) {
                    outcome = 2;
                } else {
                    outcome = 1;
                }
            }
            if(outcome != 0) {
                setState(9, 0);
                break;
            }
            // shake flips sign every tick (-1, 1, -1 and so on) until the animation ends and phase
            // returns to 0.
            if(animTimer != 0) {
                animTimer--;
                if(animTimer == 0) {
                    shake = 0;
                    phase = 0;
                } else {
                    shake = -shake;
                }
            }
            break;

        case 9:
            if(holdTimer != 0) {
                holdTimer--;
            } else {
                // round rises after every round, won or lost.
                round++;
                cooldown = 0;
                turnDone = 0;
                if(outcome == 1) {
                    roundWins++;
                    // A win scores bonus rounded down to tens, ten per gauge point and 1000, plus
                    // 1000 more for an untouched gauge. For example bonus 537 and gauge 80 give
                    // 530 + 800 + 1000 = 2330.
                    score += bonus / 10 * 10;
                    score += leftGauge * 10;
                    // The round bonus shown first on the result screen.
                    score += 1000;
                    if(leftGauge == 100) {
                        score += 1000;
                    }
                    setState(10, 0);
                } else {
                    strikes++;
                    // The second lost round of a level ends the game; a first loss replays the
                    // level with a fresh round.
                    if(strikes >= 2) {
                        setState(11, 0);
                    } else {
                        setState(7, 0);
                    }
                }
            }
            break;

        case 10:
            // turnDone makes the level advance run exactly once per result screen. Two round wins
            // move to the next level and restart round numbering.
            if(turnDone == 0) {
                turnDone = 1;
                if(roundWins >= 2) {
                    level++;
                    round = 1;
                    // Winning against opponent 7 makes level 8, which adds 10000 and starts the
                    // 45-frame ending timer.
                    if(level >= 8) {
                        endTimer = 45;
                        score += 10000;
                    }
                }
            } else if(resultTimer != 0) {
                resultTimer--;
            } else {
                if(level >= 8 && roundWins == 2) {
                    setState(12, subIndex);
                } else {
                    // New opponent sprites are only needed at round 1 of a level. Later rounds
                    // reuse the ones already loaded.
                    if(round == 1) {
                        loadStage(level);
                    }
                    // After a level is won, both counters restart for the new opponent.
                    if(roundWins >= 2) {
                        roundWins = 0;
                        strikes = 0;
                    }
                    setState(7, 0);
                }
            }
            break;

        // The game-over screen lasts 40 frames, then the continue prompt appears.
        case 11:
            if(messageTimer == 0) {
                setState(16, 0);
            } else {
                messageTimer--;
            }
            break;

        // Once the ending runs out, the high score is updated in memory only; saveRecord writes it
        // on exit.
        case 12:
            endTimer--;
            if(endTimer <= 0) {
                if(highScore < score) {
                    highScore = score;
                }
                setState(1, 0);
            }
            break;
        }
    }
    /**
     * In phase 2 the left fighter is the struck side: frame 4 when it blocked and 5 when hit.
     * Otherwise it shows its strike frame while animTimer is above 2.
     */
    private void drawLeftPose(Graphics g) {
        int pose;
        if(phase == 2) {
            pose = missed ? 4 : 5;
        } else
        if(animTimer - 2 > 0) {
            switch(leftPose) {
            case 0:
            default:
                pose = 0;
                break;

            case 1:
                pose = 1;
                break;

            case 2:
                pose = 2;
                break;

            case 3:
                pose = 3;
                break;
            }
        } else {
            pose = 0;
        }
        // Only the struck side takes the shake offset, applied to x.
        g.drawImage(sprites[17 + pose], leftPositions[0][pose] + (phase == 2 ? shake : 0), leftPositions[1][pose], 0);
    }
    private void drawRightPose(Graphics g) {
        int pose;
        // Mirrors drawLeftPose with phase 1 as the struck phase. Frames come from the six slots
        // loadStage filled for this level.
        if(phase == 1) {
            pose = missed ? 4 : 5;
        } else
        if(animTimer - 2 > 0) {
            switch(rightPose) {
            case 0:
            default:
                pose = 0;
                break;

            case 1:
                pose = 1;
                break;

            case 2:
                pose = 2;
                break;

            case 3:
                pose = 3;
                break;
            }
        } else {
            pose = 0;
        }
        g.drawImage(sprites[23 + level * 6 + pose], rightPositions[0][pose] - (phase == 1 ? shake : 0), rightPositions[1][pose], 0);
    }


    /**
     * Runs on the display thread and reads the shared state as it stands; layout uses the fixed
     * 176-wide screen and the font's height.
     */
    public final void paint(Graphics g) {
        int y1 = 0;
        int lineY = 0;
        
        g.setFont(font);
        switch(screen) {
        default:
            break;

        case 15:
            // The first paint of the language menu sleeps one second, once, holding the logo on
            // screen that long.
            if(!introShown) {
                try {
                    Thread.sleep(1000L);
                } catch(Exception exception) { }
                introShown = true;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            for(lineY = 0; lineY < 5; lineY++) {
                g.setColor(255, 255, 255);
                if(menuIndex == lineY)
                    g.setColor(255, 255, 0);
                // Five entries spaced 37 px apart, centred, with the selected one in yellow.
                g.drawString(menuItems[lineY], (176 - font.stringWidth(menuItems[lineY])) / 2, 15 + lineY * 37 - 9, 20);
            }
            break;
        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 188);
            g.drawImage(sprites[93], 0, 30, 0);
            g.setColor(255, 255, 255);
            g.drawString(texts[17], (176 - font.stringWidth(texts[17])) / 2, 133, 20);
            text = String.valueOf(highScore);
            y1 = 133 + font.getHeight();
            g.drawString(text, (176 - font.stringWidth(text)) / 2, y1, 20);
            switch(subIndex) {
            case 0:
                text = texts[13];
                break;

            case 1:
                if(soundMode == 0)
                    text = texts[14];
                else text = texts[15];
                break;
            }
            // The option row sits one line below the high score, with arrow images at both ends.
            int optionHeight = font.getHeight() + 4;
            y1 += font.getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, y1, 176, optionHeight / 3);
            g.fillRect(0, y1 + 2 * optionHeight / 3, 176, optionHeight / 3);
            g.setColor(0, 0, 0);
            g.fillRect(0, y1 + optionHeight / 3, 176, optionHeight / 3);
            g.drawImage(sprites[91], 5, y1 + (optionHeight - 9) / 2, 20);
            g.drawImage(sprites[92], 159, y1 + (optionHeight - 9) / 2, 20);
            g.setColor(255, 255, 255);
            g.drawString(text, (176 - font.stringWidth(text)) / 2, y1 + 3, 20);
            break;
        // The loading screen shows sprite 16 and the current opponent's portraits with their names
        // under them.
        case 2:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            lineY = ((font.getHeight() + 2) + 2);
            int textY = 101 - font.getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, textY, 176, lineY / 3);
            g.fillRect(0, textY + 2 * lineY / 3, 176, lineY / 3);
            g.setColor(0, 0, 0);
            g.fillRect(0, textY + lineY / 3, 176, lineY / 3);
            g.setColor(0xff, 0xff, 0xff);
            text = "\u9686";
            g.drawImage(sprites[90], 68, textY + 4, 20);
            textY -= 12;
            g.drawImage(sprites[16], 22, textY + 4, 20);
            g.drawImage(sprites[8 + level], 130, textY + 4, 20);
            textY = textY + 31;
            g.drawString(text, 34 - font.stringWidth(text) / 2, textY + 4, 20);
            g.drawString(opponentNames[level], 142 - font.stringWidth(opponentNames[level]) / 2, textY + 4, 20);
            y1 = (textY = 154 * subIndex / 8) <= 0 ? 1 : textY;
            break;

        case 3:
            // The message is wrapped to 166 px and centred line by line from y 8.
            String lines[] = wrapText(texts[18], 166);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 188);
            g.setColor(255, 255, 255);
            lineY = 8;
            for(y1 = 0; y1 < lines.length; y1++) {
                lineY += font.getHeight() + 2;
                g.drawString(lines[y1], (176 - font.stringWidth(lines[y1])) / 2, lineY, 20);
            }

            text = String.valueOf(highScore);
            g.setColor(249, 108, 61);
            lineY += (font.getHeight() + 4);
            g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY, 20);
            // With subIndex 1, the marker row moves one line down while the two option texts stay
            // in place, so the marker sits by the second text.
            lineY += font.getHeight() + 2 + (subIndex == 0 ? 0 : font.getHeight() + 2);
            int boxHeight = font.getHeight() + 4;
            g.setColor(0, 0, 0);
            g.fillRect(0, lineY, 176, boxHeight / 3);
            g.fillRect(0, lineY + 2 * boxHeight / 3, 176, boxHeight / 3);
            g.setColor(0, 0, 0);
            g.fillRect(0, lineY + boxHeight / 3, 176, boxHeight / 3);
            g.drawImage(sprites[92], 10, lineY + (boxHeight - 9) / 2, 20);
            if(subIndex == 1)
                lineY -= font.getHeight() + 2;
            g.setColor(255, 255, 255);
            g.drawString(texts[19], (176 - font.stringWidth(texts[19])) / 2, lineY + 2, 20);
            g.drawString(texts[20], (176 - font.stringWidth(texts[20])) / 2, lineY + (font.getHeight() + 4), 20);
            break;

        case 4:
        case 5:
            String[] descLines;
            if(defaultMode) {
                if(subIndex == 0)
                    descLines = wrapText(texts[10], 166);
                else descLines = wrapText(texts[11], 166);
            } else {
                descLines = wrapText(texts[12], 166);
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 188);
            // The text block is centred in the 188 px area above the soft keys. For example, 3
            // lines with a 14 px font give height 2 + 3 * 16 = 50 and top (188 - 50) / 2 = 69.
            int panelHeight = 2 + descLines.length * (font.getHeight() + 2);
            lineY = (188 - panelHeight) / 2;
            g.setColor(0, 0, 0);
            g.fillRect(0, lineY, 176, panelHeight / 3);
            g.fillRect(0, lineY + 2 * panelHeight / 3, 176, panelHeight / 3);
            g.setColor(0, 0, 0);
            g.fillRect(0, lineY + panelHeight / 3, 176, panelHeight / 3);
            lineY += font.getHeight();
            g.setColor(0xff, 0xff, 0xff);
            for(y1 = 0; y1 < descLines.length; y1++) {
                g.drawString(descLines[y1], (176 - font.stringWidth(descLines[y1])) / 2, lineY + y1 * (font.getHeight() + 2), 20);
            }
            break;

        case 7:
        case 8:
        case 9:
        case 11:
            // The screen is cleared to black only when backgroundDrawn is 0, before the stage
            // image is drawn.
            if(backgroundDrawn == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 188);
                backgroundDrawn = 1;
            }
            g.drawImage(sprites[level], 0, 6 + font.getHeight() + 8, 0);
            // Whichever fighter is drawn second ends up on top; in phase 2 that is the right
            // fighter.
            if(phase == 2) {
                drawLeftPose(g);
                drawRightPose(g);
            } else {
                drawRightPose(g);
                drawLeftPose(g);
            }
            // The header strip is painted over anything that reaches into it before the gauges and
            // numbers are drawn.
            g.setColor(0);
            g.fillRect(0, 0, 176, 6 + font.getHeight() + 8);
            // Effects land on the struck fighter in the slot of the attacker's pose: block effects
            // (9 to 11) while animTimer is above 3, hit effects (6 to 8) while it is above 2.
            if(animTimer != 0) {
                if(missed && animTimer - 3 > 0) {
                    if(phase == 2) {
                        g.drawImage(sprites[72], leftPositions[0][9 + rightPose - 1], leftPositions[1][9 + rightPose - 1], 0);
                    } else {
                        g.drawImage(sprites[72], rightPositions[0][9 + leftPose - 1], rightPositions[1][9 + leftPose - 1], 0);
                    }
                }
                if(!missed && animTimer - 2 > 0) {
                    if(phase == 2) {
                        g.drawImage(sprites[71], leftPositions[0][6 + rightPose - 1], leftPositions[1][6 + rightPose - 1], 0);
                    } else {
                        g.drawImage(sprites[71], rightPositions[0][6 + leftPose - 1], rightPositions[1][6 + leftPose - 1], 0);
                    }
                }
            }
            // The digit prompt shows only while a note is open and nothing is animating. Opponent
            // lanes are drawn at the left edge (x 2), using the opponent's attack heights. The
            // player's lanes are drawn at the right edge (x 156), using row 0.
            if(pendingAction == 0 && roundIntroTimer == 0 && target >= 1 && cooldown == 0 && animTimer == 0 && beatTimer > 0) {
                switch(lane) {
                case 0:
                    // Lane 0 sits 2 px lower than the other two; for level 0 that is y = 166 - 68
                    // - 9 + 2 = 91.
                    g.drawImage(sprites[target + 73 - 1], 2, (166 - attackHeights[level + 1][0] - 9) + 2, 0);
                    break;

                case 1:
                    g.drawImage(sprites[target + 73 - 1], 2, (166 - attackHeights[level + 1][1]) - 9, 0);
                    break;

                case 2:
                    g.drawImage(sprites[target + 73 - 1], 2, (166 - attackHeights[level + 1][2]) - 9, 0);
                    break;

                case 3:
                    g.drawImage(sprites[target + 73 - 1], 156, (166 - attackHeights[0][0]) - 9, 0);
                    break;

                case 4:
                    g.drawImage(sprites[target + 73 - 1], 156, (166 - attackHeights[0][1]) - 9, 0);
                    break;

                case 5:
                    g.drawImage(sprites[target + 73 - 1], 156, (166 - attackHeights[0][2]) - 9, 0);
                    break;
                }
            }
            int barY = font.getHeight() + 4;
            g.setColor(255, 255, 255);
            g.fillRect(4, barY, 62, 8);
            g.setColor(0, 0, 0);
            g.fillRect(5, barY + 1, 60, 6);
            g.setColor(255, 255, 255);
            g.fillRect(110, barY, 61, 8);
            g.setColor(0, 0, 0);
            g.fillRect(111, barY + 1, 59, 6);
            // Both bars are 60 px wide. The left one fills from its right end: gauge 50 gives 30
            // px starting at x 35. Either turns red at 15 or less.
            int leftBarWidth = leftGauge * 60 / 100;
            if(leftGauge <= 15) {
                g.setColor(0xff, 0, 0);
            } else {
                g.setColor(0xff, 0xff, 0);
            }
            g.fillRect(5 + (60 - leftBarWidth), barY + 1, leftBarWidth, 6);
            int rightBarWidth = rightGauge * 60 / 100;
            if(rightGauge <= 15) {
                g.setColor(0xff, 0, 0);
            } else {
                g.setColor(0xff, 0xff, 0);
            }
            g.fillRect(111, barY + 1, rightBarWidth, 6);
            g.setColor(0, 0, 0);
            // Outlined text: black copies offset by a pixel are drawn first, then the coloured
            // copy over them. Bonus and score use the same trick.
            text = texts[28] + ": ";
            g.drawString(text, 12, 2 + 1, 20);
            g.drawString(text, 12, 0 + 1, 20);
            g.drawString(text, 12 - 1, 0 + 1, 20);
            g.drawString(text, 12 + 1, 1 + 1, 20);
            g.setColor(249, 108, 61);
            g.drawString(text, 12, 1 + 1, 20);
            int bonusX = 12 + font.stringWidth(text);
            // Round time is shown in tens of ticks: 999 is shown as 99.
            text = String.valueOf(bonus / 10);
            g.setColor(0, 0, 0);
            g.drawString(text, bonusX, 2 + 1, 20);
            g.drawString(text, bonusX, 0 + 1, 20);
            g.drawString(text, bonusX - 1, 1 + 1, 20);
            g.drawString(text, bonusX + 1, 1 + 1, 20);
            g.setColor(249, 108, 61);
            g.drawString(text, bonusX, 1 + 1, 20);
            int markerY = font.getHeight() + 4;
            // One marker each for a won and a lost round; a second of either ends the level or the
            // game, so one is enough.
            if(roundWins >= 1) {
                g.drawImage(sprites[89], 67, markerY, 20);
            }
            if(strikes >= 1) {
                g.drawImage(sprites[89], 102, markerY, 20);
            }
            // During the first 20 intro frames the round-number images show; in the last 14 sprite
            // 84 shows.
            if(roundIntroTimer != 0) {
                if(roundIntroTimer < 15) {
                    g.drawImage(sprites[84], 65, 86, 0);
                    text = texts[24];
                } else {
                    g.drawImage(sprites[85], 64, 86, 0);
                    g.drawImage(sprites[86 + round - 1], 107, 86, 0);
                }
            }
            // The game-over text appears after the first 10 of the screen's 40 frames.
            if(messageTimer != 0) {
                if(messageTimer < 30) {
                    barY = (188 - font.getHeight()) / 2;
                    g.setColor(0, 0, 0);
                    text = texts[23];
                    g.drawString(text, (176 - font.stringWidth(text)) / 2, barY + 1, 20);
                    g.drawString(text, (176 - font.stringWidth(text)) / 2, barY - 1, 20);
                    g.drawString(text, (176 - font.stringWidth(text)) / 2 - 1, barY, 20);
                    g.drawString(text, (176 - font.stringWidth(text)) / 2 + 1, barY, 20);
                    g.setColor(249, 108, 61);
                    g.drawString(text, (176 - font.stringWidth(text)) / 2, barY, 20);
                }
            }
            // Sprite 82 is shown for outcome 1 and sprite 83 for outcome 2, each at its own x.
            if(holdTimer != 0) {
                g.drawImage(outcome != 2 ? sprites[82] : sprites[83], outcome != 2 ? 63 : 59, 86, 0);
            }
            if(score >= 9999999) {
                score = 9999999;
            }
            text = String.valueOf(score);
            g.setColor(0, 0, 0);
            g.drawString(text, 171 - font.stringWidth(text), 2 + 1, 20);
            g.drawString(text, 171 - font.stringWidth(text), 0 + 1, 20);
            g.drawString(text, 171 - font.stringWidth(text) - 1, 1 + 1, 20);
            g.drawString(text, 171 - font.stringWidth(text) + 1, 1 + 1, 20);
            // Switches the score to orange when it has reached the high score.
            if(highScore <= score)
                g.setColor(249, 108, 61);
            g.drawString(text, 171 - font.stringWidth(text), 1 + 1, 20);
            // The pause screen overlays a centred band with texts[27] on the frozen fight.
            if(screen == 8) {
                text = texts[27];
                g.setColor(0, 0, 0);
                g.fillRect(0, (208 - font.getHeight()) / 2 - 1, 176, font.getHeight() + 2);
                g.setColor(255, 119, 0);
                g.fillRect(0, (208 - font.getHeight()) / 2, 176, font.getHeight());
                g.setColor(255, 255, 255);
                g.drawString(texts[27], (176 - font.stringWidth(texts[27])) / 2 + 1, (208 - font.getHeight()) / 2, 20);
                g.setColor(0, 0, 0);
                g.drawString(texts[27], (176 - font.stringWidth(texts[27])) / 2, (208 - font.getHeight()) / 2, 20);
            }
            break;

        // The ending shows three texts, the final score and the logo at the bottom of the play
        // area.
        case 12:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 188);
            panelHeight = 2 + font.getHeight();
            lineY = 0;
            g.setColor(0, 0, 0);
            g.fillRect(0, 2, 176, panelHeight / 3);
            g.fillRect(0, 2 + 2 * panelHeight / 3, 176, panelHeight / 3);
            g.setColor(0, 0, 0);
            g.fillRect(0, 2 + panelHeight / 3, 176, panelHeight / 3);
            g.setColor(0xff, 0xff, 0xff);
            lineY += 2;
            text = texts[33];
            g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY += font.getHeight(), 20);
            text = texts[32];
            g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY += font.getHeight() + 2, 20);
            lineY += font.getHeight() + 2;
            text = texts[34];
            g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY += 10, 20);
            text = String.valueOf(score);
            g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY += font.getHeight() + 2, 20);
            g.drawImage(logo, (176 - logo.getWidth()) / 2, 188 - logo.getHeight(), 0);
            break;

        case 14:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(logo, (176 - logo.getWidth()) / 2, (208 - logo.getHeight()) / 2, 0);
            break;

        // Each part of the results is drawn only on the frame whose resultTimer matches: the
        // heading at 60, the gauge bonus at 55, the time bonus at 50.
        case 10:
            if(resultTimer == 60) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 188);
                lineY = 2 + font.getHeight();
                y1 = font.getHeight();
                g.setColor(0, 0, 0);
                g.fillRect(0, y1, 176, lineY / 3);
                g.fillRect(0, y1 + 2 * lineY / 3, 176, lineY / 3);
                g.setColor(0, 0, 0);
                g.fillRect(0, y1 + lineY / 3, 176, lineY / 3);
                if(roundWins < 2) {
                    g.setColor(249, 108, 61);
                    text = texts[21];
                } else {
                    g.setColor(249, 108, 61);
                    text = texts[22];
                }
                g.drawString(text, (176 - font.stringWidth(text)) / 2, y1, 20);
                g.setColor(255, 255, 255);
                y1 += font.getHeight() + 2;
                text = texts[31];
                g.drawString(text, (176 - font.stringWidth(text)) / 2, y1, 20);
            }
            // The gauge line sits in the vertical middle of the 188 px area.
            lineY = (188 - (font.getHeight() + 2)) / 2;
            if(resultTimer == 55) {
                g.setColor(249, 108, 61);
                if(leftGauge == 100)
                    text = texts[35];
                else text = texts[36];
                g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY, 20);
                g.setColor(255, 255, 255);
                lineY += font.getHeight() + 2;
                // An untouched gauge shows 2000, matching the 100 * 10 + 1000 added in
                // updateState; otherwise only gauge * 10 is shown.
                if(leftGauge == 100)
                    text = String.valueOf(2000);
                else text = String.valueOf(leftGauge * 10);
                g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY, 20);
            }
            // The time bonus line sits three font lines above the soft key bar.
            lineY = 188 - 3 * font.getHeight();
            if(resultTimer == 50) {
                g.setColor(249, 108, 61);
                text = texts[37];
                g.drawString(text, (176 - font.stringWidth(text)) / 2, lineY, 20);
                g.setColor(255, 255, 255);
                text = String.valueOf(bonus / 10 * 10);
                lineY += font.getHeight() + 2;
                g.drawString(text, (176 - font.stringWidth(text)) / 2 + 1, lineY, 20);
            }
            break;

        // The continue prompt shows texts[38]; the soft keys setState gave screen 16 lead back to
        // the title or into the fight.
        case 16:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 188);
            panelHeight = 2 + (font.getHeight() + 2);
            y1 = 91 - font.getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, y1, 176, panelHeight / 3);
            g.fillRect(0, y1 + 2 * panelHeight / 3, 176, panelHeight / 3);
            g.setColor(0, 0, 0);
            g.fillRect(0, y1 + panelHeight / 3, 176, panelHeight / 3);
            g.setColor(255, 255, 255);
            g.drawString(texts[38], (176 - font.stringWidth(texts[38])) / 2, y1 + 4, 20);
            break;
        }
        // All screens except the logo and the language menu get a 20 px soft key bar at the
        // bottom, orange during the fight screens.
        if(screen != 14 && screen != 15 ) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 188, 176, 20);
            g.setColor(255, 255, 255);
            if(screen == 8 || screen == 11 || screen == 9 || screen == 7)
                g.setColor(249, 108, 61);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT; the 20 used elsewhere is TOP|LEFT.
            g.drawString(softKeyLabels[0], 0, 208, 36);
            g.drawString(softKeyLabels[1], 176, 208, 40);
        }        
    }
    /**
     * Greedy word wrap: at each space or newline it measures the text since lineStart. When that
     * width reaches maxWidth, the line ends at the previous break and the next one starts after
     * it; a newline always ends a line. The text must be non-empty and yield at most 10 lines.
     */
    private static String[] wrapText(String text, int maxWidth) {
        int textWidth = 0;
        int lastSpaceIndex = 0;
        int lineStart = 0;
        int lineCount = 0;
        String[] lines = new String[10];
        for(int i = 0; i < text.length(); i++) {
            if((text.charAt(i) == ' ') || (text.charAt(i) == '\n')) {
                textWidth = font.stringWidth(text.substring(lineStart, i));
                if(textWidth >= maxWidth) {
                    lines[lineCount++] = text.substring(lineStart, lastSpaceIndex);
                    lineStart = lastSpaceIndex + 1;
                } else if(text.charAt(i) == '\n') {
                    lines[lineCount++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                }
                lastSpaceIndex = i;
            }
        }

        // The last piece is measured without its final character. If it is still too wide, it is
        // split at the last break, and the new line begins at that break.
        textWidth = font.stringWidth(text.substring(lineStart, text.length() - 1));
        if(textWidth >= maxWidth) {
            lines[lineCount++] = text.substring(lineStart, lastSpaceIndex);
            lineStart = lastSpaceIndex;
        }
        lines[lineCount++] = text.substring(lineStart);
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * all.txt is a run of writeUTF strings: five menu labels, then 43 per language. This reads
     * only the five labels; any failure leaves later entries null.
     */
    private final String[] loadTexts() {
        int i = 0;
        texts = new String[5];
        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
            for(i = 0; i < 5; i++)
                texts[i] = dis.readUTF();

        } catch(Throwable throwable) {
        } finally {
            try {
                if(dis != null)
                    dis.close();
            } catch(Exception ex) { }
        }
        return texts;        
    }

    private final void loadLanguageTexts(int language) {
        int i = 0;
        int j = 0;
        int count = 0;
        texts = new String[43];
        String s = null;
        // Skips the labels and the earlier languages; language 2, for example, skips 5 + 2 * 43 =
        // 91 strings.
        j = language * 43 + 5;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
            // readUTF ends with an exception at the end of the stream, and a 44th string overflows
            // the table; both are caught below, and the strings read so far stay.
            for(i = 0; i < j; i++) {
                dis.readUTF();
            }
            // Reads until the end of the stream or until the table is full
            do {
                if((s = dis.readUTF()) == null )
                    break;
                texts[count] = s;
                count++;
            } while(true);

        } catch(Throwable throwable) {
        } finally {
            try {
                if(dis != null)
                    dis.close();
            } catch(Exception ex) { }
        }
    }

    private void setSoftKey(int keyIndex, String label) {
        softKeyLabels[keyIndex] = label;
    }

    /**
     * Record 1 holds three big-endian ints, as written by saveRecord: high score, sound mode and
     * language. An empty store gives the defaults.
     */
    private void loadRecords() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("RB", true);
                if(rs.getNumRecords() == 0) {
                    highScore = 0;
                    soundMode = 0;
                    menuIndex = 0;

                } else {
                    byte record[] = rs.getRecord(1);
                    DataInputStream dinput;
                    dinput = new DataInputStream(new ByteArrayInputStream(record, 0, 4));
                    highScore = dinput.readInt();
                    dinput = new DataInputStream(new ByteArrayInputStream(record, 4, 4));
                    soundMode = dinput.readInt();
                    dinput = new DataInputStream(new ByteArrayInputStream(record, 8, 4));
                    menuIndex = dinput.readInt();
                    dinput.close();
                }
            } finally {
                if(rs != null)
                    rs.closeRecordStore();
            }
        } catch(Exception ex) {
            // On failure high score and sound mode fall back to 0, while menuIndex keeps the value
            // it had.
            System.out.println(ex);
            highScore = 0;
            soundMode = 0;
        }
    }

    /**
     * Rewrites the whole store so the single record is the first one added to it, which gets
     * record ID 1 where loadRecords reads it. Any failure is dropped silently.
     */
    public final void saveRecord() {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("RB");
                rs = RecordStore.openRecordStore("RB", true);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                DataOutputStream doutput;
                doutput = new DataOutputStream(bao);
                doutput.writeInt(highScore);
                doutput.writeInt(soundMode);
                doutput.writeInt(menuIndex);
                byte saveBuffer[] = bao.toByteArray();
                rs.addRecord(saveBuffer, 0, saveBuffer.length);
            } finally {
                if(rs != null)
                    rs.closeRecordStore();
            }
        } catch(Exception ex) { }
    }

    // Waits while a stage is loading, then switches a running game to the pause screen
    protected final void hideNotify() {
        // On the loading screens (2) and new-game screen (6) it stops music and sets paused, which
        // ends loadStage's wait. It keeps looping until the game reaches a fight screen, and
        // returns if any other screen appears.
        while(screen != 8 && screen != 7 && screen != 9 && screen != 11) {
            if(screen != 2 && screen != 6) {
                return;
            }
            playMusic(3);
            paused = true;
            if(screen != 8 && screen != 7 && screen != 9 && screen != 11) {
                continue;
            }
            backgroundDrawn = 0;
            setState(8, 0);
        }
        // The paused fight is redrawn in full; setState(8) stops music and sets the resume and
        // quit labels.
        backgroundDrawn = 0;
        setState(8, 0);
    }

    protected final void showNotify() {
        // Only the flag is cleared; a paused game stays on the pause screen until the player
        // resumes it.
        paused = false;
    }
}
