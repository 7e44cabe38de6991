/*
 * Runs one exchange on its own thread. It shows the form, posts the xfr pairs and then the log's
 * records, and only after the request is closed does it replace the log's contents with the
 * answer's records. In both outcomes the log is closed and the result goes back to the MIDlet as a
 * command on the form: the type's own command, or connectErrorCommand when an I/O step fails. The
 * gauge advances once per record sent and once per record received.
 */
package dratatec;

import dratatec.store.TransferLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * An exchange with the website (type 1 register, 2 activate, 3 sync): posts the xfr values as
 * "xfr" records and then the log's records, and writes the answer's records into the same log.
 * Each record goes as its type, its key, the count of its fields and the fields, in UTF. The
 * address is the MIDlet property Sync-URL, else the website's.
 */
public class SyncTask extends Thread {
    public static final Command registerSyncCommand = new Command("Register", Command.SCREEN, 1);
    public static final Command activateResultCommand = new Command("Activate", Command.SCREEN, 1);
    public static final Command resultAcceptCommand = new Command("Accept", Command.SCREEN, 1);
    public static final Command resetSyncCommand = new Command("Sync", Command.SCREEN, 1);
    public static final Command connectErrorCommand = new Command("Error", Command.SCREEN, 1);
    private static final String[] paths = {"register", "activate", "sync"};
    /**
     * Indexed by type-1 alongside paths, so type must be 1, 2 or 3; for example, type 2 posts to
     * "activate" and reports activateResultCommand.
     */
    private static final Command[] results = {registerSyncCommand, activateResultCommand, resetSyncCommand};
    private DrataTec midlet;
    private Form form;
    private Hashtable xfr;
    private TransferLog log;
    private int type;
    private Gauge progress;

    public SyncTask(DrataTec midlet, Form form, Hashtable xfr, TransferLog log, int type, Gauge progress) {
        this.midlet=midlet;
        this.form=form;
        this.xfr=xfr;
        this.log=log;
        this.type=type;
        this.progress=progress;
    }

    public void run() {
        Command result=results[type-1];
        Display.getDisplay(midlet).setCurrent(form);
        String url=midlet.getAppProperty("Sync-URL");
        if (url == null) {
            url="http://www.acmejournal.example/";
        }
        try {
            HttpConnection conn=(HttpConnection) Connector.open(url+paths[type-1]);
            conn.setRequestMethod(HttpConnection.POST);
            DataOutputStream out=conn.openDataOutputStream();
            // Hashtable order is unspecified, so the xfr records go out in no fixed order. Each
            // becomes a one-field record: key "k" with value "v" is sent as "xfr", "k", 1, "v".
            Enumeration keys=xfr.keys();
            while (keys.hasMoreElements()) {
                String key=(String) keys.nextElement();
                write(out,new String[] {"xfr",key,(String) xfr.get(key)});
            }
            String[] row;
            // An empty type and key select every record, so the whole log is posted.
            log.resetMarker();
            while ((row=log.nextRecord()) != null) {
                write(out,row);
            }
            out.close();
            DataInputStream in=conn.openDataInputStream();
            // Cleared only once the request has gone out, so on success the log holds just the
            // answer; an IOException before this point leaves the posted records in place.
            log.clear();
            try {
                while (true) {
                    String rowType=in.readUTF();
                    String key=in.readUTF();
                    String[] fields=new String[in.readInt()];
                    for (int i=0; i < fields.length; i++) {
                        fields[i]=in.readUTF();
                    }
                    log.addRecord(rowType,key,fields);
                    progress.setValue(progress.getValue()+1);
                }
            } catch (EOFException e) {
                // end of the answer
            }
            in.close();
            conn.close();
        } catch (IOException e) {
            result=connectErrorCommand;
        }
        log.close();
        midlet.commandAction(result,form);
    }

    private void write(DataOutputStream out, String[] row) throws IOException {
        out.writeUTF(row[0]);
        out.writeUTF(row[1]);
        out.writeInt(row.length-2);
        for (int i=2; i < row.length; i++) {
            out.writeUTF(row[i]);
        }
        progress.setValue(progress.getValue()+1);
    }
}
