import javax.microedition.lcdui.Graphics;

public abstract interface Scene {

    public abstract void update ();

    public abstract void render (Graphics g);

}
