/*
 * MIDlet entry point that loads shared resources once and then hands control to one full-screen
 * MainCanvas, whose own thread runs the game. The static state field is shared with the canvas: 0
 * before the first start, 1 running, 2 paused and 3 destroyed, which ends the canvas loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private Display display;
   private MainCanvas gameCanvas;
   static int state = 0;
   static String version;

   static GameMidlet instance;

   public GameMidlet() {
      instance = this;
      ResourceLoader.open("/res.dat");
      ImageCache.init();
      Engine.init(0);
      if ((version = this.getAppProperty("MIDlet-Version")) == null) {
         version = "1.0.0";
      }

      Engine.moreGamesUrl = this.getAppProperty("gmg_url");
   }

   public void startApp() {
      if (this.display == null) {
         this.display = Display.getDisplay(this);
      }

      // Only the first start builds the canvas; a later resume reuses it and shows it again if
      // another screen has taken over.
      if (state == 0) {
         ResourceLoader.accessCount++;
         this.gameCanvas = new MainCanvas();
         state = 1;
         this.display.setCurrent(this.gameCanvas);
         this.gameCanvas.run();
      } else {
         if (state == 2) {
            state = 1;
         }

         if (this.display.getCurrent() != this.gameCanvas) {
            this.display.setCurrent(this.gameCanvas);
            this.gameCanvas.run();
         }
      }
   }

   public void pauseApp() {
      if (state == 1) {
         state = 2;
         GameMenu.setPaused(true);
      }

   }

   public void destroyApp(boolean unconditional) {
      SoundPlayer.stopAll();
      state = 3;
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }
}
