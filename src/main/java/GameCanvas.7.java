import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean running;
    private static int levelIndex;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static short[] levelData;
    private static short[] tileFlags;
    private static short[] keyCodesD;
    private static boolean bloodEnabled;
    static Layer[] defaultModules;
    private static Layer textRenderer;
    static Sprite focusSprite;
    private static Layer[] levelSprites;
    private static int[] moduleCounts;
    public static int cameraX2;
    public static int cameraY2;
    public static int bonusC;
    static int[] cameraOffset;
    static int cameraMode;
    private static long lastTime;
    private static Sprite[] sprites;
    private static int spriteCount;
    public static Particle[] particles;
    public static int effectCount;
    static int counter;
    static int nextStep;
    private static int fadeTarget;
    private static int soundMode;
    private static int volume;
    static int phase2;
    static int offsetY;
    static int actionState;
    static int mask;
    private static int nextSpriteId;
    public static int powerLevel;
    private static byte[] extraData;
    private static boolean dialogOpen;
    private static boolean eventPending;
    private static int taskIndex;
    private static int taskOffset;
    private static int passLimit;
    private static int passCount;
    private static int instrCount;
    private static int waitTicks;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int moveSteps;
    static Sprite[] buttonArray;
    private static int[] animBases;
    private static int dialogTicks;
    static int activeEvent;
    static int coinCount;
    static boolean lockedFlag;
    static boolean autoScroll;
    private static int challengeStep;
    public static int buildVersion;

    /**
     * Each record starts with a word count byte, then that many little-endian 16-bit words: type,
     * speed, column, row, flags and then the extra words. Example: bytes 02 34 12 00 01 give the
     * words 0x1234 and 0x0100.
     */
    private static void loadSpriteDefinitions(byte[] data) {
        try {
            sprites = new Sprite[600];
            nextSpriteId = 0;
            spriteCount = 0;
            short pos = 0;
            while (pos < data.length) {
                int wordCount = data[pos++] & 0xFF;
                short[] words = new short[wordCount];
                for (int w = 0; w < wordCount; w++) {
                    words[w] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
                short[] fields = words;
                int fieldIdx = 0;
                short type = fields[fieldIdx++];
                short speed = fields[fieldIdx++];
                short col = fields[fieldIdx++];
                short row = fields[fieldIdx++];
                short flagsValue = fields[fieldIdx++];
                // Records with fewer than 5 words throw here. Cases that read extra[0..4] throw on
                // short records too. Any exception silently ends the whole load and keeps the
                // sprites read so far.
                short[] extra = new short[fields.length - 5];
                for (int k = 0; k < extra.length; k++) {
                    extra[k] = fields[fieldIdx++];
                }
                Sprite created = null;
                switch (type) {
                    case 0: {
                        // Types 0 and 41 both replace Sprite.player, so the last such record in
                        // the data wins.
                        Sprite.player = new LayoutConfig();
                        Sprite.player.configure(18954, col, row, extra[0] != 0, extra[1], extra[4]);
                        created = Sprite.player;
                        break;
                    }
                    case 1: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 2: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 3: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 4: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 5: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 6: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 9: {
                        created = new Sprite(17168, type, col, row, extra);
                        break;
                    }
                    case 10: {
                        created = new Sprite(17169, type, col, row, extra);
                        break;
                    }
                    case 11: {
                        created = new Sprite(22, type, col, row, extra);
                        break;
                    }
                    case 12: {
                        switch (extra[0]) {
                            case 10:
                            case 11:
                                created = new Sprite(62, type, col, row, extra);
                                break;
                            case 25:
                            case 36:
                            case 41:
                                created = new Sprite(45, type, col, row, extra);
                                break;
                            default:
                                created = new Sprite(9, type, col, row, extra);
                                break;
                        }
                        break;
                    }
                    case 15: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 16: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 17: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 18: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 21: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 23: {
                        // no object is created for this type
                        break;
                    }
                    case 24: {
                        created = new Sprite(33, type, col, row, extra);
                        break;
                    }
                    case 26: {
                        created = new Sprite(36, type, col, row, extra);
                        break;
                    }
                    case 27: {
                        if (extra[0] == 0) {
                            created = new Sprite(42, type, col, row, extra);
                        } else if ((extra[0] == 25) || (extra[0] == 38)
                                || (extra[0] == 39)) {
                            created = new Sprite(56, type, col, row, extra);
                        } else {
                            created = new Sprite(9, type, col, row, extra);
                        }
                        break;
                    }
                    case 28: {
                        created = new Sprite(29, type, col, row, extra);
                        break;
                    }
                    case 31:
                    case 8:
                    {
                        int kind = 19211;
                        if (type == 31) {
                            kind = 19212;
                        }
                        Particle particle = new Particle();
                        particle.init(kind, col, row, speed, extra);
                        // Particles are also kept in the particles array at index effectCount
                        // before the count is raised.
                        insertSprite(particles, particle, effectCount, effectCount);
                        effectCount++;
                        created = particle;
                        break;
                    }
                    case 33: {
                        created = new Sprite(40, type, col, row, extra);
                        break;
                    }
                    case 34: {
                        created = new Sprite(43, type, col, row, extra);
                        break;
                    }
                    case 35: {
                        // Type 35 is stored as type 11, so it also takes type 11's default module
                        // below.
                        type = 11;
                        created = new Sprite(44, type, col, row, extra);
                        break;
                    }
                    case 36: {
                        created = new Sprite(48, type, col, row, extra);
                        break;
                    }
                    case 38: {
                        created = new Sprite(50, type, col, row, extra);
                        break;
                    }
                    case 39: {
                        created = new Sprite(53, -1, col, row, extra);
                        break;
                    }
                    case 40: {
                        created = new Sprite(39, type, col, row, extra);
                        break;
                    }
                    case 41: {
                        Sprite.player = new LayoutConfig();
                        Sprite.player.configure(100, col, row, false, extra[0], extra[1]);
                        created = Sprite.player;
                        break;
                    }
                    case 42: {
                        created = new Sprite(54, type, col, row, extra);
                        break;
                    }
                    case 43: {
                        created = new Sprite(102, type, col, row, extra);
                        break;
                    }
                    case 45: {
                        created = new Sprite(55, type, col, row, extra);
                        break;
                    }
                    case 46: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 47:
                        if (extra[0] >= 6) {
                            created = new Sprite(136, type, col, row, extra);
                        } else {
                            created = new Sprite(111, type, col, row, extra);
                        }
                        break;
                    case 48: {
                        created = new Sprite(101, type, col, row, extra);
                        break;
                    }
                    case 49: {
                        created = new Sprite(57, type, col, row, extra);
                        break;
                    }
                    case 50: {
                        created = new Sprite(60, type, col, row, extra);
                        break;
                    }
                    case 54: {
                        created = new Sprite(133, type, col, row, extra);
                        break;
                    }
                    case 55: {
                        Particle particle = new Particle();
                        particle.load(2112, col, row, speed, extra);
                        created = particle;
                        break;
                    }
                    case 56: {
                        created = new Sprite(65, type, col, row, extra);
                        break;
                    }
                    case 57: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 58: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                    case 59: {
                        created = new Sprite(17219, type, col, row, extra);
                        break;
                    }
                    case 101: {
                        created = new Sprite(19, -1, col, row, extra);
                        break;
                    }
                    case 102: {
                        created = new Sprite(20, -1, col, row, extra);
                        break;
                    }
                    case 104: {
                        created = new Sprite(24, type, col, row, extra);
                        break;
                    }
                    case 105:
                        created = new Sprite(25, type, col, row, extra);
                        break;
                    case 106: {
                        created = new Sprite(27, type, col, row, extra);
                        break;
                    }
                    case 107: {
                        created = new Sprite(28, type, col, row, extra);
                        break;
                    }
                    case 108:
                    case 113: {
                        // no object is created for these types
                        break;
                    }
                    case 109: {
                        created = new Sprite(35, type, col, row, extra);
                        break;
                    }
                    case 110: {
                        created = new Sprite(37, type, col, row, extra);
                        break;
                    }
                    case 112: {
                        created = new Sprite(41, type, col, row, extra);
                        break;
                    }
                    case 114: {
                        created = new Sprite(103, type, col, row, extra);
                        break;
                    }
                    case 115: {
                        // no object is created for this type
                        break;
                    }
                    case 116: {
                        // no object is created for this type
                        break;
                    }
                    case 117: {
                        created = new Sprite(119, type, col, row, extra);
                        break;
                    }
                    case 118: {
                        created = new Sprite(113, type, col, row, extra);
                        break;
                    }
                    case 119: {
                        created = new Sprite(118, type, col, row, extra);
                        break;
                    }
                    case 121: {
                        created = new Sprite(58, type, col, row, extra);
                        break;
                    }
                    case 122: {
                        created = new Sprite(59, type, col, row, extra);
                        break;
                    }
                    case 123: {
                        created = new Sprite(137, type, col, row, extra);
                        break;
                    }
                    default: {
                        created = new Sprite(9, type, col, row, extra);
                        break;
                    }
                }
                // Types with no object (23, 108, 113, 115, 116) take no sprite id, so ids stay
                // consecutive over created objects only.
                if (created == null) {
                    continue;
                }
                created.applyMask(flagsValue);
                created.frameStep = speed;
                Sprite target = created;
                short typeIdx = type;
                // Only types below defaultModules.length get a default module. Each such type also
                // sets its bit in lastTime, so a type of 64 or more would wrap onto a lower bit.
                if (typeIdx < defaultModules.length) {
                    target.animPattern = defaultModules[typeIdx];
                    lastTime |= 1L << typeIdx;
                }
                if (created != null) {
                    created.spriteId = nextSpriteId++;
                }
            }
        } catch (Exception ex) {

        }
    }

    private static void updateModules() {
        // The last entry of levelSprites is left without a cache build or data release.
        for (int i = 0; i < levelSprites.length - 1; i++) {
            if (levelSprites[i] != null) {
                levelSprites[i].buildCache(0, 0, -1, -1);
                levelSprites[i].releaseData();
            }
        }
    }

    static boolean startTask(int index) {
        new StringBuffer().append("StartTask(").append(index).append(")").toString();
        if (!dialogOpen) {
            dialogOpen = true;
        }
        // A negative index clears the camera move but leaves dialogOpen set, so stopTask still
        // does its teardown later.
        if (index < 0) {
            taskIndex = -1;
            targetX = 0;
            targetY = 0;
            moveSteps = 0;
            return false;
        }
        // Tasks are stored one after another from offset 1. Each starts with a 2-byte length
        // followed by that many bytes, so this walk skips index earlier tasks to find the wanted
        // one.
        taskIndex = 0;
        taskOffset = 1;
        passLimit = unpackUnsignedShort(extraData, taskOffset);
        while (taskIndex < index) {
            taskIndex++;
            taskOffset += 2 + passLimit;
            passLimit = unpackUnsignedShort(extraData, taskOffset);
        }
        taskOffset += 2;
        new StringBuffer().append("TaskLength: ").append(passLimit).append(" bytes").toString();
        // After this line passLimit is an absolute end offset rather than a length. Example: a
        // task body starting at offset 5 with length 12 ends at 17.
        passLimit += taskOffset;
        passCount = taskOffset;
        instrCount = 0;
        waitTicks = 0;
        targetX = 0;
        targetY = 0;
        moveSteps = 0;
        // Every task starts with 40 empty script sprite slots and 32 zeroed animation bases.
        // Sprite indices in the opcodes index these arrays directly.
        buttonArray = new Sprite[40];
        animBases = new int[32];
        // Camera coordinates are kept in 8.8 fixed point while a task runs. The same shift is used
        // for targets and sprite positions below.
        cameraX = cameraX2 << 8;
        cameraY = cameraY2 << 8;
        eventPending = false;
        return true;
    }

    static void stopTask() {
        // Calling this twice does nothing the second time, because the teardown runs only while
        // dialogOpen is set.
        if (!dialogOpen) {
            return;
        }
        dialogOpen = false;
        boardOffsetY = -1;
        buttonArray = null;
        animBases = null;
        // Music 1036 started by event 19 is followed by music 1019 when the task ends.
        if (eventPending) {
            playMusic(1019, -1);
        }
        eventPending = false;
        soundMode = 0;
    }

    private static void runScript() {
        // The script ends only when the cursor sits at the end of the task and no Wait is still
        // counting down, so a trailing Wait still runs in full before stopTask.
        if (passCount == passLimit && waitTicks == 0) {
            stopTask();
            return;
        }
        if (moveSteps > 0) {
            // Moves the camera 1/moveSteps of the remaining distance per tick, so the last step
            // (moveSteps == 1) lands exactly on the target. Example: camera at 0, target 256, 4
            // steps gives 64, then 128, then 192, then 256.
            cameraX = ((moveSteps - 1) * cameraX + targetX) / moveSteps;
            cameraY = ((moveSteps - 1) * cameraY + targetY) / moveSteps;
            moveSteps--;
        }
        // Script sprites update before this tick's opcodes run. A sprite created now is first
        // updated on the next tick.
        for (int i = 0; i < 40; i++) {
            Sprite sprite;
            // Sprites with flag 536870912 are skipped entirely. Flag 134217728 folds the finished
            // animation's offset into the position and then clears the offset.
            if ((sprite = buttonArray[i]) != null && (sprite.flags & 536870912) == 0) {
                sprite.update();
                if ((sprite.flags & 134217728) != 0 && sprite.isAnimDone()) {
                    sprite.applyAnimOffset();
                    sprite.animX = 0;
                    sprite.animY = 0;
                }
            }
        }
        while (true)

        {
            // A pending Wait uses up whole ticks before any later opcode is read. Wait(0) sets
            // nothing and the loop goes on in the same tick.
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            if (passCount >= passLimit) {
                break;
            }
            int instrStart = passCount;
            // Every operand is read by advancing passCount. The byte counts here must match the
            // task data exactly, or every later opcode in the task is misread.
            byte opcode = extraData[passCount++];
            instrCount++;
            switch (opcode) {
                case 11: {
                    int camX = unpackUnsignedShort(extraData, passCount);
                    passCount += 2;
                    int camY = unpackUnsignedShort(extraData, passCount);
                    passCount += 2;
                    int speed = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Camera.MoveTo(").append(camX).append(", ").append(camY).append(", ")
                            .append(speed).append(");").toString();
                    // Targets are stored in 8.8 fixed point. A speed of 0 jumps the camera there
                    // at once, and moveSteps stays 0.
                    targetX = camX << 8;
                    targetY = camY << 8;
                    if (speed == 0) {
                        cameraX = targetX;
                        cameraY = targetY;
                    }
                    moveSteps = speed;
                    break;
                }
                case 21: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int group = extraData[passCount++] & 0xFF;
                    int spriteType = extraData[passCount++] & 0xFF;
                    int posX = unpackUnsignedShort(extraData, passCount);
                    passCount += 2;
                    int posY = unpackUnsignedShort(extraData, passCount);
                    passCount += 2;
                    int animIdx = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].New(").append(group).append(", ")
                            .append(spriteType).append(", ").append(posX).append(", ").append(posY).append(", ")
                            .append(animIdx).append(");").toString();
                    buttonArray[spriteIdx] = new Sprite(spriteType, posX, posY, animIdx);
                    if (spriteType == 0) {
                        buttonArray[spriteIdx].flags |= 67108864;
                    }
                    break;
                }
                case 22: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].Delete();").toString();
                    buttonArray[spriteIdx] = null;
                    break;
                }
                case 23: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int flagBits = unpackInt(extraData, passCount);
                    passCount += 4;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].AddFlags(0x")
                            .append(Integer.toHexString(flagBits)).append(");").toString();
                    buttonArray[spriteIdx].flags |= flagBits;
                    break;
                }
                case 24: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int flagBits = unpackInt(extraData, passCount);
                    passCount += 4;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].RemoveFlags(0x")
                            .append(Integer.toHexString(flagBits)).append(");").toString();
                    buttonArray[spriteIdx].flags &= ~flagBits;
                    break;
                }
                case 25: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int moduleX;
                    // An operand byte of 255 means -1. If both module values are -1 the sprite
                    // goes back to moduleMode 0 and keeps its stored module values.
                    if ((moduleX = extraData[passCount++] & 0xFF) == 255) {
                        moduleX = -1;
                    }
                    int moduleY;
                    if ((moduleY = extraData[passCount++] & 0xFF) == 255) {
                        moduleY = -1;
                    }
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetModule(").append(moduleX)
                            .append(", ").append(moduleY).append(");").toString();
                    if (moduleX < 0 && moduleY < 0) {
                        buttonArray[spriteIdx].moduleMode = 0;
                    } else {
                        buttonArray[spriteIdx].moduleX = moduleX;
                        buttonArray[spriteIdx].moduleY = moduleY;
                        buttonArray[spriteIdx].moduleMode = -1;
                    }
                    break;
                }
                case 26: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int anim = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetAnim(").append(anim)
                            .append(");").toString();
                    buttonArray[spriteIdx].setAnim(anim);
                    break;
                }
                case 27: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int anim = extraData[passCount++] & 0xFF;
                    int animSet = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetAnimEx(").append(anim)
                            .append(", ").append(animSet).append(");").toString();
                    // The final animation is the given index plus the base stored by SetAnimBase
                    // (opcode 46) for animSet. Unset bases are 0.
                    buttonArray[spriteIdx].setAnim(anim + animBases[animSet]);
                    break;
                }
                case 29: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].ApplyAnimOff();").toString();
                    buttonArray[spriteIdx].applyAnimOffset();
                    break;
                }
                case 30: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int posX = unpackUnsignedShort(extraData, passCount);
                    passCount += 2;
                    int posY = unpackUnsignedShort(extraData, passCount);
                    passCount += 2;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetPos(").append(posX)
                            .append(", ").append(posY).append(");").toString();
                    buttonArray[spriteIdx].posX = posX << 8;
                    buttonArray[spriteIdx].posY = posY << 8;
                    break;
                }
                case 31: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    // These offsets are signed, unlike SetPos, so they can be negative. The
                    // modules array is created on first use.
                    int fx = unpackShort(extraData, passCount);
                    passCount += 2;
                    int fy = unpackShort(extraData, passCount);
                    passCount += 2;
                    if (((Sprite) buttonArray[spriteIdx]).modules == null) {
                        ((Sprite) buttonArray[spriteIdx]).modules = new int[2];
                    }
                    ((Sprite) buttonArray[spriteIdx]).modules[0] = fx << 8;
                    ((Sprite) buttonArray[spriteIdx]).modules[1] = fy << 8;
                    break;
                }
                case 33: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    int palette = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Sprite[").append(spriteIdx).append("].SetPalette(").append(palette)
                            .append(");").toString();
                    buttonArray[spriteIdx].palette = palette;
                    break;
                }
                case 41: {
                    int spriteIdx = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("WaitEndAnim(").append(spriteIdx).append(");").toString();
                    if (!buttonArray[spriteIdx].isAnimDone()) {
                        // The cursor is rewound to the start of this instruction and the
                        // instruction count undone, so the same WaitEndAnim is decoded again next
                        // tick until the animation finishes.
                        passCount = instrStart;
                        instrCount--;
                        return;
                    }
                    break;
                }
                case 42: {
                    int ticks = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Wait(").append(ticks).append(");").toString();
                    waitTicks = ticks;
                    break;
                }
                case 43: {
                    int eventId = extraData[passCount++] & 0xFF;
                    int eventArg = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("Event(").append(eventId).append(", ").append(eventArg).append(");")
                            .toString();
                    int arg = eventArg;
                    int id = eventId;
                    new StringBuffer().append("TriggerEvent(").append(id).append(", ").append(arg).append(")...")
                            .toString();
                    if (id == 20) {
                        advanceSlot();
                    } else if (id == 0) {
                        switch (arg) {
                            case 0:
                                LayoutConfig.keyMask = 0;
                                break;
                            case 1:
                                LayoutConfig.keyMask = 294911;
                                break;
                            case 2:
                                // Clears bit 23 (8388608) of the player flags; event arg 3 sets
                                // the same bit.
                                Sprite.player.flags &= -8388609;
                                break;
                            case 3:
                                Sprite.player.flags |= 8388608;
                                break;
                            case 4:
                                LayoutConfig.keyMask = 0;
                                Sprite.player.flags &= -8388609;
                                break;
                            case 5:
                                Sprite.player.activate();
                                break;
                            case 6:
                                Sprite.player.deactivate();
                                break;
                        }
                    } else if (id == 4) {
                        switch (arg) {
                            case 0:
                                soundMode = 0;
                                volume = 0;
                                fadeTarget = 0;
                                break;
                            case 1:
                                volume = 70;
                                soundMode = 1;
                                fadeTarget = 70;
                                break;
                            case 2:
                                volume = 70;
                                soundMode = 2;
                                break;
                            case 3:
                                volume = 70;
                                soundMode = 3;
                                break;
                            case 4:
                                volume = 50;
                                soundMode = 4;
                                fadeTarget = 50;
                                break;
                            case 5:
                                volume = 50;
                                soundMode = 5;
                                break;
                            case 6:
                                volume = 50;
                                soundMode = 3;
                                break;
                        }
                    } else if (id == 3) {
                        resetSprite(arg);
                    } else if (id == 6) {
                        int spriteNo = arg;
                        Sprite target;
                        if ((target = findSpriteByKey(arg)) != null) {
                            target.trigger();
                        }
                    } else if (id == 11) {
                        updateLayers(arg);
                    } else if (id == 12) {
                        phase2 = 1;
                        offsetY = 80;
                    } else if (id == 13) {
                        phase2 = 3;
                        lockedFlag = true;
                    } else if (id == 14) {
                        phase2 = 2;
                        autoScroll = true;
                    } else if (id == 2) {
                        cameraMode = arg;
                    } else if (id != 21
                            && id != 22
                            && id != 23
                            && id != 24
                            && id != 25) {

                        if (id == 26) {
                            boardOffsetY = 1;
                        } else if (id == 15) {
                            startEffect(arg);
                        } else if (id == 16) {
                            mask = 0;
                        } else if (id == 17) {
                            mask = 983055;
                        } else if (id == 18) {
                            if (arg == 0) {
                                ((Sprite) Sprite.player).modules[11] = 1;
                            } else if (arg == 1) {
                                ((Sprite) Sprite.player).modules[11] = 0;
                            }
                        } else if (id == 30) {
                            setPhase(9);
                            // Arguments below 10 are raised by 10, so 3 and 13 both give
                            // challengeStep 13.
                            if (arg < 10) {
                                challengeStep = arg + 10;
                            } else {
                                challengeStep = arg;
                            }
                        } else if (id == 31) {
                            boardOffsetY = 2;
                            levelIndex = arg;
                            LayoutConfig.keyMask = 16416;
                            activeEvent = 0;
                            coinCount = -1;
                        } else if (id == 32) {
                            Sprite.grantBonus(arg);
                        } else if (id == 19) {
                            eventPending = true;
                            playMusic(1036, -1);
                        } else if (id == 35) {
                            playSound(arg);
                        } else if (id == 36) {
                            ((Sprite) Sprite.player).modules[45]++;
                        } else if (id == 40) {
                            lowerTargets();
                        } else if (id == 41) {
                            buildVersion = 1;
                        }
                    } else {
                        boardOffsetY = 0;
                        levelIndex = arg;
                        boardOffsetX = id;
                        dialogTicks = 0;
                    }
                    break;
                }
                case 46: {
                    int baseIdx = extraData[passCount++] & 0xFF;
                    int baseValue = extraData[passCount++] & 0xFF;
                    new StringBuffer().append("SetAnimBase(").append(baseIdx).append(", ").append(baseValue)
                            .append(");").toString();
                    animBases[baseIdx] = baseValue;
                    break;
                }
                // Unknown opcodes consume only their opcode byte. Any operands they carry are then
                // decoded as later instructions.
                default: {
                    new StringBuffer().append("ERROR !!! (Instr: ").append(instrCount).append(",  OpCodePos: ")
                            .append(passCount).append("/").append(passLimit).append(")").toString();
                    break;
                }
            }
            // Reaching the exact end of the task returns here. The next runScript call then sees
            // passCount == passLimit and stops the task once waitTicks is zero.
            if (passCount == passLimit) {
                return;
            }
        }
    }
}
