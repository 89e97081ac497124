/// Bitmap font loaded from a resource chunk; draws text through GameScreen.
public class BitmapFont {

    /**
     * Shared by every font: setCanvas must run before load, because a successful load calls
     * markImagePending on it and text calls use its charBuffer.
     */
    private static GameScreen canvas;

    public static void setCanvas(GameScreen gs) {
        canvas = gs;
    }

    private byte[] header;
    private byte[] charMap;
    private byte[] offsetX;
    private byte[] offsetY;
    private byte[] advance;
    /**
     * Set as a side effect of mapChar and read right after it by the measuring and drawing loops,
     * so each mapChar call must come before its glyph lookups.
     */
    private int glyphIndex;

    /**
     * Accepts the font only when header byte 1 equals the lengths of the offset and advance
     * arrays; only then is the glyph image header[5] marked pending on the canvas.
     */
    private boolean loadFont(int id) {
        ServerClient data = ServerClient.loadChunk(ServerClient.strings[7], id);
        if (data != null) {
            this.header = data.getBytes(5);
            this.charMap = data.getBytes(0);
            this.offsetX = data.getBytes(1);
            this.offsetY = data.getBytes(2);
            this.advance = data.getBytes(3);

            if (this.header[1] == this.offsetX.length && this.header[1] == this.offsetY.length && this.header[1] == this.advance.length) {
                canvas.markImagePending(this.header[5]);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null, not a partly filled font, when the chunk is missing or its counts disagree.
     */
    public static BitmapFont load(int id) {
        BitmapFont font = new BitmapFont();
        if (font.loadFont(id)) {
            return font;
        }
        return null;
    }

    /**
     * Text longer than the canvas's shared charBuffer is cut to fit, and the buffer is overwritten
     * on every call.
     */
    void drawText(String s, int dx, int dy, int anchor) {
        int size = s.length();
        if (size > canvas.charBuffer.length) size = canvas.charBuffer.length;
        s.getChars(0, size, canvas.charBuffer, 0);
        drawChars(0, size, dx, dy, anchor);
    }

    public int getHeight() {
        return this.header[4];
    }

    /**
     * Characters from space upward index charMap, so 'A' (65) reads charMap[33]; anything below
     * space, past the table or mapped to 255 becomes a blank with glyph 0.
     */
    char mapChar(char ch) {
        if (ch == '\u20ac') {
            ch = '#';
        }

        int index = -1;
        this.glyphIndex = 255;
        index = ch - 32;
        if (index < 0 || index >= this.charMap.length) {
            index = -1;
        } else {
            this.glyphIndex = this.charMap[index] & 255;
        }

        if (index == -1 || this.glyphIndex == 255) {
            this.glyphIndex = 0;
            ch = ' ';
        }

        return ch;
    }

    public int stringWidth(String s) {
        int size = s.length();
        if (size > canvas.charBuffer.length) size = canvas.charBuffer.length;
        s.getChars(0, size, canvas.charBuffer, 0);
        return measureRange(0, size);
    }

    /**
     * Spaces, and every character when header[3] is 1, add the fixed width header[2]; others add
     * their own advance. An exception stops the sum and the width so far is returned.
     */
    private int measureRange(int start, int count) {
        int total = 0;
        try {
            int i = 0;
            while (i < count) {
                char ch = mapChar(canvas.charBuffer[start + i]);
                if (ch == ' ' || this.header[3] == 1) {
                    total += this.header[2];
                } else {
                    total += this.advance[this.glyphIndex];
                }
                i++;
            }
        } catch (Exception e) {
        }
        return total;
    }

    void drawChars(int start, int count, int dx, int dy, int anchor) {
        int width = measureRange(start, count);

        int ox = 0;
        int oy = 0;
        // With width 40, bit 1 gives ox 20 and bit 8 gives 40; bit 8 is tested later, so it wins
        // if both are set.
        if ((anchor & 0x1) == 1) {
            ox = width >> 1;
        }
        if ((anchor & 0x8) == 8) {
            ox = width;
        }
        if ((anchor & 0x40) == 64 || (anchor & 0x2) == 2) {
            oy = this.header[0] >> 1;
        }
        if ((anchor & 0x20) == 32) {
            oy = this.header[0];
        }

        try {
            int x = 0;
            int i = 0;
            while (i < count) {
                char ch = mapChar(canvas.charBuffer[start + i]);
                if (ch != ' ') {
                    int centerShift = 0;
                    // In fixed-width mode a glyph moves right by the cell width minus its own
                    // advance, e.g. cell 8 and advance 5 give 3.
                    if (this.header[3] == 1) {
                        centerShift = this.header[2] - this.advance[this.glyphIndex];
                    }
                    // Clips to this glyph's cell, then draws the whole image shifted back by the
                    // glyph's offsets so only that glyph shows; nothing is drawn if setClipRect
                    // returns false.
                    if (canvas.setClipRect(x + dx + centerShift - ox, dy - oy, this.advance[this.glyphIndex], this.header[0], false)) {
                        canvas.drawImage(this.header[5], x + dx + centerShift - ox - this.offsetX[this.glyphIndex], dy - oy - this.offsetY[this.glyphIndex], 20);
                    }
                }

                if (ch == ' ' || this.header[3] == 1) {
                    x += this.header[2];
                } else {
                    x += this.advance[this.glyphIndex];
                }
                i++;
            }
        } catch (Exception e) {
        }
    }
}
