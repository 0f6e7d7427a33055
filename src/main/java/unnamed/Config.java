package unnamed;

public class Config {
	public void load(String path, byte key, Class owner) {}
	public byte[] readBlock() { return new byte[0]; }
	public void release() {}
	public static byte[] readResource(String path, Class owner) { return new byte[0]; }
}
