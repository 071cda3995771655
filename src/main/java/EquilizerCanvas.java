/*
 * Draws a ten-band equalizer as a row of sliders over a background image and lets the arrow keys
 * pick a band and raise or lower its level. A thread started in the constructor repaints in a loop
 * until Exit is called, and idles while Suspend has set Pause. Each level change is sent at once
 * through BTConnector as a SET_EQ_COEFF command, and update loads the levels from a message. Two
 * soft keys open the preset list or return to the main canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class EquilizerCanvas extends GameCanvas implements Runnable{
    
    private jRemote Midlet;
    private BTConnector btConnect;
    private Image EqSliderImg, background, EqSliderPressedImg;

    private boolean Stop = false, Pause = false;
    int Width, Height;
    Thread t;
    /**
     * Level per band, kept from 0 to 64 in steps of 4 by SetEqCoefficients.
     */
    private int EqCoefficients[] = new int[10];
    private int Index = 0;
    private EqualizerPresetsList equalizerPresetsList;
    
   public EquilizerCanvas(jRemote Midlet,BTConnector btConnect) {
       super(false);
       setFullScreenMode(true);
       this.Midlet = Midlet;
       this.btConnect = btConnect;
       
       Width = this.getWidth();
       Height = this.getHeight();
        
       try{
            background = Image.createImage("/Equilizer1.png");
            EqSliderImg = Image.createImage("/eqbutton.png");
            EqSliderPressedImg = Image.createImage("/eqbutton_pressed.png");
       }
       catch(IOException ioe){
           System.out.println("Could not open image");
       }

       t = new Thread(this);
       t.setPriority(Thread.MAX_PRIORITY);
       t.start();
       equalizerPresetsList = new EqualizerPresetsList(Midlet,this.btConnect);
   }
   
   public void paint(Graphics g){
       g.drawImage(background,0,0, Graphics.TOP | Graphics.LEFT);
       int xPos=4 , yPos;
       for(int i = 0;i < 10;i++){
           // Maps level 0 to y 118 and level 64 to y 61; level 32 gives 118 - 1824/64 = 90. Bands
           // are 18 pixels apart starting at x 4, so band 9 sits at x 166.
           yPos=118 - ( 57 * EqCoefficients[i])/64;
           if(i == Index)
                g.drawImage(EqSliderPressedImg,xPos,yPos, Graphics.TOP | Graphics.LEFT);
           else
               g.drawImage(EqSliderImg,xPos,yPos, Graphics.TOP | Graphics.LEFT);
           xPos = xPos + 18;
       }
        
       // setColor(255) is the RGB value 0x0000FF, which is blue.
       g.setColor(255);
       g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
       g.drawString("Presets",4,Height-18,Graphics.TOP | Graphics.LEFT);
   }
    
   //This method handles the events when a key is pressed (device-specific key codes)
    public void keyPressed(int keyCode) {
        // Arrow handling runs before the soft-key checks; the arrow codes never match -11 or -6.
        SetEqCoefficients(keyCode);

        if(keyCode==-11){
            Midlet.showMainCanvas();
        }
        if(keyCode==-6){
            Midlet.display.setCurrent(equalizerPresetsList);
        }
    }
    
    public void keyRepeated(int keyCode){
        SetEqCoefficients(keyCode);
    }
    
    // Raw key codes: -4 right, -3 left, -2 down, -1 up
    public void SetEqCoefficients(int keyCode){
        switch(keyCode){
            case -4:
                if(Index<9)
                    Index++;
                break;
            case -3:
                if(Index>0)
                    Index--;
                break;
            case -2:
                if(EqCoefficients[Index]>0)
                    EqCoefficients[Index]-=4;
                // The level is sent even when it is already 0, so a press at the limit resends the
                // unchanged value as "index:level", for example "3:0".
                btConnect.SendCommand(Midlet.SET_EQ_COEFF, Integer.toString(Index)+":"+Integer.toString(EqCoefficients[Index]));
                break;
            case -1:
                if(EqCoefficients[Index]<64)
                    EqCoefficients[Index]+=4;
                btConnect.SendCommand(Midlet.SET_EQ_COEFF, Integer.toString(Index)+":"+Integer.toString(EqCoefficients[Index]));
                break;
        }
    }
    
    public void update(String Message){
        int i=0,j=0;
        String val="";
        // Parsing starts at position 1 and skips the first character. Each value must be followed
        // by a colon, so "x12:8:0:" sets bands 0, 1 and 2 to 12, 8 and 0 and leaves the others; at
        // most ten values are read.
        i=1;
        while(i<Message.length() && j<10){
            int Separator = Message.indexOf(':', i);
            val = Message.substring(i,Separator);
            i=Separator+1;
            EqCoefficients[j] = Integer.parseInt(val);
            j++;
        }
    }
    
    public void run() {
        while (!Stop){
            // While paused, the thread only yields and does not repaint.
            while(Pause)
                Thread.yield();
            repaint();
            Thread.yield();
        }
    }
    
    public void Suspend(){Pause = true;}
    public void Resume(){Pause = false;}
    public void Exit(){Stop = true;}
}
