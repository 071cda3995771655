import java.util.Arrays;

import org.junit.Test;
import org.microemu.DisplayAccess;

/** Now-playing display when Winamp closes on the PC; the link goes with it, so this is a phone of its own. */
public class WinampExitTest extends Phone {

    @Test
    public void nowPlayingDisplayWhenWinampExits() throws Exception {
        connect();
        // A fresh PC has an empty playlist, so it reports 0 kHz.
        waitFor("the PC's now-playing info", () -> drawn("0Khz"));
        DisplayAccess phone = display();
        // Ending the PC's input closes it, as Enter would.
        pc.getOutputStream().close();
        waitFor("the notice", () -> {
            Recorder window = new Recorder();
            phone.paint(window);
            return window.strings.contains("Winamp is not running! Please start Winamp * ");
        });
        waitFor("the phone to stop reading", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(call -> call.getMethodName().equals("Recieve")));
    }
}
