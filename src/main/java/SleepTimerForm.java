/*
 * Builds a form for the remote sleep timer: an action, a count in minutes or songs, and a volume
 * fade step and interval. Set packs these choices into one colon-separated string sent over the
 * BTConnector. Disable sends a bare request, and update shows the server's status reply.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SleepTimerForm extends Form implements CommandListener {

    private jRemote Midlet;
    private BTConnector btConnect;

    private int Width;

    private Command backCommand;
    private Command setCommand;
    private Command cancelCommand;
    private Command disableCommand;

    private ChoiceGroup ChoiceGroupAction;
    private ChoiceGroup ChoiceGroupMinutesOrSongs;
    private ChoiceGroup ChoiceGroupMinutesOrSongsFade;

    /**
     * Item order fixes the index sent for each choice group: 0 for Shutdown or Minutes, 1 for Stop
     * or Songs.
     */
    private String[] Actions = {"Shutdown","Stop"};
    private String[] MinutesOrSongs = {"Minutes","Songs"};

    private StringItem StringItemStatus;
    private StringItem StringItemLable1;
    private StringItem StringItemLable2;
    private StringItem StringItemLable3;

    private TextField TextFieldMinutesOrSongs;
    private TextField TextFieldVolumeFade;
    private TextField TextFieldVolumeFadeMinutesOrSongs;

    /** Creates a new instance of SleepTimerForm */
    public SleepTimerForm(jRemote Midlet, BTConnector btConnect) {
        super("Sleep Timer");
        this.Midlet = Midlet;
        this.btConnect = btConnect;

        Width = getWidth();

        backCommand = new Command("Back", Command.BACK, 4);
        cancelCommand = new Command("Cancel", Command.CANCEL, 3);
        setCommand = new Command("Set", Command.ITEM, 1);
        disableCommand = new Command("Disable", Command.ITEM, 2);
        addCommand(setCommand);
        addCommand(cancelCommand);
        addCommand(backCommand);
        addCommand(disableCommand);

        setCommandListener(this);

        ChoiceGroupAction = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, Actions, null);
        ChoiceGroupAction.setLayout(Item.LAYOUT_CENTER);
        append(ChoiceGroupAction);

        // Accepts at most three numeric characters, with 60 as the default count.
        TextFieldMinutesOrSongs = new TextField("after", "60", 3, TextField.NUMERIC);
        TextFieldMinutesOrSongs.setLayout(Item.LAYOUT_CENTER);
        TextFieldMinutesOrSongs.setPreferredSize(50, 40);
        append(TextFieldMinutesOrSongs);

        ChoiceGroupMinutesOrSongs = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, MinutesOrSongs, null);
        ChoiceGroupMinutesOrSongs.setLayout(Item.LAYOUT_CENTER);
        append(ChoiceGroupMinutesOrSongs);

        // The percentage typed here is turned into a volume factor in commandAction.
        TextFieldVolumeFade = new TextField("Fade volume by ", "10", 2, TextField.NUMERIC);
        TextFieldVolumeFade.setLayout(Item.LAYOUT_CENTER);
        TextFieldVolumeFade.setPreferredSize(120, 40);
        append(TextFieldVolumeFade);

        TextFieldVolumeFadeMinutesOrSongs = new TextField("% after every", "5", 3, TextField.NUMERIC);
        TextFieldVolumeFadeMinutesOrSongs.setLayout(Item.LAYOUT_CENTER);
        TextFieldVolumeFadeMinutesOrSongs.setPreferredSize(120, 40);
        append(TextFieldVolumeFadeMinutesOrSongs);

        // Acts as a label only, and its text stays empty.
        StringItemLable3 = new StringItem("minutes", "", Item.PLAIN);
        StringItemLable3.setLayout(Item.LAYOUT_CENTER);
        append(StringItemLable3);

        StringItemStatus = new StringItem("Timer Status : ", "Unknown!", Item.PLAIN);
        StringItemStatus.setLayout(Item.LAYOUT_CENTER);
        append(StringItemStatus);
    }

    public void commandAction(Command c, Displayable d) {
        if((c == cancelCommand) || (c == backCommand))
            Midlet.showMainCanvas();

        if (c == setCommand) {
            // The percentage is sent as the share of volume kept: 10 gives 1 - 10/100f = 0.9, and
            // an empty field counts as 0, giving 1.0.
            float FadeBuffer = 1 - Integer.parseInt(TextFieldVolumeFade.size() == 0 ? "0" : TextFieldVolumeFade.getString()) / 100f;
            // The fields are joined as action index, count, unit index, factor and interval, each
            // followed by a colon, so the defaults with Shutdown and Minutes yield
            // "0:60:0:0.9:5:". The count and interval are sent as typed, so an empty field leaves
            // an empty segment.
            String Data = Integer.toString(ChoiceGroupAction.getSelectedIndex()) + ':' + TextFieldMinutesOrSongs.getString() + ':' + Integer.toString(ChoiceGroupMinutesOrSongs.getSelectedIndex()) + ':' + Float.toString(FadeBuffer) + ':' + TextFieldVolumeFadeMinutesOrSongs.getString() + ':';
            btConnect.SendCommand(Midlet.SET_SLEEP_TIMER, Data);
        }

        if(c == disableCommand){
            btConnect.SendCommand(Midlet.DISABLE_SLEEP_TIMER, "");
        }
    }

    public void update(String Buffer) {
        // Drops the reply's first character and shows the rest as the timer status.
        StringItemStatus.setText(Buffer.substring(1));
    }
}
