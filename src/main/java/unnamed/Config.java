/*
 * Opens a resource as a block stream. The caller then calls `readBlock` once per block in file
 * order and finally `release`. `readResource` instead loads a whole resource into memory in one
 * call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads a resource pack: blocks in order, each a 4-byte big-endian length and that many bytes.
 */
public class Config {
	public DataInputStream stream;

	public void load(String path, byte key, Class owner) {
		this.stream = new DataInputStream(owner.getResourceAsStream(path));
	}

	public byte[] readBlock() {
		try {
			// On end of stream or any other exception, this returns an empty array. The caller
			// cannot tell that apart from a real zero-length block.
			byte[] block = new byte[this.stream.readInt()];
			this.stream.readFully(block);
			return block;
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	public void release() {
		try {
			this.stream.close();
		} catch (Exception e) {
		}
		this.stream = null;
	}

	public static byte[] readResource(String path, Class owner) {
		try {
			InputStream in = owner.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// `read` returns -1 at end of stream, which ends the loop. Any exception makes the
			// method return null.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
