/*
 * Drives a remote-control client: at startup it lists the Bluetooth devices that BTConnector
 * finds, waits until a connection is made, then shows the main canvas. It owns one instance of
 * each screen, all sharing the same BTConnector, and switches the display between them. Most show
 * methods first send STOP_NOWPLAYING_INFO and then request the data the new screen needs, while
 * showMainCanvas asks for now-playing info again. Replies come back through exportData, which
 * routes each message by its first character to the screen that parses it. The int constants are
 * the command codes sent out, and the char constants are the reply headers.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class jRemote extends MIDlet implements CommandListener
{
        /**
         * Version text shown in the About form.
         */
        public String jRemoteVersion = "1.0";
	//Key definitions
	public static final int GET_TRACKS_LIST = 1;
	public static final int PLAY_FILE = 2;
	public static final int ADD_TO_QUEUE = 3;
	public static final int GET_PLAYLIST = 4;
	public static final int PLAY_PLAYLIST = 5;
	public static final int GET_EQ_COEFF = 6;
	public static final int GET_NOWPLAYING_PLAYLIST = 7;
	public static final int PLAY_PLAYLIST_ENTRY = 8;
	public static final int SET_EQ_COEFF = 9;
	public static final int SET_VOLUME = 11;
	public static final int PREVIOUS_TRACK = 12;
	public static final int NEXT_TRACK = 13;
	public static final int PLAY = 14;
	public static final int PAUSE = 15;
	public static final int REWIND = 16;
	public static final int FORWARD = 17;
	public static final int GET_NOWPLAYING_INFO = 18;
	public static final int ACK = 19;
	public static final int GET_DRIVES_LIST = 20;
	public static final int STOP_NOWPLAYING_INFO = 21;
	public static final int NEW_PLAY_LIST = 22;
	public static final int SAVE_PLAYLIST = 23;
	public static final int VOL_UP = 24;
	public static final int VOL_DOWN = 25;
	public static final int NACK = 26;
	public static final int PING_WINAMP = 27;
	public static final int SET_SLEEP_TIMER = 28;
	public static final int DISABLE_SLEEP_TIMER = 29;
	public static final int GET_ALBUMS_LIST = 30;
	public static final int GET_ARTISTS_LIST = 31;
	public static final int GET_GENRES_LIST = 32;
	public static final int GET_ALBUMS_TRACKS_LIST = 33;
	public static final int GET_ARTISTS_ALBUMS_LIST = 34;
	public static final int GET_GENRES_ALBUMS_LIST = 35;
	public static final int PLAY_TRACK = 36;
	public static final int GET_GENRES_TRACKS_LIST = 37;
	public static final int GET_ARTISTS_TRACKS_LIST = 38;
	public static final int GET_ALL_TRACKS_LIST = 39;
	public static final int PLAY_GENRES_TRACKS = 40;
	public static final int PLAY_ARTISTS_TRACKS = 41;
	public static final int PLAY_ALBUMS_TRACKS = 42;
	public static final int GET_ARTISTS_ALBUMS_TRACKS_LIST = 43;
	public static final int GET_GENRES_ALBUMS_TRACKS_LIST = 44;
	public static final int PLAY_ARTISTS_ALBUMS_TRACKS = 45;
	public static final int PLAY_GENRES_ALBUMS_TRACKS = 46;
	public static final int QUEUE_GENRES_TRACKS = 47;
	public static final int QUEUE_ARTISTS_TRACKS = 48;
	public static final int QUEUE_ALBUMS_TRACKS = 49;
	public static final int QUEUE_ARTISTS_ALBUMS_TRACKS = 50;
	public static final int QUEUE_GENRES_ALBUMS_TRACKS = 51;
	public static final int QUEUE_TRACK=52;
	public static final int LIST_NEXT25=53;
	public static final int LIST_PREVIOUS25=54;
	public static final int CONTINUE=53;
	public static final int GET_PLAYLISTS_LIST=55;
	public static final int QUEUE_PLAYLIST=56;
	public static final int JUMP_TO_TIME=57;
	public static final int SET_EQ_PRESET=58;
	public static final int GET_SLEEP_TIMER_INFO=59;
	public static final int SET_VIDEO_SIZE=60;
	public static final int SET_SHUFFLE=61;
	public static final int SET_REPEAT=62;


	// Message Headers
	public static final char HEADER = 'A';
	/**
	 * exportData switches on these characters, compared against the first character of each
	 * incoming message.
	 */
	public static final char DIR_INFO = 'B';
	public static final char NEW_DIR_INFO = 'C';    //Not used now
	public static final char DRIVE_INFO_FIXED = 'D';         //Not used now
	public static final char NEW_DRIVE_INFO = 'E';   //Not used now
	public static final char NOWPLAYING_PLAYLIST = 'F';
	public static final char SAVE_PLAYLIST_RESULT_OK = 'G';
	public static final char SAVE_PLAYLIST_RESULT_ERROR = 'H';
	public static final char EQ_COEFF = 'I';
	public static final char NOWPLAYING_INFO = 'J';
	public static final char PING_INFO = 'K';
	public static final char PLAYLIST_INFO = 'L';
	public static final char WINAMP_EXITING = 'X';
	public static final char DRIVE_INFO_CDROM = 'M';
	public static final char HEADER_NOWPLAYING_PLAYLIST = 'N';
	public static final char HEADER_MEDIA_LIBRARY = 'O';
	public static final char MEDIA_LIBRARY_INFO = 'P';
	public static final char VOLUME_INFO = 'Q';
	public static final char PROMPT = 'R';
	public static final char CONTINUES = 'T';
	public static final char NEXT25 = 'S';
	public static final char PREVIOUS25 = 'U';
	public static final char ARTISTS = 'V';
	public static final char ALBUMS = 'W';
	public static final char GENRES = 'Y';
	public static final char TRACKS = 'Z';
	public static final char PLAY_LISTS = 'a';
	public static final char SLEEP_TIMER_INFO = 'b';


	/**
	 * Set by Exit and read by the busy-wait loops in startApp; volatile makes those loops see the
	 * change.
	 */
	private volatile boolean Stop=false;

	private Command aboutCommand,exitCommand,cancelCommand,backCommand;
	private List deviceList;
	private String remoteDevice="";
	private Form connectForm;
	private Form aboutForm;
	private Gauge connectGauge;
	private StringItem InfoStringItem;
	private List optionsList;
	/**
	 * The position of each label must match the case numbers in commandActionOptionsList, e.g.
	 * index 6 opens the video settings.
	 */
	private String [] optionsStrings = {"Main Window","Equilizer","Playlist Editor","Media Library","Play File","Open Playlist","Video settings","Sleep Timer","About","Exit"};
	private BTConnector btConnect;
	private String device;
	private boolean WinampRunning = false;
	private ExplorerList explorerList;
	private PlayListsList playListsList;
	private SavePlayListNameTextBox savePlayListNameTextBox;
	private EquilizerCanvas equilizerCanvas;
	private MainCanvas mainCanvas;
	private MediaLibraryList mediaLibraryList;
	private SleepTimerForm sleepTimerForm;
	private VideoSettingsForm videoSettingsForm;
	public Display display;
	/**
	 * False on first start; pauseApp sets it so the next startApp resumes the canvases instead of
	 * searching for devices again.
	 */
	private boolean Paused;
	/**
	 * Public so the screens can draw these icons; the constructor loads most of them from
	 * resources.
	 */
	public Image AlbumImage;
	public Image ArtistImage;
	public Image TrackImage;
	public Image GenreImage;
	public Image PlaylistImage;
	public Image MoreItemsImage;
	public Image TrackImageGrey;
	public Image Next25Image;
	public Image Previous25Image;

	public jRemote ()
	{
		// Created first because every screen receives this connector in its constructor.
		btConnect = new BTConnector(this);
		deviceList = new List("Searching ...",List.IMPLICIT);
		exitCommand = new Command("Exit", Command.EXIT,9);
		aboutCommand = new Command("About", Command.HELP,13);
		cancelCommand = new Command("Cancel", Command.STOP,13);
		backCommand = new Command ("Back" , Command.BACK, 13);
		connectForm = new Form("Connecting ...");
		// An indefinite, continuously running gauge, used only as an activity indicator on the
		// connecting form.
		connectGauge = new Gauge("",false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
		connectGauge.setPreferredSize(100,10);
		deviceList.addCommand(exitCommand);
		deviceList.setCommandListener(this);
		optionsList = new List("Options",List.IMPLICIT,optionsStrings,null);
		optionsList.setCommandListener(this);
		optionsList.addCommand(cancelCommand);
		optionsList.addCommand(backCommand);

		// If one image fails to load, the images after it in this block stay null and only a
		// message is printed.
		try
		{
			AlbumImage = Image.createImage("/album.png");
			ArtistImage = Image.createImage("/artist.png");
			GenreImage = Image.createImage("/genre1.png");
			TrackImage = Image.createImage("/tracks.png");
			TrackImageGrey = Image.createImage("/tracksGrey.png");
			Next25Image = Image.createImage("/Next25.png");
			Previous25Image = Image.createImage("/Previous25.png");
			PlaylistImage = Image.createImage("/PlayList.png");
		}
		catch (IOException e)
		{
			System.out.println("Could not open image");
		}
		// Each screen gets this midlet, to switch screens, and the shared connector, to send
		// commands.
		playListsList = new PlayListsList(this,btConnect);
		explorerList = new ExplorerList(this,btConnect);
		savePlayListNameTextBox = new SavePlayListNameTextBox(this,btConnect);
		equilizerCanvas = new EquilizerCanvas(this,btConnect);
		mediaLibraryList = new MediaLibraryList(this,btConnect);
		mainCanvas = new MainCanvas (this,btConnect);
		sleepTimerForm = new SleepTimerForm (this,btConnect);
		videoSettingsForm = new VideoSettingsForm (this,btConnect);
	}

	protected void startApp()
	{
		display=Display.getDisplay(this);
		if (!this.Paused)
		{
			// The search is started before the list is shown; found devices are added through
			// appendToDeviceList while this loop spins until the search ends or Exit sets Stop.
			btConnect.startSearch();
			display.setCurrent(this.deviceList);
			while (!btConnect.doneSearchingDevices() && !this.Stop);
			if (deviceList.size()>0)
				deviceList.setTitle("Devices found") ;
			else
				deviceList.setTitle("No Devices found!") ;

			while (!(btConnect.doneConnection()) && !this.Stop);
			// The connecting form and gauge are only needed until the connection is done, so they
			// are dropped here.
			connectGauge = null;
			connectForm = null;
		}
		else
		{
			// Resume path after pauseApp: the canvases restart and redraw, and Mute is applied
			// again.
			mainCanvas.Resume();
			equilizerCanvas.Resume();
			mainCanvas.redraw();
			mainCanvas.Mute();
		}
		// Cleared so that a later pause and resume cycle takes the resume branch again.
		this.Paused=false;
		this.showMainCanvas();
		// Shows the not-running text until a NOWPLAYING_INFO reply from the request in
		// showMainCanvas replaces it.
		mainCanvas.update("A-1:Winamp is not running! Please start Winamp:0:0:0:0:0:0:");
	}

	public void commandAction(Command com, Displayable dis)
	{

		// The exit command is attached to the device list and the connecting form; destroyApp
		// releases the canvases and connector before Exit ends the MIDlet.
		if (com == exitCommand)
		{
			this.destroyApp(false);
			this.Exit();
		}
		if (dis == deviceList)
			commandActionDeviceList(com);
		if (dis == optionsList)
			commandActionOptionsList(com);
		// aboutForm stays null until showAbout first runs, so this test only matches once the form
		// exists.
		if (dis == aboutForm)
		{
			if (com == cancelCommand || com == backCommand)
			{
				this.showMainCanvas();
			}
		}
	}

	public void commandActionDeviceList(Command com)
	{
		// An IMPLICIT list reports a selection as SELECT_COMMAND; the same index picks the device
		// in the connector, so entries must stay in the order appendToDeviceList added them.
		if (com == List.SELECT_COMMAND)
		{
			int index = deviceList.getSelectedIndex();
			remoteDevice = deviceList.getString(index);
			btConnect.connectDeviceAtIndex(index);
			device = deviceList.getString(index);

			InfoStringItem = new StringItem("jRemote ","is connecting to " + device);
			InfoStringItem.setLayout(StringItem.LAYOUT_CENTER
			                         | StringItem.LAYOUT_VCENTER);
			// The device name and the gauge are appended to the connecting form, which is then
			// shown until startApp's second loop ends.
			connectForm.append(InfoStringItem);

			connectGauge.setLayout(Gauge.LAYOUT_CENTER
			                       | Gauge.LAYOUT_VCENTER);

			connectForm.append(connectGauge);
			connectForm.addCommand(exitCommand);
			connectForm.setCommandListener(this);
			display.setCurrent(connectForm);
		}
	}

	public void showOptions()
	{
		// Stops the now-playing updates while another screen is shown; showMainCanvas starts them
		// again.
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		display.setCurrent(optionsList);
	}

	public void showExplorer(int playListDirType)
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		display.setCurrent(explorerList);
		// The type is set before the drive list is requested, so the list knows its mode when the
		// reply arrives.
		explorerList.SetType (playListDirType);
		btConnect.SendCommand(GET_DRIVES_LIST,"");
	}

	public void showPlaylistEditor()
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		display.setCurrent(playListsList);
		// Passes the current number of entries, e.g. "0" for an empty list, as the argument of the
		// request.
		btConnect.SendCommand(GET_NOWPLAYING_PLAYLIST,String.valueOf(playListsList.size()));
	}

	public void savePlayList()
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		display.setCurrent(savePlayListNameTextBox);
		// Prefills a default name that the user can edit before saving.
		savePlayListNameTextBox.setString("My Playlist1");
	}

	public void showEquilizer()
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		display.setCurrent(equilizerCanvas);
		btConnect.SendCommand(GET_EQ_COEFF,"");
	}

	/**
	 * Sends no STOP first, since this is the screen that wants the now-playing updates.
	 */
	public void showMainCanvas()
	{
		display.setCurrent(mainCanvas);
		mainCanvas.redraw();
		btConnect.SendCommand(GET_NOWPLAYING_INFO,"");
	}

	public void showMediaLibrary()
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		display.setCurrent(mediaLibraryList);
	}
	/**
	 * Builds a new About form on each call, replacing the previous one.
	 */
	public void showAbout()
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		aboutForm = new Form("About");
		StringItem InfoStringItem = new StringItem("","jRemote " + jRemoteVersion + " \n by Sam Example" + " \n email : sam@mail.example");
		InfoStringItem.setLayout(StringItem.LAYOUT_CENTER
		                         | StringItem.LAYOUT_VCENTER);
		aboutForm.append(InfoStringItem);
		aboutForm.addCommand(cancelCommand);
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		display.setCurrent(aboutForm);
	}

	public void showPlaylists(int playListDirType)
	{
		btConnect.SendCommand(STOP_NOWPLAYING_INFO,"");
		// Reuses the same explorer list as showExplorer but requests GET_PLAYLIST; the options
		// menu passes type 0 for Play File and 3 for Open Playlist.
		display.setCurrent(explorerList);
		explorerList.SetType(playListDirType);
		btConnect.SendCommand(GET_PLAYLIST,"");
	}

	public void commandActionOptionsList(Command com)
	{
		if (com == backCommand || com == cancelCommand)
			showMainCanvas();
		if (com == List.SELECT_COMMAND)
		{
			// Cases follow the optionsStrings indices, from 0 "Main Window" to 9 "Exit".
			switch (optionsList.getSelectedIndex())
			{
				case 0:
					this.showMainCanvas();
					break;
				case 1:
					this.showEquilizer();
					break;
				case 2:
					this.showPlaylistEditor();
					break;
				case 3:
					this.showMediaLibrary();
					break;
				case 4:
					this.showExplorer(0);
					break;
				case 5:
					this.showPlaylists(3);
					break;
				case 6:
					this.showVideoSettingsForm();
					break;
				case 7:
					this.showSleepTimerForm();
					break;
				case 8:
					this.showAbout();
					break;
				case 9:
					// This option ends the MIDlet through Exit alone; the exit command path in
					// commandAction runs destroyApp first.
					this.Exit();
					break;
			}
		}
	}
	/**
	 * Unlike most screens, sends nothing: the form has no data to fetch and sends only when the
	 * user acts.
	 */
	public void showVideoSettingsForm()
	{
		display.setCurrent(videoSettingsForm);
	}
	public void showSleepTimerForm()
	{
		display.setCurrent(sleepTimerForm);
		btConnect.SendCommand(GET_SLEEP_TIMER_INFO,"");
	}
	/**
	 * Called while the device search runs, adding each device name without an image.
	 */
	public void appendToDeviceList(String deviceToAppend)
	{
		deviceList.append(deviceToAppend,null);
	}

	/**
	 * charAt(0) needs a non-empty message. Where two headers go to the same screen, that screen's
	 * update must tell them apart from the text itself. Headers with no case here, such as
	 * PING_INFO, are ignored.
	 */
	public void exportData(String data)
	{
		char ch = data.charAt(0);
		switch (ch)
		{
			case DIR_INFO:
				explorerList.update(data);
				break;
			case NOWPLAYING_PLAYLIST:
				playListsList.update(data);
				break;
			case HEADER_NOWPLAYING_PLAYLIST:
				playListsList.update(data);
				break;
			case SAVE_PLAYLIST_RESULT_OK:
				// The header character is passed along so the text box can tell success (G) from
				// error (H).
				savePlayListNameTextBox.update(data,ch);
				break;
			case SAVE_PLAYLIST_RESULT_ERROR:
				savePlayListNameTextBox.update(data,ch);
				break;
			case EQ_COEFF:
				equilizerCanvas.update(data);
				break;
			case NOWPLAYING_INFO:
				mainCanvas.update(data);
				break;
			case WINAMP_EXITING:
				// The message content is dropped and the same fixed not-running text as in
				// startApp is shown.
				mainCanvas.update("A-1:Winamp is not running! Please start Winamp:0:0:0:0:0:0:");
				break;
			case MEDIA_LIBRARY_INFO:
				mediaLibraryList.update(data);
				break;
			case HEADER_MEDIA_LIBRARY:
				mediaLibraryList.update(data);
				break;
			case VOLUME_INFO:
				mainCanvas.update(data);
				break;
			case SLEEP_TIMER_INFO:
				sleepTimerForm.update(data);
				break;
		}
	}

	/**
	 * Mutes and suspends both canvases and clears the display; Paused makes the next startApp take
	 * the resume path.
	 */
	protected void pauseApp()
	{
		mainCanvas.Mute();
		mainCanvas.Suspend();
		equilizerCanvas.Suspend();
		display.setCurrent(null);
		this.Paused = true;
	}

	/**
	 * The canvases and connector are told to exit before their references are cleared; the
	 * unconditional flag is not read.
	 */
	protected void destroyApp(boolean unconditional)
	{
		mainCanvas.Exit();
		equilizerCanvas.Exit();
		btConnect.Exit();
		optionsList = null;
		playListsList = null;
		explorerList = null;
		savePlayListNameTextBox = null;
		equilizerCanvas = null;
		mediaLibraryList = null;
		mainCanvas = null;
	}
	public void Exit()
	{
		// Setting Stop ends the waiting loops in startApp if they are still running.
		Stop = true;
		notifyDestroyed();
	}
	public void Minimize()
	{
		// notifyPaused only tells the platform the MIDlet is paused; per MIDP it does not call
		// pauseApp.
		notifyPaused();
	}
}
