/*
 * Presents a remote media library as a drill-down list, asking a BTConnector to fetch, play or
 * queue items and filling rows from lines the server sends back through update. The Type field
 * records which level is shown. commandAction reads Type to choose the request for Select, Play,
 * Enqueue or Back, and then moves Type to the next level, while update only adds or clears rows.
 * Rows arrive in pages, and TopIndex holds the offset that turns a row's position into an absolute
 * track number. Artist and Genre keep the chosen name, so deeper levels can go back up or act on
 * the whole group.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MediaLibraryList extends List implements CommandListener {

    private jRemote Midlet;
    private BTConnector btConnect;

    private Command backCommand;
    private Command cancelCommand;
    private Command playCommand;
    private Command openCommand;
    private Command enqueueCommand;

    /**
     * Level codes stored in Type. Albums, Artists and Genres also equal the row positions of those
     * entries in showMlOptions, which is why Back can pass them straight to selectOptions, so the
     * two must be kept in step.
     */
    private static final int MediaLibrayMain = 0;
    private static final int Albums = 1;
    private static final int Artists = 2;
    private static final int Genres = 3;
    private static final int Playlists = 4;
    private static final int AlbumsTracks = 5;
    private static final int ArtistsAlbums = 6;
    private static final int GenresAlbums = 7;
    private static final int ArtistsAlbumsTracks = 8;
    private static final int GenresAlbumsTracks = 9;
    private static final int Tracks = 10;

    /**
     * Starts at the top menu, and update ignores server lines while Type is MediaLibrayMain.
     */
    private int Type = MediaLibrayMain;
    /**
     * Set when an artist is opened and reused when Back leaves an artist's tracks, when row 0 of
     * the album list is chosen, and as the title; Genre plays the same part for genres.
     */
    private String Artist;
    private String Genre;
    /**
     * Absolute number of the first track row on the current page; update sets and adjusts it.
     */
    private int TopIndex = 0;

    /** Creates a new instance of MediaLibraryList */
    public MediaLibraryList(jRemote Midlet, BTConnector btConnect) {
        // IMPLICIT makes selecting a row fire the list's select command directly.
        super("Media Library", List.IMPLICIT);

        this.Midlet = Midlet;
        this.btConnect = btConnect;

        playCommand = new Command("Play", Command.ITEM, 1);
        enqueueCommand = new Command("Enqueue", Command.ITEM, 2);
        backCommand = new Command("Back", Command.BACK, 4);
        cancelCommand = new Command("Cancel", Command.CANCEL, 5);
        openCommand = new Command("Select", Command.OK, 6);

        addCommand(cancelCommand);
        addCommand(backCommand);
        addCommand(playCommand);
        addCommand(enqueueCommand);
        setSelectCommand(null);
        // With openCommand as the select command, a row selection reaches commandAction as
        // openCommand.
        setSelectCommand(openCommand);
        setCommandListener(this);
        // Fills the list with the five top-level entries and sets Type to the main level, so the
        // list starts there.
        showMlOptions();
    }

    public void commandAction(Command c, Displayable d) {

        String TitleBuffer = null;
        if(size() > 0){
            // The row-dependent handling runs only when the list has rows, while Cancel and Back
            // below are handled even on an empty list.
            int Index = getSelectedIndex();

            TitleBuffer = getString(Index);
            // Paging rows are recognised by comparing the row's image reference with the MIDlet's
            // shared Next25 and Previous25 images, so those rows send a paging request whatever
            // command was used and never reach the level switches.
            Image selectedImage = getImage(Index);

            if (selectedImage == Midlet.Next25Image)
                btConnect.SendCommand(Midlet.LIST_NEXT25, "");
            else if(selectedImage == Midlet.Previous25Image)
                btConnect.SendCommand(Midlet.LIST_PREVIOUS25, "");
            else {

                if(c == openCommand){
                        // Select descends one level: it sends the fetch for the chosen item,
                        // records the new level and retitles. The rows are replaced later by
                        // update, not here.
                        switch (Type){
                            case MediaLibrayMain:
                                // On the main menu the five entries are cleared first, and
                                // selectOptions maps the row position (0 for Tracks through 4 for
                                // Playlists) to a fetch.
                                deleteAll();
                                selectOptions(Index);
                                break;
                            case Artists:
                                Artist = TitleBuffer;
                                btConnect.SendCommand(Midlet.GET_ARTISTS_ALBUMS_LIST, Artist);
                                Type = ArtistsAlbums;
                                setTitle(Artist);
                                break;
                            case Genres:
                                Genre = TitleBuffer;
                                btConnect.SendCommand(Midlet.GET_GENRES_ALBUMS_LIST, Genre);
                                Type = GenresAlbums;
                                setTitle(Genre);
                                break;
                            case Albums:
                                btConnect.SendCommand(Midlet.GET_ALBUMS_TRACKS_LIST, TitleBuffer);
                                Type = AlbumsTracks;
                                setTitle(TitleBuffer);
                                break;
                            case Playlists:
                                // Playlists are identified to the server by row position, not by
                                // name, and TopIndex is not added.
                                btConnect.SendCommand(Midlet.PLAY_PLAYLIST, String.valueOf(Index));
                                break;
                            case AlbumsTracks:
                            case ArtistsAlbumsTracks:
                            case GenresAlbumsTracks:
                            case Tracks:
                                // Track levels send an absolute number: with TopIndex 25 and the
                                // fourth row selected (Index 3), PLAY_TRACK carries "28".
                                btConnect.SendCommand(Midlet.PLAY_TRACK, String.valueOf(TopIndex + Index));
                                break;
                            case ArtistsAlbums:
                                // Row 0 of an artist's album list stands for all of that artist's
                                // tracks, so it sends the remembered Artist instead of the row
                                // text, and the title stays as the artist name.
                                if(Index == 0)
                                    btConnect.SendCommand(Midlet.GET_ARTISTS_TRACKS_LIST, Artist);
                                else {
                                    btConnect.SendCommand(Midlet.GET_ARTISTS_ALBUMS_TRACKS_LIST, TitleBuffer);
                                setTitle(TitleBuffer);
                                }
                                Type = ArtistsAlbumsTracks;
                                break;
                            case GenresAlbums:
                                // The same row-0 rule as for artists, using the remembered Genre.
                                if(Index == 0) {
                                    btConnect.SendCommand(Midlet.GET_GENRES_TRACKS_LIST, Genre);
                                }
                                else {
                                    btConnect.SendCommand(Midlet.GET_GENRES_ALBUMS_TRACKS_LIST, TitleBuffer);
                                    setTitle(TitleBuffer);
                                }
                                Type = GenresAlbumsTracks;
                                break;
                            default:
                                break;
                        }
                }
                // Play acts on the selected item without changing level, and group levels send the
                // row text so the server plays every track in that group.
                if(c == playCommand){
                        switch (Type){
                            case Artists:
                                btConnect.SendCommand(Midlet.PLAY_ARTISTS_TRACKS, TitleBuffer);
                                break;
                            case Genres:
                                btConnect.SendCommand(Midlet.PLAY_GENRES_TRACKS, TitleBuffer);
                                break;
                            case Albums:
                                btConnect.SendCommand(Midlet.PLAY_ALBUMS_TRACKS, TitleBuffer);
                                break;
                            case Playlists:
                                btConnect.SendCommand(Midlet.PLAY_PLAYLIST, String.valueOf(Index));
                                break;
                            case AlbumsTracks:
                            case ArtistsAlbumsTracks:
                            case GenresAlbumsTracks:
                            case Tracks:
                                btConnect.SendCommand(Midlet.PLAY_TRACK, String.valueOf(TopIndex + Index));
                                break;
                            case ArtistsAlbums:
                                // Row 0 again means every track of the remembered artist.
                                if(Index == 0)
                                    btConnect.SendCommand(Midlet.PLAY_ARTISTS_TRACKS, Artist);
                                else
                                    btConnect.SendCommand(Midlet.PLAY_ARTISTS_ALBUMS_TRACKS, TitleBuffer);
                                break;
                            case GenresAlbums:
                                if(Index == 0)
                                    btConnect.SendCommand(Midlet.PLAY_GENRES_TRACKS, Genre);
                                else
                                    btConnect.SendCommand(Midlet.PLAY_GENRES_ALBUMS_TRACKS, TitleBuffer);
                                break;
                            default:
                                break;
                        }
                }

                // Enqueue mirrors Play case by case, swapping each PLAY request for its QUEUE
                // counterpart.
                if(c == enqueueCommand){
                        switch (Type){
                            case Artists:
                                btConnect.SendCommand(Midlet.QUEUE_ARTISTS_TRACKS, TitleBuffer);
                                break;
                            case Genres:
                                btConnect.SendCommand(Midlet.QUEUE_GENRES_TRACKS, TitleBuffer);
                                break;
                            case Albums:
                                btConnect.SendCommand(Midlet.QUEUE_ALBUMS_TRACKS, TitleBuffer);
                                break;
                            case Playlists:
                                btConnect.SendCommand(Midlet.QUEUE_PLAYLIST, String.valueOf(Index));
                                break;
                            case AlbumsTracks:
                            case ArtistsAlbumsTracks:
                            case GenresAlbumsTracks:
                            case Tracks:
                                btConnect.SendCommand(Midlet.QUEUE_TRACK, String.valueOf(TopIndex + Index));
                                break;
                            case ArtistsAlbums:
                                if(Index == 0)
                                    btConnect.SendCommand(Midlet.QUEUE_ARTISTS_TRACKS, Artist);
                                else
                                    btConnect.SendCommand(Midlet.QUEUE_ARTISTS_ALBUMS_TRACKS, TitleBuffer);
                                break;
                            case GenresAlbums:
                                if(Index == 0)
                                    btConnect.SendCommand(Midlet.QUEUE_GENRES_TRACKS, Genre);
                                else
                                    btConnect.SendCommand(Midlet.QUEUE_GENRES_ALBUMS_TRACKS, TitleBuffer);
                                break;
                            default:
                                break;
                        }
                }
            }
        }

        // Cancel returns to the top menu from any depth.
        if(c == cancelCommand)
            showMlOptions();

        // Back climbs one level, and from the main menu it leaves to the main canvas.
        if (c == backCommand){
            switch(Type){
                case MediaLibrayMain:
                    Midlet.showMainCanvas();
                    break;
                case Artists:
                case Genres:
                case Albums:
                case Tracks:
                case Playlists:
                    showMlOptions();
                    break;
                case AlbumsTracks:
                    // Back from an album's tracks re-requests the album list. The old rows remain
                    // until update receives the server's clearing line.
                    selectOptions(Albums);
                    break;
                case ArtistsAlbums:
                    selectOptions(Artists);
                    break;
                case GenresAlbums:
                    selectOptions(Genres);
                    break;
                case ArtistsAlbumsTracks:
                    // From an artist's tracks, Back re-fetches that artist's albums using the
                    // remembered name, because the track rows carry no link to it.
                    btConnect.SendCommand(Midlet.GET_ARTISTS_ALBUMS_LIST, Artist);
                    Type = ArtistsAlbums;
                    setTitle(Artist);
                    break;
                case GenresAlbumsTracks:
                    btConnect.SendCommand(Midlet.GET_GENRES_ALBUMS_LIST, Genre);
                    Type = GenresAlbums;
                    setTitle(Genre);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies one server line. The character at position 1 picks the action and the text from
     * position 2 onward is the row label, so every line must be at least two characters long. For
     * example, a line whose second character is 'W' followed by "Live" appends "Live" with the
     * album icon.
     */
    public void update(String Buffer) {

        // Keeps server output from overwriting the local top menu.
        if(Type == MediaLibrayMain)
            return;

        // 'A' starts a fresh listing: the rows are cleared and the offset is reset.
        if (Buffer.charAt(1) == 'A'){
            deleteAll();
            TopIndex = 0;
        }
        else if (Buffer.charAt(1) == 'V')
            append(Buffer.substring(2), Midlet.ArtistImage);
        else if (Buffer.charAt(1) == 'W')
            append(Buffer.substring(2), Midlet.AlbumImage);
        else if (Buffer.charAt(1) == 'Y')
            append(Buffer.substring(2), Midlet.GenreImage);
        else if (Buffer.charAt(1) == 'Z')
            append(Buffer.substring(2), Midlet.TrackImage);
        else if (Buffer.charAt(1) == 'a')
            append(Buffer.substring(2), Midlet.PlaylistImage);
        else if (Buffer.charAt(1) == 'S')
            append(Buffer.substring(2), Midlet.Next25Image);
        else if (Buffer.charAt(1) == 'U'){
            append(Buffer.substring(2), Midlet.Previous25Image);
            // Each Previous25 row lowers TopIndex by one, so rows appended after it still give
            // TopIndex + Index equal to their absolute number despite the extra row above them.
            --TopIndex;
        }
        else{
            // Any other code is taken as a page header: the list is cleared and the digits after
            // position 1 become the new offset, and non-numeric text there makes Integer.parseInt
            // throw NumberFormatException.
            deleteAll();
            TopIndex = Integer.parseInt(Buffer.substring(2));
            System.out.println("TopIndex = " + TopIndex);
        }
    }

    /**
     * Index is a row position of the top menu, not a Type code. Values outside 0 to 4 do nothing
     * and leave Type unchanged, and current rows stay until update clears them.
     */
    public void selectOptions(int Index) {
        switch (Index){
            case 0:
                btConnect.SendCommand(Midlet.GET_ALL_TRACKS_LIST, "");
                Type = Tracks;
                setTitle("Tracks");
                break;
            case 1:
                btConnect.SendCommand(Midlet.GET_ALBUMS_LIST, "");
                Type = Albums;
                setTitle("Albums");
                break;
            case 2:
                btConnect.SendCommand(Midlet.GET_ARTISTS_LIST, "");
                Type = Artists;
                setTitle("Artists");
                break;
            case 3:
                btConnect.SendCommand(Midlet.GET_GENRES_LIST, "");
                Type = Genres;
                setTitle("Genres");
                break;
            case 4:
                btConnect.SendCommand(Midlet.GET_PLAYLISTS_LIST, "");
                Type = Playlists;
                setTitle("Playlists");
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the top menu locally without any server request; the append order fixes the
     * positions selectOptions expects.
     */
    public void showMlOptions() {
        setTitle("Media Library");
        deleteAll();
        append("Tracks", Midlet.TrackImage);
        append("Albums", Midlet.AlbumImage);
        append("Artists", Midlet.ArtistImage);
        append("Genres", Midlet.GenreImage);
        append("Playlists", Midlet.PlaylistImage);

        Type = MediaLibrayMain;
    }


}
