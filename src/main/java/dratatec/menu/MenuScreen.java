package dratatec.menu;

import dratatec.AppContext;
import dratatec.DrataTec;
import dratatec.data.MenuAction;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The menu: a list of the current node's entries. The path of opened nodes is kept so that Back
 * returns to the parent. Its Back and Exit go to the MIDlet, and so does menuBackCommand when a
 * submenu that is not loaded yet is opened.
 */
public class MenuScreen implements CommandListener {
    public static final Command menuBackCommand = new Command("Open", Command.SCREEN, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Display display;
    private DrataTec midlet;
    private Vector path=new Vector();
    private MenuNode currentNode=null;

    public MenuScreen(Display display, DrataTec midlet) {
        this.display=display;
        this.midlet=midlet;
    }

    public void reset() {
        path.removeAllElements();
        currentNode=null;
    }

    // opens the node, or returns to it when it is on the path already
    public void setRoot(MenuNode node) {
        int index=path.indexOf(node);
        if (index < 0) {
            path.addElement(node);
        } else {
            path.setSize(index+1);
        }
    }

    public void show() {
        MenuNode node=(MenuNode) path.lastElement();
        List list=new List(node.title,List.IMPLICIT);
        Enumeration items=node.children.elements();
        while (items.hasMoreElements()) {
            MenuNode item=(MenuNode) items.nextElement();
            list.append(item.title,AppContext.loadImage(item.icon));
        }
        list.addCommand(backCommand);
        list.addCommand(exitCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public MenuNode getCurrentNode() {
        return currentNode;
    }

    public void goBack() {
        if (path.size() > 1) {
            path.removeElementAt(path.size()-1);
        }
        show();
    }

    public void commandAction(Command aCommand, Displayable displayable) {
        if (aCommand != List.SELECT_COMMAND) {
            midlet.commandAction(aCommand,displayable);
            return;
        }
        MenuNode node=(MenuNode) path.lastElement();
        currentNode=(MenuNode) node.children.elementAt(((List) displayable).getSelectedIndex());
        if (currentNode.target instanceof MenuAction) {
            ((MenuAction) currentNode.target).run(this);
        } else if (currentNode.target != null) {
            display.setCurrent((Displayable) currentNode.target);
        } else if (currentNode.children.size() > 0) {
            setRoot(currentNode);
            show();
        } else {
            midlet.commandAction(menuBackCommand,displayable);
        }
    }
}
