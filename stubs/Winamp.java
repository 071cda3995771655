/*
 * Stand-in for the PC side of jRemote: Winamp with its jRemote Bluetooth server. It is not
 * Winamp and plays no sound. It keeps a player's state (now-playing playlist, position,
 * volume, shuffle, repeat, equalizer, sleep timer, video size) and answers the phone's
 * commands from that state and from the music folders it serves, each folder a drive
 * C:, D:, ... Saved playlists are .m3u files in <first folder>/Playlists. The media library
 * is <first folder>/library.tsv, one track a line: artist, album, genre, title and the
 * file's path relative to that folder, tab-separated. It prints each line it receives.
 *
 * Winamp closes (the phone is told, then the link is closed) when Enter is pressed in the
 * console or its input ends.
 *
 * java -Dbluecove.stack=emulator [-Dbluecove.emu.rmiRegistry=true] -Dbluecove.emu.rmiRegistryPort=N Winamp <folder>...
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Winamp {

    // 10 bands, 0..64 (32 is flat), in EqualizerPresetsList's order
    static final int[][] PRESETS = {
        {32, 32, 32, 32, 32, 32, 24, 24, 24, 20}, // Classical
        {32, 32, 36, 40, 40, 40, 36, 32, 32, 32}, // Club
        {44, 40, 34, 32, 32, 26, 24, 24, 32, 32}, // Dance
        {44, 44, 44, 38, 34, 26, 20, 18, 18, 18}, // Full Bass
        {40, 38, 32, 24, 26, 34, 42, 46, 48, 48}, // Full Bass & Treble
        {20, 20, 20, 26, 32, 42, 50, 50, 50, 52}, // Full Treble
        {38, 46, 38, 28, 30, 36, 40, 46, 50, 52}, // Laptop Speakers/Headphones
        {46, 46, 40, 40, 32, 26, 26, 26, 32, 32}, // Large Hall
        {26, 32, 38, 40, 40, 40, 38, 36, 36, 36}, // Live
        {42, 42, 32, 32, 32, 32, 32, 32, 42, 42}, // Party
        {30, 38, 42, 44, 38, 30, 28, 28, 30, 30}, // Pop
        {32, 32, 32, 26, 32, 40, 40, 32, 32, 32}, // Reggae
        {42, 38, 26, 22, 28, 38, 44, 46, 46, 46}, // Rock
        {28, 26, 26, 32, 38, 40, 44, 46, 48, 46}, // Ska
        {38, 32, 30, 28, 30, 38, 44, 46, 48, 50}, // Soft
        {38, 38, 34, 30, 26, 28, 30, 26, 30, 42}, // Soft Rock
        {42, 40, 32, 26, 26, 32, 42, 44, 44, 42}, // Techno
    };
    static final int PAGE = 25;

    private final File[] drives;
    private StreamConnection conn;
    private OutputStream out;
    private boolean streaming;

    private final List<File> playlist = new ArrayList<File>();
    private int current, status, volume = 255, shuffle, repeat, videoSize;
    private long elapsed, startedAt;
    private final int[] eq = {32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
    private String[] sleep;
    private final Random random = new Random();

    // the last list sent, for paging, and the media library's context
    private List<String> list = new ArrayList<String>();
    private char listHead = 'B';
    private int top;
    private List<File> lastTracks = new ArrayList<File>();
    private String artist = "", genre = "";

    Winamp(String[] folders) {
        drives = new File[folders.length];
        for (int i = 0; i < folders.length; i++)
            drives[i] = new File(folders[i]).getAbsoluteFile().toPath().normalize().toFile();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Winamp <music folder> [more folders]");
            return;
        }
        final Winamp winamp = new Winamp(args);
        final StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
                .open("btspp://localhost:F0E0D0C0B0A000908070605040302010;name=jRemote");
        Thread server = new Thread(() -> winamp.accept(notifier));
        server.setDaemon(true);
        server.start();
        Thread clock = new Thread(winamp::clock);
        clock.setDaemon(true);
        clock.start();
        System.out.println("jRemote server ready on " + LocalDevice.getLocalDevice().getFriendlyName()
                + "; press Enter to close Winamp");
        // Winamp runs until its console's input ends
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        winamp.shutdown();
        System.exit(0);
    }

    void accept(StreamConnectionNotifier notifier) {
        try {
            while (true)
                serve(notifier.acceptAndOpen());
        } catch (IOException e) {
            System.out.println("server stopped: " + e);
        }
    }

    void serve(StreamConnection c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.openInputStream(), "ISO-8859-1"));
        synchronized (this) {
            conn = c;
            out = c.openOutputStream();
        }
        System.out.println("phone connected");
        try {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("received: " + line);
                int space = line.indexOf(' ');
                try {
                    command(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
                } catch (RuntimeException e) {
                    System.out.println("cannot answer '" + line + "': " + e);
                }
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e.getMessage());
        } finally {
            synchronized (this) {
                out = null;
                streaming = false;
            }
            c.close();
            System.out.println("phone disconnected");
        }
    }

    synchronized void send(String line) {
        if (out == null)
            return;
        try {
            out.write((line + "\n").getBytes("ISO-8859-1"));
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    synchronized void command(int code, String arg) {
        switch (code) {
            case 1: listFolder(file(arg)); break;
            case 2: play(tracks(file(arg))); break;
            case 3: playlist.addAll(tracks(file(arg))); break;
            case 4: sendList("BA", 'B', "BL", savedPlaylists()); break;
            case 5: play(readPlaylist(arg)); break;
            case 6: send(equalizer()); break;
            case 7: sendList("N", 'F', "FF", titles(playlist)); break;
            case 8: start(Integer.parseInt(arg)); break;
            case 9:
                String[] band = arg.split(":");
                eq[Integer.parseInt(band[0])] = Math.max(0, Math.min(64, Integer.parseInt(band[1])));
                break;
            case 11:
                volume = Math.max(0, Math.min(255, Integer.parseInt(arg)));
                send("Q" + volume);
                break;
            case 12: skip(-1); break;
            case 13: skip(1); break;
            case 14:
                if (status == 3)
                    pause();
                else
                    start(current);
                break;
            case 15: pause(); break;
            case 16: jump(position() - 5000); break;
            case 17: jump(position() + 5000); break;
            case 18:
                streaming = true;
                send("Q" + volume);
                send(nowPlaying());
                break;
            case 20: drives(); break;
            case 21: streaming = false; break;
            case 22:
                playlist.clear();
                current = status = 0;
                elapsed = 0;
                break;
            case 23: savePlaylist(arg); break;
            case 28:
                sleep = arg.split(":", -1);
                send(sleepTimer());
                break;
            case 29:
                sleep = null;
                send(sleepTimer());
                break;
            case 30: sendList("PA", 'P', "PW", values(library(), 1)); break;
            case 31: sendList("PA", 'P', "PV", values(library(), 0)); break;
            case 32: sendList("PA", 'P', "PY", values(library(), 2)); break;
            case 34:
            case 35:
                int column = code == 34 ? 0 : 2;
                if (code == 34) artist = arg; else genre = arg;
                List<String> albums = values(where(library(), column, arg), 1);
                albums.add(0, "All (" + albums.size() + " albums)");
                sendList("PA", 'P', "PW", albums);
                break;
            case 33: case 37: case 38: case 39: case 43: case 44:
                List<String[]> rows = libraryTracks(code, arg);
                lastTracks = files(rows);
                List<String> names = new ArrayList<String>();
                for (String[] row : rows)
                    names.add(row[3]);
                sendList("PA", 'P', "PZ", names);
                break;
            case 40: case 41: case 42: case 45: case 46: play(files(libraryTracks(code, arg))); break;
            case 47: case 48: case 49: case 50: case 51: playlist.addAll(files(libraryTracks(code, arg))); break;
            case 36: play(Arrays.asList(lastTracks.get(Integer.parseInt(arg)))); break;
            case 52: playlist.add(lastTracks.get(Integer.parseInt(arg))); break;
            case 53:
                if (top + PAGE < list.size())
                    page(top + PAGE, listHead + "T" + (top + PAGE));
                break;
            case 54:
                if (top > 0)
                    page(top - PAGE, listHead + "T" + (top - PAGE));
                break;
            case 55: sendList("PA", 'P', "Pa", savedPlaylists()); break;
            case 56: playlist.addAll(readPlaylist(savedPlaylists().get(Integer.parseInt(arg)))); break;
            case 57: jump(Long.parseLong(arg)); break;
            case 58: System.arraycopy(PRESETS[Integer.parseInt(arg)], 0, eq, 0, 10); break;
            case 59: send(sleepTimer()); break;
            case 60: videoSize = Integer.parseInt(arg); System.out.println("video size: " + new String[] {"full screen", "1X", "2X"}[videoSize]); break;
            case 61: shuffle ^= 1; break;
            case 62: repeat ^= 1; break;
            default: System.out.println("unknown command " + code);
        }
    }

    // Player

    long position() {
        return status == 1 ? elapsed + System.currentTimeMillis() - startedAt : elapsed;
    }

    /**
     * Winamp takes a track's length from the decoded file, but this stub estimates it from the
     * file size alone, as if every file were 128 kbit/s. A 4,000,000-byte file therefore always
     * counts as 250,000 ms, whatever its real bitrate or format. So a WAV, a FLAC or a
     * variable-bitrate MP3 gets a length that differs from what Winamp would show. That length is
     * also used by the clock to end tracks and by jump to limit seeks.
     */
    static long length(File track) {
        return track.length() / 16; // ms at 128 kbit/s
    }

    void start(int index) {
        if (playlist.isEmpty())
            return;
        current = Math.max(0, Math.min(playlist.size() - 1, index));
        elapsed = 0;
        startedAt = System.currentTimeMillis();
        status = 1;
    }

    void play(List<File> tracks) {
        playlist.clear();
        playlist.addAll(tracks);
        start(0);
    }

    void pause() {
        if (status == 1) {
            elapsed = position();
            status = 3;
        } else if (status == 3) {
            startedAt = System.currentTimeMillis();
            status = 1;
        }
    }

    void skip(int step) {
        if (playlist.isEmpty())
            return;
        int was = status;
        start(shuffle == 1 ? random.nextInt(playlist.size()) : (current + step + playlist.size()) % playlist.size());
        if (was != 1)
            status = 0;
    }

    void jump(long ms) {
        if (playlist.isEmpty())
            return;
        elapsed = Math.max(0, Math.min(length(playlist.get(current)), ms));
        startedAt = System.currentTimeMillis();
    }

    // once a second: move on at the end of a track, and tell the phone while it asks
    void clock() {
        while (true) {
            synchronized (this) {
                if (status == 1 && position() >= length(playlist.get(current))) {
                    if (current + 1 < playlist.size() || repeat == 1 || shuffle == 1)
                        skip(1);
                    else {
                        status = 0;
                        elapsed = 0;
                    }
                }
                if (streaming)
                    send(nowPlaying());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    String nowPlaying() {
        if (playlist.isEmpty())
            return "J0::0:0:0:0:" + shuffle + ":" + repeat + ":";
        File track = playlist.get(current);
        int[] format = format(track);
        return "J" + status + ":" + (current + 1) + ". " + title(track) + ":" + format[0] + ":" + format[1] + ":"
                + length(track) + ":" + position() + ":" + shuffle + ":" + repeat + ":";
    }

    // {kHz, channels} from a WAV header or the first MPEG-1 frame header
    static int[] format(File track) {
        byte[] b = new byte[4096];
        int n = 0;
        try (FileInputStream in = new FileInputStream(track)) {
            n = Math.max(0, in.read(b));
        } catch (IOException e) {
        }
        if (n >= 28 && new String(b, 0, 4).equals("RIFF"))
            return new int[] {((b[24] & 0xFF) | (b[25] & 0xFF) << 8 | (b[26] & 0xFF) << 16) / 1000, b[22]};
        for (int i = 0; i + 3 < n; i++)
            if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xF8) == 0xF8 && (b[i + 2] >> 2 & 3) != 3)
                return new int[] {new int[] {44, 48, 32}[b[i + 2] >> 2 & 3], (b[i + 3] >> 6 & 3) == 3 ? 1 : 2};
        return new int[] {0, 0};
    }

    static String title(File track) {
        String name = track.getName();
        return (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name).replace(':', ' ');
    }

    static List<String> titles(List<File> tracks) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tracks.size(); i++)
            titles.add((i + 1) + ". " + title(tracks.get(i)));
        return titles;
    }

    String equalizer() {
        StringBuilder line = new StringBuilder("I");
        for (int band : eq)
            line.append(band).append(':');
        return line.toString();
    }

    String sleepTimer() {
        if (sleep == null)
            return "bDisabled";
        String unit = sleep[2].equals("0") ? " minutes" : " songs";
        return "b" + (sleep[0].equals("0") ? "Shutdown" : "Stop") + " after " + sleep[1] + unit + ", volume x"
                + sleep[3] + " every " + sleep[4] + unit;
    }

    // Lists, 25 items a page

    void sendList(String clear, char head, String prefix, List<String> items) {
        list = new ArrayList<String>();
        for (String item : items)
            list.add(prefix + item);
        listHead = head;
        page(0, clear);
    }

    void page(int start, String clear) {
        top = start;
        send(clear);
        if (top > 0)
            send(listHead + "UPrevious 25");
        for (int i = top; i < Math.min(top + PAGE, list.size()); i++)
            send(list.get(i));
        if (top + PAGE < list.size())
            send(listHead + "SNext 25");
    }

    // Explorer: paths such as C:\ , C:\\Rock or C:\\Rock\Song.mp3

    File file(String path) {
        File file = drives[Character.toUpperCase(path.charAt(0)) - 'C'];
        for (String part : path.substring(2).split("\\\\"))
            if (!part.isEmpty())
                file = new File(file, part);
        return file;
    }

    static boolean isAudio(File file) {
        return file.isFile() && file.getName().toLowerCase().matches(".*\\.(mp3|wav|ogg|wma|flac|m4a|aac)");
    }

    static List<File> tracks(File file) {
        List<File> tracks = new ArrayList<File>();
        File[] files = file.isDirectory() ? file.listFiles() : new File[] {file};
        Arrays.sort(files);
        for (File f : files)
            if (isAudio(f))
                tracks.add(f);
        return tracks;
    }

    void drives() {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < drives.length; i++)
            labels.add(drives[i].getName() + " (" + (char) ('C' + i) + ":)");
        sendList("BA", 'B', "BD", labels);
    }

    void listFolder(File folder) {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        List<String> items = new ArrayList<String>();
        for (File f : files)
            if (f.isDirectory())
                items.add("F" + f.getName());
        for (File f : tracks(folder))
            items.add("T" + f.getName());
        sendList("BA", 'B', "BB", items);
    }

    // Saved playlists

    File playlistFolder() {
        return new File(drives[0], "Playlists");
    }

    List<String> savedPlaylists() {
        List<String> names = new ArrayList<String>();
        File[] files = playlistFolder().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files)
                if (f.getName().endsWith(".m3u"))
                    names.add(f.getName().substring(0, f.getName().length() - 4));
        }
        return names;
    }

    // a playlist by name (explorer) or by its index (media library)
    List<File> readPlaylist(String name) {
        List<String> names = savedPlaylists();
        if (!names.contains(name))
            name = names.get(Integer.parseInt(name));
        List<File> tracks = new ArrayList<File>();
        try (BufferedReader in = new BufferedReader(new FileReader(new File(playlistFolder(), name + ".m3u")))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.isEmpty() && !line.startsWith("#"))
                    tracks.add(new File(line));
        } catch (IOException e) {
            System.out.println("cannot read playlist " + name + ": " + e);
        }
        return tracks;
    }

    void savePlaylist(String name) {
        if (name.trim().isEmpty()) {
            send("HPlease enter a name");
            return;
        }
        if (savedPlaylists().contains(name)) {
            send("H" + name + " already exists");
            return;
        }
        playlistFolder().mkdirs();
        try (PrintWriter m3u = new PrintWriter(new FileWriter(new File(playlistFolder(), name + ".m3u")))) {
            m3u.println("#EXTM3U");
            for (File track : playlist)
                m3u.println(track.getPath());
            send("G" + name + " saved");
        } catch (IOException e) {
            send("H" + e.getMessage());
        }
    }

    // Media library: artist, album, genre, title, path

    List<String[]> library() {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new FileReader(new File(drives[0], "library.tsv")))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] row = line.split("\t");
                if (row.length == 5)
                    rows.add(row);
            }
        } catch (IOException e) {
            System.out.println("no media library: " + e.getMessage());
        }
        return rows;
    }

    static List<String[]> where(List<String[]> rows, int column, String value) {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] row : rows)
            if (row[column].equals(value))
                found.add(row);
        return found;
    }

    static List<String> values(List<String[]> rows, int column) {
        TreeSet<String> values = new TreeSet<String>();
        for (String[] row : rows)
            values.add(row[column]);
        return new ArrayList<String>(values);
    }

    List<File> files(List<String[]> rows) {
        List<File> files = new ArrayList<File>();
        for (String[] row : rows)
            files.add(new File(drives[0], row[4]));
        return files;
    }

    List<String[]> libraryTracks(int code, String arg) {
        List<String[]> library = library();
        switch (code) {
            case 33: case 42: case 49: return where(library, 1, arg);
            case 37: case 40: case 47: return where(library, 2, arg);
            case 38: case 41: case 48: return where(library, 0, arg);
            case 43: case 45: case 50: return where(where(library, 0, artist), 1, arg);
            case 44: case 46: case 51: return where(where(library, 2, genre), 1, arg);
            default: return library;
        }
    }

    // Winamp is closing: tell the phone, then hang up
    synchronized void shutdown() {
        send("X");
        try {
            if (conn != null)
                conn.close();
        } catch (IOException e) {
        }
        System.out.println("jRemote server stopped");
    }
}
