/*
 * Full-screen MIDP canvas for a fixed 176×220 display that draws through static helpers, turns key
 * codes into bit flags and loads images one at a time. start must run before any painting: it sets
 * up the optional back buffer, the image tables and the bitmap fonts. Each paint points the shared
 * currentGraphics at the canvas or the back buffer, lets the scene and then the controller draw
 * through the helpers, and copies the buffer to the screen. All drawing helpers go through
 * setClipRect, which clamps to the screen and keeps the active clip in clipX..clipBottom. Images
 * are marked pending and then brought in by repeated loadNextImage calls, either by name or from
 * packed resource groups.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas {

    /**
     * Key flags from keyPressed are ORed in here through keyToFlag, so they build up until other
     * code clears them.
     */
    public static int pressedKeys = 0;
    public static int lastPressedKeys = 0;
    public static int keyMask = 0;
    /**
     * Tested by isKeyHeld against a caller-supplied flag mask.
     */
    public static int heldKeys = 0;
    public static int pendingKeys = 0;
    /**
     * Key-release flags are ORed in here the same way as pressedKeys.
     */
    public static int releasedKeys = 0;
    public static int frameFlags = 0;
    public static int lockedFlags = 0;
    /**
     * Target of every static drawing helper; paint sets it, and it is null after construction and
     * releaseResources, so the helpers can only draw once paint has run.
     */
    public static Graphics currentGraphics;
    public static Graphics backBufferGraphics;
    /**
     * Created in start only when the platform does not double-buffer; paint draws into it and then
     * copies it to the screen.
     */
    public static Image backBuffer;
    public static Font font;
    private static int currentFontKey;
    /**
     * Negative half of the system font height; it turns a vertically centred text anchor into a
     * top anchor.
     */
    private static int fontAnchorOffset;
    public static boolean doubleBuffered;
    private static GameMIDlet midlet;
    private static GameLoop scene;
    private static GameEngine controller;
    private static GameScreen instance;
    /**
     * Set for the length of paint so that a nested paint call returns at once.
     */
    private static boolean painting;
    private static BitmapFont[] fontTable;
    /**
     * Index into fontTable of the bitmap font used for text, or -1 to use the system font.
     */
    private static int activeFontIndex;
    private static Image[] images;
    /**
     * One packed source per image: 0 loads by name from ServerClient.strings[i]; a positive value
     * holds the group in bits 8..15 and the entry number in bits 0..7.
     */
    private static int[] imageFlags;
    /**
     * Per-image load state: 0 marks an image waiting to be loaded, -1 marks one that is not
     * waiting.
     */
    private static int[] imageLoaded;
    /**
     * Shared scratch for drawChar and the time formatters; they write into it, so results must be
     * used before the next such call.
     */
    public static char[] charBuffer = new char[128];
    /**
     * Cached clip rectangle with right and bottom edges stored exclusive, compared by setClipRect.
     */
    static int clipX;
    static int clipY;
    static int clipRight;
    static int clipBottom;
    static int lastKey = 0;
    /**
     * Position of the next entry in the open resource stream, counted from 0 as entries are read
     * or skipped.
     */
    static int loadingFrame;
    /**
     * Group of the open resource stream, or -1 when none is open.
     */
    static int loadingIndex;
    static int loadedCount;

    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        // When the platform double-buffers on its own, start skips the back buffer and paint draws
        // directly.
        doubleBuffered = isDoubleBuffered();
        currentGraphics = null;
        backBufferGraphics = null;
        backBuffer = null;
        images = null;
        currentFontKey = -1;
        fontAnchorOffset = 0;
    }

    /**
     * Clears the shared references; start has to run again before paint or any drawing helper is
     * used.
     */
    public static void releaseResources() {
        midlet = null;
        scene = null;
        controller = null;
        font = null;
        instance = null;
        currentGraphics = null;
        backBufferGraphics = null;
        backBuffer = null;
        images = null;
    }

    /**
     * Order matters: image tables and the flag table are needed by loadNextImage, and the fonts by
     * setFontStyle on the last lines.
     */
    public void start(GameMIDlet midlet, GameLoop scene, GameEngine controller) {
        GameScreen.midlet = midlet;
        GameScreen.scene = scene;
        GameScreen.controller = controller;
        if (!doubleBuffered) {
            backBuffer = Image.createImage(176, 220);
            backBufferGraphics = backBuffer.getGraphics();
        }
        images = new Image[37];
        imageFlags = new int[37];
        imageLoaded = new int[37];
        for (int idx = 0; idx < 37; idx++) {
            images[idx] = null;
            imageLoaded[idx] = -1;
        }
        // The table read from chunk 6 of the resource named by ServerClient.strings[7] replaces
        // the zeroed array made just above.
        imageFlags = ServerClient.loadChunk(ServerClient.strings[7], 6).getInts(0);
        BitmapFont.setCanvas(this);
        fontTable = new BitmapFont[2];
        fontTable[0] = BitmapFont.load(4);
        fontTable[1] = BitmapFont.load(5);
        try
        {
          // Any exception from this first load attempt is dropped, so start still finishes.
          loadNextImage();
        }
        catch (Exception ex)
        {
        }
        activeFontIndex = -1;
        // Key 72 is 64|8, which sets a proportional small system font; currentFontKey is -1 here,
        // so the font is always worked out.
        setFontStyle(72);
        painting = false;
    }

    public void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Setting the current displayable again makes the display show it anew.
     */
    public static void refreshDisplay() {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        if (current != null) {
            Display.getDisplay(midlet).setCurrent(current);
        }
    }

    public void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // Draws go to the back buffer when one exists, otherwise straight to the canvas graphics.
        currentGraphics = backBuffer == null ? graphics : backBufferGraphics;
        // Starts every frame with a full-screen clip, so the cached clip matches the real one.
        setClipRect(0, 0, 176, 220, false);
        if (scene.busy) {
            scene.paint();
        }
        // The controller draws after the scene, so its output lies on top.
        if (controller.busy) {
            controller.render();
        }
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        painting = false;
    }

    public static void repaintNow() {
        // serviceRepaints blocks until the pending paint has finished, so the frame is on screen
        // when this returns.
        instance.repaint();
        instance.serviceRepaints();
    }

    public void hideNotify() {
        if (scene != null) {
            // A hidden screen pauses a running round.
            scene.pauseRequested = true;
        }
    }

    public static void translate(int dx, int dy) {
        currentGraphics.translate(dx, dy);
    }

    public static int getOriginY() {
        return currentGraphics.getTranslateY();
    }

    /**
     * Key bits: 64 proportional (wins over 32 monospace), 1 bold, 2 italic, 4 underlined, 8 small
     * (wins over 16 large); with neither size bit the font is medium, so 72 gives proportional,
     * plain, small. The font is only worked out again when the key changes, but it is set on
     * currentGraphics on every call.
     */
    public static void setFontStyle(int key) {
        if (currentFontKey != key) {
            int face = Font.FACE_SYSTEM;
            int style = Font.STYLE_PLAIN;
            int size = Font.SIZE_MEDIUM;
            if ((key & 64) == 64) {
                face = Font.FACE_PROPORTIONAL;
            } else if ((key & 32) == 32) {
                face = Font.FACE_MONOSPACE;
            }
            if ((key & 2) == 2) {
                style |= Font.STYLE_ITALIC;
            }
            if ((key & 1) == 1) {
                style |= Font.STYLE_BOLD;
            }
            if ((key & 4) == 4) {
                style |= Font.STYLE_UNDERLINED;
            }
            if ((key & 8) == 8) {
                size = Font.SIZE_SMALL;
            } else if ((key & 16) == 16) {
                size = Font.SIZE_LARGE;
            }
            // A bitmap font registered for this key takes precedence over the system font
            activeFontIndex = -1;
            // A bitmap font is chosen when its getHeight value equals the key; if several match,
            // the last one wins.
            for (int i = 0; i < fontTable.length; i++) {
                if (fontTable[i] != null && fontTable[i].getHeight() == key) {
                    activeFontIndex = i;
                }
            }
            font = Font.getFont(face, style, size);
            // Example: a 14-pixel system font gives an offset of -7.
            fontAnchorOffset = -(getFontHeight() >> 1);
            currentFontKey = key;
        }
        if (currentGraphics != null) {
            currentGraphics.setFont(font);
        }
    }

    /**
     * Width comes from the active bitmap font if there is one, otherwise from the system font.
     */
    public static int measureText(String text) {
        if (activeFontIndex != -1) {
            return fontTable[activeFontIndex].stringWidth(text);
        }
        return font.stringWidth(text);
    }

    public static void drawText(String text, int x, int y, int anchor, int color) {
        if (text == null) {
            return;
        }
        if (text.length() < 1) {
            return;
        }
        // The bitmap font path ignores color, and the clip is put back to the full screen after it
        // draws.
        if (activeFontIndex != -1) {
            fontTable[activeFontIndex].drawText(text, x, y, anchor);
            setClipRect(0, 0, 176, 220, false);
        } else {
            setColor(color);
            setClipRect(0, 0, 176, 220, false);
            // Vertical centering is emulated with a top anchor shifted by half the font height
            if ((anchor & 2) == 2) {
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
                y += fontAnchorOffset;
            }
            currentGraphics.drawString(text, x, y, anchor);
        }
    }

    public static void drawChar(char c, int x, int y, int anchor, int color) {
        // Uses and overwrites slot 0 of the shared charBuffer.
        charBuffer[0] = c;
        drawChars(0, 1, x, y, anchor, color);
    }

    /**
     * Draws charBuffer[offset..offset+length) with the same bitmap-font and VCENTER handling as
     * drawText.
     */
    public static void drawChars(int offset, int length, int x, int y, int anchor, int color) {
        if (activeFontIndex != -1) {
            fontTable[activeFontIndex].drawChars(offset, length, x, y, anchor);
            setClipRect(0, 0, 176, 220, false);
        } else {
            setColor(color);
            setClipRect(0, 0, 176, 220, false);
            if ((anchor & 2) == 2) {
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
                y += fontAnchorOffset;
            }
            currentGraphics.drawChars(charBuffer, offset, length, x, y, anchor);
        }
    }

    /**
     * Height of the system font, even while a bitmap font is active.
     */
    public static byte getFontHeight() {
        return (byte) font.getHeight();
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int color) {
        // An exact full-screen clip keeps a clip already inside the screen.
        if (setClipRect(0, 0, 176, 220, true)) {
            setColor(color);
            currentGraphics.drawLine(x1, y1, x2, y2);
        }
    }

    public static void drawImage(int index, int x, int y, int anchor) {
        // Images that have not been loaded are skipped without error.
        if (images[index] != null) {
            currentGraphics.drawImage(images[index], x, y, anchor);
        }
    }

    /**
     * Align bits: 8 moves left by w, 1 by w/2, 32 moves up by h, 2 by h/2. The clip shows a w×h
     * window and the image is shifted left by xOffset; for example x 100, w 20, align 1 gives left
     * 90, and xOffset 40 draws the image at 50, so image columns 40..59 show.
     */
    public static void drawImageAligned(int index, int x, int y, int w, int h, int xOffset, int align) {
        int left = x;
        if ((align & 8) == 8) {
            left -= w;
        }
        if ((align & 1) == 1) {
            left -= w >> 1;
        }
        int top = y;
        if ((align & 32) == 32) {
            top -= h;
        }
        if ((align & 2) == 2) {
            top -= h >> 1;
        }
        if (setClipRect(left, top, w, h, false)) {
            drawImage(index, left - xOffset, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawSprite(long sprite, int x, int y, int anchor) {
        // Integer.MAX_VALUE sizes are clamped to the source size, so the whole sprite is drawn.
        drawPackedSprite(sprite, x, y, Integer.MAX_VALUE, Integer.MAX_VALUE, anchor);
    }

    // The low byte selects the kind: 255 filled rect, 253 line, 254 text, otherwise an image index.
    // The remaining bytes hold size, source position, offset or color depending on the kind.
    public static void drawPackedSprite(long packed, int x, int y, int drawW, int drawH, int flags) {
        // Seven bytes from low to high: kind, source width, source height, anchor x, anchor y,
        // offset x, offset y; fill, line and text read a 24-bit color from bits 40..63 instead of
        // the offsets.
        int type = (int) (packed & 255L);
        int srcW = (int) (packed >> 8 & 255L);
        int srcH = (int) (packed >> 16 & 255L);
        int anchorX = (int) (packed >> 24 & 255L);
        int anchorY = (int) (packed >> 32 & 255L);
        int offX = (int) (packed >> 40 & 255L);
        int offY = (int) (packed >> 48 & 255L);
        int alignX = 0;
        int alignY = 0;
        // Alignment uses the same bits as drawImageAligned; where several are set, right (8) wins
        // over centre (1) and bottom (32) over centre (2).
        if ((flags & 1) == 1) {
            alignX = srcW >> 1;
        }
        if ((flags & 8) == 8) {
            alignX = srcW;
        }
        if ((flags & 2) == 2) {
            alignY = srcH >> 1;
        }
        if ((flags & 32) == 32) {
            alignY = srcH;
        }
        // Draw sizes larger than the source are clamped down to it.
        if (drawW > srcW) {
            drawW = srcW;
        }
        if (drawH > srcH) {
            drawH = srcH;
        }
        if (type == 255) {
            fillRect(x - anchorX - alignX, y - anchorY - alignY, drawW, drawH, (int) (packed >> 40 & 16777215L));
        } else if (type == 253) {
            // Line end points are read as signed bytes through the shift pair, so a stored 250
            // becomes -6.
            drawLine(x - (anchorX << 24 >> 24) - alignX, y - (anchorY << 24 >> 24) - alignY,
                    x - (srcW << 24 >> 24) - alignX, y - (srcH << 24 >> 24) - alignY, (int) (packed >> 40 & 16777215L));
        } else if (type == 254) {
            // For text, byte 1 is the font key, byte 2 the anchor and byte 3 the index into
            // ServerClient.strings.
            setFontStyle((int) (packed >> 8 & 255L));
            drawText(ServerClient.strings[anchorX], x - alignX, y - alignY, (int) (packed >> 16 & 255L), (int) (packed >> 40 & 16777215L));
        } else if (images[type] != null && drawW > 0 && drawH > 0) {
            // The clip is the drawW×drawH box at dx,dy; the image is drawn at dx-anchorX,
            // dy-anchorY, so the anchor bytes pick which part of the image shows through.
            int dx = x - (offX + alignX);
            int dy = y - (offY + alignY);
            int imgW = images[type].getWidth();
            int imgH = images[type].getHeight();
            // The exact flag is passed only when the whole image is drawn at full size.
            if (setClipRect(dx, dy, drawW, drawH, imgW == srcW && imgH == srcH && drawW == srcW && drawH == srcH)) {
                currentGraphics.drawImage(images[type], dx - anchorX, dy - anchorY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Tiles rightward and downward from x,y to the screen edges; for example a 64-pixel-wide image
     * from x 0 is drawn at 0, 64 and 128.
     */
    public static void tileImage(int index, int x, int y, int anchor) {
        if (images[index] != null) {
            setClipRect(0, 0, 176, 220, true);
            int imgW = images[index].getWidth();
            int imgH = images[index].getHeight();
            for (int tx = x; tx < 176; tx += imgW) {
                for (int ty = y; ty < 220; ty += imgH) {
                    currentGraphics.drawImage(images[index], tx, ty, anchor);
                }
            }
        }
    }

    public static void fillRect(int x, int y, int w, int h, int color) {
        // Nothing is drawn when the rectangle lies fully off screen.
        if (setClipRect(x, y, w, h, true)) {
            setColor(color);
            currentGraphics.fillRect(x, y, w, h);
        }
    }

    public static void setColor(int color) {
        currentGraphics.setColor(color);
    }

    // Clamps the rectangle to the screen; a zero size means the full screen.
    // With exact set, the clip is only changed when the rectangle leaves the current one.
    public static boolean setClipRect(int x, int y, int w, int h, boolean exact) {
        // Returns false when the rectangle starts beyond the right or bottom edge, or when
        // clamping leaves no width or height.
        if (x >= 176 || y >= 220) {
            return false;
        }
        if (w == 0) {
            w = 176;
        }
        if (h == 0) {
            h = 220;
        }
        if (x < 0) {
            // Example: x -10, w 30 becomes x 0, w 20; x -40, w 30 is rejected.
            w += x;
            if (w <= 0) {
                return false;
            }
            x = 0;
        }
        if (y < 0) {
            h += y;
            if (h <= 0) {
                return false;
            }
            y = 0;
        }
        if (x + w > 176) {
            w = 176 - x;
        }
        if (y + h > 220) {
            h = 220 - y;
        }
        // A non-exact call always sets the clip; an exact one leaves it when the new rectangle
        // lies inside the cached one.
        if (x < clipX || x + w > clipRight || y < clipY || y + h > clipBottom || !exact) {
            currentGraphics.setClip(x, y, w, h);
            clipX = x;
            clipY = y;
            clipRight = x + w;
            clipBottom = y + h;
        }
        return true;
    }

    public static void clearScreen(int color) {
        fillRect(0, 0, 176, 220, color);
    }

    /**
     * Codes -1..-7 and -199..-799 map in pairs to the same flag; -5 sets bit 16 and also the
     * 262144 bit that -6 sets. Bit 31 is always set, so even an unmapped code gives a nonzero
     * result.
     */
    public static int keyToFlag(int keyCode) {
        int flag = 0;
        switch (keyCode) {
            case -199:
            case -1:
                flag = 1;
                break;
            case -299:
            case -2:
                flag = 2;
                break;
            case -399:
            case -3:
                flag = 8;
                break;
            case -499:
            case -4:
                flag = 4;
                break;
            case -599:
            case -5:
                flag = 16 | 262144;
                break;
            case -699:
            case -6:
                flag = 262144;
                break;
            case -799:
            case -7:
                flag = 131072;
                break;
            case KEY_STAR:
                flag = 32768;
                break;
            case KEY_POUND:
                flag = 65536;
                break;
            case KEY_NUM0:
                flag = 32;
                break;
            case KEY_NUM1:
                flag = 64;
                break;
            case KEY_NUM2:
                flag = 128;
                break;
            case KEY_NUM3:
                flag = 256;
                break;
            case KEY_NUM4:
                flag = 512;
                break;
            case KEY_NUM5:
                flag = 1024;
                break;
            case KEY_NUM6:
                flag = 2048;
                break;
            case KEY_NUM7:
                flag = 4096;
                break;
            case KEY_NUM8:
                flag = 8192;
                break;
            case KEY_NUM9:
                flag = 16384;
                break;
        }
        return flag | 0x80000000;
    }

    protected void keyPressed(int keyCode) {
        // Keeps the raw code, including codes that keyToFlag does not map.
        lastKey = keyCode;
        pressedKeys |= keyToFlag(keyCode);
    }

    protected void keyReleased(int keyCode) {
        releasedKeys |= keyToFlag(keyCode);
    }

    public static boolean isKeyHeld(int flag) {
        return (heldKeys & flag) != 0;
    }

    protected void sizeChanged(int width, int height) {
    }

    /**
     * The image can be loaded again only after markImagePending.
     */
    public static void unloadImage(int index) {
        images[index] = null;
        imageLoaded[index] = -1;
    }

    /**
     * Resets loadingIndex and loadedCount, so the next loadNextImage call begins a fresh scan.
     */
    public static void markImagePending(int index) {
        imageLoaded[index] = 0;
        loadingIndex = -1;
        loadedCount = 0;
    }

    // Loads at most one pending image per call; returns -1 when nothing is left to load.
    // Images with a nonzero flag entry come from a packed resource (group in the high byte, entry in the low byte).
    public static int loadNextImage() throws Exception {
        int group;
        boolean useSecond;
        byte[] data;
        int i;
        // With no group open, the first pending packed image picks the group to open; groups above
        // 40 open group-40 with the second source. Example: flags 0x2A03 give group 42, which
        // opens "2" with useSecond true, entry 3.
        if (loadingIndex == -1) {
            i = 0;
            while (i < imageLoaded.length) {
                if (loadingIndex != -1) {
                    break;
                }
                if (imageLoaded[i] == 0 && imageFlags[i] > 0) {
                    loadingIndex = group = imageFlags[i] >> 8 & 255;
                    useSecond = false;
                    if (loadingIndex > 40) {
                        group -= 40;
                        useSecond = true;
                    }
                    try {
                        ServerClient.openResource(Integer.toString(group), useSecond);
                    } catch (Exception ex) {
                        loadingIndex = -1;
                        throw ex;
                    }
                    loadingFrame = 0;
                }
                i++;
            }
        }
        if (loadingIndex != -1) {
            while (true) {
                // Each entry starts with its size; a size of -1 ends the stream, which is closed,
                // and 0 is returned so that the next call can open another group.
                int size = ServerClient.readInt();
                if (size == -1) {
                    loadingIndex = -1;
                    ServerClient.closeStream();
                    return 0;
                }
                // A pending image of the open group whose entry number matches the stream position
                // takes this entry; a decode failure leaves its slot null but still marks it done.
                for (i = 0; i < imageLoaded.length; i++) {
                    if (imageLoaded[i] == 0 && imageFlags[i] > 0) {
                        group = imageFlags[i] >> 8 & 255;
                        int sub = imageFlags[i] & 255;
                        if (group == loadingIndex && sub == loadingFrame) {
                            data = new byte[size];
                            ServerClient.readBytes(data, 0, size);
                            try {
                                images[i] = Image.createImage(data, 0, size);
                            } catch (Exception ex) {
                            }
                            data = null;
                            imageLoaded[i] = -1;
                            loadedCount++;
                            loadingFrame++;
                            return 0;
                        }
                    }
                }
                // Entries no pending image wants are skipped but still counted, so entry numbers
                // stay stream positions.
                ServerClient.skipBytes(size);
                loadingFrame++;
            }
        }
        // Runs only when no group is open: the first pending by-name image that is still missing
        // is loaded, and -1 is returned once none is left.
        for (i = 0; i < imageLoaded.length; i++) {
            if (imageLoaded[i] == 0 && imageFlags[i] == 0 && images[i] == null) {
                try {
                    images[i] = Image.createImage(ServerClient.strings[i]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                imageLoaded[i] = -1;
                loadedCount++;
                return 0;
            }
        }
        return -1;
    }

    /**
     * Time in milliseconds as mm:ss:hh; for example 83456 gives 01:23:45, and minutes above 99
     * keep only their last two digits.
     */
    public static String formatTimeHms(long time) {
        int hundredths = (int) (time / 10L) % 100;
        int totalSeconds = (int) (time / 1000L);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        writeDigits(minutes, 0, 2);
        charBuffer[2] = ':';
        writeDigits(seconds, 3, 2);
        charBuffer[5] = ':';
        writeDigits(hundredths, 6, 2);
        return new String(charBuffer, 0, 8);
    }

    /**
     * Seconds in three digits: 83456 gives 083:45.
     */
    public static String formatTimeMs(long time) {
        int hundredths = (int) (time / 10L) % 100;
        int seconds = (int) (time / 1000L);
        writeDigits(seconds, 0, 3);
        charBuffer[3] = ':';
        writeDigits(hundredths, 4, 2);
        return new String(charBuffer, 0, 6);
    }

    /**
     * Writes count zero-padded digits from right to left and drops higher digits, so 123 with
     * count 2 gives "23".
     */
    public static void writeDigits(int value, int offset, int count) {
        int rest = value;
        int pos = count - 1;
        while (pos >= 0) {
            charBuffer[offset + pos] = (char) (rest % 10 + '0');
            pos--;
            rest /= 10;
        }
    }
}
