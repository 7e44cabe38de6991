/*
 * Runs on its own thread, and only a run whose accepted flag is false touches the settings. Either
 * way it then fills the tables while the gauge advances, and opens the main menu as its last step.
 */
package dratatec;

import dratatec.store.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;

/**
 * Initialises the MIDlet. At the terms' acceptance it loads the shipped default settings
 * (/settings.ini), keeps the acceptance date and starts the trial once; then it loads the tables
 * and shows the main menu.
 */
public class InitTask extends Thread {
    private boolean accepted;
    private DrataTec midlet;
    private Config settings;
    private Gauge progress;

    public InitTask(boolean accepted, DrataTec midlet, Config settings, Display display, Gauge progress) {
        this.accepted=accepted;
        this.midlet=midlet;
        this.settings=settings;
        this.progress=progress;
    }

    public void run() {
        if (!accepted) {
            // Defaults go in first, so the time written next overrides any disclaimer date in the
            // file, and a trial expiry set there stops a new trial from starting.
            loadDefaults();
            settings.setValue("disclaimer","date",Long.toString(System.currentTimeMillis()));
            // Config.clear keeps the trial, so accepting the terms again after a clear does not
            // restart it.
            if (settings.getValue("trial","expiry").length() == 0) {
                settings.setExpiry(30);
            }
        }
        midlet.loadStore(progress);
        midlet.showMainMenu();
    }

    // lines "[section]" and "key=value"
    private void loadDefaults() {
        String section="";
        try {
            InputStream in=getClass().getResourceAsStream("/settings.ini");
            ByteArrayOutputStream text=new ByteArrayOutputStream();
            int c;
            while ((c=in.read()) >= 0) {
                text.write(c);
            }
            in.close();
            Enumeration lines=AppContext.split(new String(text.toByteArray(),"UTF-8"),'\n').elements();
            while (lines.hasMoreElements()) {
                String line=((String) lines.nextElement()).trim();
                int eq=line.indexOf('=');
                if (line.startsWith("[")) {
                    section=line.substring(1,line.length()-1);
                } else if (eq > 0) {
                    settings.setValue(section,line.substring(0,eq),line.substring(eq+1));
                }
                progress.setValue(Gauge.INCREMENTAL_UPDATING);
            }
        } catch (Exception e) {
            // no defaults shipped
        }
    }
}
