/*
 * Drives the MIDlet end to end through Phone's helpers: each step presses keys or issues commands
 * on the emulated display, then waits for a screen title, something painted on the main canvas, or
 * a "received: <code> <args>" line from the PC process. Most steps call forget() before acting, so
 * a wait can only be met by lines that action caused. Steps rely on what earlier ones left behind:
 * the connection from step01, the level set in step04, the bands kept between step06 and step07,
 * and the playlists saved in step09 that step10 and step18 open. The zero-padded step numbers make
 * name order the run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a feature, then the rules the features rest on. They share one connection and run in name
 * order, each starting and ending on the main window; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JRemoteTest extends Phone {

    @Test
    public void step01Connect() throws Exception {
        // Every later step assumes a device has been chosen and the main window is up.
        connect();
    }

    @Test
    public void step02PlayFileFromExplorer() throws Exception {
        // Clears the PC log so the "20 " awaited next comes from opening the explorer, not from
        // connecting.
        forget();
        press(Canvas.KEY_NUM4);
        showing("My Computer");
        waitReceived("20 ");
        // The drive entry is named after the temporary music folder that Phone.start() created,
        // with " (C:)" appended.
        choose(music.getName() + " (C:)");
        waitReceived("1 C:\\");
        choose("Rock");
        // In the logged text the drive letter is followed by two backslashes and each deeper
        // folder by one; the Java literals double each backslash.
        waitReceived("1 C:\\\\Rock");
        choose("Alpha.mp3");
        waitReceived("2 C:\\\\Rock\\Alpha.mp3");
        forget();
        choose("Alpha.mp3"); // greyed now, and played all the same
        waitReceived("2 C:\\\\Rock\\Alpha.mp3");
        List list = (List) screen();
        // The image is kept so it can be compared by identity after Enqueue; a different Image
        // object means the entry was redrawn as greyed.
        Image track = list.getImage(index("Beta.mp3"));
        highlight("Beta.mp3");
        forget();
        command("Enqueue");
        waitReceived("3 C:\\\\Rock\\Beta.mp3");
        assertTrue("the track turned grey", list.getImage(index("Beta.mp3")) != track);
        // A second Enqueue on an already greyed track must send nothing: the log is cleared, and
        // the assertion waits for the "1 C:\" that Back causes before checking that no "3 " line
        // arrived.
        forget();
        command("Enqueue");
        command("Back");
        waitReceived("1 C:\\");
        assertFalse("sent again", received("3 "));
        command("Back");
        waitReceived("20 ");
        showing("My Computer");
        command("Back");
        // Each step ends here because the next one starts from the main window.
        waitFor("the main window", JRemoteTest::onMainWindow);
    }

    @Test
    public void step03NowPlayingDisplay() throws Exception {
        // Waits until the main canvas draws "44Khz" before reading the rest of the painted
        // strings.
        waitFor("the track's info", () -> drawn("44Khz"));
        Recorder window = paint();
        assertTrue(window.strings.contains("0:25"));
        assertTrue(window.strings.contains("stereo"));
        // The last string drawn must begin with "1. Alpha * ", the track step02 played.
        assertTrue(window.strings.get(window.strings.size() - 1).startsWith("1. Alpha * "));
        // The second string drawn is taken as the elapsed time; waiting for it to change shows the
        // display keeps updating after the first paint.
        String elapsed = window.strings.get(1);
        waitFor("the time to move on", () -> !paint().strings.get(1).equals(elapsed));
    }

    @Test
    public void step04PlaybackKeys() throws Exception {
        forget();
        // Each image probe paints the canvas into a fresh Recorder and returns whatever image sits
        // at exactly that point, so a changed Image object means that icon was swapped.
        Image playing = imageAt(50, 189);
        press(-5);
        waitReceived("15 ");
        waitFor("the paused state", () -> imageAt(50, 189) != playing);
        press(-5);
        waitReceived("14 ");
        press(-7);
        waitReceived("13 ");
        press(-6);
        waitReceived("12 ");
        press(-1);
        // Code 11 carries a level: 255 after -1, 240 after -2, 0 after -8, and 240 again after a
        // second -8, which step15 expects later.
        waitReceived("11 255");
        press(-2);
        waitReceived("11 240");
        Image unmuted = imageAt(140, 59);
        press(-8);
        waitReceived("11 0");
        waitFor("the muted icon", () -> imageAt(140, 59) != unmuted);
        // Cleared so the wait below needs a fresh "11 240" and cannot match the one logged before
        // muting.
        forget();
        press(-8);
        waitReceived("11 240");

        // A held key is simulated with one press, two repeats and a release; the PC must log both
        // "17 " and "57 ".
        display().keyPressed(-4);
        display().keyRepeated(-4);
        display().keyRepeated(-4);
        display().keyReleased(-4);
        waitReceived("57 ");
        assertTrue(received("17 "));
        // The reader thread appends to pcOutput at the same time, so iteration happens under its
        // monitor; "received: 57 " is 13 characters, so substring(13) is the number, which must be
        // at least 15000.
        synchronized (pcOutput) {
            for (String line : pcOutput)
                if (line.startsWith("received: 57 "))
                    assertTrue(line, Integer.parseInt(line.substring(13)) >= 15000);
        }

        // Pound and star send "61 " and "62 " and add icons at (140, 77) and (117, 77); pressing
        // both again must remove both icons, leaving the two modes as they were.
        press(Canvas.KEY_POUND);
        waitReceived("61 ");
        press(Canvas.KEY_STAR);
        waitReceived("62 ");
        waitFor("the shuffle and repeat icons", () -> imageAt(140, 77) != null && imageAt(117, 77) != null);
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_STAR);
        waitFor("shuffle and repeat off", () -> imageAt(140, 77) == null && imageAt(117, 77) == null);
    }

    @Test
    public void step05OptionsMenuAndNumberKeys() throws Exception {
        // Each pair is a menu label and what the opened screen must show, as a title or, for a
        // canvas, a class name; labels are compared character for character, spelling included.
        String[][] screens = {{"Equilizer", "EquilizerCanvas"}, {"Playlist Editor", "Playlist Editor"},
            {"Media Library", "Media Library"}, {"Play File", "My Computer"}, {"Open Playlist", "My PlayLists"},
            {"Video settings", "Video settings"}, {"Sleep Timer", "Sleep Timer"}, {"About", "About"},
            {"Main Window", "MainCanvas"}};
        for (String[] entry : screens) {
            forget();
            // -11 opens the Options list, and the PC logs "21 " each time it does.
            press(-11);
            showing("Options");
            waitReceived("21 ");
            choose(entry[0]);
            shownThenBack(entry[1]);
        }
        // The last Options pass leaves through its Back command rather than a menu entry.
        press(-11);
        showing("Options");
        backToMainWindow("Back");

        // Number keys 1 to 7 map to keys[key - 1]; MIDP's KEY_NUM0 to KEY_NUM9 are consecutive, so
        // KEY_NUM0 + key is that digit's code. Key 6 opens Sleep Timer and 7 Video settings, the
        // reverse of the menu order.
        String[] keys = {"EquilizerCanvas", "Playlist Editor", "Media Library", "My Computer", "My PlayLists",
            "Sleep Timer", "Video settings"};
        for (int key = 1; key <= 7; key++) {
            press(Canvas.KEY_NUM0 + key);
            shownThenBack(keys[key - 1]);
        }
    }

    // the screen with that title (a canvas: that class) is shown; its way back leads to the main window
    static void shownThenBack(String screen) throws Exception {
        // Lists and forms match on their title and canvases on their class name, which lets one
        // table hold both.
        waitFor(screen, () -> screen.equals(screen().getTitle()) || screen.equals(screen().getClass().getName()));
        // The equalizer canvas is left with -11 instead of a Back command, and the main window
        // needs no step because it is already showing.
        if (screen.equals("EquilizerCanvas"))
            press(-11);
        else if (!screen.equals("MainCanvas"))
            command("Back");
        waitFor("the main window", JRemoteTest::onMainWindow);
    }

    /**
     * Band slider heights read in step06 after the PC sent its values; step07 compares against
     * them to see the preset change the bands.
     */
    static int[] bands;

    @Test
    public void step06Equalizer() throws Exception {
        forget();
        press(Canvas.KEY_NUM1);
        waitReceived("6 ");
        // Waits until band 9 is drawn at slider(32), which is 118 - 1824 / 64 = 118 - 28 = 90,
        // before any key moves a band.
        waitFor("the bands", () -> paint().bands()[9] == slider(32));
        press(-4);
        press(-1);
        // The two key pairs send "9 1:36" and then "9 0:28", which reappear below as band 1 at
        // slider(36) and band 0 at slider(28).
        waitReceived("9 1:36");
        press(-3);
        press(-2);
        waitReceived("9 0:28");
        // Leaving and reopening makes the canvas show the bands as the PC returns them after "6 ",
        // not as the phone last drew them.
        press(-11);
        waitFor("the main window", JRemoteTest::onMainWindow);
        forget();
        press(Canvas.KEY_NUM1);
        waitReceived("6 ");
        // Expected heights: band 0 at slider(28) = 118 - 1596 / 64 = 94, band 1 at slider(36) =
        // 118 - 2052 / 64 = 86, and band 2 left at slider(32) = 90.
        waitFor("the bands from the PC", () -> paint().bands()[0] == slider(28));
        bands = paint().bands();
        assertEquals(slider(36), bands[1]);
        assertEquals(slider(32), bands[2]);
    }

    @Test
    public void step07EqualizerPresets() throws Exception {
        forget();
        press(-6);
        showing("Equalizer Presets");
        choose("Rock");
        // Choosing the Rock preset sends "58 12"; Back then reloads the bands with "6 ".
        waitReceived("58 12");
        command("Back");
        waitReceived("6 ");
        // Waits until at least one band height differs from those stored in step06.
        waitFor("the preset's bands", () -> !Arrays.equals(paint().bands(), bands));
        press(-11);
        waitFor("the main window", JRemoteTest::onMainWindow);
    }

    @Test
    public void step08PlaylistEditor() throws Exception {
        forget();
        press(Canvas.KEY_NUM2);
        showing("Playlist Editor");
        waitReceived("7 ");
        // Highlighting the first entry before choosing the second makes the selection move; the PC
        // gets the zero-based index, so "2. Beta" sends "8 1".
        highlight("1. Alpha");
        choose("2. Beta");
        waitReceived("8 1");
        command("New Playlist");
        waitReceived("22 ");
        // The new playlist must start empty.
        assertEquals(0, ((List) screen()).size());
        command("Add Files");
        showing("My Computer");
        choose(music.getName() + " (C:)");
        choose("Rock");
        choose("Alpha.mp3");
        // A file picked from Add Files is sent as "3 " plus its path, the same code Enqueue sent
        // in step02.
        waitReceived("3 C:\\\\Rock\\Alpha.mp3");
        forget();
        command("Back");
        waitReceived("1 C:\\");
        command("Back");
        waitReceived("20 ");
        command("Back");
        showing("Playlist Editor");
        // Back from the explorer reloads the editor with "7 0", and the list must then hold only
        // the one added track.
        waitReceived("7 0");
        highlight("1. Alpha");
        assertEquals(1, ((List) screen()).size());
    }

    @Test
    public void step09SavePlaylist() throws Exception {
        command("Save Playlist");
        showing("Save Playlist");
        // The suggested name starts at My Playlist1.
        assertEquals("My Playlist1", ((TextBox) screen()).getString());
        command("Save");
        waitReceived("23 My Playlist1");
        showing("OK!");
        command("Back");
        showing("Playlist Editor");
        command("Save Playlist");
        showing("Save Playlist");
        // Saving again at once ends on Error!; after Back the box offers My Playlist2 and that
        // save succeeds, so two playlists exist for step10 and step18.
        command("Save");
        showing("Error!");
        command("Back");
        showing("Save Playlist");
        assertEquals("My Playlist2", ((TextBox) screen()).getString());
        command("Save");
        showing("OK!");
        command("Back");
        showing("Playlist Editor");
        backToMainWindow("Back");
    }

    @Test
    public void step10OpenPlaylist() throws Exception {
        forget();
        press(Canvas.KEY_NUM5);
        showing("My PlayLists");
        waitReceived("4 ");
        // Moving from My Playlist2 to My Playlist1 checks that the name sent with "5 " follows the
        // selection.
        highlight("My Playlist2");
        choose("My Playlist1");
        waitReceived("5 My Playlist1");
        backToMainWindow("Back");
        // My Playlist1 holds only Alpha, so once it plays the main canvas must draw one string
        // that is "1. Alpha * " three times over.
        waitFor("the playlist playing", () -> drawn("1. Alpha * 1. Alpha * 1. Alpha * "));
    }

    @Test
    public void step11MediaLibrary() throws Exception {
        forget();
        press(Canvas.KEY_NUM3);
        showing("Media Library");
        choose("Artists");
        waitReceived("31 ");
        showing("Artists");
        choose("Artist A");
        waitReceived("34 Artist A");
        showing("Artist A");
        choose("Album Two");
        waitReceived("43 Album Two");
        showing("Album Two");
        highlight("Beta");
        command("Play");
        // Album Two holds only Beta, at index 0, so Play sends "36 0" and Enqueue "52 0".
        waitReceived("36 0");
        command("Enqueue");
        waitReceived("52 0");
        forget();
        command("Back");
        waitReceived("34 Artist A");
        showing("Artist A");
        // The All entry counts Artist A's two albums and sends "38 " with the artist's name; both
        // tracks must then be listed.
        choose("All (2 albums)");
        waitReceived("38 Artist A");
        highlight("Alpha");
        highlight("Beta");
        forget();
        // Each Back requests the level above again, so the log must show "34 Artist A" and then
        // "31 ".
        command("Back");
        waitReceived("34 Artist A");
        command("Back");
        waitReceived("31 ");
        showing("Artists");
        command("Back");
        showing("Media Library");
        backToMainWindow("Back");
    }

    @Test
    public void step12VideoSettings() throws Exception {
        forget();
        press(Canvas.KEY_NUM7);
        showing("Video settings");
        // -2 then -5 on the Video settings screen sends "60 1".
        press(-2);
        press(-5);
        waitReceived("60 1");
        backToMainWindow("Back");
    }

    /**
     * Returns the text of the form item whose label is exactly "Timer Status : ", or null when
     * there is none; that item is cast to StringItem.
     */
    static String timerStatus() {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++)
            if ("Timer Status : ".equals(form.get(i).getLabel()))
                return ((StringItem) form.get(i)).getText();
        return null;
    }

    @Test
    public void step13SleepTimer() throws Exception {
        forget();
        press(Canvas.KEY_NUM6);
        showing("Sleep Timer");
        waitReceived("59 ");
        waitFor("the timer's status", () -> "Disabled".equals(timerStatus()));
        command("Set");
        // Set with the form's initial values sends "28 0:60:0:0.9:5:".
        waitReceived("28 0:60:0:0.9:5:");
        waitFor("the timer set", () -> timerStatus().startsWith("Shutdown after 60 minutes"));
        command("Disable");
        waitReceived("29 ");
        waitFor("the timer disabled", () -> "Disabled".equals(timerStatus()));
        ((TextField) ((Form) screen()).get(3)).setString("");
        // With the fourth form item emptied just above, the same Set sends 1.0 where 0.9 stood.
        command("Set");
        waitReceived("28 0:60:0:1.0:5:");
        backToMainWindow("Back");
    }

    @Test
    public void step14About() throws Exception {
        press(-11);
        choose("About");
        showing("About");
        // The first item of the About form holds the text checked below.
        String about = ((StringItem) ((Form) screen()).get(0)).getText();
        assertTrue(about, about.contains("jRemote 1.0") && about.contains("by Sam Example"));
        backToMainWindow("Back");
    }

    @Test
    public void step15PauseAndResume() throws Exception {
        forget();
        // Captured before pausing so the icon can be compared by identity after resuming.
        Image unmuted = imageAt(140, 59);
        // Pausing the MIDlet through MicroEmulator's bridge must send "11 0", and starting it
        // again must restore 240, the level step04 left.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitReceived("11 0");
        waitFor("the muted icon", () -> imageAt(140, 59) != unmuted);
        MIDletBridge.getMIDletAccess().startApp();
        waitReceived("11 240");
        waitFor("the main window", JRemoteTest::onMainWindow);
        waitFor("the unmuted icon", () -> imageAt(140, 59) == unmuted);
    }

    // the rules the features rest on

    @Test
    public void step16PagingPast25() throws Exception {
        forget();
        press(Canvas.KEY_NUM2);
        showing("Playlist Editor");
        command("New Playlist");
        command("Add Files");
        showing("My Computer");
        choose(music.getName() + " (C:)");
        choose("Many");
        waitReceived("1 C:\\\\Many");
        // The Many folder has 30 tracks split over pages: Track24 is on the first, Track29 only
        // after "Next 25", which the PC logs as "53 ", while "Previous 25" logs "54 ".
        highlight("Track24.mp3");
        choose("Next 25");
        waitReceived("53 ");
        choose("Track29.mp3");
        waitReceived("3 C:\\\\Many\\Track29.mp3");
        choose("Previous 25");
        waitReceived("54 ");
        highlight("Track00.mp3");
        command("Back");
        waitReceived("1 C:\\");
        highlight("Many");
        // Add on a highlighted folder sends the folder path itself, so the playlist becomes
        // Track29 followed by Track00 to Track29, 31 entries.
        command("Add");
        waitReceived("3 C:\\\\Many");
        command("Back");
        waitReceived("20 ");
        command("Back");
        showing("Playlist Editor");
        // Entry 25 (Track23) is on the editor's first page and entry 31 (Track29) only after Next
        // 25; choosing "28. Track26" sends "8 27" and "2. Track00" sends "8 1", the label number
        // minus one.
        highlight("25. Track23");
        forget();
        choose("Next 25");
        waitReceived("53 ");
        highlight("31. Track29");
        choose("28. Track26");
        waitReceived("8 27");
        choose("Previous 25");
        waitReceived("54 ");
        choose("2. Track00");
        waitReceived("8 1");
        backToMainWindow("Back");
    }

    @Test
    public void step17ExplorerPathsAcrossDrivesAndFolders() throws Exception {
        forget();
        press(Canvas.KEY_NUM4);
        // The D: drive is the second temporary folder, and Other.mp3 reached it through the "../"
        // path in Phone.start().
        choose(second.getName() + " (D:)");
        waitReceived("1 D:\\");
        highlight("Other.mp3");
        command("Play");
        waitReceived("2 D:\\\\Other.mp3");
        command("Back");
        waitReceived("20 ");
        choose(music.getName() + " (C:)");
        choose("Rock");
        choose("Live");
        waitReceived("1 C:\\\\Rock\\Live");
        choose("Gamma.mp3");
        waitReceived("2 C:\\\\Rock\\Live\\Gamma.mp3");
        forget();
        // Back from a folder reopens its parent, here "1 C:\\Rock" as logged.
        command("Back");
        waitReceived("1 C:\\\\Rock");
        highlight("Live");
        command("Enqueue");
        choose("Live"); // greyed now, and opened all the same
        waitReceived("1 C:\\\\Rock\\Live");
        command("Back");
        highlight("Live");
        command("Back");
        waitReceived("1 C:\\");
        showing("C:\\");
        highlight("Rock");
        command("Back");
        showing("My Computer");
        backToMainWindow("Back");
    }

    @Test
    public void step18MediaLibraryDrillDownAndBack() throws Exception {
        forget();
        press(Canvas.KEY_NUM3);
        // Genres sends "32 ", a genre "35 ", an album under it "44 ", and the genre's All entry
        // "37 ".
        choose("Genres");
        waitReceived("32 ");
        choose("Rock");
        waitReceived("35 Rock");
        choose("Album One");
        waitReceived("44 Album One");
        highlight("Alpha");
        command("Back");
        waitReceived("35 Rock");
        showing("Rock");
        choose("All (2 albums)");
        waitReceived("37 Rock");
        highlight("Beta");
        command("Back");
        command("Back");
        showing("Genres");
        highlight("Jazz");
        command("Back");
        showing("Media Library");
        choose("Albums");
        choose("Album Three");
        waitReceived("33 Album Three");
        highlight("Delta");
        forget();
        command("Back");
        // Back from Album Three requests the album list again with "30 ".
        waitReceived("30 ");
        showing("Albums");
        command("Back");
        choose("Playlists");
        waitReceived("55 ");
        highlight("My Playlist2");
        command("Enqueue");
        // My Playlist2 is the second playlist, so Enqueue sends "56 1"; Cancel then returns to the
        // Media Library.
        waitReceived("56 1");
        command("Cancel");
        showing("Media Library");
        backToMainWindow("Back");
    }

    @Test
    public void step19Exit() throws Exception {
        // The MIDlet is fetched before Exit so the wait still holds it once it is gone; a null
        // context means it was destroyed.
        MIDlet jRemote = MIDletBridge.getCurrentMIDlet();
        press(-11);
        choose("Exit");
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(jRemote) == null);
    }
}
