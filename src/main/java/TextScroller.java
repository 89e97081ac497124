/**
 * Moves a queue of characters from start to end point and scores key presses against them.
 * appendGlyphs queues entries whose 8.8 fixed-point offsets trail the previous one by a random
 * gap, each holding a character drawn from a string prefix that narrows as GameLoop.vars[22] nears
 * vars[24], tagged 0xF in its high byte. update advances all offsets by timeStep, drops the front
 * entry once beyond the span, and finds entries near the midpoint. A matching press there returns
 * 1 and retags 0x11; a wrong press close in, or an unanswered entry leaving the zone, returns 2
 * and retags 0x10, counted in the static totals.
 */
public class TextScroller {

    int[] offsets;
    int[] glyphs;
    int count;
    int startX;
    int startY;
    int endX;
    int endY;
    int dirX;
    int dirY;
    int midX;
    int midY;
    int eighthX;
    int eighthY;
    int minX;
    int minY;
    int maxX;
    int maxY;
    int span;
    int startSprite;
    int endSprite;
    int overSprite;
    int underSprite;
    int baseSpeed;
    int targetCount;
    int randRange;
    int textIndex;
    int firstVisible;
    int hitIndex;
    int centerIndex;
    int lastHit;
    int pendingAction;
    public static int totalEvents;
    public static int totalHits;

    public TextScroller(int capacity, int startX, int startY, int endX, int endY, int startSprite, int endSprite, int overSprite, int underSprite, int textIndex) {
        this.offsets = new int[capacity];
        this.glyphs = new int[capacity];
        this.minX = startX;
        this.startX = startX;
        this.minY = startY;
        this.startY = startY;
        this.maxX = endX;
        this.endX = endX;
        this.maxY = endY;
        this.endY = endY;
        this.startSprite = startSprite;
        this.endSprite = endSprite;
        this.overSprite = overSprite;
        this.underSprite = underSprite;
        this.textIndex = textIndex;
        this.dirX = (this.dirY = 0);
        if (startX != endX) {
            this.dirX = 1;
            if (startX > endX) {
                this.dirX = -1;
                this.maxX = startX;
                this.minX = endX;
            }
            this.span = this.maxX - this.minX;
        }
        if (startY != endY) {
            this.dirY = 1;
            if (startY > endY) {
                this.dirY = -1;
                this.maxY = startY;
                this.minY = endY;
            }
            this.span = this.maxY - this.minY;
        }
        this.midX = startX + (endX - startX >> 1);
        this.midY = startY + (endY - startY >> 1);
        // One eighth of the way from start to end, e.g. 0 to 160 gives 20.
        this.eighthX = startX + (endX - startX >> 3);
        this.eighthY = startY + (endY - startY >> 3);
    }

    void reset() {
        this.count = 0;
        this.firstVisible = -1;
        this.lastHit = -1;
        this.pendingAction = 0;
        totalHits = 0;
        totalEvents = 0;
    }

    public void appendGlyphs(int target, int speedBias, int randRange) {
        this.baseSpeed = speedBias;
        this.targetCount = target;
        this.randRange = randRange;
        if (this.firstVisible == -1) {
            target += this.count;
        }
        while (this.count < target) {
            if (this.count == 0) {
                this.offsets[this.count] = 0;
                this.firstVisible = 0;
            } else {
                this.offsets[this.count] = this.offsets[this.count - 1] - (speedBias + GameLoop.nextRandom(randRange) << 8);
                if (this.offsets[this.count] > 0) {
                    this.offsets[this.count] = 0;
                }
                if (this.firstVisible == -1) {
                    this.firstVisible = this.count;
                }
            }
            int size = ServerClient.strings[this.textIndex].length();
            int window = size - size * GameLoop.vars[22] / GameLoop.vars[24] << 1;
            if (++window < 2) {
                window = 2;
            }
            if (window > size) {
                window = size;
            }
            // High byte 0x0F marks a glyph that has not been answered yet.
            this.glyphs[this.count] = (byte)ServerClient.strings[this.textIndex].charAt(GameLoop.nextRandom(window)) | 0xf00;

            this.count++;
        }
    }

    public int update(int timeStep, boolean recycle) {
        this.hitIndex = -1;
        this.centerIndex = -1;
        if (this.offsets[0] > this.span << 8) {
            for (int i = 1; i < this.count; i++) {
                this.offsets[i - 1] = this.offsets[i];
                this.glyphs[i - 1] = this.glyphs[i];
            }
            if (this.count > 0) {
                this.count--;
                if (this.firstVisible != -1) {
                    this.firstVisible--;
                }
                if (this.lastHit != -1) {
                    this.lastHit--;
                }
                if (recycle) {
                    appendGlyphs(this.targetCount, this.baseSpeed, this.randRange);
                }
            }
        }
        boolean frontClose = false;
        for (int i = 0; i < this.count; i++) {
            this.offsets[i] += timeStep;
            int px = this.startX + this.dirX * (this.offsets[i] >> 8);
            int py = this.startY + this.dirY * (this.offsets[i] >> 8);
            if (i == this.firstVisible) {
                frontClose = px >= this.eighthX && py >= this.eighthY;
                if (this.dirX == -1 || this.dirY == -1) {
                    frontClose = !frontClose;
                }
            }
            if (px >= this.midX - 8 && px <= this.midX + 8 && py >= this.midY - 8 && py <= this.midY + 8) {
                this.hitIndex = i;
            }
            if (px >= this.midX && px <= this.midX + 16 && py >= this.midY && py <= this.midY + 16) {
                this.centerIndex = i;
            }
        }

        int result = 0;
        int pressed = GameScreen.lastPressedKeys;
        if (this.firstVisible != -1) {
            int flag = GameScreen.keyToFlag(this.glyphs[this.firstVisible] & 0xFF);
            if ((pressed & 0x7fe0) != 0 && this.offsets[this.firstVisible] > 0 && (this.glyphs[this.firstVisible] >> 8) == 0xF) {
                if (frontClose) {
                    if ((pressed & flag) == flag && this.hitIndex == this.firstVisible) {
                        this.pendingAction = 1;
                        this.centerIndex = -1;
                        this.glyphs[this.firstVisible] &= 255;
                        this.glyphs[this.firstVisible] |= 0x1100;
                    } else {
                        this.pendingAction = 2;
                    }
                }
                GameScreen.lastPressedKeys = 0;
            }
            if (this.hitIndex == -1 && this.lastHit == this.firstVisible && (this.glyphs[this.firstVisible] >> 8) == 0xF) {
                this.pendingAction = 2;
            }
            this.lastHit = this.hitIndex;
            if (this.pendingAction != 0 && this.centerIndex == -1) {
                if (this.pendingAction == 2) {
                    this.glyphs[this.firstVisible] &= 255;
                    this.glyphs[this.firstVisible] |= 0x1000;
                }
                this.firstVisible++;
                if (this.firstVisible >= this.count) {
                    this.firstVisible = -1;
                    this.lastHit = -1;
                }
                result = this.pendingAction;
                this.pendingAction = 0;
            }
        }

        if (result != 0) {
            totalEvents++;
        }
        if (result == 1) {
            totalHits++;
        }
        return result;
    }
}
