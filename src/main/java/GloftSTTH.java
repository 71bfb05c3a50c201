import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet
{ 
    public GloftSTTH()
    {
        // Static midlet reference is set before constructing GameCanvas, so code run during
        // GameCanvas's construction can already reach the MIDlet.
        GameCanvas.midlet = this; 
        new GameCanvas();
    }

    public final void startApp()
    {
        // Guard skips lifecycle calls while GameCanvas.app is still null.
        if(GameCanvas.app != null)
            GameCanvas.app.start();
    }

    public final void pauseApp()
    {
        if(GameCanvas.app != null)
            GameCanvas.app.pause();
        notifyPaused();
    }

    public final void destroyApp(boolean flag)
    {
        if(GameCanvas.app != null)
            GameCanvas.app.destroy();
        notifyDestroyed();
    }

}
