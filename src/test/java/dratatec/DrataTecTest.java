/*
 * End-to-end tests that drive the MIDlet in the emulator through Phone, with the emulator started
 * before each test. They cover refusing and accepting the terms and how acceptance lasts across
 * restarts, the main menu and a submenu, adding, listing and deleting journal entries under the
 * expiry check, and the About screen's links.
 */
package dratatec;

import static dratatec.Phone.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import dratatec.data.DataStore;
import dratatec.store.TransferList;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class DrataTecTest {
    @Before
    public void startPhone() {
        start();
    }

    static void accept() throws Exception {
        screen("Terms of Service");
        press("Accept");
        screen("Acme Journal");
    }

    static void stopped() throws InterruptedException {
        // Polls for up to five seconds (100 × 50 ms) until the MIDlet is gone.
        for (int i = 0; i < 100 && running(); i++) Thread.sleep(50);
        assertFalse(running());
    }

    static void addEntry(String title) throws Exception {
        open("New Entry");
        screen("Journal");
        type("Title", title);
        type("Entry", "rain");
        press("Save");
        screen("Acme Journal");
    }

    @Test
    public void termsUntilAcceptedThenStraightToTheMenu() throws Exception {
        screen("Terms of Service");
        press("Refuse");
        stopped();
        // After a refusal the terms appear again; after an acceptance the restart goes straight to
        // the menu.
        restart();
        accept();
        press("Exit");
        stopped();
        restart();
        screen("Acme Journal");
    }

    @Test
    public void mainMenuFromTheSettingsWithSubmenuAndBack() throws Exception {
        accept();
        assertEquals(asList("New Entry", "Journal", "Notes", "Sync to website", "About"), entries());
        open("Notes");
        screen("Notes");
        assertEquals(asList("New Note", "All Notes"), entries());
        press("Back");
        screen("Acme Journal");
        open("Sync to website");
        screen("Sync to Website");
        press("Back");
        screen("Acme Journal");
        press("Exit");
        stopped();
    }

    @Test
    public void journalEntriesAddListDeleteAndRefusedOnceExpired() throws Exception {
        accept();
        addEntry("Monday");
        addEntry("Tuesday");
        open("Journal");
        screen("Journal");
        // Tuesday, saved last, is listed first.
        assertEquals(asList("Tuesday", "Monday"), entries());
        open("Monday");
        press("Delete");
        screen("Journal");
        assertEquals(asList("Tuesday"), entries());
        // Reads the record store directly, to check that Delete moved Monday into the Deleted
        // selection.
        TransferList deleted = new TransferList(DataStore.getInstance().getTable("Journal"), "Deleted");
        assertEquals(1, deleted.getSize());
        assertEquals("Monday", deleted.readItem(0)[0]);
        press("Back");

        // Sets an expiry one day back. Then left is a little below -86400000 ms, so days =
        // left/DAY = -1 and getDaysLeft returns -1, which Save refuses.
        AppContext.getInstance().loadSettings().setExpiry(-1);
        screen("Acme Journal");
        open("New Entry");
        screen("Journal");
        type("Title", "Wednesday");
        press("Save");
        screen("ERROR");
        assertEquals("No new data can be added without activation", text());
        // Still only Tuesday, so the refused entry was never stored.
        assertEquals(1, new TransferList(DataStore.getInstance().getTable("Journal"), "Owner").getSize());
    }

    static final String URL = "MIDlet requests that the device handle the following URL: ";

    @Test
    public void aboutShowsTheInstallationAndOpensTheLinks() throws Exception {
        List<String> requests = new ArrayList<>();
        // Collects the text of every emulator message, where link requests appear prefixed by URL.
        Message.addListener((level, title, text, error) -> requests.add(text));
        accept();
        open("About");
        screen("About");
        assertNotNull(((ImageItem) ((Form) display().getCurrent()).get(0)).getImage());
        // The installation ID always has eight digits, because it is drawn from 10000000 to
        // 99999999.
        assertTrue(text(), text().matches("(?s).*Installation ID: \\d{8}\nRelease Date: 3/21/2010\nVersion: 2.1\n.*"));
        pressItem("Website");
        pressItem("Email");
        // The requests may arrive after pressItem returns, so the test waits up to five seconds
        // for both.
        for (int i = 0; i < 100 && requests.size() < 2; i++) Thread.sleep(50);
        assertTrue(requests.toString(), requests.contains(URL + "http://www.acmejournal.example/"));
        assertTrue(requests.toString(), requests.contains(URL + "mailto:support@acmejournal.example"));
        press("Back");
        screen("Acme Journal");
    }
}
