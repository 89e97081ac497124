/**
 * Steps an index through one entry list of GameLoop.sequences and exposes the low byte of the
 * current entry as frameCode. reset restores the values given to the constructor and setSequence
 * switches to another list. step is called repeatedly and moves the index by one when the entry's
 * delay has passed or the target has moved far enough; at either end the index wraps or is
 * clamped.
 */
class Animator {

	boolean moved;

	boolean wrapped;

	int currentPos;

	int state;

	int holdPos;

	int velocity;

	int speedStart;

	int length;

	int tickCounter;

	int speed;

	int initialState;

	int sequenceId;

	int sequenceIndex;

	int frameIndex;

	int lastChange;

	int elapsed;

	int targetPos;

	int acceleration;

	int startPos;

	int endPos;

	int frameCode;

	Animator(int speedStart, int length, int sequenceId, int speed, int initialState) {
		this.speedStart = speedStart;
		this.length = length;
		this.sequenceId = sequenceId;
		this.speed = speed;
		this.initialState = initialState;
	}

	void reset() {
		state = initialState;
		sequenceIndex = sequenceId;
		frameIndex = 0;
		startPos = speedStart;
		endPos = length;
		velocity = acceleration = 0;
		currentPos = startPos;
		targetPos = 0;
		elapsed = lastChange = 0;
		moved = false;
		frameCode = GameLoop.sequences[sequenceIndex].values[frameIndex] & 0xff;
	}

	/**
	 * Counts one call in elapsed and advances when delay calls have passed since lastChange, or
	 * when target is at least the entry's threshold away from the last accepted targetPos. For
	 * example, with targetPos 10 and threshold 4, a target of 14 advances and 13 does not. dir
	 * follows target even when only the delay fired.
	 */
	boolean step(int target, int pos, boolean retrace) throws Exception {
		boolean draw = false;
		if (retrace) {
			wrapped = false;
		}
		// each frame entry packs code, delay and movement threshold in its low three bytes
		int delay = GameLoop.sequences[sequenceIndex].values[frameIndex] >> 8 & 0xff;
		int speed = GameLoop.sequences[sequenceIndex].values[frameIndex] >> 16 & 0xff;
		int dir = 1;
		elapsed++;
		if (delay > 0) {
			if (lastChange + delay <= elapsed) {
				lastChange = elapsed;
				draw = true;
			}
		}
		if (speed > 0) {
			if (target < targetPos) {
				dir = -1;
			}
			if (targetPos + speed > target && dir == 1 || target + speed > targetPos && dir == -1) {
				;
			} else {
				targetPos = target;
				draw = true;
			}
		}
		if (draw) {
			frameIndex += dir;
			wrapped = false;
			if (frameIndex < 0) {
				if (retrace) {
					frameIndex = GameLoop.sequences[sequenceIndex].values.length - 1;
				} else {
					frameIndex = 0;
				}
				wrapped = true;
			}
			if (frameIndex >= GameLoop.sequences[sequenceIndex].values.length) {
				// With retrace the index wraps to the other end; without it, it stays at the end.
				// wrapped marks either case.
				if (retrace) {
					frameIndex = 0;
				} else {
					frameIndex--;
				}
				wrapped = true;
			}
		}
		frameCode = GameLoop.sequences[sequenceIndex].values[frameIndex] & 0xff;
		return draw;
	}

	boolean setSequence(int sequenceId, boolean reset) {
		if (sequenceIndex == sequenceId && !reset) {
			return false;
		}
		sequenceIndex = sequenceId;
		frameIndex = 0;
		wrapped = false;
		lastChange = elapsed;
		frameCode = GameLoop.sequences[sequenceIndex].values[frameIndex] & 0xff;
		return true;
	}
}
