import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop: GameController.init() once, then update() and paint()
 * every frame. Keys become commands in GameController.pendingCommand: 1 left, 2 right, 3 up, 4 down,
 * 5 fire or left soft key, 6 right soft key (2, 4, 6, 8 and 5 work as the joystick); digits also gather
 * in lastKey (the last six typed).
 */
public final class GameApp extends Canvas implements Runnable
{
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final int FRAME_MS = 40;

    static int width;
    static int height;
    static int centerX;
    static int centerY;
    /** The top of the soft-key bar. */
    static int footerY;
    /** The height the screens may use above the soft-key bar. */
    static int maxHeight;

    final GameMIDlet host;
    int lastKey;
    private final GameController controller;
    private volatile boolean running;
    /** The game asked to leave, so the MIDlet ends itself once the loop has stopped. */
    private volatile boolean leaving;

    GameApp(final GameMIDlet host)
    {
        this.host = host;
        this.setFullScreenMode(true);
        this.sizeChanged(this.getWidth(), this.getHeight());
        this.controller = new GameController(this);
    }

    protected void sizeChanged(final int w, final int h)
    {
        width = w;
        height = h;
        centerX = w / 2;
        centerY = h / 2;
        footerY = h - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 2;
        maxHeight = footerY;
    }

    final void start()
    {
        this.running = true;
        new Thread(this).start();
    }

    /** Ends the game loop; the MIDlet then ends. */
    final void exit()
    {
        this.leaving = true;
        this.running = false;
    }

    /** Ends the game loop when the handset ends the MIDlet. */
    final void stop()
    {
        this.running = false;
    }

    public void run()
    {
        synchronized (this)
        {
            this.controller.init();
        }

        while (this.running)
        {
            final long start = System.currentTimeMillis();

            synchronized (this)
            {
                this.controller.update();
            }

            this.repaint();
            this.serviceRepaints();
            final long left = FRAME_MS - (System.currentTimeMillis() - start);

            try
            {
                Thread.sleep(left > 0 ? left : 1);
            }
            catch (final InterruptedException e)
            {
                this.running = false;
            }
        }

        synchronized (this)
        {
            this.controller.dispose();
        }

        if (this.leaving)
        {
            this.host.exit();
        }
    }

    protected void paint(final Graphics g)
    {
        synchronized (this)
        {
            this.controller.paint(g);
        }
    }

    /** The joystick direction or fire of a key; the digit keys 2, 4, 6, 8 and 5 act as the joystick. */
    private int gameAction(final int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM2:
                return UP;

            case KEY_NUM4:
                return LEFT;

            case KEY_NUM6:
                return RIGHT;

            case KEY_NUM8:
                return DOWN;

            case KEY_NUM5:
                return FIRE;

            default:
                return this.getGameAction(keyCode);
        }
    }

    protected void keyPressed(final int keyCode)
    {
        synchronized (this)
        {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                this.lastKey = (this.lastKey * 10 + keyCode - KEY_NUM0) % 1000000;
            }

            int command = 0;

            if (keyCode == LEFT_SOFT_KEY)
            {
                command = 5;
                this.controller.leftHighlight = true;
            }
            else if (keyCode == RIGHT_SOFT_KEY)
            {
                command = 6;
                this.controller.rightHighlight = true;
            }
            else
            {
                switch (this.gameAction(keyCode))
                {
                    case LEFT:
                        command = 1;
                        break;

                    case RIGHT:
                        command = 2;
                        break;

                    case UP:
                        command = 3;
                        break;

                    case DOWN:
                        command = 4;
                        break;

                    case FIRE:
                        command = 5;
                        break;

                    default:
                        break;
                }
            }

            if (command != 0)
            {
                this.controller.pendingCommand = command;
            }
        }
    }
}
