/*
 * Starts DS_Snow in MicroEmulator's headless host before each test and destroys it after, then
 * checks its behaviour through the host's access objects and pixel counts. Helpers poll a
 * condition for up to five seconds, wait on the display's serial queue, or pause the app until the
 * canvas thread dies. Once paused, a test can set canvas fields and call paint or updateSnow
 * itself with no animation thread racing it. The colour helpers read an Image pixel by pixel with
 * the alpha byte masked off, so tests compare plain RGB values. Most tests begin with
 * pauseAnimation, since they change canvas state directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs DS_Snow in MicroEmulator's headless host and drives it through the host's MIDletAccess and
 * DisplayAccess, as the phone's runtime does. What the screen shows is read from pixels.
 */
public class DS_SnowTest {

   /**
    * Plain 24-bit RGB values; count masks each pixel to its low 24 bits so these match whatever
    * alpha getRGB returns.
    */
   static final int BLUE = 0x00407f, GREEN = 0x00ff00, YELLOW = 0xffff00, ORANGE = 0xff7f00,
         CYAN = 0x00ffff;

   DS_Snow midlet;

   MIDletAccess access;

   DisplayAccess displayAccess;

   dsCanvas canvas;

   @Before
   public void startMIDlet() throws Exception {
      // The system class loader is named so that the MIDlet the bridge reports can be cast to the
      // same DS_Snow class the test compiles against.
      Headless.main(new String[] {"--appclassloader", "system", "DS_Snow"});
      midlet = (DS_Snow) MIDletBridge.getCurrentMIDlet();
      access = MIDletBridge.getMIDletAccess(midlet);
      displayAccess = access.getDisplayAccess();
      canvas = midlet.canvas;
   }

   @After
   public void destroyMIDlet() throws Exception {
      // destroyApp(true) runs after every test, whether it passed or failed.
      access.destroyApp(true);
   }

   static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
      // The deadline is five seconds from the call; the condition is rechecked every 10 ms, and
      // the assertion fails once time runs out, so a stuck condition ends the test instead of
      // blocking it.
      long end = System.currentTimeMillis() + 5000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   /** Waits until the host's event queue has handled all that was put in it before. */
   void afterQueuedEvents() throws InterruptedException {
      CountDownLatch done = new CountDownLatch(1);
      midlet.display.callSerially(done::countDown);
      // await returns false if the runnable has not run within five seconds, which fails the test.
      assertTrue(done.await(5, TimeUnit.SECONDS));
   }

   void pauseAnimation() throws InterruptedException {
      access.pauseApp();
      // Waiting for the thread itself to end, not just for pauseApp to return, keeps later direct
      // paint or updateSnow calls from overlapping a frame.
      waitFor("animation thread ends", () -> !canvas.thread.isAlive());
   }

   static int count(Image image, IntPredicate colour) {
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      // For example, a pixel 0xff00ff00 becomes 0x00ff00 after the mask and matches GREEN.
      return (int) Arrays.stream(pixels).map(p -> p & 0xffffff).filter(colour).count();
   }

   static int count(Image image, int rgb) {
      return count(image, p -> p == rgb);
   }

   static int greyFlakes(Image image) {
      // Counts pixels whose red and green equal blue and whose blue lies in 154..253 inclusive;
      // 0xc8c8c8 counts, while 0xffffff does not because 255 is above 253.
      return count(image, p -> (p >> 16) == (p & 0xff) && ( (p >> 8) & 0xff) == (p & 0xff)
            && (p & 0xff) >= 154 && (p & 0xff) <= 253);
   }

   /** The screen as paint() leaves it: the buffer and the overlay. */
   Image paintScreen() {
      Image screen = Image.createImage(canvas.width, canvas.height);
      // Painting onto a fresh image of the canvas's size means the counts reflect only this one
      // paint call.
      canvas.paint(screen.getGraphics());
      return screen;
   }

   /** The orange pixels of the text as paint() draws it in the calendar phase. */
   int orangePixels(String text) {
      Image image = Image.createImage(canvas.width, canvas.height);
      Graphics graphics = image.getGraphics();
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(ORANGE);
      // Only the first 16 characters are drawn, in the small plain system font, and only the count
      // of orange pixels is compared, not their positions.
      graphics.drawString(text.substring(0, 16), 0, 0, Graphics.TOP | Graphics.LEFT);
      return count(image, ORANGE);
   }

   /** The one overlay colour that a painted frame shows. */
   int overlay() {
      Image screen = paintScreen();
      int found = -1;
      // If two colours show, assertEquals fails; if none shows, -1 is returned.
      for (int colour : new int[] {GREEN, YELLOW, ORANGE, CYAN}) {
         if (count(screen, colour) > 0) {
            assertEquals("one overlay a frame", -1, found);
            found = colour;
         }
      }
      return found;
   }

   // ===================================================== the jobs

   @Test
   public void startShowsSnowOverBlueAndTheClock() throws Exception {
      waitFor("canvas is the current screen", () -> displayAccess.getCurrent() == canvas);
      assertTrue(canvas.thread.isAlive());
      waitFor("buffer holds blue fill and grey flakes",
              () -> count(canvas.buffer, BLUE) > 0 && greyFlakes(canvas.buffer) > 0);
      pauseAnimation();
      canvas.frameCounter = 0;
      Image screen = paintScreen();
      assertTrue(count(screen, GREEN) > 0);
      assertTrue(count(screen, BLUE) > 0);
   }

   @Test
   public void overlayCyclesClockLabelAndCalendarText() throws Exception {
      pauseAnimation();
      // The loop never changes frameCounter itself, so the sequence of phases comes from the paint
      // calls alone.
      canvas.frameCounter = 0;
      StringBuilder order = new StringBuilder();
      for (int frame = 0; frame < 120; frame++) {
         int colour = overlay();
         // '?' stands for a frame with no overlay, so a blank frame shows up in the order string.
         char c = colour == GREEN ? 'c' : colour == YELLOW ? 'l' : colour == ORANGE ? 't' : '?';
         // Only changes are appended, so a run of identical frames collapses to one letter: thirty
         // clock frames then thirty label frames give "cl".
         if (order.length() == 0 || order.charAt(order.length() - 1) != c) {
            order.append(c);
         }
         assertTrue(canvas.frameCounter >= 0 && canvas.frameCounter < 150);
      }
      assertEquals("cltc", order.toString());

      // The calendar phase shows the date, read before or after the paint if the minute turns.
      canvas.frameCounter = 100;
      String before = new Date().toString();
      int shown = count(paintScreen(), ORANGE);
      // The date is read on both sides of the paint, and either count is accepted, because the
      // minute may turn in between.
      assertTrue(shown == orangePixels(before) || shown == orangePixels(new Date().toString()));
   }

   @Test
   public void gameKeysSwitchToTheSecondLabelAndBack() throws Exception {
      pauseAnimation();
      canvas.frameCounter = 0;
      // getKeyCode maps the UP game action to a device key code; KEY_NUM1 is then sent to check
      // that the cyan label stays, and FIRE should bring back the green clock.
      displayAccess.keyPressed(canvas.getKeyCode(Canvas.UP));
      // The key events reach the canvas through the host's queue, so the pixels are read only
      // after they have been handled.
      afterQueuedEvents();
      assertEquals(CYAN, overlay());
      displayAccess.keyPressed(Canvas.KEY_NUM1);
      afterQueuedEvents();
      assertEquals(CYAN, overlay());
      displayAccess.keyPressed(canvas.getKeyCode(Canvas.FIRE));
      afterQueuedEvents();
      assertEquals(GREEN, overlay());
   }

   @Test
   public void exitCommandStopsAnimationAndDestroysMIDlet() throws Exception {
      waitFor("canvas is the current screen", () -> displayAccess.getCurrent() == canvas);
      // The command at index 0 of the current UI is taken as the exit command.
      Command exit = ((CommandUI) displayAccess.getCurrentUI().getCommandsUI().get(0)).getCommand();
      displayAccess.commandAction(exit, canvas);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
      // The thread ends after its frame, or, where the host tore the display down with a repaint
      // pending, stays parked in MicroEmulator's serviceRepaints(); either way no frame follows.
      assertTrue(canvas.stopped);
      Thread.sleep(100);
      // Two snapshots 100 ms apart are equal only if no update ran between them.
      int[] afterExit = canvas.ys.clone();
      Thread.sleep(100);
      assertTrue(Arrays.equals(afterExit, canvas.ys));
   }

   @Test
   public void pauseStopsFlakesAndStartAppMovesThemAgain() throws Exception {
      pauseAnimation();
      int[] paused = canvas.ys.clone();
      Thread.sleep(100);
      assertTrue(Arrays.equals(paused, canvas.ys));
      access.startApp();
      // startApp must start a new live thread at once; waitFor then gives it time to run its first
      // update.
      assertTrue(canvas.thread.isAlive());
      waitFor("flakes move again", () -> !Arrays.equals(paused, canvas.ys));
   }

   @Test
   public void alteredLabelByteLeavesAnimationStopped() throws Exception {
      pauseAnimation();
      // After this change checkBytesTwo must clear assetsOk; the byte is then restored and
      // assetsOk reset so that checkBytesOne is tested on its own.
      canvas.bytesB[16]++;
      canvas.checkBytesTwo();
      assertFalse(canvas.assetsOk);
      canvas.bytesB[16]--;
      canvas.assetsOk = true;
      // This byte stays changed, so the startApp below runs with assetsOk false.
      canvas.bytesA[5]++;
      canvas.checkBytesOne();
      assertFalse(canvas.assetsOk);

      int[] before = canvas.ys.clone();
      access.startApp();
      Thread.sleep(100);
      assertTrue(canvas.stopped);
      assertTrue("no frame drawn", Arrays.equals(before, canvas.ys));
   }

   // ===================================================== the snow rules

   @Test
   public void driftAndXStayInRange() throws Exception {
      pauseAnimation();
      for (int frame = 0; frame < 500; frame++) {
         // updateSnow is called directly for 500 frames, and the bounds are checked after each
         // one.
         canvas.updateSnow();
         for (int i = 0; i < canvas.flakeCount; i++) {
            assertTrue(Math.abs(canvas.drift[i]) <= canvas.maxDrift);
            assertTrue(canvas.xs[i] >= 0 && canvas.xs[i] < canvas.width);
         }
      }
   }

   @Test
   public void flakeShowsOnlyWhenItWrapsBelowEligibleCount() throws Exception {
      pauseAnimation();
      canvas.initSnow();
      // Every flake sits on the last row, so the next update wraps all of them to row 0.
      Arrays.fill(canvas.ys, canvas.height - 1);
      canvas.updateSnow();
      for (int i = 0; i < canvas.flakeCount; i++) {
         assertEquals(0, canvas.ys[i]);
         // Right after a wrap, only indices below eligibleCount become visible.
         assertEquals(i < canvas.eligibleCount, canvas.visible[i]);
      }
      for (int frame = 0; frame < canvas.flakeCount; frame++) {
         boolean[] was = Arrays.copyOf(canvas.visible, canvas.flakeCount);
         canvas.updateSnow();
         assertTrue(canvas.eligibleCount <= canvas.flakeCount);
         for (int i = 0; i < canvas.flakeCount; i++) {
            boolean wrapped = canvas.ys[i] == 0;
            // Flakes that did not wrap keep their previous visibility, while wrapped ones follow
            // the eligibility rule.
            assertEquals(wrapped ? i < canvas.eligibleCount : was[i], canvas.visible[i]);
         }
      }
      // After flakeCount more frames, eligibleCount has grown to cover every flake.
      assertEquals(canvas.flakeCount, canvas.eligibleCount);
   }
}
