/*
 * Serialises an item as twelve 4-byte ints through the game's int encoder. Nested slot items are
 * saved by id only.
 */
package unnamed;

/**
 * One item: ordinary (id 0..35), key item (36..40) or special (41 and up). count sub-slots of
 * slots are usable; each holds an item or null. Saved as id, count and the 10 slot ids (-1 =
 * empty), 4 bytes each.
 */
public class SaveRecord {
	public int id;
	public int count;
	public SaveRecord[] slots = new SaveRecord[10];

	public SaveRecord() {
	}

	public SaveRecord(int id) {
		this.id = id;
	}

	public static int byteSize() {
		// 48 = 4 (id) + 4 (count) + 10 slots × 4.
		return 48;
	}

	public void write(byte[] buf, int pos, GameScreen g) {
		g.encodeInt(this.id, buf, pos);
		g.encodeInt(this.count, buf, pos + 4);
		for (int i = 0; i < this.slots.length; i++) {
			g.encodeInt(this.slots[i] == null ? -1 : this.slots[i].id, buf, pos + 8 + i * 4);
		}
	}

	public void read(byte[] buf, int pos, GameScreen g) {
		this.id = g.decodeInt(buf, pos);
		this.count = g.decodeInt(buf, pos + 4);
		for (int i = 0; i < this.slots.length; i++) {
			int slotId = g.decodeInt(buf, pos + 8 + i * 4);
			// Each sub-item comes back as a new record holding only its id, with count 0 and empty
			// slots.
			this.slots[i] = slotId < 0 ? null : new SaveRecord(slotId);
		}
	}
}
