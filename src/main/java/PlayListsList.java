/*
 * Shows the remote playlist being edited as a paged list and turns commands into requests over a
 * BTConnector or into screen changes on the MIDlet. update fills rows from server lines. TopIndex
 * tracks the absolute number of the first track row so that a selected entry can be played by its
 * position.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class PlayListsList extends List implements CommandListener {

    private jRemote Midlet;
    private BTConnector btConnect;

    private Command backCommand;
    private Command cancelCommand;
    private Command addFileCommand;
    private Command newPlaylistCommand;
    private Command playCommand;
    private Command savePlayListCommand;
    private Command addURL;
    private Command openPlayListsCommand;

    /**
     * Offset of the first row, reset to 0 whenever the list is cleared, a new playlist is started
     * or the screen is left.
     */
    int TopIndex = 0;

    /** Creates a new instance of PlayListsList */
    public PlayListsList(jRemote Midlet, BTConnector btConnect) {
        super("Playlist Editor", List.IMPLICIT);

        this.Midlet = Midlet;
        this.btConnect = btConnect;

        addFileCommand = new Command("Add Files", Command.ITEM, 1);
        newPlaylistCommand = new Command("New Playlist", Command.ITEM, 2);
        savePlayListCommand = new Command("Save Playlist", Command.ITEM, 3);
        openPlayListsCommand = new Command("Open Playlist",Command.ITEM, 4);
        backCommand = new Command("Back", Command.BACK, 4);
        cancelCommand = new Command("Cancel", Command.CANCEL, 5);
        playCommand = new Command("Play", Command.OK, 6);

        addCommand(cancelCommand);
        addCommand(backCommand);
        addCommand(addFileCommand);
        addCommand(newPlaylistCommand);
        addCommand(savePlayListCommand);
        addCommand(openPlayListsCommand);
        setSelectCommand(null);
        // Selecting a row fires playCommand.
        setSelectCommand(playCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {

        int Index = 0;
        if(size() > 0){
            Index = getSelectedIndex();

            Image selectedImage = getImage(Index);

            if(c == playCommand){
                // Track rows play the entry at TopIndex + Index, a Next25 row pages forward, and
                // any other image is treated as the Previous25 row.
                if (selectedImage == Midlet.TrackImage)
                    btConnect.SendCommand(Midlet.PLAY_PLAYLIST_ENTRY, String.valueOf(TopIndex + Index));
                else if (selectedImage == Midlet.Next25Image)
                    btConnect.SendCommand(Midlet.LIST_NEXT25, "");
                else
                    btConnect.SendCommand(Midlet.LIST_PREVIOUS25, "");
            }

        }

        if((c == cancelCommand) || (c == backCommand)){
            Midlet.showMainCanvas();
            // Resetting on exit makes the next visit count from the first page.
            TopIndex = 0;
        }
        if(c == addFileCommand)
            Midlet.showExplorer(1);
        if(c == newPlaylistCommand){
            // The list is cleared locally right after the request, without waiting for a server
            // line.
            btConnect.SendCommand(Midlet.NEW_PLAY_LIST, "");
            deleteAll();
            TopIndex = 0;
        }
        if(c == savePlayListCommand){
            Midlet.savePlayList();
        }
        if(c == openPlayListsCommand){
            Midlet.showPlaylists(2);
        }
    }


    public void update(String Buffer) {
        // Unlike the other codes, a clear is signalled by 'N' in the first character; all others
        // use the second character and need at least two characters.
        if (Buffer.charAt(0) == 'N'){
            deleteAll();
            TopIndex = 0;
        }
        else if (Buffer.charAt(1) == 'F')
            append(Buffer.substring(2), Midlet.TrackImage);
        else if (Buffer.charAt(1) == 'S')
            append(Buffer.substring(2), Midlet.Next25Image);
        else if (Buffer.charAt(1) == 'U'){
            append(Buffer.substring(2), Midlet.Previous25Image);
            // Offsets the extra Previous25 row so that later rows still map to TopIndex + Index.
            --TopIndex;
        }
        else {
            // Any other code is a page header whose digits from position 2 onward set the offset.
            deleteAll();
            TopIndex = Integer.parseInt(Buffer.substring(2));
        }
    }
}
