/**
 * Keeps up to ten name and score pairs as strings in parallel arrays. load reads a short count,
 * capped at ten, then that many name and score pairs. save sorts the pairs by score, highest
 * first, and writes them back in the same layout. add appends while there is room; once the table
 * is full it replaces the lowest stored score if the new one is at least as high. Scores are
 * parsed with Integer.parseInt, so each stored score must be decimal integer text.
 */
public final class HighScoreTable {

	public HighScoreTable() {
		this.count = 0;
		this.names = new String[10];
		this.scores = new String[10];
	}

	private void clear() {
		this.count = 0;

		for (int i = 0; i < 10; i++) {
			this.names[i] = null;
			this.scores[i] = null;
		}
	}

	public final void load(DataReader in) {
		this.clear();

		if (in == null) {
			this.count = 0;
			return;
		}

		this.count = in.readShort();

		if (this.count > 10) {
			this.count = 10;
		}

		for (int i = 0; i < this.count; i++) {
			this.names[i] = in.readUtf();
			this.scores[i] = in.readUtf();
		}
	}

	public final void add(int score, String pName) {
		int idx = 0;

		// Example: in a full table whose lowest score, 20, sits in slot 1, a new 25 replaces it,
		// while a new 10 gets -1 and is not stored.
		if ((idx = this.findSlot(score)) >= 0) {
			if (this.count == 10) {
				this.scores[idx] = new String("");
				this.scores[idx] = new StringBuffer(String.valueOf(this.scores[idx])).append(score).toString();
				this.names[idx] = new String("");
				this.names[idx] = new StringBuffer(String.valueOf(this.names[idx])).append(pName).toString();
			} else {
				this.scores[this.count] = new String("");
				this.scores[this.count] = new StringBuffer(String.valueOf(this.scores[this.count])).append(score)
						.toString();
				this.names[this.count] = new String("");
				this.names[this.count] = new StringBuffer(String.valueOf(this.names[this.count])).append(pName)
						.toString();
				this.count++;
			}
		}
	}

	/**
	 * Returns -1 when the table is full and every stored score beats score; equal scores go to
	 * the later slot.
	 */
	public final int findSlot(int score) {
		if (this.count < 10) {
			return 0;
		}

		int lowest = score;
		int slot = -1;

		for (int i = 0; i < this.count; i++) {
			final int stored = Integer.parseInt(this.scores[i]);
			if (stored <= lowest) {
				lowest = stored;
				slot = i;
			}
		}

		return slot;
	}

	public final void save(PacketWriter out) {
		// Each pass compares slot i with every later slot and swaps when the later score is
		// higher, moving names with scores so pairs stay together.
		for (int i = 0; i < this.count - 1; i++) {
			for (int j = i; j < this.count; j++) {
				if (Integer.parseInt(this.scores[i]) < Integer.parseInt(this.scores[j])) {
					String s = new String("");
					s = new StringBuffer(String.valueOf(s)).append(this.scores[i]).toString();
					this.scores[i] = this.scores[j];
					this.scores[j] = s;
					s = new String("");
					s = new StringBuffer(String.valueOf(s)).append(this.names[i]).toString();
					this.names[i] = this.names[j];
					this.names[j] = s;
				}
			}
		}

		out.writeShort(this.count);

		for (int k = 0; k < this.count; k++) {
			out.writeUTF(this.names[k]);
			out.writeUTF(this.scores[k]);
		}
	}

	public final String getName(int i) {
		return this.names[i];
	}

	public final String getScore(int i) {
		return this.scores[i];
	}

	public short count;
	public String[] names;
	public String[] scores;

}
