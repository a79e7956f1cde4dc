import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a sprite sheet image and draws frames built from regions of it.
 */
final class SpriteRenderer {

    /**
     * Only slot 0 is ever filled or drawn, whatever the array length.
     */
    Image[] sprites = null;
    String[] spriteImagePaths;         // Image file paths
    int[][] spriteRegions;     // x, y, width, height of each region in the image
    int[][][] spriteFrames;  // per frame: list of {region index, offsetX, offsetY}
    int[][][] compositeSprites;
    int[] compositeDimensions;
    int[] layerSuperposition;
    int[] spriteToCompositeMapping;
    int[] compositeOffsets;
    private int imageCount = 0;

    SpriteRenderer() {
        // Room for 16 sprite images
        sprites = new Image[16];
    }

    /**
     * Load the sprite sheet image.
     * @param index Ignored; the first path is always loaded into slot 0
     */
    final void loadImage(int index) {
        try {
            // A missing image leaves slot 0 null and every later drawFrame call then draws nothing
            // from it.
            sprites[0] = Image.createImage(spriteImagePaths[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw a frame by rendering all of its regions.
     * @param g The Graphics context to draw on
     * @param frameIndex Index of the frame to draw
     * @param x X coordinate to draw at
     * @param y Y coordinate to draw at
     */
    final void drawFrame(Graphics g, int frameIndex, int x, int y) {
        if (sprites[0] == null) {
            return;
        }
        // Parts are drawn in list order, so later entries of a frame paint over earlier ones.
        for (int partIndex = 0; partIndex < spriteFrames[frameIndex].length; partIndex++) {
            // Extract region data for the current part of the frame
            int regionIndex = spriteFrames[frameIndex][partIndex][0];
            int partX = x + spriteFrames[frameIndex][partIndex][1];
            int partY = y + spriteFrames[frameIndex][partIndex][2];

            // Save the current clip
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Clip to the region and draw the sheet shifted so only the region shows
            int regionX = spriteRegions[regionIndex][0];
            int regionY = spriteRegions[regionIndex][1];
            // The clip is set to the region's own size at the target point, so only that region of
            // the sheet appears.
            g.setClip(partX, partY, spriteRegions[regionIndex][2], spriteRegions[regionIndex][3]);
            // Shifting by the region origin lines the region up with the target point: region
            // {256,37} drawn at (10,10) puts the sheet at (-246,-27).
            g.drawImage(sprites[0], partX - regionX, partY - regionY, Graphics.TOP | Graphics.LEFT);
            // Restore the clip after drawing this part
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
