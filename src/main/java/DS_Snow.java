/*
 * Runs a snowfall canvas as a MIDP application and forwards lifecycle calls to it. The constructor
 * builds the canvas, adds a single Exit command and registers this object as its listener.
 * startApp starts the animation, pauseApp pauses it, and destroyApp releases the display and stops
 * the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DS_Snow extends MIDlet implements CommandListener {

   Display display;

   dsCanvas canvas;

   private Command exitCommand = new Command("Exit", Command.SCREEN, 0);

   // =====================================================

   public DS_Snow() {

      display = Display.getDisplay(this);

      canvas = new dsCanvas(display);

      canvas.addCommand(exitCommand);

      canvas.setCommandListener(this);
   }

   // =====================================================

   public void commandAction(Command c, Displayable s) {

      if (c == exitCommand) {

         // notifyDestroyed does not call destroyApp, so it is called here first to stop the canvas
         // loop and clear the display.
         destroyApp(false);

         notifyDestroyed();
      }
   }

   // =====================================================

   public void destroyApp(boolean unconditional) {

      display.setCurrent(null);

      canvas.stop();
   }

   // =====================================================

   public void pauseApp() {

      canvas.pause();
   }

   // =====================================================

   public void startApp() throws MIDletStateChangeException {

      canvas.start();

   }
}


// ==================================================================== EOF
