/*
 * start() builds the music folders, starts BlueCove's emulated radio server on a free port,
 * launches the PC program in a second JVM on that port, and copies its output into pcOutput from a
 * daemon thread; only after the PC reports ready does it start the headless MicroEmulator phone on
 * another daemon thread. The other helpers work on whichever display the emulator has at that
 * moment: press, command, highlight and choose feed it input, while screen, paint with Recorder,
 * and the pcOutput queries observe results. Most checks are polled through waitFor because the
 * phone, the radio and the PC run on other threads or processes. pcOutput is shared by the reader
 * thread and the tests, touched only under its own monitor, and emptied by forget().
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The phone and the PC for the tests: jRemote runs headless in MicroEmulator in this JVM, on
 * BlueCove's emulated radio, against the PC stand-in (stubs/Winamp.java) in a JVM of its own,
 * serving a music folder made here. The host's display is driven with keys and commands.
 */
public abstract class Phone {

    /**
     * The two temporary folders the PC program serves as drives C: and D:.
     */
    static File music, second;
    /**
     * The PC JVM, destroyed after the test class.
     */
    static Process pc;
    /**
     * Every line the PC process printed since the last forget(), in order.
     */
    static final java.util.List<String> pcOutput = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        // Both folders are made in the same default temp directory, which lets the "../" path
        // below put Other.mp3 into second.
        music = Files.createTempDirectory("music").toFile();
        second = Files.createTempDirectory("second").toFile();
        track("Rock/Alpha.mp3", 400);
        track("Rock/Beta.mp3", 300);
        track("Rock/Live/Gamma.mp3", 100);
        track("Jazz/Delta.mp3", 150);
        // Zero-padding gives Track00 to Track29, so the 30 names sort in number order.
        for (int i = 0; i < 30; i++)
            track("Many/Track" + (i < 10 ? "0" : "") + i + ".mp3", 10);
        track("../" + second.getName() + "/Other.mp3", 50);
        // Three tab-separated rows, one per track, for the media library the tests browse by
        // artist, album and genre.
        Files.write(new File(music, "library.tsv").toPath(), ("Artist A\tAlbum One\tRock\tAlpha\tRock/Alpha.mp3\n"
                + "Artist A\tAlbum Two\tRock\tBeta\tRock/Beta.mp3\n"
                + "Artist B\tAlbum Three\tJazz\tDelta\tJazz/Delta.mp3\n").getBytes());

        String port;
        // Binding port 0 and then closing the socket yields a port number that was free, used for
        // the RMI registry of both JVMs.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        // the radio lives in this JVM, so the PC can leave it and the phone stay
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        com.intel.bluetooth.rmi.Server.start(port);
        // The child JVM gets the same classpath and stack properties, so it joins the radio hosted
        // here; its stderr is merged into stdout for the reader.
        pc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "-cp", System.getProperty("java.class.path"), "Winamp", music.getPath(),
                second.getPath()).redirectErrorStream(true).start();
        // Each line is echoed with "PC: " and appended under the pcOutput lock; the loop ends when
        // the child's output closes, and any exception just ends the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(pc.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("PC: " + line);
                    synchronized (pcOutput) {
                        pcOutput.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The phone starts only after this line, so its device search can find the PC.
        waitFor("the PC stand-in", () -> printed("jRemote server ready"));
        // The emulator runs on its own daemon thread so that start() returns and the tests can
        // drive it; connect() waits for it to come up.
        Thread phone = new Thread(() -> Headless.main(new String[] {"--device",
                "org/microemu/device/default/jremote.xml", "jRemote"}));
        phone.setDaemon(true);
        phone.start();
    }

    @AfterClass
    public static void stop() {
        pc.destroy();
    }

    // a silent MPEG-1 track: 44.1 kHz stereo, its length from its size
    static void track(String path, int kilobytes) throws Exception {
        // The path is relative to music, so parent folders are created first.
        File file = new File(music, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile mp3 = new RandomAccessFile(file, "rw")) {
            // Writes the four header bytes, then extends the file to kilobytes * 1024 bytes, e.g.
            // 400 gives 409600.
            mp3.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x44});
            mp3.setLength(kilobytes * 1024);
        }
    }

    // the host side

    static DisplayAccess display() {
        // Null until the emulator has started a MIDlet, which connect() waits out.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    /**
     * One press and one release with no repeats; where a held key is needed the tests call
     * keyRepeated themselves.
     */
    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    static void command(String label) {
        // Commands are looked up by label on the current screen's UI; the first match is fired
        // against screen(), and no match throws an AssertionError naming the screen's title.
        java.util.Vector<?> commands = display().getCurrentUI().getCommandsUI();
        for (Object ui : commands) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen().getTitle());
    }

    // moves the selection of the current list onto the item
    static void highlight(String item) throws Exception {
        // Each poll presses one step toward the item, -2 when it lies below the selection and -1
        // when above; a missing item gives target -1, no press and a false result, so the wait
        // goes on until it appears or 30 s pass.
        waitFor(item, () -> {
            int target = index(item), selected = target < 0 ? target : ((List) screen()).getSelectedIndex();
            if (selected != target)
                press(selected < target ? -2 : -1);
            return target >= 0 && selected == target;
        });
    }

    static void choose(String item) throws Exception {
        highlight(item);
        // Presses -5 once the item is highlighted.
        press(-5);
    }

    static int index(String item) {
        // -1 covers both a screen that is not a List and an item with no exactly equal string;
        // duplicates resolve to the first.
        if (!(screen() instanceof List))
            return -1;
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(item))
                return i;
        return -1;
    }

    static boolean printed(String line) {
        synchronized (pcOutput) {
            // A prefix match, so a code awaited with a trailing space, such as "11 ", cannot match
            // a longer code like "110".
            for (String printed : pcOutput)
                if (printed.startsWith(line))
                    return true;
        }
        return false;
    }

    static boolean received(String command) {
        return printed("received: " + command);
    }

    static void forget() {
        synchronized (pcOutput) {
            pcOutput.clear();
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 30 s deadline polled every 50 ms; the condition is evaluated before the deadline is
        // tested, and an exception it throws propagates at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static Recorder paint() throws Exception {
        // Each call paints the current screen into a fresh recorder, so the results of separate
        // paints never mix.
        Recorder g = new Recorder();
        display().paint(g);
        return g;
    }

    // what a canvas draws: its strings, and where it puts its images
    static class Recorder extends Graphics {
        /**
         * Strings kept in drawing order; images kept as {image, x, y} with boxed coordinates.
         */
        final java.util.List<String> strings = new ArrayList<String>();
        final java.util.List<Object[]> images = new ArrayList<Object[]>();

        /**
         * The font getter returns the default font and the state setters do nothing; only text and
         * images are kept.
         */
        public Font getFont() {
            return Font.getDefaultFont();
        }

        public void setFont(Font font) {
        }

        public void setColor(int color) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawString(String text, int x, int y, int anchor) {
            strings.add(text);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images.add(new Object[] {image, x, y});
        }

        Image imageAt(int x, int y) {
            // An exact point match on the boxed coordinates; the first image drawn there wins,
            // null when none.
            for (Object[] image : images)
                if (image[1].equals(x) && image[2].equals(y))
                    return (Image) image[0];
            return null;
        }

        // the equalizer's bands, as the heights of their sliders
        int[] bands() {
            // Band i is the image drawn at x = 4 + 18 * i, from 4 to 166, and its value is that
            // image's y; with several images at one x the last wins, and a band with none stays 0.
            int[] bands = new int[10];
            for (int i = 0; i < 10; i++)
                for (Object[] image : images)
                    if (image[1].equals(4 + 18 * i))
                        bands[i] = (Integer) image[2];
            return bands;
        }
    }

    static boolean onMainWindow() {
        // Matched by the canvas's class name rather than a title.
        return screen().getClass().getName().equals("MainCanvas");
    }

    static void showing(String title) throws Exception {
        waitFor("the screen " + title, () -> title.equals(screen().getTitle()));
    }

    static void waitReceived(String command) throws Exception {
        waitFor("the PC to receive " + command, () -> received(command));
    }

    static boolean drawn(String text) throws Exception {
        // False on any other screen, and the text must equal a whole drawn string.
        return onMainWindow() && paint().strings.contains(text);
    }

    static void connect() throws Exception {
        // Each part guards the next: no MIDlet access, no display, or an empty device list all
        // mean keep waiting.
        waitFor("the device list", () -> MIDletBridge.getMIDletAccess() != null && display() != null
                && screen() instanceof List && ((List) screen()).size() > 0);
        assertEquals("Searching ...", screen().getTitle());
        // Chooses the first device found; connecting must reach the main window and make the PC
        // log "18 ".
        choose(((List) screen()).getString(0));
        waitFor("the main window", Phone::onMainWindow);
        waitReceived("18 ");
    }

    static void backToMainWindow(String command) throws Exception {
        command(command);
        waitFor("the main window", Phone::onMainWindow);
    }

    static Image imageAt(int x, int y) throws Exception {
        return paint().imageAt(x, y);
    }

    static int slider(int value) {
        // Maps a band value to a slider y with integer division: 32 gives 118 - 1824 / 64 = 90 and
        // 64 gives 61, so larger values sit higher.
        return 118 - (57 * value) / 64;
    }
}
