/**
 * Plays the clips of one SpriteFont sheet for one actor. A clip is a SpriteFont animation; each
 * of its frames lasts the sheet's frame time in game frames of Game.frameDelta milliseconds.
 * loops is -1 to repeat forever, or the number of times a clip plays before it is done.
 */
final class Animator {

	SpriteFont sheet;
	int current = -1;
	int frame;
	int elapsed;
	int loops;
	int frameHold;
	/** Set when the shot emitter of the current frame has fired; cleared when the frame changes. */
	boolean emitted;
	/** Set once the end of a play-once clip has been reported to the actor. */
	boolean endReported;
	private boolean done;

	Animator(SpriteFont sheet) {
		this.sheet = sheet;
	}

	final void setSheet(SpriteFont sheet) {
		this.sheet = sheet;
	}

	/**
	 * Starts clip from its first frame, even when it is already the current clip.
	 */
	final void setDefaults(int clip, int loops) {
		current = clip;
		this.loops = loops;
		frame = 0;
		elapsed = 0;
		done = false;
		emitted = false;
		endReported = false;
	}

	/**
	 * Starts clip when restart is set or when another clip is playing; otherwise only the loop
	 * count changes.
	 */
	final void setLoopedDefaults(int clip, int loops, boolean restart) {
		if (restart || clip != current) {
			setDefaults(clip, loops);
		} else {
			this.loops = loops;
		}
	}

	final void setFrame(int frame) {
		this.frame = frame;
		elapsed = 0;
		done = false;
		emitted = false;
		endReported = false;
	}

	final boolean isDone() {
		return done;
	}

	final boolean hasClip() {
		return sheet != null && current >= 0;
	}

	final int frameCount() {
		// An empty clip counts as one frame, so advance can still wrap or finish it.
		return hasClip() ? Math.max(1, sheet.frameIdAt(current)) : 1;
	}

	final int frameTime() {
		if (!hasClip() || frame >= sheet.frameIdAt(current)) {
			return Game.frameDelta;
		}
		// A frame time of 0 counts as 1; at 50 ms per game frame, a cell value of 3 holds the
		// frame for 150 ms.
		return Math.max(1, sheet.cellDataAt(current, frame)) * Game.frameDelta;
	}

	/**
	 * Moves the clip on by ms. A clip that plays a limited number of times stops on its last
	 * frame and is then done.
	 */
	final void advance(int ms) {
		if (done) {
			return;
		}
		elapsed += ms;
		int time;
		// One call may pass several frames when ms is large.
		while (elapsed >= (time = frameTime())) {
			elapsed -= time;
			if (frame + 1 < frameCount()) {
				frame++;
			} else if (loops < 0 || --loops > 0) {
				frame = 0;
			} else {
				// The last frame stays shown until the clip is set again.
				elapsed = 0;
				done = true;
				return;
			}
			emitted = false;
		}
	}
}
