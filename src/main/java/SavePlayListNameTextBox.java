/*
 * Lets the user name the playlist to save, sends that name to the server and shows the server's
 * answer in the same box. After a reply the Save command is hidden until the next command puts it
 * back, and after a failed save Back proposes a fresh default name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SavePlayListNameTextBox extends TextBox implements CommandListener {

    private jRemote Midlet;
    private BTConnector btConnect;

    private Command backCommand;
    private Command cancelCommand;
    private Command saveCommand;

    private boolean Error = false;
    /**
     * Suffix for the next proposed default name, starting after the initial "My Playlist1".
     */
    private int PlayListNameIndex = 2;


    /** Creates a new instance of SavePlayListNameTextBox */
    public SavePlayListNameTextBox(jRemote Midlet, BTConnector btConnect) {
        super("Save Playlist", "My Playlist1", 255, TextField.ANY);

        this.Midlet = Midlet;
        this.btConnect = btConnect;

        saveCommand = new Command("Save", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        cancelCommand = new Command("Cancel", Command.CANCEL, 3);

        addCommand(saveCommand);
        addCommand(cancelCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {

        if(c == cancelCommand)
            Midlet.showPlaylistEditor();

        // Every command resets the title and restores Save, undoing what update changed.
        setTitle("Save Playlist");
        addCommand(saveCommand);

        if(c == backCommand){
            // After an error, Back stays here and proposes "My Playlist2", then "My Playlist3" and
            // so on; otherwise it returns to the editor.
            if(Error){
                setString("My Playlist" + String.valueOf(PlayListNameIndex));
                PlayListNameIndex++;
            }
            else
                Midlet.showPlaylistEditor();
            Error = false;
        }

        if(c== saveCommand){
            btConnect.SendCommand(Midlet.SAVE_PLAYLIST, this.getString());
        }
    }

    /**
     * The reply's first character is the outcome, 'G' for success and 'H' for error, and the rest
     * replaces the text.
     */
    public void update(String Buffer, char Header) {
        setString(Buffer.substring(1));
        removeCommand(saveCommand);
        if (Buffer.charAt(0) == 'G'){
            Error = false;
            setTitle("OK!");
        }
        else if (Buffer.charAt(0) == 'H'){
            setTitle("Error!");
            Error = true;
        }
    }
}
