import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet
{ 
    public GloftSTTH()
    {
        // Static midlet reference is set before constructing c, so code run during c's
        // construction can already reach the MIDlet.
        c.midlet = this; 
        new c();
    }

    public final void startApp()
    {
        // Guard skips lifecycle calls while c.app is still null.
        if(c.app != null)
            c.app.start();
    }

    public final void pauseApp()
    {
        if(c.app != null)
            c.app.pause();
        notifyPaused();
    }

    public final void destroyApp(boolean flag)
    {
        if(c.app != null)
            c.app.destroy();
        notifyDestroyed();
    }

}
