/*
 * Builds the screen for one table's menu item and handles its commands. "add" shows a form with
 * one text field per table field and saves it as an Owner record; any other action lists the Owner
 * records. Save, Back and a finished Delete all go back through the MenuScreen given to run, so
 * run must come before any command.
 */
package dratatec.data;

import dratatec.AppContext;
import dratatec.menu.MenuScreen;
import dratatec.store.LogStore;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

/**
 * A menu item's action on a table: "add" an entry, or "list" the entries with Delete, which moves
 * an entry from the table's "Owner" records to its "Deleted" records.
 */
public class MenuAction implements CommandListener {
    private static final Command saveCommand = new Command("Save", Command.OK, 1);
    private static final Command deleteCommand = new Command("Delete", Command.ITEM, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);
    private String action;
    private String tableName;
    private MenuScreen menu=null;
    private Form form=null;
    private List list=null;
    /**
     * Record IDs in the same order as the list's entries, so a list index maps to its record.
     */
    private Vector ids=new Vector();

    public MenuAction(String action, String parameter) {
        this.action=action;
        tableName=parameter;
    }

    public void run(MenuScreen menu) {
        this.menu=menu;
        Displayable screen;
        if (action.equals("add")) {
            form=new Form(tableName);
            Enumeration fields=DataStore.getInstance().getTable(tableName).fields.elements();
            while (fields.hasMoreElements()) {
                // The form keeps the table's field order, and Save relies on that when it reads
                // the fields back by index.
                form.append(new TextField((String) fields.nextElement(),"",256,TextField.ANY));
            }
            form.addCommand(saveCommand);
            screen=form;
        } else {
            list=new List(tableName,List.IMPLICIT);
            ids.removeAllElements();
            LogStore log=new LogStore(tableName,"Owner");
            try {
                RecordEnumeration entries=log.newEnumeration();
                while (entries.hasNextElement()) {
                    int id=entries.nextRecordId();
                    ids.addElement(new Integer(id));
                    list.append(log.readRecordLabel(id),null);
                }
            } catch (Exception e) {
                // no entries
            }
            log.close();
            // Choosing an entry sends SELECT_COMMAND, which no branch of commandAction handles, so
            // it only moves the selection that Delete uses.
            list.addCommand(deleteCommand);
            screen=list;
        }
        screen.addCommand(backCommand);
        screen.setCommandListener(this);
        display().setCurrent(screen);
    }

    private Display display() {
        return AppContext.getInstance().getDisplay();
    }

    public void commandAction(Command aCommand, Displayable displayable) {
        if (aCommand == saveCommand) {
            // An activated installation reports 0 and passes; only an expired trial is refused,
            // and the alert returns to the same form with its text kept.
            if (AppContext.getInstance().loadSettings().getDaysLeft() < 0) {
                display().setCurrent(new Alert("ERROR","No new data can be added without activation",null,AlertType.ERROR),form);
                return;
            }
            String[] entry=new String[form.size()];
            for (int i=0; i < entry.length; i++) {
                entry[i]=((TextField) form.get(i)).getString();
            }
            LogStore log=new LogStore(tableName,"Owner");
            log.addEntryFields(0,entry);
            log.close();
            menu.show();
        } else if (aCommand == deleteCommand && list.getSelectedIndex() >= 0) {
            int id=((Integer) ids.elementAt(list.getSelectedIndex())).intValue();
            LogStore log=new LogStore(tableName,"Deleted");
            String[] rec=log.readRecordFields(id);
            // The first four strings are the record's header. Index 2 holds the entry's time,
            // which is passed on so the Deleted copy keeps the time that identifies the entry.
            String[] entry=new String[rec.length-4];
            System.arraycopy(rec,4,entry,0,entry.length);
            log.addEntryFields(Long.parseLong(rec[2]),entry);
            // The copy is written before the original is removed, and run then rebuilds both the
            // list and ids from the remaining records.
            log.deleteRecord(id);
            log.close();
            run(menu);
        } else if (aCommand == backCommand) {
            menu.show();
        }
    }
}
