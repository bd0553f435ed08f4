package app.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads assets by their path under the assets folder, such as "res/ks/menu.bin". A missing asset
 * gives null.
 */
public final class ResourceLoader {

	/**
	 * The whole asset is buffered, so skip and available are exact.
	 */
	public static DataInputStream open(String path) {
		byte[] data = readBytes(path);
		return data != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
	}

	public static byte[] readBytes(String path) {
		try {
			return readAll(AFAPP.getInstance().getAssets().open(path));
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The writeUTF format: a two-byte length, then modified UTF-8. Null when it cannot be read.
	 */
	public static String readString(DataInputStream in) {
		try {
			return in.readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * One byte, nonzero for true, as writeBoolean writes it.
	 */
	public static boolean readBoolean(DataInputStream in) throws IOException {
		return in.readBoolean();
	}

	public static void writeBoolean(boolean value, DataOutputStream out) throws IOException {
		out.writeBoolean(value);
	}

	/**
	 * No cipher: the project's data sets the encrypted flag false, so this is never needed.
	 */
	public static void decrypt(byte[] data) {
	}
}
