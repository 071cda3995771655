/*
 * Shows a fixed list of seventeen equalizer preset names. When one is selected, it sends that
 * preset's position to the PC as a SET_EQ_PRESET command; Back and Cancel both return to the
 * equalizer screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class EqualizerPresetsList extends List implements CommandListener{
    
    private jRemote Midlet;
    private BTConnector btConnect;
    private javax.microedition.lcdui.Command backCommand, cancelCommand;
    private String Presets[] = {"Classical","Club","Dance","Full Bass","Full Bass & Treble","Full Treble","Laptop Speakers/Headphones","Large Hall","Live","Party","Pop","Reggae","Rock","Ska","Soft","Soft Rock","Techno"};

    
    public EqualizerPresetsList(jRemote Midlet, BTConnector btConnect) {
        super("Equalizer Presets", List.IMPLICIT);
        this.Midlet = Midlet;
        this.btConnect = btConnect;
        
        // The bound 17 matches the length of Presets.
        for(int i=0 ;i<17 ;i++)
            this.append(Presets[i], null);
                
        backCommand = new javax.microedition.lcdui.Command("Back",Command.BACK,1);
        cancelCommand = new javax.microedition.lcdui.Command("Cancel",Command.CANCEL,2);
        this.addCommand(cancelCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }
    
    public void commandAction(Command c,Displayable d){
        if(c == backCommand || c == cancelCommand){
            Midlet.showEquilizer();
        }
        if(c == SELECT_COMMAND){
            // The preset is sent as its list index, so Classical goes as "0" and Techno as "16";
            // the list stays on screen afterwards.
            btConnect.SendCommand(Midlet.SET_EQ_PRESET, Integer.toString(this.getSelectedIndex()));
        } 
    }
}
