package dratatec;

import static dratatec.DrataTecTest.accept;
import static dratatec.DrataTecTest.addEntry;
import static dratatec.Phone.*;
import static org.junit.Assert.*;

import dratatec.data.DataStore;
import dratatec.store.TransferList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sync and activation against the stand-in server of stubs/, on the port DrataTec.jad names. */
public class SyncTest {
    /**
     * The running server process; startServer replaces it, so after a restart only the new process
     * is left for stopServer to end.
     */
    Process server;
    /**
     * The server writes each email into this folder as its own file; it is created before
     * startServer because its path is a launch argument.
     */
    Path mail;

    void startServer() throws Exception {
        // Runs the server's single source file with the java launcher of the JVM running the
        // tests, passing the port, the mail folder and the one code:email account.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SyncServer.java",
            "8480", mail.toString(), "1234567:user@example.com").redirectErrorStream(true).start();
        // The server prints its first line only after the HTTP server is started, so waiting for
        // it keeps the phone from syncing before the port is open; with stderr merged into this
        // stream, a startup error printed first fails this assertion.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("listening"));
    }

    @Before
    public void startPhoneAndServer() throws Exception {
        mail = Files.createTempDirectory("mail");
        startServer();
        start();
        accept();
    }

    @After
    public void stopServer() throws Exception {
        // waitFor holds the test until the process has ended, so a following startServer can bind
        // port 8480 again; when a test has already stopped the server, the @After call finds the
        // process ended.
        server.destroy();
        server.waitFor();
    }

    /**
     * Types a pairing code and presses Register; result is the title expected next, Info for an
     * account the server knows and ERROR for one it does not.
     */
    static void register(String code, String result) throws Exception {
        open("Sync to website");
        screen("Sync to Website");
        type("Pairing Code", code);
        press("Register");
        screen(result);
    }

    /**
     * Picks Upload, Reload or Email, the list a registered phone's sync screen shows, as
     * registerChecksThePairingCode asserts.
     */
    static void sync(String button, String result) throws Exception {
        open("Sync to website");
        screen("Sync to Website");
        pressItem(button);
        screen(result);
    }

    /**
     * Dismisses an Info or ERROR result and expects the main Acme Journal screen.
     */
    static void ok() throws Exception {
        press("OK");
        screen("Acme Journal");
    }

    /**
     * Counts the deletes held in the Journal table's Deleted transfer list, which the next upload
     * carries to the server.
     */
    static int deleted() {
        return new TransferList(DataStore.getInstance().getTable("Journal"), "Deleted").getSize();
    }

    @Test
    public void registerChecksThePairingCode() throws Exception {
        // An empty code never leaves the Sync to Website screen; the error is shown there, so the
        // test presses Back, not OK, to reach the menu.
        register("", "Sync to Website");
        assertTrue(text(), text().contains("ERROR: INVALID CODE 2."));
        press("Back");
        screen("Acme Journal");
        // 7654321 is not among the server's accounts, so the server answers an error status, and
        // its message appears on an ERROR screen.
        register("7654321", "ERROR");
        assertTrue(text(), text().contains("Syncronization failed. Unknown pairing code 7654321."));
        ok();
        register("1234567", "Info");
        assertTrue(text(), text().contains("This phone is registered to user@example.com."));
        ok();
        // Once registered, the sync screen lists Upload, Reload and Email in place of the pairing
        // code field an unregistered phone shows.
        open("Sync to website");
        screen("Sync to Website");
        assertTrue(text(), text().startsWith("Upload: Save the data on phone"));
        assertTrue(text(), text().contains("Reload: ") && text().contains("Email: "));
    }

    @Test
    public void uploadKeepsEntriesAndAppliesDeletes() throws Exception {
        register("1234567", "Info");
        ok();
        addEntry("Monday");
        addEntry("Tuesday");
        // The server stores each uploaded data row under its table and last field, so two entries
        // give a count of 2.
        sync("Upload", "Info");
        assertTrue(text(), text().contains("The website holds 2 entries."));
        ok();
        open("Journal");
        screen("Journal");
        open("Monday");
        // Deleting Monday on the phone queues one record in the Journal's Deleted list.
        press("Delete");
        screen("Journal");
        press("Back");
        screen("Acme Journal");
        assertEquals(1, deleted());
        // This upload carries that delete, which removes Monday on the server, leaving 1 entry,
        // and the phone's Deleted list is emptied.
        sync("Upload", "Info");
        assertTrue(text(), text().contains("The website holds 1 entries."));
        assertEquals(0, deleted());
    }

    @Test
    public void reloadReplacesThePhonesEntriesWithTheWebsites() throws Exception {
        register("1234567", "Info");
        ok();
        addEntry("Monday");
        addEntry("Tuesday");
        sync("Upload", "Info");
        start(); // the phone's entries are gone: a new installation
        accept();
        register("1234567", "Info");
        ok();
        // Reload reports how many entries the server sent back and offers Replace for the phone's
        // own.
        sync("Reload", "Load Data");
        assertTrue(text(), text().contains("2 entries received."));
        press("Replace");
        screen("Acme Journal");
        open("Journal");
        screen("Journal");
        // Both uploaded entries come back, with Tuesday, added last, listed first.
        assertEquals(java.util.Arrays.asList("Tuesday", "Monday"), entries());
    }

    @Test
    public void emailSendsTheAccountsData() throws Exception {
        register("1234567", "Info");
        ok();
        addEntry("Monday");
        sync("Email", "Info");
        assertTrue(text(), text().contains("Your data was emailed to user@example.com."));
        // The server writes one file per email, so exactly one file means one mail for this sync.
        File[] mails = mail.toFile().listFiles();
        assertEquals(1, mails.length);
        String sent = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        // Each entry becomes a line of table name, colon and its fields joined by " | ", with the
        // row's last field left out; Monday | rain is the entry added above.
        assertTrue(sent, sent.startsWith("To: user@example.com\n") && sent.contains("Journal: Monday | rain\n"));
    }

    @Test
    public void anUnknownDeviceIsUnpaired() throws Exception {
        register("1234567", "Info");
        ok();
        // The restart empties the server's in-memory device list, so the phone's next request
        // carries a device id the server lacks and gets the unpair status.
        stopServer();
        startServer();
        sync("Upload", "ERROR");
        assertTrue(text(), text().contains("This phone is not registered."));
        ok();
        // After unpair the phone has dropped its registration: the sync screen asks for a pairing
        // code again.
        open("Sync to website");
        screen("Sync to Website");
        assertTrue(text(), text().startsWith("Pairing Code: "));
    }

    @Test
    public void aStoppedServerCannotBeReached() throws Exception {
        register("1234567", "Info");
        ok();
        // With no process listening on the port the connection fails, and the phone reports it on
        // an ERROR screen.
        stopServer();
        sync("Upload", "ERROR");
        assertTrue(text(), text().contains("Cannot connect to server"));
    }

    @Test
    public void activationNearTheEndOfTheTrialIsRefused() throws Exception {
        // A fresh installation starts with no Activation pending item in the main list.
        assertFalse(entries().contains("Activation pending"));
        // Leaves 20 days of trial and clears the acceptance of the terms, so the restart shows
        // them again.
        AppContext.getInstance().loadSettings().setExpiry(20);
        AppContext.getInstance().loadSettings().resetDisclaimer();
        press("Exit");
        restart();
        accept(); // the terms again: accepting them does not renew the trial
        open("Activation pending");
        screen("Activate License");
        assertTrue(text(), text().contains("This trial installation will expire in 20 days."));
        // Pressing Activate with no number entered stays on the Activate License screen.
        press("Activate");
        screen("Activate License");
        type("License Number", "000000160000"); // digits 4..7 are 0016, which no masked ID can be
        press("Activate");
        screen("ERROR");
        assertTrue(text(), text().contains("Invalid Activation Key"));
        press("Cancel");
        screen("Acme Journal");
        open("Activation pending");
        screen("Activate License");
        // 12345 gets past the phone's own check and reaches the server, whose /activate refuses
        // every licence; the ERROR text is that refusal.
        type("License Number", "12345");
        press("Activate");
        screen("ERROR");
        assertTrue(text(), text().contains("Activation failed. License 12345 is not valid."));
        // With -1 days left, the screen after the restart no longer counts down the trial but says
        // activation is required, and the terms accepted above are not asked again.
        AppContext.getInstance().loadSettings().setExpiry(-1);
        press("Cancel");
        screen("Acme Journal");
        press("Exit");
        restart();
        screen("Acme Journal");
        open("Activation pending");
        screen("Activate License");
        assertTrue(text(), text().contains("This installation requires activation."));
    }
}
