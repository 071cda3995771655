/*
 * Browses the PC's drives, folders, tracks and playlists as a list whose entries the PC fills
 * through update, and sends play, enqueue and navigation commands back through BTConnector. An
 * entry's kind is known only by the image it carries, so commandAction compares image references
 * to decide what Open does. pwd holds the current path and dirNestingLevel its depth; Back uses
 * them to walk up a folder or return to the drive list. SetType chooses which commands are offered
 * and which screen showParent returns to. An entry that has been queued or played from Open is
 * redrawn with a greyed image.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ExplorerList extends List implements CommandListener{
    
    private jRemote Midlet;
    private BTConnector btConnect;
    private javax.microedition.lcdui.Command addFileCommand, backCommand, cancelCommand, openCommand, playFileCommand, enqueueFileCommand;
    private Image folderImage, folderImageGrey, driveImage, CDImage, playListImage;
    
    /**
     * Empty at the drive list. Choosing a drive sets it to a value such as "C:\", and each folder
     * opened appends a backslash and its name.
     */
    private String pwd = "";
    private int dirNestingLevel = 0;
    int TopIndex = 0;
    private int Type = 0;
    
    public ExplorerList(jRemote Midlet,BTConnector btConnect) {
        super("My Computer", List.IMPLICIT);
        this.Midlet = Midlet;
        this.btConnect = btConnect;
        
        addFileCommand = new javax.microedition.lcdui.Command("Add",Command.ITEM,1);
        backCommand = new javax.microedition.lcdui.Command("Back",Command.BACK,2);
        cancelCommand = new javax.microedition.lcdui.Command("Cancel",Command.CANCEL,3);
        openCommand = new javax.microedition.lcdui.Command("Open",Command.OK,4);
        playFileCommand = new javax.microedition.lcdui.Command("Play",Command.ITEM,1);
        enqueueFileCommand = new javax.microedition.lcdui.Command("Enqueue",Command.ITEM,2);
        
        this.addCommand(cancelCommand);
        this.addCommand(backCommand); 
        this.setSelectCommand(null);
        this.setSelectCommand(openCommand);
        this.setCommandListener(this);
        
        try{
            folderImage = Image.createImage("/Folder.PNG");
            folderImageGrey = Image.createImage("/FolderGrey.PNG");
            driveImage = Image.createImage("/drive.png");
            CDImage = Image.createImage("/cd1.png");
        } 
        catch(IOException ioe) {
            System.out.println("Explorer : Could not open image");
        }
    }
    
    public void commandAction(Command c,Displayable d){
        int index=0,Separator,End;
        String Item="";
        Image itemImage=null;
        // The selection is read only when the list has entries; with an empty list, Item stays
        // empty and itemImage stays null.
        int size = this.size();
        if(size > 0){
            index = this.getSelectedIndex(); 
            Item = this.getString(index);
            itemImage = this.getImage(index);
        }
        if(c == cancelCommand){
            showParent();
            pwd = "";
            setTitle("My Computer");
            dirNestingLevel = 0;
            deleteAll();
        }
        if( c == openCommand && size > 0){
            if(itemImage == driveImage || itemImage == CDImage){
                // The drive path is taken from between the parentheses, so "Disk (C:)" gives pwd
                // "C:\" at nesting level 1.
                Separator = Item.indexOf('(')+1;
                End = Item.indexOf(')');
                pwd = Item.substring(Separator,End) + "\\";
                dirNestingLevel++;
                this.deleteAll();
                btConnect.SendCommand(Midlet.GET_TRACKS_LIST,pwd);
                setTitle(pwd);
            }
            else if(itemImage == folderImage || itemImage == folderImageGrey){
                // Opening "Music" from "C:\" gives "C:\\Music"; the title is the part from the
                // last backslash, "\Music".
                pwd = pwd + "\\"+ Item;
                dirNestingLevel++;
                this.deleteAll();
                btConnect.SendCommand(Midlet.GET_TRACKS_LIST,pwd);
                setTitle(pwd.substring(pwd.lastIndexOf('\\')));
            }
            else if(itemImage == Midlet.TrackImage || itemImage == Midlet.TrackImageGrey){
                // Type 0 plays the track and Type 1 queues it; other types send nothing, but the
                // entry is still greyed.
                switch(Type){
                    case 0:
                        btConnect.SendCommand(Midlet.PLAY_FILE,pwd+"\\"+Item);
                        break;
                    case 1:
                        btConnect.SendCommand(Midlet.ADD_TO_QUEUE,pwd+"\\"+Item);
                        break;  
                }
                this.set(index, Item, Midlet.TrackImageGrey);
            }
            else if(itemImage == Midlet.PlaylistImage){
                btConnect.SendCommand(Midlet.PLAY_PLAYLIST, Item);
            }
            else if(itemImage == Midlet.Next25Image){
                btConnect.SendCommand(Midlet.LIST_NEXT25, "");
            }
            else{
                btConnect.SendCommand(Midlet.LIST_PREVIOUS25, "");
            }
        }
        if(c == backCommand){
            // Level 0 is the drive list itself, so Back leaves this screen.
            if(dirNestingLevel == 0){
                showParent();				// If already in original directory, go back to previous form
                this.deleteAll();
                TopIndex = 0;
            }
            else if(dirNestingLevel == 1){
                dirNestingLevel--;			// else, go get directory that contains available root drives
                pwd = "";
                this.deleteAll();
                btConnect.SendCommand(Midlet.GET_DRIVES_LIST, "");
                setTitle("My Computer");
                TopIndex = 0;
            }
            else if(dirNestingLevel > 1){
                dirNestingLevel--;
                // Cutting at the last backslash undoes one folder step: "C:\\Music" goes back to
                // "C:\", which at level 1 is shown whole as the title.
                pwd = pwd.substring(0,pwd.lastIndexOf('\\'));
                this.deleteAll();
                btConnect.SendCommand(Midlet.GET_TRACKS_LIST, pwd);
                if(dirNestingLevel == 1)
                    setTitle(pwd);
                else
                	setTitle(pwd.substring(pwd.lastIndexOf('\\')));
            }
        }
        // Greyed entries, paging entries and entries without an image are not queued again; a
        // queued folder or track is then greyed, so a second Add on it sends nothing.
        if((c == addFileCommand || c == enqueueFileCommand) && (itemImage != folderImageGrey && itemImage != Midlet.TrackImageGrey 
            && itemImage != null && size > 0 && itemImage != Midlet.Next25Image && itemImage != Midlet.Previous25Image)){
            btConnect.SendCommand(Midlet.ADD_TO_QUEUE,pwd+"\\"+Item);
            if(itemImage == folderImage)
                this.set(index,Item,folderImageGrey);
            else
                this.set(index,Item,Midlet.TrackImageGrey);
        }
        // Play also works on folders and greyed entries; only paging entries and an empty list are
        // excluded.
        if((c == playFileCommand) && itemImage != null && size > 0 && itemImage != Midlet.Next25Image && itemImage != Midlet.Previous25Image){
            btConnect.SendCommand(Midlet.PLAY_FILE, pwd+"\\"+Item);
        }
    }
    
    public void update(String Message){
        // Character 0 of the message is skipped, and character 1 chooses the kind of entry. For
        // 'B' messages, character 2 tells a folder 'F' from a track 'T' and the name starts at
        // index 3; for the other kinds it starts at index 2.
        char c = Message.charAt(1);
        if(c == 'B'){
            if(Message.charAt(2)=='F'){
                this.append(Message.substring(3), folderImage);
            }
            else if(Message.charAt(2)=='T'){
                this.append(Message.substring(3), Midlet.TrackImage);
            }
        }
        else if(c == 'L'){
            this.append(Message.substring(2), Midlet.PlaylistImage);
        }
        else if(c == 'D'){
            this.append(Message.substring(2), driveImage);
        }
        else if(c == 'M'){
            this.append(Message.substring(2), CDImage);
        }
        else if(c == 'A'){
            // 'A' clears the list before a new listing is appended.
            deleteAll();
            TopIndex = 0;
        }
        else if(c == 'S'){ 			//next25
            this.append(Message.substring(2),Midlet.Next25Image);
        }
        else if(c=='U'){			//previous25
            this.append(Message.substring(2),Midlet.Previous25Image);
            TopIndex--;
        }
        else if(c=='T'){			//top
            deleteAll();
            // 'T' clears the list and sets TopIndex from the number that follows, so "xT50" sets
            // it to 50.
            TopIndex = Integer.parseInt(Message.substring(2));
        }
    }
    
    public void SetType(int type){
        Type = type;
        // removeCommand ignores a command that is not present, so each case removes every command
        // it does not want, whatever the previous Type was.
        switch(Type){
            case 0:
                this.removeCommand(addFileCommand);
                this.addCommand(playFileCommand);
                this.addCommand(enqueueFileCommand);
                setTitle("My Computer");
                break;
            case 1:
                this.removeCommand(playFileCommand);
                this.removeCommand(enqueueFileCommand);
                this.addCommand(addFileCommand);
                setTitle("My Computer");
                break;
            case 2:
                this.removeCommand(addFileCommand);
                this.removeCommand(playFileCommand);
                this.removeCommand(enqueueFileCommand);
                setTitle("My PlayLists");
                break;
            case 3:
                this.removeCommand(addFileCommand);
                this.removeCommand(playFileCommand);
                this.removeCommand(enqueueFileCommand);
                setTitle("My PlayLists");
                break;
            
        }
    }
    
    /**
     * Types 0 and 3 return to the main canvas and types 1 and 2 to the playlist editor; any other
     * value does nothing.
     */
    public void showParent(){
    	switch(Type){
    	case 0:
    	case 3:
    		Midlet.showMainCanvas();
    		break;
    	case 1:
    	case 2:
    		Midlet.showPlaylistEditor();
    		break;
    	}
    }
    
    public String getpwd(){
        return pwd;
    }
}
