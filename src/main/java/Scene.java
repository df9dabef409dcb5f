/*
 * Contract for every screen: process updates logic, render draws using the given Graphics.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Scene {

    public abstract void process ();

    public abstract void render (Graphics g);

}
