/*
 * Keeps up to 150 images keyed by id within a pixel budget, evicting the least recently used when
 * a new image would exceed it. Each hit or load stamps its slot with a rising counter, and
 * eviction picks the smallest stamp. Dimensions are cached separately, with -1 meaning not read
 * yet. init must run before any other call because it allocates the arrays.
 */
import javax.microedition.lcdui.Image;

final class ImageCache {
   private static int cacheBudget = 500000; // max cached pixels
   private static Image[] images;
   private static Image placeholder;      // 1x1 placeholder image
   private static int[] lastUsed;             // LRU usage counter per image
   private static short[] imageWidths;        // [150] cached image widths
   private static short[] imageHeights;       // [150] cached image heights
   private static int[] loadInfo = new int[4];
   private static int missCount;
   private static int cacheUsed;     // pixels currently cached
   private static int useCounter;

   static int getImageWidth(int id) {
      if (imageWidths[id] < 0) {
         loadDimensions(id);
      }
      return imageWidths[id];
   }

   static int getImageHeight(int id) {
      if (imageWidths[id] < 0) {
         loadDimensions(id);
      }
      return imageHeights[id];
   }

   private static void loadDimensions(int id) {
      ResourceLoader.readDimensions(id, loadInfo);
      imageWidths[id] = (short) loadInfo[0];
      imageHeights[id] = (short) loadInfo[1];
   }

   static Image getImage(int id) {
      Image image;
      if ((image = images[id]) != null) {
         lastUsed[id] = useCounter++;
         return image;
      }

      loadDimensions(id);
      // Evicts until this image fits, e.g. with 480000 pixels in use and a 240x320 image (76800),
      // the limit is 423200.
      int limit = cacheBudget - imageWidths[id] * imageHeights[id];

      while (cacheUsed > limit && cacheUsed > 0) {
         evictOne();
      }

      images[id] = image = ResourceLoader.loadImage(id, null);

      // A failed load leaves the slot empty, so the next request retries. Usage is cut to 90% to
      // free memory, and the 1x1 placeholder is returned.
      if (image == null) {
         limit = cacheUsed * 90 / 100;

         while (cacheUsed > limit && cacheUsed > 0) {
            evictOne();
         }

         lastUsed[id] = useCounter++;
         missCount++;
         return placeholder;
      } else {
         cacheUsed += imageWidths[id] * imageHeights[id];
         lastUsed[id] = useCounter++;
         return image;
      }
   }

   private static void evictOne() {
      int evictIdx = -1;
      int oldest = Integer.MAX_VALUE;

      for (int i = 0; i < 150; i++) {
         // Smallest stamp among loaded slots is the least recently used.
         if (images[i] != null && lastUsed[i] < oldest) {
            oldest = lastUsed[i];
            evictIdx = i;
         }
      }

      if (evictIdx < 0) {
         return;
      }

      cacheUsed -= imageWidths[evictIdx] * imageHeights[evictIdx];
      images[evictIdx] = null;
      System.gc();
   }

   static void init() {
      placeholder = Image.createImage(1, 1);
      images = new Image[150];
      cacheUsed = 0;
      useCounter = 0;
      lastUsed = new int[150];
      imageWidths = new short[150];
      imageHeights = new short[150];
      for (int i = 0; i < 150; i++) {
         images[i] = null;
         lastUsed[i] = 0;
         imageWidths[i] = -1;
         imageHeights[i] = -1;
      }
   }
}
