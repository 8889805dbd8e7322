import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas; on exit it opens appLink, when the game set one, and ends. */
public final class GameMIDlet extends MIDlet
{
    String appLink;
    private GameApp app;

    protected void startApp()
    {
        if (this.app == null)
        {
            this.app = new GameApp(this);
            this.app.start();
        }

        Display.getDisplay(this).setCurrent(this.app);
    }

    protected void pauseApp()
    {
        // The game loop goes on; the game pauses itself from its own menu
    }

    protected void destroyApp(final boolean unconditional)
    {
        if (this.app != null)
        {
            this.app.stop();
        }
    }

    /** Called by the game loop once it has stopped at the game's wish. */
    final void exit()
    {
        if (this.appLink != null)
        {
            try
            {
                this.platformRequest(this.appLink);
            }
            catch (final Exception e)
            {
                System.out.println("cannot open " + this.appLink);
            }
        }

        this.notifyDestroyed();
    }
}
