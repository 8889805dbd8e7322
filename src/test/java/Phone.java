import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's Headless mode in the test's own process, presses its keys and
 * reads the game's state. The game's classes are loaded (and rewritten) by the emulator, so they are
 * reached by reflection.
 */
final class Phone
{
    /**
     * Raw key codes passed straight to the display's keyPressed, not game actions.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * These must match the game's own numbers in its "state" field, which waitState compares with.
     */
    static final int STATE_SOUND_QUESTION = 3;
    static final int STATE_TITLE = 4;
    static final int STATE_MAIN_MENU = 5;
    static final int STATE_SOUND_MENU = 6;
    static final int STATE_HELP = 7;
    static final int STATE_ABOUT = 8;
    static final int STATE_EXIT_CONFIRM = 9;
    static final int STATE_RUNWAY = 12;
    static final int STATE_LEVEL_SELECT = 13;
    static final int STATE_LEVEL_PASSED = 14;
    static final int STATE_LEVEL_FAILED = 15;
    static final int STATE_CHALLENGE = 17;
    static final int STATE_SPLASH_BUY_TRIAL = 19;
    static final int STATE_SPLASH_BUY_URL = 20;
    static final int STATE_SPLASH_BUY_EXIT = 21;

    final MIDlet midlet;
    final Canvas app;
    final Object game;

    private Phone(final MIDlet midlet, final Canvas app) throws Exception
    {
        this.midlet = midlet;
        this.app = app;
        // start waits until controller is set, so game is never null here.
        this.game = get(app, "controller");
    }

    /**
     * Starts the MIDlet with game.jad and the given extra JAD lines ("Name: value"); once the emulator
     * runs, a later start restarts the MIDlet in it (with the JAD of the first start).
     */
    static Phone start(final String... jadLines) throws Exception
    {
        // A temporary copy of game.jad with the extra lines appended, deleted when the JVM exits.
        final File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        final FileWriter out = new FileWriter(jad);

        for (final String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath()))
        {
            out.write(line + "\n");
        }

        for (final String line : jadLines)
        {
            out.write(line + "\n");
        }

        out.close();
        // Taken before any restart so that the waits can tell the new MIDlet from the old one.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // Common.instance is set once the emulator runs in this JVM. From then on only the MIDlet
        // is restarted, and later jadLines have no effect.
        final Field running = Common.class.getDeclaredField("instance");
        running.setAccessible(true);

        if (running.get(null) != null)
        {
            // The emulator is up: end the MIDlet and start it anew, as a user does
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
            waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != previous);
            ((Common) running.get(null)).initMIDlet(true);
        }
        else
        {
            // A daemon thread lets the test go on while the emulator runs, and does not keep the
            // JVM alive after the tests.
            final Thread thread = new Thread(() -> Headless.main(new String[] {
                    "GameMIDlet", "--propertiesjad", jad.getPath()}));
            thread.setDaemon(true);
            thread.start();
        }

        final Canvas[] app = new Canvas[1];
        waitFor("the game's canvas", () -> {
            final MIDlet current = MIDletBridge.getCurrentMIDlet();
            // The old MIDlet may still be current for a moment after a restart; it is skipped.
            final Displayable shown = current == null || current == previous ? null
                    : Display.getDisplay(current).getCurrent();
            app[0] = shown instanceof Canvas ? (Canvas) shown : null;
            // The constructor reads controller, so the wait also covers it being set.
            return app[0] != null && get(app[0], "controller") != null;
        });
        return new Phone(MIDletBridge.getCurrentMIDlet(), app[0]);
    }

    /** Starts the game and answers its questions up to the main menu, sound off. */
    static Phone startToMenu(final String... jadLines) throws Exception
    {
        final Phone phone = start(jadLines);
        phone.waitState(STATE_SOUND_QUESTION);
        phone.press(RIGHT_SOFT);
        phone.waitState(STATE_TITLE);
        phone.press(phone.app.getKeyCode(Canvas.FIRE));
        phone.waitState(STATE_MAIN_MENU);
        return phone;
    }

    /** From the main menu to level 1's story. */
    void toStory() throws Exception
    {
        this.pressAction(Canvas.FIRE);
        this.waitState(STATE_LEVEL_SELECT);

        // The focus starts on the furthest open level; UP moves back to level 1.
        while (!focused(this.root()).startsWith("First Steps"))
        {
            this.pressAction(Canvas.UP);
        }

        this.pressAction(Canvas.FIRE);
        this.waitState(STATE_CHALLENGE);
    }

    /** From level 1's story to its first screen. */
    Object toRunway() throws Exception
    {
        while (this.state() == STATE_CHALLENGE)
        {
            this.pressAction(Canvas.FIRE);
        }

        this.waitState(STATE_RUNWAY);
        return get(this.game, "board");
    }

    /** From the main menu into level 1's game: its story, the two style intros and the tutorial. */
    Object toLevelOne() throws Exception
    {
        this.toStory();
        final Object board = this.toRunway();

        // Board state 1 is where dressing begins; FIRE passes the style intros and the tutorial.
        while (((Integer) get(board, "state")).intValue() != 1)
        {
            this.pressAction(Canvas.FIRE);
        }

        return board;
    }

    /** A class of the game, as the emulator loaded it. */
    Class gameClass(final String name) throws Exception
    {
        // The emulator's class loader is used because a class loaded by the test's own loader
        // would be a different class.
        return this.game.getClass().getClassLoader().loadClass(name);
    }

    Object callStatic(final String className, final String name, final Object... args) throws Exception
    {
        for (final Method method : this.gameClass(className).getDeclaredMethods())
        {
            // Matches by name and argument count only; the first method found wins. Arguments are
            // boxed, and invoke unboxes them.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }

        throw new NoSuchMethodException(name);
    }

    static void waitFor(final String what, final Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms for up to 20 s. An exception thrown by the condition ends the wait at
        // once.
        final long end = System.currentTimeMillis() + 20000L;

        while (!condition.call().booleanValue())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }

            Thread.sleep(20L);
        }
    }

    void waitState(final int state) throws Exception
    {
        // loading must also be false so that the new screen is built before the test reads it.
        waitFor("state " + state, () -> this.state() == state && !((Boolean) get(this.game, "loading")));
        this.frames(3);
    }

    /** Lets the game loop run the given number of frames. */
    void frames(final int count) throws Exception
    {
        // Real time at about 60 ms a frame, not a counted number of frames.
        Thread.sleep(60L * count);
    }

    /** Presses and releases a key as the emulator's keypad does, then lets a few frames pass. */
    void press(final int keyCode) throws Exception
    {
        // Release follows press at once with no frame between; the frames afterwards let the game
        // react.
        MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyReleased(keyCode);
        this.frames(4);
    }

    void pressAction(final int gameAction) throws Exception
    {
        this.press(this.app.getKeyCode(gameAction));
    }

    void pressDigits(final String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); ++i)
        {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so '7' gives KEY_NUM0 + 7. A character
            // that is not a digit gives some other code.
            this.press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    int state() throws Exception
    {
        return ((Integer) get(this.game, "state")).intValue();
    }

    Object root() throws Exception
    {
        return call(this.game, "getRootScreen");
    }

    /** The soft-key labels shown, null where none. */
    String[] softKeys() throws Exception
    {
        final boolean[] visible = (boolean[]) get(this.game, "buttonVisible");
        final String[] labels = (String[]) get(this.game, "buttonLabels");
        // Index 0 is the left soft key, 1 the right.
        return new String[] {visible[0] ? labels[0] : null, visible[1] ? labels[1] : null};
    }

    /** Every text shown in the tree below node, one per line. */
    static String texts(final Object node) throws Exception
    {
        final StringBuffer out = new StringBuffer();
        collectTexts(node, out);
        return out.toString();
    }

    private static void collectTexts(final Object node, final StringBuffer out) throws Exception
    {
        if (node == null)
        {
            return;
        }

        // Depth first, a node's own text before its children's, so the lines follow the tree's
        // order.
        final Object block = call(node, "getComponent", Byte.valueOf((byte) 3));

        if (block != null)
        {
            out.append(get(block, "text")).append('\n');
        }

        for (Object child = get(node, "firstChild"); child != null; child = get(child, "nextSibling"))
        {
            collectTexts(child, out);
        }
    }

    /** The label (child 5) of the innermost focused entry under node, or null. */
    static String focused(final Object node) throws Exception
    {
        if (node == null)
        {
            return null;
        }

        // Children are searched first, so the innermost focused entry wins over a focused
        // ancestor.
        for (Object child = get(node, "firstChild"); child != null; child = get(child, "nextSibling"))
        {
            final String label = focused(child);

            if (label != null)
            {
                return label;
            }
        }

        for (Object child = get(node, "firstChild"); child != null; child = get(child, "nextSibling"))
        {
            // Focus is asked of node itself; child 5 is only where its label sits.
            if (((Boolean) call(node, "isFocused")).booleanValue() && ((Byte) get(child, "id")).byteValue() == 5)
            {
                return texts(child).trim();
            }
        }

        return null;
    }

    static Object get(final Object target, final String name) throws Exception
    {
        // Walks up the superclasses, since the field may be declared in a parent. A field of the
        // same name in a subclass hides the parent's.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (final NoSuchFieldException e)
            {
                // look in the superclass
            }
        }

        throw new NoSuchFieldException(name);
    }

    static void set(final Object target, final String name, final Object value) throws Exception
    {
        // Unlike get, only the object's own class is searched. A Class target sets a static field.
        final Field field = target instanceof Class ? ((Class) target).getDeclaredField(name)
                : target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    static Object call(final Object target, final String name, final Object... args) throws Exception
    {
        // Methods of the subclass are found before those of its parents.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass())
        {
            for (final Method method : type.getDeclaredMethods())
            {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }

        throw new NoSuchMethodException(name);
    }
}
