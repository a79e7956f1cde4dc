import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas — core engine canvas.
 * Manages:
 *   - Tile layers and the collision layer
 *   - Sprite lists (registered, visible and depth-sorted)
 *   - Camera and background scrolling
 *   - Screen-space particle drift
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static boolean running;
    private static short[] levelData;
    private static short[] tileFlags;
    private static short[] keyCodesD;
    private static int boardWidth;
    private static boolean bloodEnabled;
    static boolean flagOption;
    private static boolean actionPending;
    private static String[] labels;
    static Graphics screenGraphics;
    static Layer[] defaultModules;
    private static Layer textRenderer;
    private static Layer backgroundLayer;
    private static TouchControls buttonBar;
    static Sprite focusSprite;
    private static boolean cameraLocked;
    static int frameCount;
    public static int lastValue;
    public static int mapHeight;
    private static Layer[] levelSprites;
    private static byte[][] tileData;
    private static byte[][] compressedTables;
    public static int[] cellLayout;
    public static int[] cellBonus;
    private static int viewMode;
    private static byte[] byteBuffer;
    public static int cameraX2;
    public static int panY;
    private static int scrollX;
    private static int scrollY;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    static int[] cameraOffset;
    static Sprite selectedSprite;
    private static Sprite[] sprites;
    private static int spriteCount;
    public static Sprite[] actors;
    public static int deadCount;
    private static Sprite[] activeSprites;
    private static int activeCount;
    public static Particle[] particles;
    public static int effectCount;
    static int counter;
    private static int effectTimer;
    private static int effectId;
    private static boolean effectActive;
    private static int effectOriginX;
    private static int effectOriginY;
    public static long timestamp;
    static int mask;
    private static int eventCount;
    private static short[] eventQueue;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Image mapImage;
    private static Image bufferImage;
    private static boolean debugFlag;
    static int x;
    static int y;
    static int cycleC;
    private static boolean dialogOpen;
    private static boolean eventPending;
    private static int passLimit;
    private static int passCount;
    private static int instrCount;
    static Sprite[] buttonArray;
    static int[] aiData;

    public static void drawTiles(Graphics g, int startX, int startY, int endX, int endY, int layerIdx)
    {
        // Cells are 22 pixels square; dividing by 22 turns pixel bounds into cell indices, e.g.
        // startX 50 gives column 2.
        int startCol = startX / 22;
        int startRow = startY / 22;
        int endCol = endX / 22;
        int endRow = endY / 22;

        // Clamp to the collision layer bounds
        if (startCol < 0)
        {
            startCol = 0;
        }
        else if (endCol >= cellLayout[3])
        {
            endCol = cellLayout[3] - 1;
        }
        if (startRow < 0)
        {
            startRow = 0;
        }
        else if (endRow >= cellBonus[3])
        {
            endRow = cellBonus[3] - 1;
        }

        // Iterate over visible tiles
        for (int col = startCol; col <= endCol; col++)
        {
            for (int row = startRow; row <= endRow; row++)
            {
                // The index uses the collision layer's width (cellLayout[3]), and each cell is
                // then tested for solidity and drawn from layer 1.
                int tileIdx = col + row * cellLayout[3];
                int drawX = col * 22 - cameraX2;
                int drawY = row * 22 - panY;
                if (compressedTables[3] != null && tileIdx < compressedTables[3].length)
                {
                    int collisionWidth = cellLayout[0];

                    // The flat index is split back into column and row with cellLayout[0] as the
                    // width, so this lookup only matches the loop's cell when the widths of layers
                    // 0 and 3 agree.
                    if (Sprite.isSolid(getCollisionTile(tileIdx % collisionWidth, tileIdx / collisionWidth)))
                    {
                        drawTile(g, tileIdx, drawX, drawY, 1);
                    }
                }
            }
        }
    }

    /**
     * Draws one cell of a layer at a screen position. Negative indices, indices past the layer
     * table and layers with no table are ignored.
     */
    private static void drawTile(Graphics g, int tileIdx, int wx, int wy, int layerIdx)
    {
        if (compressedTables[layerIdx] == null || tileIdx >= compressedTables[layerIdx].length || tileIdx < 0)
        {
            return;
        }

        // The table holds unsigned bytes, so cell indices run from 0 to 254 and 255 marks an empty
        // cell.
        int lindex = compressedTables[layerIdx][tileIdx] & 0xFF;

        // Skip empty tiles (index = 255)
        if (lindex == 255)
        {
            return;
        }

        int transform = 0;

        int screenX = wx;
        int screenY = wy;
        int flipFlags = 0;

        if (layerIdx < tileData.length && tileData[layerIdx] != null)
        {
            // Each flag byte covers four cells, so tile 9 reads byte 2 (9 >> 2).
            flipFlags = tileData[layerIdx][tileIdx >> 2];
        }

        // Two flip bits per tile, four tiles per byte
        int mask = 1 << (7 - ((tileIdx & 0x03) << 1));

        if ((flipFlags & mask) != 0)
        {
            transform |= 2;
            // A flipped cell is drawn from its far edge, so the position moves one whole cell (22
            // pixels) to keep the image inside the same 22 by 22 square.
            screenY += 22;
        }
        if ((flipFlags & (mask >> 1)) != 0)
        {
            transform |= 1;
            screenX += 22;
        }

        levelSprites[layerIdx].drawCell(g, lindex, screenX, screenY, transform);
    }

    /**
     * Tiles a 264 by 440 image across the screen with wraparound. The image is drawn in four
     * pieces so the seam falls at the scroll offset. For sx 100, the first piece shows image
     * columns 100 to 263 at screen x 0 and the second starts at screen x 164.
     */
    private static void drawWrapped(int sx, int sy, Image img)
    {
        int drawX, drawY;
        int px, py;

        // A negative sx or sy gives a negative remainder here, so the four pieces no longer line
        // up; callers pass values of zero or more.
        int xoffset = sx % 264;
        int yoffset = sy % 440;

        int startX = -xoffset;
        int startY = -yoffset;
        int tilesize = 264 - xoffset;
        int fragmentSizeX = xoffset;
        int fragmentSizeY = 440 - yoffset;

        px = 0;
        py = 0;

        drawX = px + startX;
        drawY = py + startY;
        drawImageClipped(px, py, tilesize, fragmentSizeY, drawX, drawY, img);
        drawX = px + tilesize;
        drawImageClipped(px + tilesize, py, fragmentSizeX, fragmentSizeY, drawX, drawY, img);
        drawX = px + startX;
        drawY = py + fragmentSizeY;
        drawImageClipped(px, py + fragmentSizeY, tilesize, yoffset, drawX, drawY, img);
        drawX = px + tilesize;
        drawImageClipped(px + tilesize, py + fragmentSizeY, fragmentSizeX, yoffset, drawX, drawY, img);
    }

    /**
     * Intersects the rectangle (x, y, w, h) with the stored clip rectangle, sets the result as the
     * clip, and draws the whole image at (dx, dy) so that only the clipped part shows. Nothing is
     * drawn if the intersection is empty.
     */
    private static void drawImageClipped(int x, int y, int w, int h, int dx, int dy, Image img)
    {
        Graphics g = screenGraphics;

        if (x < clipX)
        {
            w -= clipX - x;
            x = clipX;
        }
        if (y < clipY)
        {
            h -= clipY - y;
            y = clipY;
        }
        if (x + w > clipX + clipWidth)
        {
            w = (clipX + clipWidth) - x;
        }
        if (y + h > clipY + clipHeight)
        {
            h = (clipY + clipHeight) - y;
        }

        if (w <= 0 || h <= 0)
        {
            return;
        }

        g.setClip(x, y, w, h);
        g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    // Always indexes the collision layer (3)
    private static int cellIndex(int layerId, int col, int row)
    {
        int layer = 3;
        if (col < 0 || col >= cellLayout[layer] || row < 0 || row >= cellBonus[layer])
        {
            return -1;
        }
        return row * cellLayout[layer] + col;
    }

    static int getCollisionTile(int col, int row)
    {
        int idx = cellIndex(3, col, row);
        if (idx < 0)
        {
            return -1;
        }
        // The stored value is a signed byte, so ids above 127 read back negative, and an off-grid
        // cell also reads as -1.
        return byteBuffer[idx];
    }

    static boolean setCollisionTile(int col, int row, int tileId)
    {
        int idx = cellIndex(3, col, row);
        if (idx < 0)
        {
            return false;
        }
        // Only the low 8 bits of tileId are kept.
        byteBuffer[idx] = (byte) tileId;
        return true;
    }

    /**
     * Outside mode 4, the background scroll layer follows the camera in parallax. The view centre
     * (sx + 120, sy + 200 on a 240 by 400 screen) is scaled by the ratio of the two layers' widths
     * and heights.
     */
    static void updateCamera(int sx, int sy)
    {
        if (viewMode != 4)
        {
            int bgLayerIdx = 0;
            int scrollLayerIdx = 2;
            // Map the view centre on the main layer onto the scroll layer
            int centerX = (sx + 120) * cellLayout[scrollLayerIdx] / cellLayout[bgLayerIdx];
            int centerY = (sy + 200) * cellBonus[scrollLayerIdx] / cellBonus[bgLayerIdx];
            scrollX = centerX - 120;
            scrollY = centerY - 200;
            // Scrolling is kept between 0 and the layer size minus the screen size. When the layer
            // is smaller than the screen, the upper limit is negative and the else-if leaves that
            // negative value in place.
            if (scrollX > cellLayout[scrollLayerIdx] * 22 - 240)
            {
                scrollX = cellLayout[scrollLayerIdx] * 22 - 240;
            }
            else if (scrollX < 0)
            {
                scrollX = 0;
            }
            if (scrollY > cellBonus[scrollLayerIdx] * 22 - 400)
            {
                scrollY = cellBonus[scrollLayerIdx] * 22 - 400;
            }
            else if (scrollY < 0)
            {
                scrollY = 0;
            }
            moveTouchCursor(scrollX, scrollY, 0, 2, 22, 22, 12, 20);
        }

        if (viewMode == 4)
        {
            moveTouchCursor(sx, sy, 1, 0, 22, 22, 12, 20);
        }
    }

    private static void updateLayers(int delta)
    {
        for (int i = 0; i < levelSprites.length; i++)
        {
            if (levelSprites[i] != null)
            {
                levelSprites[i].shiftBy(delta);
            }
        }

        // Slot 0 is cleared before the scene is drawn at origin (0, 0).
        resetTouchSlot(0);

        int i2 = 0;
        int i3 = 0;

        renderScene(i2, i3);
    }

    /**
     * Sorts the registered sprites by ascending order with a selection-style swap sort, which
     * takes O(n squared) time. The offset argument is not used.
     */
    private static void sortSprites(int offset)
    {
        int size = spriteCount;
        int i = 0;
        if (size > 1)
        {
            do
            {
                int j = i;
                do
                {
                    if ((sprites[i].order) > (sprites[j].order))
                    {
                        Sprite tmp = sprites[i];
                        sprites[i] = sprites[j];
                        sprites[j] = tmp;
                    }

                    ++j;
                }
                while (j < spriteCount);

                ++i;
            }
            while (i < spriteCount - 1);
        }
    }

    /**
     * Binary search by order value. It relies on sprites[0..spriteCount) being sorted ascending,
     * as sortSprites leaves it. It returns null for a negative key or a key that is not present.
     */
    public static Sprite findSpriteByKey(int key)
    {
        int lowBound = 0;
        int highBound = spriteCount - 1;
        if (key < lowBound)
        {
            return null;
        }
        // Search no further than index key
        if (key < highBound)
        {
            // This cap is correct only if order values never fall below their array index, as
            // happens when orders are distinct non-negative integers.
            highBound = key;
        }
        int lo = 0;
        int hi = highBound;
        while (lo <= hi)
        {
            int m = (lo + hi) >> 1;
            int midKey = sprites[m].order;
            if (midKey > key)
            {
                hi = m - 1;
                continue;
            }
            if (midKey < key)
            {
                lo = m + 1;
                continue;
            }
            return sprites[m];
        }
        return null;
    }

    /**
     * Shifts list[position..maxLength-1] up one slot and stores item at position. maxLength must
     * be less than list.length, otherwise the shift writes past the end.
     */
    private static void insertSprite(Sprite[] list, Sprite item, int position, int maxLength)
    {

        if (position < 0 || position >= list.length)
        {
            return;
        }

        for (int i = maxLength; i > position; i--)
        {
            list[i] = list[i - 1];
        }

        list[position] = item;

    }

    private static void addDeadSprite(Sprite s)
    {

        // The actors list holds at most 300 entries; extra sprites are dropped silently for this
        // frame.
        if (deadCount >= 300)
        {
            return;
        }

        actors[deadCount] = s;
        deadCount++;
    }

    static void addSprite(Sprite spr)
    {

        // The sprite list holds at most 600 entries; further additions are ignored.
        if (spriteCount >= 600)
        {
            return;
        }

        sprites[spriteCount] = spr;
        spriteCount++;
    }

    /**
     * Removal is deferred. The sprite is flagged with 0x40000, and debugFlag makes update()
     * compact the array at the end of the frame, so loops that are running keep valid indices.
     */
    static void removeSprite(Sprite spr)
    {
        if (spr == null)
        {
            return;
        }

        // Queue the sprite's id
        if (spr.queueId != -1 && eventCount < eventQueue.length)
        {
            // The queue is dropped silently once it is full.
            eventQueue[eventCount++] = (short) spr.queueId;
        }

        spr.flags |= 0x40000;
        debugFlag = true;

        // Release the selection if it is this sprite (type 35, mode 1)
        if (spr.type == 35 && spr.mode == 1 && selectedSprite == spr)
        {
            selectedSprite.mode = 0;
            selectedSprite = null;
            spr.release();
        }
    }

    /**
     * Compacts particles[] in place, removing every entry identical to prt and keeping the order
     * of the rest. The slots that are vacated are set to null.
     */
    static void removeParticle(Particle prt)
    {
        // Remove from particles[]

        int size = 0;
        int i = size;

        while (i < effectCount)
        {
            int dst = size;
            if ((prt) != (particles[i]))
            {
                if (dst != i)
                {
                    particles[dst] = particles[i];
                    particles[i] = null;
                }
                ++dst;
            }
            else
            {
                particles[i] = null;
            }

            size = dst;
            ++i;
        }

        effectCount = size;
    }

    /**
     * Inserts s into activeSprites in draw order: lower depth first. At equal depth the order
     * depends on isGameOver(), comparing worldY in one case and worldX in the other.
     */
    private static void insertSorted(Sprite s)
    {
        for (int i = 0; i < activeCount; i++)
        {
            Sprite spr = activeSprites[i];
            boolean before;

            if (s.depth == spr.depth)
            {
                before = (isGameOver())
                         ? (s.worldY <= spr.worldY)
                         : (s.worldX >= spr.worldX);
            }
            else
            {
                before = (s.depth < spr.depth);
            }

            if (before)
            {
                insertSprite(activeSprites, s, i, activeCount);
                // Once the list is full the count stays at the last slot, so later inserts
                // overwrite the tail entry instead of growing past the array.
                if (++activeCount >= activeSprites.length)
                {
                    activeCount = activeSprites.length - 1;
                }
                return;
            }
        }

        insertSprite(activeSprites, s, activeCount, activeCount);
        if (++activeCount >= activeSprites.length)
        {
            activeCount = activeSprites.length - 1;
        }
    }

    /**
     * Flag 0x40000000 forces visibility. Otherwise the sprite needs 0x200000 together with either
     * state bit 0 or flag 0x400000.
     */
    public static boolean isVisible(Sprite spr)
    {
        int fl = spr.flags;
        if ((fl & 0x40000000) != 0)
        {
            return true;
        }
        return (fl & 0x200000) != 0
               && ((spr.state & 1) != 0 || (fl & 0x400000) != 0);
    }

    private static boolean needsUpdate(Sprite spr)
    {
        int fl = spr.flags;
        // The test applies the visibility rule but also accepts flag 0x80000000, so such sprites
        // are sorted for drawing even when they are not visible.
        if ((fl & 0x80000000) != 0 || (fl & 0x40000000) != 0)
        {
            return true;
        }
        return (fl & 0x200000) != 0
               && ((spr.state & 1) != 0 || (fl & 0x400000) != 0);
    }

    public static void update()
    {
        // ---- Reset active sprite list ----
        activeSprites = new Sprite[150];
        activeCount = 0;
        x = 0;
        y = 0;
        cycleC = 0;
        deadCount = 0;

        // ---- Button update path ----
        if (dialogOpen)
        {
            if (eventPending && wasKeyTapped(32768))
            {
                // Repeat passes while under the pass limit and work remains
                do
                {
                    runScript();
                    int i = 39;
                    do
                    {
                        Sprite btn = buttonArray[i];
                        if (btn != null)
                        {
                            btn.updateAi();
                        }
                    }
                    while (--i >= 0);
                }
                while (passCount < passLimit && instrCount != 0);
                stopTask();
                clearKeyState();
            }
            else
            {
                // Normal button update
                int i = 39;
                do
                {
                    Sprite btn = buttonArray[i];
                    if (btn != null)
                    {
                        btn.tick();
                        if (needsUpdate(btn))
                        {
                            insertSorted(btn);
                        }
                    }
                }
                while (--i >= 0);
            }
        }

        // ---- Main sprite array update ----
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite spr = sprites[i];
            spr.tick();
            if (needsUpdate(spr))
            {
                insertSorted(spr);
            }
            // These five types go into actors when they are visible and not marked for removal;
            // the loop below skips them to avoid adding them twice.
            if (spr.type == 7
                    || spr.type == 34
                    || spr.type == 48
                    || spr.type == 37
                    || spr.type == 56)
            {
                if ((spr.flags & 0x40000) == 0 && isVisible(spr))
                {
                    addDeadSprite(spr);
                }
            }
        }

        // ---- Secondary array update for other sprite types ----
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite spr = sprites[i];
            if (spr.type == 7
                    || spr.type == 34
                    || spr.type == 48
                    || spr.type == 37
                    || spr.type == 56
                    || (spr.flags & 0x40000) != 0)
            {
                continue;
            }

            if (isVisible(spr))
            {
                addDeadSprite(spr);
            }
            else if (spr.type == 7)
            {
                removeSprite(spr);
            }
        }

        // ---- Post-update pass ----
        for (int i = 0; i < deadCount; i++)
        {
            // settle runs only after every sprite has ticked, so it sees the positions from this
            // frame.
            actors[i].settle();
        }

        // ---- Screen-space particle drift ----
        if (aiData == null && isSpecialDevice())
        {
            aiData = createAiData(100, 5, 240, 400, 3);
        }

        int[] f = aiData;
        if (f != null && isSpecialDevice())
        {
            // The last three ints are excluded; extentOf reads the wrap extents from them.
            // Particles use a stride of 5.
            int length = f.length - 3;
            int initTargetA = extentOf(f, 1);
            int initTargetB = extentOf(f, 2);

            // Per-particle update (stride 5: x, y, vx, vy, one more slot)
            for (int eye = 0; eye < length; eye += 5)
            {
                // ---- Pointer sprite has a linked sprite with a target ----
                if (Sprite.pointerSprite != null
                        && Sprite.pointerSprite.linked != null
                        && ((Sprite) Sprite.pointerSprite.linked).target != null)
                {
                    // Inside the linked sprite's box: respawn at a random spot
                    if (Sprite.overlapsRect(
                            f[eye], f[eye + 1],
                            (((Sprite) Sprite.pointerSprite.linked).pos[0] - cameraOffset[0]) >> 8,
                            (((Sprite) Sprite.pointerSprite.linked).pos[2] - cameraOffset[0]) >> 8,
                            (((Sprite) Sprite.pointerSprite.linked).pos[1] - cameraOffset[1]) >> 8,
                            (((Sprite) Sprite.pointerSprite.linked).pos[3] - cameraOffset[1]) >> 8))
                    {
                        f[eye + 1] = randomInRange(0, 400);
                        f[eye] = randomInRange(0, 240);
                        continue;
                    }
                    else
                    {
                        // Move toward the target's centre
                        if (Sprite.boxesOverlap(
                                ((Sprite) Sprite.playerSprite).pos,
                                ((Sprite) ((Sprite) Sprite.pointerSprite.linked).target).pos)
                                && ((Sprite) Sprite.pointerSprite).size[2] > 20)
                        {
                            // The target centre is the midpoint of worldX and pos[2]: the camera
                            // is subtracted twice (cameraOffset << 1), then the result is shifted
                            // by 8 for fixed point and by 1 to halve it.
                            int targetX = (((Sprite) Sprite.pointerSprite.linked).target.worldX
                                           + ((Sprite) ((Sprite) Sprite.pointerSprite.linked).target).pos[2]
                                           - (cameraOffset[0] << 1)) >> 8 >> 1;
                            int targetY = (((Sprite) Sprite.pointerSprite.linked).target.worldY
                                           + ((Sprite) ((Sprite) Sprite.pointerSprite.linked).target).pos[3]
                                           - (cameraOffset[1] << 1)) >> 8 >> 1;

                            int dx = targetX - f[eye];
                            int dy = targetY - f[eye + 1];
                            int v = approxMagnitude(dx, dy);
                            if (v <= 0)
                            {
                                v = 1;
                            }

                            // The velocity is scaled to a length of about 10 pixels per frame
                            // toward the target. v is held at 1 or more to avoid dividing by zero.
                            f[eye + 2] = (dx * 10) / v;
                            f[eye + 3] = (dy * 10) / v;

                            f[eye]     += f[eye + 2];
                            f[eye + 1] += f[eye + 3];
                            continue;
                        }
                    }
                }

                // ---- Random drift ----
                f[eye + 2] += randomInRange(-1, 1);
                f[eye + 3] += randomInRange(-1, 1);

                // Clamp velocity
                if (f[eye + 2] > 2)
                {
                    f[eye + 2] = 2;
                }
                else if (f[eye + 2] < -2)
                {
                    f[eye + 2] = -2;
                }
                // Vertical drift always points downward, between 3 and 9 pixels per frame, while
                // horizontal drift stays between -2 and 2.
                if (f[eye + 3] > 9)
                {
                    f[eye + 3] = 9;
                }
                else if (f[eye + 3] < 3)
                {
                    f[eye + 3] = 3;
                }

                f[eye]     += f[eye + 2];
                f[eye + 1] += f[eye + 3];

                // Extra push while inside the pointer target's box
                if (Sprite.pointerSprite != null
                        && ((Sprite) Sprite.pointerSprite).target != null
                        && Sprite.overlapsRect(
                            f[eye], f[eye + 1],
                            (((Sprite) ((Sprite) Sprite.pointerSprite).target).pos[0] - cameraOffset[0]) >> 8,
                            ((((Sprite) ((Sprite) Sprite.pointerSprite).target).pos[0] - cameraOffset[0]) >> 8) + ((Sprite) ((Sprite) Sprite.pointerSprite).target).size[0],
                            (((Sprite) ((Sprite) Sprite.pointerSprite).target).pos[1] - cameraOffset[1]) >> 8,
                            ((((Sprite) ((Sprite) Sprite.pointerSprite).target).pos[1] - cameraOffset[1]) >> 8)
                            + ((Sprite) ((Sprite) Sprite.pointerSprite).target).size[1]))
                {
                    f[eye]     += randomInRange(0, 15);
                    f[eye + 1] += randomInRange(0, 5);
                }
                else
                {
                    f[eye] += randomInRange(0, 15);
                }

                // Wrap to initTargetA / initTargetB
                if (f[eye] < 0)
                {
                    f[eye] += initTargetA;
                }
                else if (f[eye] >= initTargetA)
                {
                    f[eye] -= initTargetA;
                }
                if (f[eye + 1] < 0)
                {
                    f[eye + 1] += initTargetB;
                }
                else if (f[eye + 1] >= initTargetB)
                {
                    f[eye + 1] -= initTargetB;
                }
            }
        }

        // ---- Transition pass ----
        updateTransition();

        // ---- Deferred sprite compaction pass ----
        if (debugFlag)
        {
            // The deferred compaction drops sprites flagged by removeSprite and keeps the order of
            // the rest.
            debugFlag = false;
            int writeIdx = 0;
            for (int i = 0; i < spriteCount; i++)
            {
                Sprite spr = sprites[i];
                if ((spr.flags & 0x40000) != 0)
                {
                    sprites[i] = null;
                }
                else
                {
                    if (writeIdx != i)
                    {
                        sprites[writeIdx] = sprites[i];
                        sprites[i] = null;
                    }
                    writeIdx++;
                }
            }
            spriteCount = writeIdx;
        }

        // ---- Screen change ----
        if (wasKeyTapped(32768) && boardWidth == 5)
        {
            setScreen(11);
        }
    }

    private static void drawSprite(Graphics graphics, Sprite sprite, int sprIdx, int xOffset, int animName)
    {
        try
        {
            sprite.setFrame(sprIdx);
            // The screen offset is turned back into world fixed point (shifted left by 8) before
            // paint runs.
            sprite.worldX = (xOffset + cameraX2) << 8;
            sprite.worldY = (animName + panY) << 8;
            sprite.paint(graphics);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void render()
    {
        int sx = 0;
        int sy = 0;
        screenGraphics.setClip(sx, sy, 240, 400);

        resetScroll();
        if (viewMode == 4)
        {
            // Mode 4: wrapped background only
            drawWrapped(cameraX2 - sx, panY - sy, bufferImage);

            try
            {
                resetScroll();
            }
            catch (Exception ex)
            {
                // ignore
            }
            screenGraphics.setClip(sx, sy, 240, 400);
        }
        else
        {
            // Normal mode: wrapped background, then both tile layers
            drawWrapped(scrollX, scrollY, mapImage);
            screenGraphics.setClip(sx, sy, 240, 400);
            // The clip is reset because drawImageClipped left it narrowed to the last piece drawn.
            screenGraphics.setClip(sx, sy, 240, 400);
            sx = cameraX2;
            sy = panY;

            int viewW = 240;
            int viewH = 400;
            int mapOffX = 0;
            int mapOffY = 0;

            int viewX = sx + mapOffX;
            int viewY = sy + mapOffY;
            int cellW = 22;
            int cellH = 22;
            int col0 = viewX / cellW;
            int row0 = viewY / cellH;
            // One extra column and row are included so cells partly on screen at the right and
            // bottom edges are still drawn.
            int col1 = (viewX + viewW) / cellW;
            int row1 = (viewY + viewH) / cellH;

            int layer0 = 0;
            int layer1 = 1;
            int screenX = col0 * cellW - viewX;

            for (int col = col0; col <= col1; col++)
            {
                int screenY = row0 * cellH - viewY;
                for (int row = row0; row <= row1; row++)
                {
                    drawTile(screenGraphics, col + row * cellLayout[layer0], screenX, screenY, layer0);
                    drawTile(screenGraphics, col + row * cellLayout[layer1], screenX, screenY, layer1);
                    screenY += cellH;
                }
                screenX += cellW;
            }
        }
    }

    private static int clamp(int value, int minVal, int maxVal)
    {
        return Math.min(Math.max(value, minVal), maxVal);
    }

    public static void centerCamera()
    {

        // The player is placed 96 pixels from the left and 266 pixels from the top of the 240 by
        // 400 view, then the camera is clamped to the map. On maps smaller than the screen the
        // maximum is below 0, and Math.min then leaves it negative.
        cameraX2 = (Sprite.playerSprite.worldX >> 8) - 96;
        panY = (Sprite.playerSprite.worldY >> 8) - 266;

        bonusA = lastValue * 22 - 240;
        bonusB = mapHeight * 22 - 400;

        bonusD = 0;
        bonusC = 0;

        // Clamp within bounds
        cameraX2 = clamp(cameraX2, bonusC, bonusA);
        panY = clamp(panY, bonusD, bonusB);
    }

    public static void startEffect(int effectIdx)
    {
        if(effectIdx == -1)
        {
            stopEffect();
        }
        else
        {
            effectActive = true;
            effectTimer = 0;
            effectId = effectIdx;
            effectOriginX = cameraX2;
            effectOriginY = panY;
        }
    }

    private static void stopEffect()
    {
        effectTimer = 0;
        effectId = 0;
        effectActive = false;
    }

    /**
     * Turns a distance into a sign-preserving step that shrinks as the distance drops. For example
     * 50 gives 22, 30 gives 16, 10 gives 5 (10 * 40 / 100 + 1), 3 gives 1, and 1 or 0 stay as they
     * are. Because the first test is strict, exactly 44 gives 16.
     */
    private static int scaleStep(int step)
    {
        int sign = (step > 0) ? 1 : (step == 0 ? 0 : -1);
        int absVal = step * sign;

        if(absVal > 44)
        {
            absVal = 22;
        }
        else if(absVal >= 22)
        {
            absVal = 16;
        }
        else if(absVal >= 6)
        {
            absVal = ((absVal * 40) / 100) + 1;
        }
        else if(absVal > 1)
        {
            absVal = 1;
        }

        return absVal * sign;
    }
}
