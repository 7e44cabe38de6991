/*
 * Acts as the user: start and restart launch the MIDlet headless, screen waits for a titled
 * screen, and press, open and pressItem fire commands. The helpers type, entries and text fill or
 * read the current screen. The pressed field ties them together: each action records the
 * displayable it acted on, and screen ignores that one, so it waits for the screen the action
 * leads to.
 */
package dratatec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * The user's hands on the phone: MicroEmulator runs the MIDlet in-process, with a memory record
 * store and the properties of DrataTec.jad; the helpers read the screen and press its commands.
 */
public class Phone {
    static Displayable pressed = null;

    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "DrataTec.jad", "dratatec.DrataTec"});
    }

    // starts the MIDlet again in the same emulator, as its launcher does
    public static void restart() {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(false);
    }

    public static boolean running() {
        // Once the MIDlet is destroyed the emulator no longer reports it as current, which is what
        // stopped polls for.
        return MIDletBridge.getCurrentMIDlet() instanceof DrataTec;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    // waits for a screen with that title other than the one last pressed on
    public static Displayable screen(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable current = display().getCurrent();
            // Skipping pressed matters when the next screen has the same title: after Delete,
            // MenuAction builds a new "Journal" list, and only that new list is accepted.
            if (current != null && current != pressed && title.equals(current.getTitle())) return current;
            Thread.sleep(50);
        }
        // Times out after ten seconds (200 × 50 ms), naming the screen actually showing and its
        // text.
        throw new AssertionError("no screen " + title + ", showing " + display().getCurrent().getTitle() + ": " + text());
    }

    public static void press(String label) throws Exception {
        Displayable current = display().getCurrent();
        // MIDP's Displayable has no public way to list its commands, so getCommands is called by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(current))
            if (((Command) command).getLabel().equals(label)) {
                // Set before dispatch, because the listener may replace the screen before
                // commandAction returns.
                pressed = current;
                display().commandAction((Command) command, current);
                return;
            }
        throw new AssertionError("no command " + label + " on " + current.getTitle());
    }

    // chooses an entry of the current list
    public static void open(String entry) {
        List list = (List) display().getCurrent();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) {
                // Selecting and then sending SELECT_COMMAND is what an implicit List does when an
                // entry is chosen.
                list.setSelectedIndex(i, true);
                pressed = list;
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        throw new AssertionError("no entry " + entry + " in " + entries());
    }

    public static java.util.List<String> entries() {
        List list = (List) display().getCurrent();
        java.util.List<String> entries = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) entries.add(list.getString(i));
        return entries;
    }

    static Item item(String label) {
        Form form = (Form) display().getCurrent();
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel())) return form.get(i);
        throw new AssertionError("no item " + label + " in " + text());
    }

    // the default command of the form's item with that label
    public static void pressItem(String label) throws Exception {
        Item item = item(label);
        pressed = display().getCurrent();
        // The default command and listener sit in private Item fields, so both are read by
        // reflection and the listener is called directly; an item without a listener fails with a
        // NullPointerException.
        Field command = Item.class.getDeclaredField("defaultCommand");
        Field listener = Item.class.getDeclaredField("commandListener");
        command.setAccessible(true);
        listener.setAccessible(true);
        ((ItemCommandListener) listener.get(item)).commandAction((Command) command.get(item), item);
    }

    public static void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    public static String text() {
        Displayable current = display().getCurrent();
        if (current instanceof javax.microedition.lcdui.Alert) return ((javax.microedition.lcdui.Alert) current).getString();
        // Any screen that is neither an Alert nor a Form reads as "".
        if (!(current instanceof Form)) return "";
        StringBuilder text = new StringBuilder();
        Form form = (Form) current;
        for (int i = 0; i < form.size(); i++) {
            text.append(form.get(i).getLabel()).append(": ");
            // Each item becomes "label: text" on its own line; items other than a StringItem give
            // only the label, so a text field "Title" gives "Title: ".
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
            text.append('\n');
        }
        return text.toString();
    }
}
