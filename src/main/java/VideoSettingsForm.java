/*
 * A settings screen with one exclusive choice of video size. Choosing an option, or pressing Set,
 * sends the selected index as a decimal string through the shared BTConnector with the
 * SET_VIDEO_SIZE code. Cancel and Back hand control back to the jRemote midlet, which shows its
 * main canvas.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public class VideoSettingsForm extends Form implements CommandListener,ItemStateListener
{
	private jRemote Midlet;
	private BTConnector btConnect;
	private int Width;
	private Command backCommand;
	private Command setCommand,cancelCommand;

	private ChoiceGroup ChoiceGroupVideoSize;
	/**
	 * The order of these labels sets the index that is sent: "Full screen" is 0, "1X" is 1 and
	 * "2X" is 2.
	 */
	private String [] VideoSizes = {"Full screen","1X","2X"};
	public VideoSettingsForm(jRemote Midlet,BTConnector btConnect)
	{
		super("Video settings");
		this.Midlet = Midlet;
		this.btConnect = btConnect;
		Width = this.getWidth();
		backCommand = new Command ("Back" , Command.BACK, 4);
		cancelCommand = new Command ("Cancel" , Command.CANCEL, 3);
		setCommand = new Command ("Set" ,  Command.ITEM, 1);

		addCommand(setCommand);
		addCommand(cancelCommand);
		addCommand(backCommand);
		setCommandListener(this);

		ChoiceGroupVideoSize = new ChoiceGroup("Video size",ChoiceGroup.EXCLUSIVE, VideoSizes, null);
		ChoiceGroupVideoSize.setLayout(ChoiceGroup.LAYOUT_CENTER);

		append(ChoiceGroupVideoSize);

		setItemStateListener(this);
	}


	public void commandAction(Command com, Displayable dis)
	{
		if (com == cancelCommand || com == backCommand)
		{
			Midlet.showMainCanvas();
		}
		if (com == setCommand)
		{
			// Selecting "2X", for example, gives index 2, so the string "2" is sent.
			String videoSize=Integer.toString(this.ChoiceGroupVideoSize.getSelectedIndex());
			btConnect.SendCommand(Midlet.SET_VIDEO_SIZE,videoSize);
		}
	}
	public void itemStateChanged(Item item)
	{
             // Because the form listens to its own item, each change of selection is sent at once,
             // without waiting for Set.
             if (item == ChoiceGroupVideoSize)
             {
             	String videoSize=Integer.toString(this.ChoiceGroupVideoSize.getSelectedIndex());
			btConnect.SendCommand(Midlet.SET_VIDEO_SIZE,videoSize);
             }
	}


}
