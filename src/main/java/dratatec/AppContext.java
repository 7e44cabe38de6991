package dratatec;

import dratatec.store.Config;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The application's shared context: the display and the settings of the running MIDlet.
 */
public final class AppContext {
    private static AppContext instance=null;
    private Display display=null;
    private Config settings=null;

    public static AppContext getInstance() {
        if (instance == null) {
            instance=new AppContext();
        }
        return instance;
    }

    // a new MIDlet start opens its settings afresh
    public void init(Display display) {
        this.display=display;
        settings=null;
    }

    public Display getDisplay() {
        return display;
    }

    public Config loadSettings() {
        if (settings == null) {
            settings=new Config("Config");
        }
        return settings;
    }

    // forgets the loaded settings, so that the next loadSettings reads them again
    public static void reset() {
        getInstance().settings=null;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/"+name);
        } catch (Exception e) {
            return null;
        }
    }

    public static Vector split(String str, char separator) {
        Vector parts=new Vector();
        if (str.length() == 0) {
            return parts;
        }
        int start=0;
        int end;
        while ((end=str.indexOf(separator,start)) >= 0) {
            parts.addElement(str.substring(start,end));
            start=end+1;
        }
        parts.addElement(str.substring(start));
        return parts;
    }
}
