/*
 * Full-screen canvas that runs the game loop on its own thread and passes drawing, keys and
 * touches to GameMenu. The loop ticks the game, then repaints and waits for that paint, so ticks
 * and frames alternate at about frameRate per second. paint sets Engine.graphics only for the
 * length of a frame. Screens larger than 240x320 are letterboxed, and pointer handlers use the
 * offsets stored by paint to turn touch positions into game coordinates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MainCanvas extends Canvas implements Runnable {
   private static GameMenu game;
   private static boolean gameReady = false;
   static boolean paused = false;
   static volatile int frameRate = 15;
   private Thread gameThread;

   private static int maxWidth = 240;
   private static int maxHeight = 320;
   private static int offsetX;
   private static int offsetY;

   private long lastFrameTime;

   // pairs of device key code and internal key code
   private static int[] keyMap = new int[]{
      KEY_NUM1, 1, KEY_NUM2, 2, KEY_NUM3, 3, KEY_NUM4, 4,
      KEY_NUM5, 5, KEY_NUM6, 6, KEY_NUM7, 7, KEY_NUM8, 8,
      KEY_NUM9, 9, KEY_NUM0, 0, KEY_STAR, 18, KEY_POUND, 17,
      -6, 10, -7, 11
   };
   private static int touchX;
   private static int touchY;
   /**
    * Frames left for the touch ring; a press sets it to 20, and paint lowers it by 3 each frame.
    */
   private static int touchTimer = 0;

   MainCanvas() {
      this.setFullScreenMode(true);
      this.hasPointerEvents();
   }

   public final void paint(Graphics g) {
      if (GameMidlet.state == 3) {
         return;
      }

      // The first paint only constructs the game, so GameMenu is built on the paint thread and
      // that frame draws nothing.
      if (!gameReady) {
         game = new GameMenu();
         gameReady = true;
         return;
      }

      int width = this.getWidth();
      int height = this.getHeight();

      // While paused, draws text resource 21 on a black screen and does not update the game.
      if (paused) {
         Engine.graphics = g;
         Engine.fillRect(0, 0, width, height, 0);
         Engine.drawTextBox(Engine.menuFont, null, 21, null, 0, 0, width, height, 0);
         Engine.graphics = null;
         return;
      }

      int offX = 0;
      int offY = 0;

      // Centres a 240x320 area, e.g. a 320-wide screen gives offX 40.
      if (width > maxWidth) {
         offX = (width - maxWidth) / 2;
         width = maxWidth;
      }

      if (height > maxHeight) {
         offY = (height - maxHeight) / 2;
         height = maxHeight;
      }

      Engine.screenWidth = width;
      Engine.screenHeight = height;
      Engine.centerX = width / 2;
      Engine.centerY = height / 2;

      offsetX = offX;
      offsetY = offY;

      g.translate(offX, offY);

      if (gameReady) {
         Engine.graphics = g;
         GameMenu.updateFrame();
         Engine.graphics = null;
      }

      // Undoes the translation and paints the four borders outside the game area black.
      if (offX != 0 || offY != 0) {
         int fullWidth = this.getWidth();
         int fullHeight = this.getHeight();
         g.translate(-offX, -offY);
         g.setClip(0, 0, fullWidth, fullHeight);
         g.setColor(0x000000);
         g.fillRoundRect(0, 0, 1, 1, 1, 1);
         g.fillRect(0, 0, fullWidth, offY);
         g.fillRect(0, offY, offX, height);
         g.fillRect(fullWidth - offX, offY, offX, height);
         g.fillRect(0, offY + height, fullWidth, fullHeight - offY - height);
      }

      // The ring grows from radius 0 to 18 in steps of 3 while its red fades from 255 to 75; a
      // timer of 20 reaches -1 after seven frames. touchX already includes the offset, so the ring
      // is drawn in untranslated coordinates.
      if (touchTimer > 0) {
         g.setClip(0, 0, 1000, 1000);
         int radius = 20 - touchTimer;
         g.setColor(255 - radius * 10, 0, 0);
         g.drawArc(touchX - radius, touchY - radius, radius << 1, radius << 1, 0, 360);
         touchTimer -= 3;
      }
   }

   /**
    * The first call, from GameMidlet.startApp, starts the thread. The thread's own call runs the
    * loop until state 3 and then destroys the MIDlet.
    */
   public final void run() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      } else if (Thread.currentThread() == this.gameThread) {
         while (GameMidlet.state != 3) {
            long delay = System.currentTimeMillis() - this.lastFrameTime;

            // Sleeps for the rest of the frame budget: at 15 fps the budget is 66 ms, so 50 ms
            // since the last frame start leaves 16. An overrun frame still sleeps 1 ms.
            if ((delay = 1000 / frameRate - delay) < 1L) {
               delay = 1L;
            }

            try {
               Thread.sleep(delay);
            } catch (Exception ignored) {
            }

            // Taken after the sleep, so the next delay subtracts this frame's tick and paint time.
            this.lastFrameTime = System.currentTimeMillis();
            if (gameReady) {
               GameMenu.tick();
            }

            this.repaint();
            // Blocks until paint finishes, so a tick never runs during a paint.
            this.serviceRepaints();
         }
         GameMidlet.instance.destroyApp(true);
      }
   }

   /**
    * Turns a device key code into the game's codes. The table pairs are checked first, then game
    * actions (12 fire, 13 up, 14 down, 15 left, 16 right), then soft-key codes 21/-21 to 10 and
    * 22/-22 to 11. Any other code comes back unchanged, as it does when getGameAction throws.
    */
   private int mapKeyCode(int keyCode) {
      boolean mapped = false;

      for (int index = 0; index < keyMap.length; index += 2) {
         if (keyMap[index] == keyCode) {
            mapped = true;
            keyCode = keyMap[index + 1];
            break;
         }
      }

      try {
         if (!mapped && (keyCode < KEY_NUM0 || keyCode > KEY_NUM9)) {
            switch (this.getGameAction(keyCode)) {
               case UP:
                  keyCode = 13;
                  break;
               case LEFT:
                  keyCode = 15;
                  break;
               case RIGHT:
                  keyCode = 16;
                  break;
               case DOWN:
                  keyCode = 14;
                  break;
               case FIRE:
                  keyCode = 12;
                  break;
               default:
                  switch (keyCode) {
                     case 22:
                     case -22:
                     case -7:
                        keyCode = 11;
                        break;
                     case 21:
                     case -21:
                     case -6:
                        keyCode = 10;
                  }
            }
         }
      } catch (Exception ignored) {
      }

      return keyCode;
   }

   /**
    * Presses are dropped while paused or before the game exists.
    */
   public final void keyPressed(int keyCode) {
      if (paused) {
         return;
      } else if (!gameReady) {
         return;
      }

      int key = this.mapKeyCode(keyCode);

      GameMenu.handleKeyPress(key);
   }

   public final void keyReleased(int keyCode) {
      int key = this.mapKeyCode(keyCode);

      // While paused, releasing 5 or fire resumes the game; if the pause came before the game was
      // built, any release just clears the flag.
      if (paused) {
         if (!gameReady) {
            paused = false;
         } else if (key == 5 || key == 12) {
            GameMenu.setPaused(false);
         }

         return;
      } else if (!gameReady) {
         return;
      }

      GameMenu.handleKeyRelease(key);
   }

   protected final void pointerPressed(int px, int py) {
      int x;
      int y;

      // Removes the letterbox offset and clamps the point into the game area, e.g. offsetX 40,
      // width 240 and px 300 give 260, clamped to 239.
      if ((x = px - offsetX) < 0) {
         x = 0;
      }

      if (x >= Engine.screenWidth) {
         x = Engine.screenWidth - 1;
      }

      if ((y = py - offsetY) < 0) {
         y = 0;
      }

      if (y >= Engine.screenHeight) {
         y = Engine.screenHeight - 1;
      }

      // The ring position is kept in screen coordinates for paint.
      touchX = x + offsetX;
      touchY = y + offsetY;
      touchTimer = 20;
      if (game != null) {
         game.onPointerDown(x, y);
      }
   }

   protected final void pointerDragged(int px, int py) {
      int x;
      int y;

      if ((x = px - offsetX) < 0) {
         x = 0;
      }

      if (x >= Engine.screenWidth) {
         x = Engine.screenWidth - 1;
      }

      if ((y = py - offsetY) < 0) {
         y = 0;
      }

      if (y >= Engine.screenHeight) {
         y = Engine.screenHeight - 1;
      }

      if (game != null) {
         GameMenu.onPointerDragged(x, y);
      }
   }

   protected final void pointerReleased(int px, int py) {
      // A tap while paused acts as a key 5 release, which resumes; the release is still passed on
      // to the game below.
      if (paused) {
         this.keyReleased(KEY_NUM5);
      }

      int x;
      int y;

      if ((x = px - offsetX) < 0) {
         x = 0;
      }

      if (x >= Engine.screenWidth) {
         x = Engine.screenWidth - 1;
      }

      if ((y = py - offsetY) < 0) {
         y = 0;
      }

      if (y >= Engine.screenHeight) {
         y = Engine.screenHeight - 1;
      }

      if (game != null) {
         game.onPointerReleased(x, y);
      }
   }

   public final void showNotify() {
      if (GameMidlet.state == 2) {
         GameMidlet.state = 1;
      }
   }

   /**
    * Losing visibility pauses the game unless it is already paused or destroyed. showNotify only
    * restores state 1 and does not call GameMenu.setPaused(false).
    */
   public final void hideNotify() {
      if (GameMidlet.state != 2 && GameMidlet.state != 3) {
         GameMidlet.state = 2;
         if (gameReady) {
            GameMenu.setPaused(true);
         }
      }
   }
}
