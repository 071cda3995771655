/*
 * Finds nearby Bluetooth devices, opens a serial-port link to the one the user picks, and then
 * exchanges newline-terminated text lines with the PC over that link. startSearch begins a device
 * inquiry. deviceDiscovered stores each device and passes its name to the midlet.
 * connectDeviceAtIndex stops the inquiry and searches the chosen device for serial-port service
 * records. servicesDiscovered opens the first btspp URL, opens both streams and sets Connected.
 * The thread started in the constructor waits until both searches are over and the link is open,
 * then runs Recieve, which hands each received line to the midlet; SendCommand and sendLine write
 * lines the other way.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BTConnector implements Runnable, DiscoveryListener {

    private DiscoveryAgent discoveryAgent;
    private LocalDevice localDevice;
    private String deviceName = "";
    
    // Set of attributes to return
    private int[] attrSet = new int[]{
        0x4321,
    };
    
    // Set of UUIDs to search for devices. We are searching for serial port UUID only.
    private UUID[] uuidSet = new UUID[]{
        new UUID(0x1101), // Serial Port Profile (SPP)
    };
    
    private static final UUID jRemoteUUID = new UUID("F0E0D0C0B0A000908070605040302010",false);
    
    private StreamConnectionNotifier notifier;
    
    // Set by the service search
    private int transactionID = 0;
    
    // This will store all found devices
    private RemoteDevice[] remoteDevices = new RemoteDevice[10];
    /**
     * Count of filled slots in remoteDevices and the next free slot. deviceDiscovered stores each
     * device in the same order its name is appended to the midlet's list, so a list index can be
     * passed straight to connectDeviceAtIndex.
     */
    private int numDevices = 0;
    
    // Used when a physical device is connected by 'connectDeviceAtIndex'
    RemoteDevice remoteDevice;
    // Remember that the inquiry has completed
    private volatile boolean doneSearching = false;
    
    // Keep track of when we are searching
    private boolean isDeviceSearching = false;
    private boolean isServiceSearching = false;
    private boolean doneServiceSearching = false;
    /**
     * Written by the Bluetooth callbacks and by the reader, and read by the waiting thread and by
     * doneConnection polling; volatile makes each write visible across those threads.
     */
    private volatile boolean Connected = false;
    private boolean Stop = false;
    
    private static StreamConnection conn = null;
    private OutputStream os = null;
    private InputStream is = null;
    private String Status = "";
    private String Devices[] = new String[10];
    private int deviceIndex = 0;
    private jRemote bt_midlet;
    Thread t;
    
    public BTConnector(jRemote bt_midlet) {
        this.bt_midlet = bt_midlet;

        // The reader thread starts at once but only spins in run until a connection is open.
        t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
 
    public void startSearch() {
        try {
            discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            isDeviceSearching = true;
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            System.err.println("Can't initialize bluetooth: "  + e);
            Status = "Can't initialize bluetooth: "  + e;
        }
    }
    
    // waits for the connection, then reads responses from PC 
    public void run() {
        // Leaves the loop only when both the inquiry and the service search have been cleared by
        // their completion callbacks and servicesDiscovered has opened the streams.
        while (isDeviceSearching || isServiceSearching || (!Connected)) {
            Thread.yield();
        }
        Recieve();
    }
    
    // Reads newline-terminated lines and passes each one to the midlet
    public void Recieve(){
        // Characters past 1024 before a newline are dropped, so longer lines reach the midlet cut
        // to their first 1024 characters.
        char line[] = new char[1024];
        int i = 0;
        String word = "";
        do{
            try{
                // Each byte is widened to a char, so only single-byte characters come through
                // intact; read returning -1 becomes the char 0xFFFF tested below.
                char character = (char)is.read();

                if(character == (char)-1){    // end of stream: the PC closed the connection
                    Connected = false;
                }
                else if(character == '\n'){
                    word = new String(line,0,i);
                    i = 0;
                    bt_midlet.exportData(word);
                }
                else if(i < line.length){
                    line[i] = character;
                    i++;
                }
            }
            catch(Exception e){
                Connected = false;
                // With Connected now false, the loop ends after this pass.
                bt_midlet.Exit();
            }
        } while(Connected && !Stop);
    }
    
    public boolean doneSearchingDevices() {
        return doneSearching;
    }
    
    public boolean doneSearchingServices() {
        return doneServiceSearching;
    }
    
    public boolean doneConnection(){
        return Connected;
    }

    // Sends the string character by character, followed by a newline
    public void sendLine(String Command) {
        char c = 0;
        for(int i = 0; i< Command.length() ; i++){
           c = Command.charAt(i);
           try{
              // OutputStream.write keeps only the low 8 bits of c; a failed write is recorded in
              // Status and the loop goes on with the next character.
              os.write(c);
           }
           catch(Exception e){
               Command = "Error!";
               Status = "Error : " + e;
           }
        }
        try{
            // Byte 10 ends the line, the same delimiter Recieve splits incoming data on.
            os.write(10);
        }
        catch(Exception e){
            System.out.println(e);
            Command = "Error!";
            Status = "Error : " + e;
        }
   }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
            try {
                // If the name lookup throws, the device is neither stored nor listed, which keeps
                // the stored devices and the midlet's list at matching indexes.
                deviceName = btDevice.getFriendlyName(false);
                remoteDevices[numDevices] = btDevice;
                ++numDevices;
                        
                bt_midlet.appendToDeviceList(deviceName);
            } catch (Exception e) {
                System.out.println("Failed to get FriendlyName" + e);                
                Status = "Failed to get FriendlyName" + e;
            }
    }
    
    public void connectDeviceAtIndex(int index) {
        remoteDevice = remoteDevices[index];

        // The inquiry is stopped before the service search begins; a cancelled inquiry still ends
        // in inquiryCompleted, which clears isDeviceSearching.
        discoveryAgent.cancelInquiry(this);

        isServiceSearching = true;

        try {
            // A null attribute set requests only the default attributes, and uuidSet limits the
            // search to records carrying the serial port UUID.
            transactionID = discoveryAgent.searchServices(null, uuidSet, remoteDevice, this);
        } catch (Exception e) {
            isServiceSearching = false;
            System.err.println("Can't search services: "  + e);
            Status = "Can't search services: "  + e;
        }
    }
    
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        String url = "";
        int i = 0;
        String valueFound = "", error = "";
        
        for (i = 0; i < servRecord.length; i++) {
            // The URL requests an authenticated, encrypted link without requiring this device to
            // be master; the scheme before the first colon picks out serial-port records.
            url = servRecord[i].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
            if (url.substring(0,url.indexOf(':')).equals("btspp")){
                // Only the first usable record opens a connection; records that arrive later in
                // the same or a later callback are skipped once Connected is true.
                if (!Connected){
                    discoveryAgent.cancelServiceSearch(transID);
                    try {
                        conn = (StreamConnection) Connector.open(url);
                        os = conn.openOutputStream();
                        is = conn.openInputStream();
                        // Set only after both streams exist, so the reader thread does not start
                        // reading before they are open.
                        Connected = true;
                        Status = "Opened Connection";
                        
                    } catch (Exception e) {
                        Status = "Failed to get serial port service : " + e;
                    }
                }
            }
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
            
        // Runs after a completed, failed or cancelled search; if Connected is still false, the
        // reader thread keeps waiting.
        isServiceSearching = false;
        doneServiceSearching = true;
    }

    public void inquiryCompleted(int discType) {
        isDeviceSearching = false;
        doneSearching = true;
    }
    
    public void SendCommand(int Code, String arg){
        
        // For example, Code 3 with arg "abc" goes out as the line "3 abc".
        String message = Integer.toString(Code) + " " + arg;
        sendLine(message);
    }
    
    public void Exit(){
        // Stop makes Recieve leave its loop after its current read. The streams close in order, so
        // if one close throws, the later ones are skipped.
        Stop = true;
        try{
            is.close();
            os.close();
            conn.close();
        }
        catch(Exception e){
            System.err.println("Error stopping BT " + e);
        }
    }
}
