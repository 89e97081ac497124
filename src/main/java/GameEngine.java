/**
 * Runs one screen at a time over a shared GameState. loadLevel reads a level record into the actor
 * slots, and tick moves state.phase through 1 idle, 2 loaded, 3 holding, 4 interactive and 5
 * leaving. advanceAnimations and applyInput turn timers and held keys into actor changes, and
 * render draws each actor by the type in its low five flag bits. Static fields share text layout,
 * text entry and grid cursor state between these methods. The constructor and attach must run
 * before loadLevel or tick, which call the attached loop.
 */
class GameEngine {

	private static GameMIDlet midlet;

	private static GameScreen canvas;

	private static GameLoop loop;

	private static GameState state;

	/**
	 * Indexed by both variableSlot and level id: jumping to slot N stores the leaving level in
	 * variables[N]. A variableSlot of -1 jumps to variables[current level], which returns to the
	 * screen that led here.
	 */
	private static byte[] variables = new byte[31];

	/**
	 * One entry per wrapped line, packed as start << 16 | end into the laid-out string; only the
	 * first lineCount entries are current.
	 */
	public static int lineRanges[] = new int[256];

	/**
	 * For each tab position, the largest x offset (text width plus 6) seen over all lines, or -1
	 * if unused; render starts the segment after tab i at tabStops[i].
	 */
	public static int tabStops[] = new int[8];

	public static int lineCount;

	/**
	 * Index of the first wrapped line shown; only applyInput moves it, by whole pages.
	 */
	private static int firstLine;

	public static int textStartX;

	/**
	 * Set while tick runs and cleared at the end of render, or earlier when a level switch starts.
	 */
	public static boolean busy;

	/**
	 * Characters of the text-entry actor, one per box; moveCursor writes into it and applyInput
	 * copies it to strings[107] when entry ends.
	 */
	private static char[] textBuffer;

	private static int cursorPos;

	private static int cursorCol;

	private static int cursorRow;

	/**
	 * Grid cell where render last drew '>', or -1 before any grid was drawn; loadLevel starts the
	 * cursor there.
	 */
	private static int selectedCol;

	private static int selectedRow;

	public GameEngine() {
		state = new GameState();
		// Phase 1 is idle: tick() does nothing until a level is loaded.
		state.phase = 1;
		selectedRow = -1;
		selectedCol = -1;
	}

	/**
	 * The fields are static, so one attached set serves all instances.
	 */
	public void attach(GameMIDlet midlet, GameScreen canvas, GameLoop loop) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.loop = loop;
	}

	public static void detach() {
		midlet = null;
		canvas = null;
		loop = null;
	}

	/**
	 * Finds the record whose id is levelId and loads it. It then runs actor setup, lays out
	 * scrolling text, loads queued images and sets phase 2. Any exception is printed, and the
	 * phase is left as it was.
	 */
	public static void loadLevel(GameState state, int levelId) {

		try {
			ServerClient.openResource(ServerClient.strings[8], false);
			byte type;
			int size;
			// each record starts with its id and size; records of other levels are skipped
			do {
				type = ServerClient.readByte();
				size = ServerClient.readInt();
				if (type != levelId) {
					ServerClient.skipBytes(size);
				}
			} while (type != levelId);
			// Header fields are read in this fixed order and must match the record layout.
			state.level = (byte) levelId;
			state.screenFlags = ServerClient.readShort();
			state.sequenceId = ServerClient.readByte();
			state.holdTime = ServerClient.readInt();
			state.background = ServerClient.readInt();
			state.actorCount = ServerClient.readByte();
			state.markerActor = ServerClient.readInt();
			state.pageRows = ServerClient.readByte();
			// -1 means no actor.
			state.focusedActor = -1;
			state.chosenActor = -1;
			state.rowCount = 0;
			state.firstRow = 0;
			state.selectedRow = 0;
			// Only the first state.actorCount slots are filled; slots must already exist and are
			// reused, so fields not read here keep old values.
			for (int a = 0; a < state.actorCount; a++) {
				Actor e = state.slots[a];
				e.imageId = ServerClient.readShort();
				e.x = ServerClient.readShort();
				e.y = ServerClient.readShort();
				e.columnCount = ServerClient.readShort();
				e.rowCount = ServerClient.readShort();
				e.cellWidth = ServerClient.readShort();
				e.cellHeight = ServerClient.readShort();
				e.flags = ServerClient.readShort();
				e.align = ServerClient.readByte();
				e.actionFlags = ServerClient.readShort();
				e.frameCount = ServerClient.readByte();
				e.frame = ServerClient.readByte();
				e.varIndex = ServerClient.readByte();
				e.varValue = ServerClient.readByte();
				e.eventFlags = ServerClient.readShort();
				e.sortKey = ServerClient.readByte();
				e.variableSlot = ServerClient.readByte();
				e.mode = ServerClient.readByte();
				e.targetX = ServerClient.readShort();
				e.extra = ServerClient.readShort();
				// The timer starts full, so the first frame change comes after one whole
				// frameDelay.
				e.frameDelay = ServerClient.readInt();
				e.frameTimer = e.frameDelay;
				// Trailing fields depend on flag bits and are read in this order; a type that sets
				// none of these bits reads nothing more.
				if ((e.flags & 0x02) == 0x02) {
					e.spriteFlags = ServerClient.readByte();
				}
				if ((e.flags & 0x01) == 0x01) {
					e.stateFlags = ServerClient.readByte();
					e.textIndex = ServerClient.readByte();
					e.colorNormal = ServerClient.readInt();
					e.colorSelected = ServerClient.readInt();
				}
				if ((e.flags & 0x04) == 0x04) {
					e.stateFlags = ServerClient.readByte();
					e.colorNormal = ServerClient.readInt();
				}
				if ((e.flags & (0x08 | 0x10)) != 0) {
					e.textIndex = ServerClient.readByte();
					e.colorNormal = ServerClient.readInt();
					e.colorSelected = ServerClient.readInt();
					e.stateFlags = 0;
				}
			}
			ServerClient.closeStream();
			System.gc();
			for (int a = 0; a < state.actorCount; a++) {
				Actor e = state.slots[a];
				// Event bit 0x0800 sends the actor's load event through loop.handleKey with code
				// 2048.
				if ((e.eventFlags & 0x0800) == 2048) {
					loop.handleKey(state, a, 2048);
				}
				if ((e.flags & 0x1f) == 0x02) {
					// Image actors queue their image; the loop after this one loads the queue.
					GameScreen.markImagePending(e.imageId);
				}
				if ((e.flags & 0x1f) == 0x08) {
					// Sized by frameCount, prefilled from strings[107] and padded with spaces:
					// frameCount 5 with "AB" gives "AB   ".
					textBuffer = new char[e.frameCount];
					String s = ServerClient.strings[107];
					for (int i = 0; i < textBuffer.length; i++) {
						textBuffer[i] = 0x20;
						if (i < s.length()) {
							textBuffer[i] = s.charAt(i);
						}
					}
					cursorPos = 0;
				}
				if ((e.flags & 0x1f) == 0x10) {
					cursorCol = cursorRow = 0;
					if (selectedCol != -1 && selectedRow != -1) {
						cursorCol = selectedCol;
						cursorRow = selectedRow;
					}
					// Moving by 0,0 without select only wraps the restored cursor into this grid's
					// size.
					moveCursor(e, 0, 0, false);
				}
				// Focus goes to the first selectable (0x80) actor that is not hidden by 0x20, and
				// it is marked with highlight bit 0x100.
				if (state.focusedActor == -1 && (e.flags & 0x80) == 0x80 && (e.flags & 0x20) == 0) {
					state.focusedActor = a;
					e.flags |= 0x100;
				}
				if ((e.flags & 0x200) == 0x200) {
					// Rows are counted only when sortKey reaches the running count, so rowCount ends
					// one above the highest sortKey seen in order.
					if (e.sortKey >= state.rowCount) {
						state.rowCount++;
					}
				}
				// Width defaults to 176. Align 0x04 keeps a margin of x on both sides (x 8 gives
				// 160), and align 0x08 gives x + x - 176.
				if ((e.flags & 0x01) == 0x01 && (e.stateFlags & 0x08) == 0x08) {
					int width = 176;
					if ((e.align & 0x04) == 0x04) {
						width = 176 - e.x - e.x;
					}
					if ((e.align & 0x08) == 0x08) {
						width = e.x + e.x - 176;
					}
					GameScreen.setFontStyle(e.textIndex);
					String src = null;
					if ((e.stateFlags & 0x20) == 0x20) {
						src = loop.itemText[e.imageId];
					} else {
						src = ServerClient.strings[e.imageId];
					}
					layoutText(src, width);
					setScrollFlags(false, lineCount > state.pageRows);
				}
				if ((e.actionFlags & 0x40) == 0x40) {
					e.frame = (byte) loop.vars[e.varIndex];
				}
			}
			// A marker with flag 0x0400 shows the down hint when the list has more rows than fit
			// on one page.
			if (state.markerActor != -1 && (state.slots[state.markerActor].flags & 0x0400) == 0x0400) {
				setScrollFlags(false, state.rowCount > state.pageRows);
			}
			// Loads queued images one at a time until loadNextImage returns -1.
			while (true) {
				int img = GameScreen.loadNextImage();
				if (img == -1) {
					break;
				}
			}
			state.phase = 2;
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scroll hints live in the sortKey of actor state.markerActor: bit 0x01 can scroll up, 0x02 can
	 * scroll down.
	 */
	static void setScrollFlags(boolean up, boolean down) {
		if (state.markerActor != -1) {
			// Both bits are cleared first, so the result reflects only this call's arguments.
			state.slots[state.markerActor].sortKey = 0;
			if (up) {
				state.slots[state.markerActor].sortKey |= 0x01;
			}
			if (down) {
				state.slots[state.markerActor].sortKey |= 0x02;
			}

		}
	}

	/**
	 * Word-wraps src to width pixels, filling lineRanges, lineCount, tabStops and textStartX and
	 * resetting firstLine. a is the start of the pending word, a1 the start of the current line,
	 * prev the last index before the current delimiter, and w the running line width. Each
	 * measured word includes the delimiter before it, so "ab cd" is measured as "ab" and then "
	 * cd".
	 */
	public static void layoutText(String src, int width) {
		int a = 0, b = 0, prev = 0, a1 = 0, w = 0, tabW = 0, lineW = 0, maxW = 0, longestLine = 0;
		int len = src.length();
		boolean last = false;
		lineCount = firstLine = textStartX = 0;
		for (b = 0; b < tabStops.length; b++) {
			tabStops[b] = -1;
		}
		for (b = 0; last == false;) {
			char ch;
			// The end of the text is treated as one more space, so the final word is measured and
			// the last line is closed.
			if (b == len) {
				ch = 0x20;
				last = true;
			} else {
				ch = src.charAt(b);
			}
			// Digits, ASCII letters and any char above 0x7f form words; every other char, spaces
			// and tabs included, ends a word.
			if (!(ch >= 0x30 && ch <= 0x39 || ch >= 0x61 && ch <= 0x7a || ch >= 0x41 && ch <= 0x5a || ch > 0x7f)) {
				while (true) {
					int wordLen = GameScreen.measureText(src.substring(a, prev + 1));
					if (wordLen <= width) {
						w += wordLen;
						lineW += wordLen;
						tabW += wordLen;
						// A tab adds 6 pixels and records the column x in tabStops[longestLine],
						// which counts the tabs in this line; the tab char is then stepped over.
						if (ch == '\t') {
							tabW += 0x06;
							if (tabStops[longestLine] < tabW) {
								tabStops[longestLine] = tabW;
							}
							longestLine++;
							b++;
						}
						// A line also breaks when the width exactly reaches the limit. On overflow
						// the line ends before this word (a still holds its start), and the word
						// opens the next line with w = wordLen.
						if (w >= width || last == true || ch == '\n') {
							if (last == true || ch == '\n') {
								if (ch == '\n') {
									b++;
									// A newline at the end of the text ends its last line.
									last = b == len;
								}
								a = b;
								// lineW is reset only here, at a newline or the end, so maxW is
								// the widest run between newlines.
								if (maxW < lineW) {
									maxW = lineW;
								}
								lineW = tabW = longestLine = 0;
								// The word ends this line, so the next one starts empty.
								wordLen = 0;
							}
							int wordStart = a;
							// line range packed as start << 16 | end
							lineRanges[lineCount++] = a1 << 16 & 0xffff0000 | wordStart & 0xffff;
							a1 = a = wordStart;
							for (; last == false && src.charAt(a1) <= ' '; a1++) {
							}
							w = wordLen;
						}
						a = b;
						break;
					}
					// the word alone is too wide: the words before it make a line, then the word
					// is cut where it still fits
					if (a1 < a) {
						lineRanges[lineCount++] = a1 << 16 & 0xffff0000 | a & 0xffff;
					}
					w = 0;
					// Drops chars from the end until the part fits, emits it as its own line, then
					// rescans the rest from prev = b - 1.
					while (GameScreen.measureText(src.substring(a, prev)) > width) {
						prev--;
					}
					lineRanges[lineCount++] = a << 16 & 0xffff0000 | prev & 0xffff;
					a1 = a = prev;
					prev = b - 1;
				}
			}
			prev = b;
			b++;
		}
		// Centers the widest run on 176 pixels: maxW 100 gives (176 - 100) >> 1 = 38.
		textStartX = 176 - maxW >> 1;
	}

	/**
	 * Moves focus in steps of dir to the next actor with selectable bit 0x80, wrapping past either
	 * end. With 5 actors, focus 0 and dir -1, it tries 4, 3, 2 and 1. If none is found, focus
	 * stays where it was and its highlight 0x100 is set again.
	 */
	static void moveSelection(int dir) {
		if (state.focusedActor == -1) {
			return;
		}
		state.slots[state.focusedActor].flags &= ~0x0100;
		for (int a = state.focusedActor + dir; a != state.focusedActor; a += dir) {
			if (a < 0) {
				a = state.actorCount - 1;
			} else if (a >= state.actorCount) {
				a = 0;
			}
			if ((state.slots[a].flags & 0x80) == 0x80) {
				state.focusedActor = a;
				break;
			}
		}
		state.slots[state.focusedActor].flags |= 0x0100;
	}

	/**
	 * Maps pairs of GameScreen.heldKeys bits to action bits for applyInput. Several set two bits,
	 * such as 0x0088 for both cursor-up 0x80 and page-back 0x08, and each actor's actionFlags
	 * picks the one it handles.
	 */
	static int buildKeyMask() {
		int keys = 0;
		if ((GameScreen.heldKeys & (0x400 | 0x40000)) != 0) {
			keys |= 0x0802;
		}
		if ((GameScreen.heldKeys & (0x20000 | 0x8000)) != 0) {
			keys |= 0x0004;
		}
		if ((GameScreen.heldKeys & (0x01 | 0x80)) != 0) {
			keys |= 0x0088;
		}
		if ((GameScreen.heldKeys & (0x2000 | 0x02)) != 0) {
			keys |= 0x0110;
		}
		if ((GameScreen.heldKeys & (0x200 | 0x08)) != 0) {
			keys |= 0x0200;
		}
		if ((GameScreen.heldKeys & (0x800 | 0x04)) != 0) {
			keys |= 0x0400;
		}
		return keys;
	}

	/**
	 * Moves the grid cursor with wraparound and looks up the key at row * columnCount + col in
	 * strings[106]; with 4 columns, row 1 and col 2 give index 6. With select and a text buffer,
	 * '<' moves cursorPos back one without erasing, and '>' returns true at once. Any other key is
	 * written and advances cursorPos; filling the last box clamps cursorPos and also returns true.
	 */
	static boolean moveCursor(Actor a, int dx, int dy, boolean select) {
		cursorCol += dx;
		cursorRow += dy;
		if (cursorCol < 0) {
			cursorCol = a.columnCount - 1;
		}
		if (cursorRow < 0) {
			cursorRow = a.rowCount - 1;
		}
		if (cursorCol >= a.columnCount) {
			cursorCol = 0;
		}
		if (cursorRow >= a.rowCount) {
			cursorRow = 0;
		}
		int index = cursorRow * a.columnCount + cursorCol;
		boolean done = false;
		String mapCol = ServerClient.strings[106];
		if (textBuffer != null && index < mapCol.length()) {
			char l = mapCol.charAt(index);
			if (select == true) {
				if (l == '<') {
					cursorPos--;
				} else {
					if (l == '>') {
						done = true;
						return done;
					}
					textBuffer[cursorPos++] = l;
				}
				if (cursorPos < 0) {
					cursorPos = 0;
				}
				if (cursorPos >= textBuffer.length) {
					cursorPos = textBuffer.length - 1;
					done = true;
				}
			}
		}
		return done;
	}

	/**
	 * The mask is first reduced to the keys that the actor's actionFlags accept; an empty mask
	 * does nothing.
	 */
	static void applyInput(Actor a, int actorIndex, int keys) {
		if (keys == 0) {
			return;
		}
		keys &= a.actionFlags;
		int anim = 0;
		// With actionFlags 0x20, key 0x02 cycles the frame instead of activating.
		if ((keys & 0x02) == 0x02 && (a.actionFlags & 0x20) == 0x20) {
			anim = 1;
		} else if ((keys & a.actionFlags & 0x06) != 0) {
			if ((a.actionFlags & 0x01) == 0x01) {
				state.chosenActor = (byte) actorIndex;
				loop.vars[a.varIndex] = a.varValue;
			}
			if ((a.eventFlags & 0x0100) == 0x0100) {
				loop.handleKey(state, actorIndex, 256);
			}
			// A value of -1 returns to the level stored in variables[state.level]. Any other
			// negative value becomes sequenceId, which makes checkReady return false, so tick
			// falls back to phase 1.
			if (a.variableSlot < 0) {
				if ((keys & 0x06) != 0) {
					startSequence(state, a.variableSlot == -0x01 ? variables[state.level] : a.variableSlot);
				}
			} else {
				// Records this level under the target slot, so a -1 actor there returns here.
				variables[a.variableSlot] = state.level;
				startSequence(state, a.variableSlot);
			}
		}
		// Grid actors (flag bit 16) take cursor keys 0x0f80. When both keys of an axis are held,
		// the later check wins, so right beats left and down beats up.
		if ((keys & a.actionFlags & 0x0f80) != 0 && (a.flags & 16) != 0) {
			int dx = 0;
			int dy = 0;
			if ((keys & 0x0200) == 0x0200) {
				dx = -1;
			}
			if ((keys & 0x0400) == 0x0400) {
				dx = 1;
			}
			if ((keys & 0x80) == 0x80) {
				dy = -1;
			}
			if ((keys & 0x0100) == 0x0100) {
				dy = 1;
			}
			// A finished entry is saved to strings[107] and jumps to variableSlot, which is used
			// as an array index and so must be non-negative.
			if (moveCursor(a, dx, dy, (keys & 0x0800) == 0x0800)) {
				ServerClient.strings[107] = new String(textBuffer);
				variables[a.variableSlot] = state.level;
				startSequence(state, a.variableSlot);
			}
		}
		if ((keys & a.actionFlags & 0x18) != 0) {
			// 0x10 scrolls forward, 0x08 back, one page (state.pageRows rows) per press.
			byte dir = (byte) ((keys & 0x10) == 0x10 ? 1 : -1);
			if (dir != 0) {
				if ((a.stateFlags & 0x08) == 0x08) {
					// Clamp so a full page stays in view, e.g. 10 lines with 4 per page keeps
					// firstLine in 0..6.
					firstLine += dir > 0 ? state.pageRows : -state.pageRows;
					if (firstLine + state.pageRows > lineCount) {
						firstLine = lineCount - state.pageRows;
					}
					if (firstLine < 0) {
						firstLine = 0;
					}
					setScrollFlags(firstLine > 0, firstLine + state.pageRows < lineCount);
				} else if ((a.flags & 0x0400) == 0x0400) {
					state.firstRow += dir > 0 ? state.pageRows : -state.pageRows;
					if (state.firstRow + state.pageRows > state.rowCount) {
						state.firstRow = state.rowCount - state.pageRows;
					}
					if (state.firstRow < 0) {
						state.firstRow = 0;
					}
					state.selectedRow = state.firstRow;
					setScrollFlags(state.firstRow > 0, state.firstRow + state.pageRows < state.rowCount);
				} else if ((a.flags & 0x80) == 0x80) {
					moveSelection(dir);
				}
			}
		}
		if (anim != 0) {
			// frame is a byte; stepping past frameCount - 1 wraps it to 0.
			a.frame += anim;
			if (a.frame < 0) {
				a.frame += a.frameCount;
			} else if (a.frame >= a.frameCount) {
				a.frame = 0;
			}
			if ((a.actionFlags & 0x01) == 0x01) {
				loop.vars[a.varIndex] = a.frame;
			}
			if ((a.eventFlags & 0x0100) == 0x0100) {
				loop.handleKey(state, actorIndex, 256);
			}
		}
	}

	/**
	 * dt is the time since the previous call. Stacking and frame timers update for every actor not
	 * hidden by 0x20, and keys apply only in phase 4 while any key is held.
	 */
	static void advanceAnimations(int timer) {
		int doInput = 0, dt, keyMask = 0;
		if (state.phase == 4) {
			doInput = GameScreen.heldKeys != 0 ? 1 : 0;
		}
		keyMask = buildKeyMask();
		dt = timer - state.timer;
		state.timer = timer;
		for (int a = 0; a < state.actorCount; a++) {
			Actor e = state.slots[a];
			if ((e.flags & 0x20) == 0) {
				// stateFlags 0x06 places this actor under the previous slot, copying its y and
				// rowCount and adding 18 (0x12) when 0x02 is set. Slot 0 must not use it, since it
				// reads slot a - 1.
				if ((e.stateFlags & 0x06) != 0) {
					int pad = 0;
					if ((e.stateFlags & 0x02) == 0x02) {
						pad = 0x12;
					}
					e.y = (short) (state.slots[a - 1].y + pad);
					e.rowCount = (short) (state.slots[a - 1].rowCount + pad);
					if ((e.flags & 0x1f) == 0x04) {
						e.rowCount = e.y;
					}
				}
				if ((e.flags & 0x0100) == 0x0100) {
					state.selectedRow = e.sortKey;
				}
				if ((e.mode & 0x01) == 0x01) {
					// frameDelay 100 with dt 40 counts 60, 20, then -20, which resets the timer to
					// 100 and steps the frame.
					if ((e.frameTimer -= dt) <= 0) {
						e.frameTimer = e.frameDelay;
						if (++e.frame >= e.frameCount) {
							e.frame = 0;
						}
					}
				}
				// Non-selectable actors take input here; selectable ones take it only when
				// focused, further below.
				if (doInput != 0 && (e.flags & 0x80) == 0) {
					applyInput(e, a, keyMask);
				}
			}
		}
		// Keeps the selected row inside the visible window of state.pageRows rows.
		if (state.selectedRow < state.firstRow) {
			state.firstRow = state.selectedRow;
		}
		if (state.firstRow + state.pageRows - 1 < state.selectedRow) {
			state.firstRow = state.selectedRow - state.pageRows + 1;
		}
		if (state.focusedActor != -1) {
			Actor e = state.slots[state.focusedActor];
			// Mode 0x02 moves the marker to targetX beside the focused actor, raises it 18 pixels
			// per scrolled row and unhides it by clearing 0x40.
			if ((e.mode & 0x02) == 0x02) {
				if (state.markerActor != -1) {
					state.slots[state.markerActor].x = e.targetX;
					state.slots[state.markerActor].y = (short) (e.y - state.firstRow * 18);
					state.slots[state.markerActor].flags &= ~0x40;
				}
			}
			if (doInput != 0 && e.actionFlags != 0) {
				applyInput(state.slots[state.focusedActor], state.focusedActor, keyMask);
			}
		}
	}

	/**
	 * Returns false only when idle or when dropping to idle. Phase 2 runs the entry event
	 * (screenFlags 0x04, code 4), starts the clocks and falls into phase 3 in the same call. Phase
	 * 5 tears down the screen, then loads state.sequenceId or drops to idle.
	 */
	public static boolean tick(final int timer) {
		if (state.phase == 1) {
			return false;
		}
		if (state.phase == 2) {
			if ((state.screenFlags & 0x0004) == 0x0004) {
				loop.handleKey(state, 0, 4);
			}
			state.holdStart = state.timer = timer;
			state.phase = 3;
		}
		busy = true;
		if (state.phase == 3) {
			if ((state.screenFlags & 0x02) == 0x02) {
				// With flag 0x02 the screen holds for holdTime ticks, then starts its
				// sequence.
				if (timer - state.holdStart > state.holdTime) {
					startSequence(state, state.sequenceId);
				}
			} else {
				state.phase = 4;
			}
		} else if (state.phase == 5) {
			busy = false;
			if (checkReady(state) == false) {
				state.phase = 1;
				return false;
			}
			loadLevel(state, state.sequenceId);
		}
		advanceAnimations(timer);
		return true;
	}

	/**
	 * Only requests the switch; the next tick performs it.
	 */
	static void startSequence(GameState state, byte seq) {
		state.phase = 5;
		state.sequenceId = seq;
	}

	/**
	 * Unloads the images of image actors with spriteFlags 0x02 and runs the exit event
	 * (screenFlags 0x10, code 16). Returns false for a negative sequenceId or a phase of 1, and
	 * returns true at once if already idle.
	 */
	static boolean checkReady(GameState state) {
		if (state.phase == 1) {
			return true;
		}
		if (state.chosenActor != -1) {
		}
		for (int a = 0; a < state.actorCount; a++) {
			if ((state.slots[a].flags & 0x1f) == 0x02) {
				if ((state.slots[a].spriteFlags & 0x02) == 0x02) {
					GameScreen.unloadImage(state.slots[a].imageId);
				}
			}
		}
		if ((state.screenFlags & 0x10) == 0x10) {
			loop.handleKey(state, 0, 16);
		}
		return state.sequenceId < 0 || state.phase == 1 ? false : true;
	}

	/**
	 * Switches straight to nextLevel without going through phase 5; the result of checkReady is
	 * ignored.
	 */
	static void advance(int nextLevel) {
		checkReady(state);
		loadLevel(state, nextLevel);
	}

	/**
	 * Draws actors in slot order and skips those hidden by 0x40; it ends the busy period that tick
	 * started.
	 */
	public static void render() {
		if ((state.screenFlags & 0x01) == 0x01) {
			GameScreen.clearScreen(state.background);
		}
		for (int a = 0; a < state.actorCount; a++) {
			Actor e = state.slots[a];
			int color = e.colorNormal, h = 0;
			if ((e.flags & 0x40) == 0) {
				switch (e.flags & 0x1f) {
					case 0x01 :
						GameScreen.setFontStyle(e.textIndex);
						if ((e.flags & 0x0100) == 0x0100) {
							color = e.colorSelected;
						}
						String text = null;
						if ((e.stateFlags & 0x20) == 0x20) {
							text = loop.itemText[e.imageId];
						} else {
							// frame selects among consecutive strings starting at imageId.
							text = ServerClient.strings[e.imageId + e.frame];
						}
						if ((e.stateFlags & 0x08) == 0x08) {
							int x = e.x, alignment = e.align;
							// Every line of a centered block starts at textStartX, so bit 0x01 is
							// swapped for 0x04.
							if ((alignment & 0x01) == 0x01) {
								x = textStartX;
								alignment = alignment & ~0x01 | 0x04;
							}
							// Draws at most one page starting at firstLine; tab segments step by
							// tabStops.
							for (int b = 0; b < lineCount && b < state.pageRows; b++) {
								String line = text.substring(lineRanges[b + firstLine] >> 16 & 0xffff, lineRanges[b + firstLine]
										& 0xffff);
								int pass = 0, from = 0, to = 0, tXLine = 0, tXNext = 0;
								boolean more = true;
								while (more == true) {
									to = line.indexOf('\t', from);
									if (to == -1) {
										to = line.length();
										more = false;
									}
									tXLine = tXNext;
									GameScreen.drawText(line.substring(from, to), x + tXLine, e.y + h, alignment,
											color);
									from = to + 1;
									// Segment i + 1 of a line starts at tabStops[i]; lines are 18
									// pixels apart.
									tXNext = tabStops[pass++];
								}
								h += 18;
							}
						} else {
							if ((e.flags & 0x200) == 0x200) {
								// List rows outside the visible page are skipped. Visible rows
								// move up 18 pixels per scrolled row, so firstRow 2 raises them by
								// 36.
								if (e.sortKey < state.firstRow || e.sortKey - state.firstRow >= state.pageRows) {
									break;
								}
								h = state.firstRow * 18;
							}
							GameScreen.drawText(text, e.x, e.y - h, e.align, color);
						}
						break;
					case 0x02 :
						if ((e.spriteFlags & 0x01) == 0x01) {
							GameScreen.tileImage(e.imageId, e.x, e.y, e.align);
						} else {
							// Clips the image to the hints in sortKey. 0x01 shows the band from
							// cellHeight above y down to half of it, 0x02 shows the half just
							// above y, and both show the whole cellHeight, so cellHeight 20 gives
							// a 20-pixel clip from y - 20.
							if (e.mode == 0x04) {
								int height = 0;
								if ((e.sortKey & 0x02) == 0x02) {
									h = e.cellHeight >> 1;
									height = h;
								}
								if ((e.sortKey & 0x01) == 0x01) {
									h = e.cellHeight;
									height += e.cellHeight >> 1;
								}
								int _x = e.x - (e.cellWidth >> 1);
								int _y = e.y - h;
								if (GameScreen.setClipRect(_x, _y, e.cellWidth, height, false)) {
									GameScreen.drawImage(e.imageId, e.x, e.y, e.align);
								}
							} else if (e.frameCount > 0) {
								GameScreen.drawImageAligned(e.imageId, e.x, e.y, e.cellWidth, e.cellHeight,
										e.frame * e.cellWidth, e.align);
							} else {
								GameScreen.drawImage(e.imageId, e.x, e.y, e.align);
							}
						}
						break;
					case 0x04 :
						GameScreen.drawLine((int) e.columnCount, (int) e.rowCount, e.x, e.y, e.colorNormal);
						break;
					case 0x08 :
						// Align bits 0x08 and 0x01 shift the box row left by its full or half
						// width; 0x20 and 0x02 shift it up by its full or half height.
						int _w = e.frameCount * e.cellWidth;
						int _h = e.cellHeight;
						int _x = e.x;
						int _y = e.y;
						int index = 0;
						if ((e.align & 0x08) == 0x08) {
							_x -= _w;
						}
						if ((e.align & 0x01) == 0x01) {
							_x -= _w >> 1;
						}
						if ((e.align & 0x20) == 0x20) {
							_y -= _h;
						}
						if ((e.align & 0x02) == 0x02) {
							_y -= _h >> 1;
						}
						GameScreen.setFontStyle(e.textIndex);
						for (index = 0; index < e.frameCount; index++) {
							color = index == cursorPos ? e.colorSelected : e.colorNormal;
							GameScreen.fillRect(_x, _y, e.cellWidth - 1, _h - 1, color);
							GameScreen.drawText(new String(textBuffer, index, 1), _x + (e.cellWidth >> 1), _y + 1, 0x11,
									0xffffff);
							_x += e.cellWidth;
						}
						break;
					case 0x10 :
						// Cells are labelled row by row from strings[106], and the cell at
						// cursorCol, cursorRow uses colorSelected.
						_w = e.columnCount * e.cellWidth;
						_h = e.rowCount * e.cellHeight;
						_x = e.x;
						if ((e.align & 0x08) == 0x08) {
							_x -= _w;
						}
						if ((e.align & 0x01) == 0x01) {
							_x -= _w >> 1;
						}
						_y = e.y;
						if ((e.align & 0x20) == 0x20) {
							_y -= _h;
						}
						if ((e.align & 0x02) == 0x02) {
							_y -= _h >> 1;
						}
						index = 0;
						int y = 0;
						int yLine = 0;
						for (y = 0; y < _h; y += e.cellHeight) {
							int x = 0;
							int xLine = 0;
							for (x = 0; x < _w; x += e.cellWidth) {
								int _xx = x + _x;
								int _yy = y + _y;
								color = e.colorNormal;
								if (xLine == cursorCol && yLine == cursorRow) {
									color = e.colorSelected;
								}
								GameScreen.fillRect(_xx, _yy, e.cellWidth - 1, e.cellHeight - 1, color);
								if (index < ServerClient.strings[106].length()) {
									char l = ServerClient.strings[106].charAt(index);
									// Remembers where '>' sits, so a reloaded grid starts its
									// cursor on it.
									if (l == '>') {
										selectedCol = xLine;
										selectedRow = yLine;
									}
									GameScreen.drawText(l + "", _xx + (e.cellWidth >> 1), _yy + 1, 0x11, 0xffffff);
								}
								index++;
								xLine++;
							}
							yLine++;
						}
						break;
				}
			}
		}
		busy = false;
	}
}
