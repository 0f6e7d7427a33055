package unnamed;

public class SaveRecord {
	public int count;
	public SaveRecord[] slots = new SaveRecord[10];
	public SaveRecord() {}
	public SaveRecord(int id) {}
	public static int byteSize() { return 48; }
	public void write(byte[] buf, int pos, GameScreen g) {}
	public void read(byte[] buf, int pos, GameScreen g) {}
}
