/*
 * Animates falling snow on an off-screen image and copies it to the screen under a centred text
 * overlay. start() launches a worker thread whose run loop calls drawFrame, which draws the
 * background and then moves and draws the flakes, and then repaint and serviceRepaints, so paint
 * copies the buffer and adds the clock, a label or the date. The stopped flag is shared between
 * the UI calls and that thread and ends the loop. The constructor fills the label bytes in two
 * passes, checking fixed bytes after each, and assetsOk decides whether start lets the loop run.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class dsCanvas extends Canvas implements Runnable {

   /**
    * nextInt can return negative values, so callers either take Math.abs of the remainder or use
    * the signed remainder as a step in either direction.
    */
   static Random random = new Random();

   /**
    * Read by run before each loop pass; if already true when the thread starts, run returns
    * without drawing a frame.
    */
   boolean stopped;

   /**
    * Set true only in the constructor and cleared by either byte check; once false, start keeps
    * stopped true.
    */
   boolean assetsOk;

   Thread thread;

   boolean colorDisplay = false;

   boolean useBackground = false;

   /**
    * 0 cycles clock, labelA and date; 1 shows labelB. keyPressed flips it.
    */
   int overlayMode;

   int centerX;

   int centerY;

   /**
    * Advanced by paint only in overlay mode 0 and wrapped into 0..149.
    */
   int frameCounter;

   String labelA = new String();
   /**
    * Both 17-byte arrays are filled half by fillBytes and half by buildStrings, which then turns
    * them into labelA and labelB.
    */
   byte bytesA[];

   String labelB = new String();
   byte bytesB[];

   int bgWidth;

   int bgHeight;

   // --- falling snow animation

   int eligibleCount;

   /**
    * Half the canvas width, e.g. a 176-pixel-wide screen gives 88 flakes.
    */
   int flakeCount;

   /**
    * Bounds each flake's horizontal drift and also sets how far a flake can fall per frame.
    */
   int maxDrift;

   /**
    * xs, ys, drift, colors and visible are parallel arrays indexed by flake, all of length
    * flakeCount.
    */
   int xs[];

   int ys[];

   int drift[];

   int colors[];

   /**
    * Changes only when a flake wraps from the bottom back to the top.
    */
   boolean visible[];

   Display display;

   int width;

   int height;

   Image buffer;

   Graphics bufferGraphics;

   Image bgImage;

   public dsCanvas(Display display) {

      this.display = display;

      width = getWidth();
      height = getHeight();

      // Frames are drawn into this canvas-sized image by the worker thread and only copied to the
      // screen in paint.
      buffer = Image.createImage(width, height);

      bufferGraphics = buffer.getGraphics();

      assetsOk = true;

      bytesA = new byte[17];

      bytesB = new byte[17];

      // Must run before buildStrings; the two methods set disjoint indices that together cover all
      // 17 bytes of both arrays.
      fillBytes();

      if (display.isColor()) {

         colorDisplay = true;
      }

      // With more than two colours the background image is drawn; otherwise drawFrame uses a plain
      // fill.
      if (display.numColors() > 2) {

         useBackground = true;
      }

      try {

         bgImage = Image.createImage("/ds.png");
      }
      catch (Exception e) {
      }

      bgWidth = bgImage.getWidth();
      bgHeight = bgImage.getHeight();

      buildStrings();

      centerX = width >> 1;
      centerY = height >> 1;

      overlayMode = 0;

      frameCounter = 0;

      // Each check runs after the pass that sets the bytes it reads.
      checkBytesOne();

      initSnow();

      checkBytesTwo();
   }

   // =====================================================

   // verifies that the label bytes have not been altered
   void checkBytesOne() {

      // Any one mismatch clears assetsOk, and nothing sets it back after construction.
      if ( (bytesA[5] != (byte) 115)
          || (bytesB[11] != (byte) 120)
          || (bytesA[15] != (byte) 108)
          || (bytesB[12] != (byte) 97)) {

         assetsOk = false;
      }
   }

   // =====================================================

   private String formatTime(Calendar cal) {

      int hour, minute, second;

      String time = "";

      // Calendar.HOUR is the 12-hour field (0 to 11), so 15:07:03 comes out as "03:07:03"; each
      // field below 10 gets a leading zero.
      hour = cal.get(Calendar.HOUR);

      if (hour < 10) {

         time = time + "0";
      }

      time = time + Integer.toString(hour) + ":";

      minute = cal.get(Calendar.MINUTE);

      if (minute < 10) {

         time = time + "0";
      }

      time = time + Integer.toString(minute) + ":";

      second = cal.get(Calendar.SECOND);

      if (second < 10) {

         time = time + "0";
      }

      time = time + Integer.toString(second);

      return time;
   }

   // =====================================================

   void pause() {

      // Only sets the flag; the thread finishes its current frame and sleep, then leaves run.
      stopped = true;
   }

   // =====================================================

   void updateSnow() {

      int i, step;

      // Visibility is allowed to spread maxDrift indices per frame, so with 88 flakes and maxDrift
      // 2 all are eligible after 44 frames.
      eligibleCount += maxDrift;

      if (eligibleCount > flakeCount) {

         eligibleCount = flakeCount;
      }

      // --- even-indexed flakes, drawn as single pixels --- //

      for (i = 0; i < flakeCount; i += 2) {

         // The signed remainder is in -3..3, so drift takes a random walk clamped to plus or minus
         // maxDrift; e.g. drift 1 plus step 3 gives 4, which is cut to 2.
         step = ( (random.nextInt()) % 4);

         drift[i] += step;

         if (drift[i] > maxDrift) {

            drift[i] = maxDrift;
         }
         else if (drift[i] < -maxDrift) {

            drift[i] = -maxDrift;
         }

         if (xs != null) {

            xs[i] += drift[i];
         }

         // Adding width before the remainder keeps slightly negative x on the canvas, e.g. -1 with
         // width 176 becomes 175.
         xs[i] = (xs[i] + width) % width;

         // Falls 1 plus 0..maxDrift-1 pixels, i.e. 1 or 2 pixels per frame with maxDrift 2.
         ys[i] = ys[i] + 1 + Math.abs( (random.nextInt()) % maxDrift);

         // if the flake falls off the canvas, reset it to
         // the top and reverse its drift
         if (ys[i] >= height) {

            // A flake becomes visible only on wrapping while its index is below eligibleCount.
            if (i < eligibleCount) {

               visible[i] = true;
            }
            else {

               visible[i] = false;
            }

            ys[i] = 0;
            drift[i] *= -1;
         }

         // only draw the flakes that are currently active
         if (visible[i]) {

            bufferGraphics.setColor(colors[i]);

            // A line with equal endpoints plots one pixel.
            bufferGraphics.drawLine(xs[i], ys[i], xs[i], ys[i]);
         }
      }

      // --- odd-indexed flakes, drawn as 2x2 squares --- //

      for (i = 1; i < flakeCount; i += 2) {

         // Same movement as the even loop; only the drawing differs, so a change to one loop
         // should be mirrored in the other.
         step = ( (random.nextInt()) % 4);

         drift[i] += step;

         if (drift[i] > maxDrift) {

            drift[i] = maxDrift;
         }
         else if (drift[i] < -maxDrift) {

            drift[i] = -maxDrift;
         }

         if (xs != null) {

            xs[i] += drift[i];
         }

         xs[i] = ( (xs[i] + width) % width);

         ys[i] = ys[i] + 1 + Math.abs( (random.nextInt()) % maxDrift);

         // if the flake falls off the canvas, reset it to
         // the top and reverse its drift
         if (ys[i] >= height) {

            if (i < eligibleCount) {

               visible[i] = true;
            }
            else {

               visible[i] = false;
            }

            ys[i] = 0;
            drift[i] *= -1;
         }

         // only draw the flakes that are currently active
         if (visible[i]) {

            bufferGraphics.setColor(colors[i]);

            bufferGraphics.fillRect(xs[i], ys[i], 2, 2);
         }
      }
   }

   // =====================================================

   void stop() {

      // Sets the same flag as pause; run ends after its current pass.
      stopped = true;
   }

   // =====================================================

   void start() {

      try {

         // The canvas is made current before the thread starts drawing into it.
         display.setCurrent(this);

         // A thread that has already run to completion cannot be started again, so a new one is
         // made when there is none or the old one has ended; a thread still alive is kept.
         if ( (thread == null) || !thread.isAlive()) {

            thread = new Thread(this);
         }

         // After a failed byte check stopped stays true, so even a freshly created thread returns
         // from run at once.
         if (assetsOk) {

            stopped = false;
         }
         else {

            stopped = true;
         }

         // A thread kept alive from before is already looping and is not started twice.
         if (!thread.isAlive()) {

            thread.start();
         }
      }
      catch (Exception e) {
      }
   }

   // =====================================================

   // sets the first part of the label bytes; the rest are
   // set in buildStrings()
   void fillBytes() {

      bytesB[12] = (byte) 'a';
      bytesB[7] = (byte) 'w';

      bytesA[2] = (byte) 'w';
      bytesA[1] = (byte) 'w';
      bytesA[0] = (byte) 'w';

      bytesB[16] = (byte) 'e';
      bytesB[5] = (byte) 'n';
      bytesB[13] = (byte) 'm';

      bytesA[13] = (byte) 'm';
      bytesA[3] = (byte) '.';

      bytesA[15] = (byte) 'l';
      bytesB[8] = (byte) 'y';

      bytesA[12] = (byte) 'a';
      bytesA[5] = (byte) 's';

      bytesA[9] = (byte) '.';
      bytesA[6] = (byte) 'n';

      bytesA[14] = (byte) 'p';
      bytesA[10] = (byte) 'e';
      bytesB[15] = (byte) 'l';
      bytesB[14] = (byte) 'p';
      bytesB[11] = (byte) 'x';
      bytesB[1] = (byte) 'c';

      bytesA[8] = (byte) 'w';
      bytesA[7] = (byte) 'o';

      bytesB[9] = (byte) ' ';
      bytesB[3] = (byte) ' ';
   }

   // =====================================================

   void buildStrings() {

      bytesB[0] = (byte) '(';
      bytesA[16] = (byte) 'e';
      bytesB[2] = (byte) ')';
      bytesB[4] = (byte) 'S';
      bytesA[4] = (byte) 'd';
      bytesB[6] = (byte) 'o';
      bytesA[11] = (byte) 'x';
      bytesB[10] = (byte) 'E';

      labelA = new String(bytesA);

      labelB = new String(bytesB);
   }

   // =====================================================

   void initSnow() {

      int i;

      eligibleCount = 0;
      // Each call resets every flake and the visibility ramp from zero.
      flakeCount = width >> 1;

      maxDrift = 2;

      xs = new int[flakeCount];
      drift = new int[flakeCount];
      ys = new int[flakeCount];
      colors = new int[flakeCount];

      visible = new boolean[flakeCount];

      // initialise position, drift and grey shade of
      // each flake
      for (i = 0; i < flakeCount; i++) {

         // abs of the remainder by 5 is 0..4, minus 2 gives a starting drift of -2..2.
         drift[i] = Math.abs( (random.nextInt()) % ( (maxDrift * 2) + 1)) - maxDrift;

         xs[i] = Math.abs( (random.nextInt()) % width);
         ys[i] = Math.abs( (random.nextInt()) % height);

         // A grey level of 154..253 times 65793 (0x010101) copies it into the red, green and blue
         // bytes, with alpha 255 on top; e.g. 200 gives 0xFFC8C8C8.
         colors[i] = (255 << 24) | ( (154 + (Math.abs( (random.nextInt()) % 100))) * 65793);

         visible[i] = false;
      }
   }

   // =====================================================

   void drawFrame() {

      // The background covers the whole buffer each frame, erasing the flakes drawn at their old
      // positions.
      if (useBackground) {

         // An image smaller than the canvas would leave old pixels at the edges, so the dark blue
         // fill goes under it first.
         if ( (bgWidth < width) || (bgHeight < height)) {

            bufferGraphics.setColor(0, 64, 127);

            bufferGraphics.fillRect(0, 0, width, height);
         }

         bufferGraphics.drawImage(bgImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {

         bufferGraphics.setColor(0, 64, 127);

         bufferGraphics.fillRect(0, 0, width, height);
      }

      // Flakes are drawn last so they lie on top of the background.
      updateSnow();
   }

   // =====================================================

   // verifies that the label bytes have not been altered
   void checkBytesTwo() {

      if ( (bytesA[4] != (byte) 100)
          || (bytesB[4] != (byte) 83)
          || (bytesA[11] != (byte) 120)
          || (bytesB[16] != (byte) 101)) {

         assetsOk = false;
      }
   }

   // =====================================================

   public void keyPressed(int keyCode) {

      // Any of the five directional or fire game actions toggles the overlay; other keys are
      // ignored.
      switch (getGameAction(keyCode)) {

         case Canvas.DOWN:
         case Canvas.RIGHT:
         case Canvas.UP:
         case Canvas.FIRE:
         case Canvas.LEFT:
            overlayMode ^= 1;
            break;
      }
   }

   // =====================================================

   protected void paint(Graphics graphics) {
      Font font;
      String text;

      int strWidth;

      if (buffer != null) {

         // The snow frame goes down first so the overlay text is drawn over it.
         graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (overlayMode == 0) {

         Calendar cal = Calendar.getInstance();

         // The counter is incremented in each condition tested, so it moves 1 per paint while
         // below 50 and 2 per paint after that: about 50 paints of clock, 25 of labelA and 25 of
         // date before the wrap.
         if (frameCounter++ < 50) {

            text = formatTime(cal);

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            graphics.setFont(font);
            strWidth = font.stringWidth(text);
            graphics.setColor(0, 255, 0);
            // y is centerY plus half the font height with a BOTTOM anchor, which centres the text
            // vertically on centerY.
            graphics.drawString(text, centerX - (strWidth >> 1), centerY + (font.getHeight() >> 1),
                                Graphics.BOTTOM | Graphics.LEFT);
         }
         else if (frameCounter++ < 100) {

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            strWidth = font.stringWidth(labelA);
            graphics.setColor(255, 255, 0);
            graphics.drawString(labelA, centerX - (strWidth >> 1), centerY + (font.getHeight() >> 1),
                                Graphics.BOTTOM | Graphics.LEFT);
         }
         else {

            text = cal.getTime().toString();

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            // The first 16 characters of the date's string form (weekday, month, day, hour and
            // minute) are shown, centred the same way as the other texts.
            strWidth = font.stringWidth(text.substring(0, 16));
            graphics.setColor(255, 127, 0);
            graphics.drawString(text.substring(0, 16), centerX - (strWidth >> 1),
                                centerY + (font.getHeight() >> 1),
                                Graphics.BOTTOM | Graphics.LEFT);
         }

         // E.g. 148 plus two increments gives 150, which wraps to 0 and restarts the clock phase.
         frameCounter %= 150;
      }
      else {

         // In mode 1 labelB is shown on every frame and frameCounter does not move.
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         graphics.setFont(font);
         strWidth = font.stringWidth(labelB);
         graphics.setColor(0, 255, 255);
         graphics.drawString(labelB, centerX - (strWidth >> 1), centerY + (font.getHeight() >> 1),
                             Graphics.BOTTOM | Graphics.LEFT);
      }
   }

   // =====================================================

   public void run() {

      if (stopped) {

         return;
      }

      do {

         Runtime rt = Runtime.getRuntime();

         // Below 5000 free bytes a garbage collection is requested before the next frame is built.
         if (rt.freeMemory() < 5000) {
            rt.gc();
         }

         drawFrame();

         repaint();
         // Blocks until paint has copied the buffer, so the next drawFrame does not draw into the
         // image while it is being shown.
         serviceRepaints();

         try {

            // Adds about 20 ms between frames on top of drawing time; an interrupt only shortens
            // the wait.
            Thread.sleep(20);
         }
         catch (InterruptedException e) {
         }
      }
      while (!stopped);
   }
}


// ==================================================================== EOF
