import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the game in MicroEmulator's headless host, in-process, and drives it as the phone does. */
final class Phone {
    /**
     * Arrow, select and soft keys are negative codes, and digit keys are their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int POUND = 35;
    static GameScreen game;

    /** Starts the MIDlet Main and waits for the language menu. */
    static GameScreen start() {
        // The system class loader makes the game load the same GameScreen class whose statics the
        // tests read and set.
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        return started();
    }

    /** Starts the MIDlet again in the same host, as the phone does at the next launch. */
    static GameScreen restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static GameScreen started() {
        GameScreen before = game;
        // After a restart the display may still show the old screen, so only a different instance
        // counts.
        waitFor(() -> current() instanceof GameScreen && current() != before);
        game = (GameScreen) current();
        // Screen 15 is the language menu.
        waitFor(() -> get("screen") == 15);
        return game;
    }

    static Object current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Keys are delivered on the test thread while the game runs on its own thread, so
            // callers wait on fields afterwards.
            game.keyPressed(key);
        }
    }

    /** Chooses the first menu entry and starts a game from the title, with sound on or off. */
    static void newGame(boolean sound) {
        press(SELECT);
        if (!sound) {
            // LEFT moves to the sound option, SELECT turns sound off, and LEFT moves back to the
            // first option.
            press(LEFT, SELECT, LEFT);
        }
        press(SELECT);
        waitFor(() -> get("screen") == 7);
    }

    /** Waits until a note asks for a key, as paint shows its cue. */
    static void waitNote() {
        // All of these must hold together, otherwise a key may come before the note can be judged.
        waitFor(() -> get("screen") == 7 && get("roundIntroTimer") == 0 && get("beatTimer") > 1
                && get("cooldown") == 0 && get("animTimer") == 0 && get("target") >= 1);
    }

    /** Presses a key on the asked note and waits until the game has judged it. */
    static void answer(int key) {
        press(key);
        // Zero means the game thread has taken the key, and the short sleep lets the gauges and
        // score settle.
        waitFor(() -> get("pendingAction") == 0);
        sleep(20);
    }

    /** Waits for a new round, answers rightly up to the first attack, then wrongly until the round is lost. */
    static void loseRound() {
        // A full left gauge marks a new round.
        waitFor(() -> get("screen") == 7 && get("leftGauge") == 100);
        boolean hit = false;
        while (get("leftGauge") > 0) {
            waitNote();
            int lane = get("lane"), target = get("target");
            answer(hit ? wrongKey(target) : 48 + target);
            // Lanes 3 and up are attacks, and after the first hit every note is missed, so the
            // score is above zero when the round is lost.
            hit |= lane >= 3;
        }
    }

    /** The digit key one past the asked one, which never answers the note. */
    static int wrongKey(int target) {
        // Example: target 9 gives 48 + 0 + 1, the 1 key, and target 3 gives the 4 key.
        return 48 + target % 9 + 1;
    }

    static Player music() {
        return (Player) field("music");
    }

    static int get(String name) {
        return (Integer) field(name);
    }

    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields are read without an instance.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Each wait fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
