/*
 * Remote-control screen for a media player: it draws transport buttons, seek and volume sliders,
 * track details and a scrolling title, and turns key presses into commands sent through btConnect.
 * Status messages from the other side arrive through update, which parses them into the fields
 * that paint reads. The constructor starts a thread that keeps requesting repaints until Exit is
 * called. Key handlers, update and that thread all read and write the same fields. Suspend and
 * Resume toggle flags the loop polls.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas  implements Runnable{

	private	  jRemote		Midlet;
	private BTConnector		btConnect;
	Thread			t;
	/**
	 * Stop and Paused are set from other threads by Exit, Suspend and Resume and are only read by
	 * the loop in run.
	 */
	private boolean			Stop = false;
	private boolean			Paused = false;
	private Image			background;
	private Image			Previous;
	private Image			Play;
	private Image			Pause;
	private Image			Next;	
	private Image			PlayPressedImg;	
	private Image			PreviousPressedImg;	
	private Image			PausePressedImg;	
	private Image			NextPressedImg;	
	private Image			SliderImg;	
	private Image			RepeatImage;	
	private Image			ShuffleImage;	
	private Image			PlayingImage;
	private Image			PausedImage;
	private Image			StoppedImage;
	private Image			MutedImage;
	private Image			UnMutedImage;

	private boolean			PreviousPressed = false;
	private boolean			NextPressed = false;
	/**
	 * When true, run repaints the whole screen; paint clears it after every pass and redraw sets
	 * it again.
	 */
	private	boolean			redrawAll = true;

	/**
	 * paint scales this onto a 70-pixel track assuming the range 0 to 255; key handlers change it
	 * in steps of 15.
	 */
	private int				Volume;
	private int				PreviousVolume;
	/**
	 * The title scrolls one pixel left for every fifth paint; Count tracks paints since the last
	 * step.
	 */
	private int				ScrollStringXOffset = 0;
	private int				Count = 0;
	private	Font			font;
	private int				PlayerStatus;
	//mp3 info
	private String			title  = "";
	/**
	 * Times are milliseconds (TimeToStrings divides by 60000). TotalTime starts at 1, and update
	 * keeps it at least 1, so the division in paint is defined.
	 */
	private int				TotalTime = 1;
	private int				ElapsedTime = 0;
	private int				RemainingTime = 0;
	private int				Channels;
	private int				Shuffle;
	private int				Repeat;
	private String			TotalTimeString = "";
	private String			ElapsedTimeString = "";
	private String			RemainingTimeString = "";
	private String			SampleRateString = "";
	private boolean			KeyPressed = false;
	/**
	 * True while a seek key is held and repeating; update ignores status messages during that time
	 * so the locally advanced ElapsedTime is not overwritten. keyReleased clears it.
	 */
	boolean Seeking = false;
	private int				SeekBarSliderOffset = 0;


	public MainCanvas(jRemote Midlet,BTConnector btConnect) {
		super(false);
		// Full screen, because all drawing uses fixed pixel positions.
		setFullScreenMode(true);
		this.Midlet = Midlet;
		this.btConnect = btConnect;
		// One try covers every load, so the first image that fails to load leaves it and all later
		// images unset.
		try {
			background = Image.createImage("/MainWindow1.png");
			Previous = Image.createImage("/Previous.png");
			Play = Image.createImage("/Play.png");
			Pause = Image.createImage("/Pause.png");
			Next = Image.createImage("/Next.png");
			PlayPressedImg = Image.createImage("/PlayPressed.png");
			PausePressedImg = Image.createImage("/PausePressed.png");
			PreviousPressedImg = Image.createImage("/PreviousPressed.png");
			NextPressedImg = Image.createImage("/NextPressed.png");
			SliderImg = Image.createImage("/eqbutton1.png");
			RepeatImage = Image.createImage("/repeat.png");
			ShuffleImage = Image.createImage("/shuffle.png");
			PlayingImage = Image.createImage("/playing.png");
			PausedImage = Image.createImage("/paused.png");
			StoppedImage = Image.createImage("/stopped.png");
			MutedImage = Image.createImage("/muted.png");
			UnMutedImage = Image.createImage("/unmuted.png");
		} catch (IOException ioe) {
			System.out.println("Could not open image");
		}
		// The repaint loop runs from construction onward.
		t = new Thread(this);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}


	public void paint(Graphics g) {
		 // update measures the title with this font, so paint must have run once before update.
		 font = g.getFont();
		g.setFont(font);
		g.drawImage(background,0,0,Graphics.TOP | Graphics.LEFT);
		if (!PreviousPressed)
			g.drawImage(Previous,24,189,Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(PreviousPressedImg,24,189,Graphics.TOP | Graphics.LEFT);
		if (!NextPressed)
			g.drawImage(Next,110,189,Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(NextPressedImg,110,189,Graphics.TOP | Graphics.LEFT);
		// Maps position onto a 132-pixel track, e.g. ElapsedTime 60000 of TotalTime 240000 gives
		// 132*60000/240000 = 33, drawn at x = 43.
		if (TotalTime > 0 )
			 SeekBarSliderOffset = 132 * ElapsedTime/TotalTime;
		else
			SeekBarSliderOffset = 0;
		g.drawImage(SliderImg,10+ SeekBarSliderOffset ,156,Graphics.TOP | Graphics.LEFT);
		// Example: Volume 128 gives 70*128/255 = 35, so the knob sits at x = 81.
		int VolumeSliderOffset = 70 * Volume/255;
		g.drawImage(SliderImg,46+VolumeSliderOffset,134,Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffff);
		g.drawString(TotalTimeString,15,56,Graphics.TOP | Graphics.LEFT);
		g.drawString(ElapsedTimeString,50,56,Graphics.TOP | Graphics.LEFT);
		g.drawString(RemainingTimeString,80,56,Graphics.TOP | Graphics.LEFT);
		g.drawString(SampleRateString,25,73,Graphics.TOP | Graphics.LEFT);
		if (Channels == 1)
			g.drawString("mono  ",70 ,73,Graphics.TOP | Graphics.LEFT);
		else if (Channels == 2) 
			g.drawString("stereo",70 ,73,Graphics.TOP | Graphics.LEFT);
		if (Repeat == 1)
			g.drawImage(RepeatImage,117,77,Graphics.TOP | Graphics.LEFT);
		if (Shuffle == 1) 
			g.drawImage(ShuffleImage,140,77,Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffff);

		// -1 draws only the plain buttons; 0, 1 and 3 add a status icon and highlight the active
		// button; any other value draws no play or pause button.
		switch (PlayerStatus) {
		case -1:
			g.drawImage(Pause,80,189,Graphics.TOP | Graphics.LEFT);
			g.drawImage(Play,50,189,Graphics.TOP | Graphics.LEFT);
			break;
		case 0:
			g.drawImage(StoppedImage,120,60,Graphics.TOP | Graphics.LEFT);
			g.drawImage(Pause,80,189,Graphics.TOP | Graphics.LEFT);
			g.drawImage(Play,50,189,Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			g.drawImage(PlayingImage,120,60,Graphics.TOP | Graphics.LEFT);
			g.drawImage(PlayPressedImg,50,189,Graphics.TOP | Graphics.LEFT);
			g.drawImage(Pause,80,189,Graphics.TOP | Graphics.LEFT);
			break;
			//Paused
		case 3:
			g.drawImage(PausedImage,120,60,Graphics.TOP | Graphics.LEFT);
			g.drawImage(PausePressedImg,80,189,Graphics.TOP | Graphics.LEFT);
			g.drawImage(Play,50,189,Graphics.TOP | Graphics.LEFT);
			break;
		}

		if (Volume != 0) 
			g.drawImage(UnMutedImage,140,59,Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(MutedImage,140,59,Graphics.TOP | Graphics.LEFT);

		// Confines the scrolling title to the info panel.
		g.setClip(10,55,160,97);
		Count++;
		// Once the offset passes minus the title width it wraps to 0; the second copy drawn one
		// width further right fills the gap, so the wrap is seamless.
		if (Count == 5 ) {
			ScrollStringXOffset--;
			Count = 0;
			if ( ScrollStringXOffset <= -1 * font.stringWidth(title) )
				ScrollStringXOffset = 0;		
		}
		g.drawString(title,ScrollStringXOffset,90,Graphics.TOP | Graphics.LEFT);
		g.drawString(title,ScrollStringXOffset + font.stringWidth(title),90,Graphics.TOP | Graphics.LEFT);
		redrawAll = false;
	}

	/**
	 * Negative codes are raw device key codes; each is mapped to one action here.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case -11:
			Midlet.showOptions();
			break;
		case -8:
			Mute();
			break;
		case -7:
			// The pressed highlight stays until keyReleased clears it.
			NextPressed = true;
			btConnect.SendCommand(Midlet.NEXT_TRACK,""); //next track
			break;
		case -6:
			PreviousPressed = true;
			btConnect.SendCommand(Midlet.PREVIOUS_TRACK,""); //previous track
			break;
		case -5:
			//toggle play / pause
			if (PlayerStatus == 1)
				btConnect.SendCommand(Midlet.PAUSE,"");
			else
				btConnect.SendCommand(Midlet.PLAY,"");
			break;
		case -4:
			btConnect.SendCommand(Midlet.FORWARD,""); //seek forward
			// Moves the local position 5 seconds per press so the display responds before the next
			// status message.
			if (ElapsedTime < TotalTime )
				ElapsedTime = ElapsedTime + 5000;
			else
				ElapsedTime = TotalTime;
			RemainingTime = TotalTime - ElapsedTime;
			TimeToStrings();
			break;
		case -3:
			btConnect.SendCommand(Midlet.REWIND,""); //seek backward
			if (ElapsedTime > 0 )
				ElapsedTime = ElapsedTime - 5000;
			else
				ElapsedTime = 0;
			RemainingTime = TotalTime - ElapsedTime;
			TimeToStrings();
			break;
		case -2:
			//volume down
			if (Volume > 0)
				Volume = Volume - 15;
			else
				Volume = 0;
			// Sends the new absolute level as a decimal string.
			btConnect.SendCommand(Midlet.SET_VOLUME, Integer.toString(Volume));
			break;
		case -1:
			//volume up
			if (Volume < 255)
				Volume = Volume + 15;
			else
				Volume = 255;
			btConnect.SendCommand(Midlet.SET_VOLUME, Integer.toString(Volume));
			break;
		case KEY_POUND:
			btConnect.SendCommand(Midlet.SET_SHUFFLE, "");
			break;
		case KEY_STAR:
			btConnect.SendCommand(Midlet.SET_REPEAT, "");
			break;
		case KEY_NUM1:
			Midlet.showEquilizer();
			break;
		case KEY_NUM2:
			Midlet.showPlaylistEditor();
			break;
		case KEY_NUM3:
			Midlet.showMediaLibrary();
			break;
		case KEY_NUM4:
			Midlet.showExplorer(0);
			break;
		case KEY_NUM5:
			Midlet.showPlaylists(3);
			break;
		case KEY_NUM6:
			Midlet.showSleepTimerForm();
			break;
		case KEY_NUM7:
			Midlet.showVideoSettingsForm();
			break;

		}
	}

	/**
	 * Any key release clears both button highlights.
	 */
	public void keyReleased(int keyCode) {
		PreviousPressed = false;
		NextPressed = false;
		//send the final seek position once the seek key is released
		if ( (keyCode == -3 ) || (keyCode == -4 ) ) {
			// The position built up by the press and its repeats is sent once, in milliseconds.
			btConnect.SendCommand(Midlet.JUMP_TO_TIME, Integer.toString(ElapsedTime));
			Seeking = false;
		}
	}

	/**
	 * For held keys: seek repeats only move the local position and set Seeking, sending nothing
	 * until release; volume repeats send every step.
	 */
	public void keyRepeated(int keyCode) {
		switch (keyCode) {
		case -4:
			if (ElapsedTime < TotalTime )
				ElapsedTime = ElapsedTime + 5000;
			else
				ElapsedTime = TotalTime;
			RemainingTime = TotalTime - ElapsedTime;
			TimeToStrings();
			Seeking = true;
			break;
		case -3:
			if (ElapsedTime > 0 )
				ElapsedTime = ElapsedTime - 5000;
			else
				ElapsedTime = 0;
			RemainingTime = TotalTime - ElapsedTime;
			TimeToStrings();
			Seeking = true;
			break;
		case -2:
			if (Volume > 0)
				Volume = Volume - 15;
			else
				Volume = 0;
			btConnect.SendCommand(Midlet.SET_VOLUME, Integer.toString(Volume));
			break;
		case -1:
			if (Volume < 255)
				Volume = Volume + 15;
			else
				Volume = 255;
			btConnect.SendCommand(Midlet.SET_VOLUME, Integer.toString(Volume));
			break;
		}
	}

	/**
	 * A 'Q' message carries the volume in decimal after the tag. Any other message carries, after
	 * its first character, status:title:samplerate:channels:total:elapsed:shuffle:repeat, each
	 * field ending with ':' including the last, e.g. "X1:Song:44:2:240000:60000:0:1:". A field
	 * without its colon makes indexOf return -1 and substring throw.
	 */
	public void update(String UpdateString) {
		String	data;
		String	sub;
		int		posT;
		int		posF;

		// An empty message makes charAt throw.
		int response = UpdateString.charAt(0);
		if (response == 'Q') {
			//Get volume
			Volume = Integer.parseInt(UpdateString.substring(1));
		} else if (!Seeking) {
			//Get playerstatus
			posF = 0;
			data = UpdateString.substring(1);
			posT = data.indexOf(':', posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			PlayerStatus = Integer.parseInt(sub);
			//Get mp3 title
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			//scrolling string.
			title = "";
			// Repeats the title with " * " separators until it is at least 180 pixels wide, so the
			// two copies in paint cover the panel. The separator alone adds width, so an empty
			// title still ends the loop.
			while((font.stringWidth(title)) < 180) {
				title = title+sub+" * ";
			}
			//Get SampleRate
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			SampleRateString =sub+"Khz";

			//Get channels
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			Channels = Integer.parseInt(sub);
			//Get Total time
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			TotalTime =  Integer.parseInt(sub);
			// Zero or negative totals become 1 so the seek bar math in paint stays defined.
			if (TotalTime <= 0 )
				TotalTime = 1;
			//Get Elapsed time
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			ElapsedTime =  Integer.parseInt(sub);
			if (ElapsedTime <= 0 )
				ElapsedTime = 0;
			RemainingTime = TotalTime - ElapsedTime;
			// Runs after PlayerStatus is set, so status -1 blanks the time strings.
			TimeToStrings();
			if (PlayerStatus == -1) {
				SampleRateString = "";
				Channels = 0;
			}
			
			//Get Shuffle
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			Shuffle= Integer.parseInt(sub);
			//Get Repeat
			posT = data.indexOf(':',posF);
			sub = data.substring(posF,posT);
			posF = posT + 1;
			Repeat = Integer.parseInt(sub);
		}

	}

	/**
	 * Converts each time to "minutes:seconds". 90000 ms is 1.5 minutes, so Min is 1 and Sec is
	 * 0.5*60 = 30, giving "1:30". Seconds are not zero-padded.
	 */
	public void TimeToStrings() {
		float LessThanAMin;
		int Min;
		float LessThanASec;
		int Sec;
		//TotalTime
		LessThanAMin = TotalTime / 60000f;
		Min = (int)LessThanAMin;
		LessThanASec = LessThanAMin - Min;
		Sec = (int)(LessThanASec * 60);
		TotalTimeString = String.valueOf(Min)+":"+String.valueOf(Sec);
		//ElapsedTime
		LessThanAMin = ElapsedTime / 60000f;
		Min = (int)LessThanAMin;
		LessThanASec = LessThanAMin - Min;
		Sec = (int)(LessThanASec * 60);
		ElapsedTimeString = String.valueOf(Min)+":"+String.valueOf(Sec);
		//RemainingTime
		LessThanAMin = RemainingTime / 60000f;
		Min = (int)LessThanAMin;
		LessThanASec = LessThanAMin - Min;
		Sec = (int)(LessThanASec * 60);
		RemainingTimeString = "-"+String.valueOf(Min)+":"+String.valueOf(Sec);

		if (PlayerStatus == -1) {
			TotalTimeString = "";
			ElapsedTimeString = "";
			RemainingTimeString = "";
		}
	}

	/**
	 * Only sends the command; Volume itself changes when the next 'Q' message arrives.
	 * PreviousVolume holds the level to restore and is 0 until the first mute.
	 */
	public void Mute() {
		if (Volume != 0) {
			PreviousVolume = Volume;
			btConnect.SendCommand(Midlet.SET_VOLUME,Integer.toString(0));
		}else
			btConnect.SendCommand(Midlet.SET_VOLUME,Integer.toString(PreviousVolume));
	}

	/**
	 * While paused it spins on yield. Otherwise it requests either a full repaint or four regions:
	 * the volume slider, seek slider, buttons, and info with title.
	 */
	public void	run() {
		while (!Stop) {
			while (Paused) {
				Thread.yield();
			}
			if (redrawAll)
				repaint();
			else {
				repaint(45,133,85,10); //volume slider
				repaint(10,156,154,10); //slider
				repaint(24,189,110,30); //next play etc	
				repaint(5,59,165,50); //player info & mp3 title				
			}
			Thread.yield();

		}
	}

	/**
	 * Makes the next repaint cover the whole screen instead of the four regions.
	 */
	public void redraw() {
		redrawAll = true;
	}
	public void Suspend() {
		Paused = true;
	}
	public void Resume() {
		Paused = false;
	}
	/**
	 * The loop ends after its current pass; the thread is started only by the constructor, so it
	 * does not restart.
	 */
	public void Exit() {
		Stop = true;
	}

}
