/*
 * Recolours PNG images by rewriting their palette chunk. The constructor loads a colour-to-colour
 * map from a resource. remap finds the PLTE chunk in the image bytes, swaps each matching colour,
 * recomputes the chunk's CRC-32 and copies data and CRC back in place. clearMap drops the map, and
 * remap must not be called after it.
 */
package app.platform;

import java.io.DataInputStream;
import java.util.Hashtable;

final class PaletteSwapper {
	private Hashtable colorMap = new Hashtable();

	private static long[] crcTable = null;

	/**
	 * The resource holds two lists, each a short count and then that many ints, and the i-th
	 * colour of the first maps to the i-th of the second. Read errors are swallowed, keeping the
	 * pairs already stored.
	 */
	PaletteSwapper(String path) {
		DataInputStream stream = null;
		try {
			stream = ResourceLoader.open(path);
			int[][] colors = new int[2][];
			for (int i = 0; i < colors.length; i++) {
				int count = stream.readShort();
				colors[i] = new int[count];
				for (int k = 0; k < count; k++) {
					colors[i][k] = stream.readInt();
				}
			}
			for (int i = 0; i < colors[0].length; i++) {
				this.colorMap.put(new Integer(colors[0][i]), new Integer(colors[1][i]));
			}
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// Writes the palette chunk data and CRC back after the "PLTE" tag of the image.
	private static void writePalette(byte[] image, byte[] palette) {
		int tag = 0;
		for (int k = 0; k < image.length; k++) {
			if ((image[k] == 80) && (image[(k + 1)] == 76) && (image[(k + 2)] == 84) && (image[(k + 3)] == 69)) {
				tag = k;
				break;
			}
		}
		if (tag != 0) {
			// The length field sits in the four bytes before the tag, and four is added to cover
			// the CRC after the data.
			int length = ((image[(tag - 4)] & 0xFF) << 24) | ((image[(tag - 3)] & 0xFF) << 16) | ((image[(tag - 2)] & 0xFF) << 8) | ((image[(tag - 1)] & 0xFF) + 4);
			for (int i = 0; i < length; i++) {
				image[(tag + 4 + i)] = palette[i];
			}
		}
	}

	// Recomputes the CRC-32 of "PLTE" plus the palette data into its last four bytes.
	private static void updateCrc(byte[] palette) {
		int n = palette.length - 4;
		byte[] chunk = new byte[palette.length];
		chunk[0] = 80;
		chunk[1] = 76;
		chunk[2] = 84;
		chunk[3] = 69;
		for (int i = 0; i < n; i++) {
			chunk[(i + 4)] = palette[i];
		}
		// The table is built once and shared; 0xEDB88320 is the reflected CRC-32 polynomial.
		if (crcTable == null) {
			crcTable = new long[256];
			for (int i = 0; i < 256; i++) {
				long value = i;
				for (int k = 0; k < 8; k++) {
					if ((1L & value) != 0L) {
						value = value >> 1 ^ 0xEDB88320L;
					} else {
						value >>= 1;
					}
				}
				crcTable[i] = value;
			}
		}
		// Starting at all ones and inverting at the end is what CRC-32 requires, and the result is
		// stored big-endian.
		long crc = 4294967295L;
		for (int i = 0; i < chunk.length; i++) {
			crc = crcTable[((int) (crc ^ chunk[i]) & 0xFF)] ^ crc >> 8;
		}
		int result = (int) (crc ^ 0xFFFFFFFFL);
		palette[n + 0] = ((byte) (result >> 24 & 0xFF));
		palette[n + 1] = ((byte) (result >> 16 & 0xFF));
		palette[n + 2] = ((byte) (result >> 8 & 0xFF));
		palette[n + 3] = ((byte) (result & 0xFF));
	}

	final void remap(byte[] image) {
		// Index 0 stands for not found, since a chunk tag always follows its length field.
		int tag = 0;
		for (int k = 0; k < image.length - 8; k++) {
			if ((image[k] == 80) && (image[(k + 1)] == 76) && (image[(k + 2)] == 84) && (image[(k + 3)] == 69)) {
				tag = k;
				break;
			}
		}
		byte[] palette = null;
		if (tag != 0) {
			int length = ((image[(tag - 4)] & 0xFF) << 24) | ((image[(tag - 3)] & 0xFF) << 16) | ((image[(tag - 2)] & 0xFF) << 8) | ((image[(tag - 1)] & 0xFF) + 4);
			palette = new byte[length];
			for (int i = 0; i < length; i++) {
				palette[i] = image[(tag + 4 + i)];
			}
		}
		if (palette == null) {
			return;
		}
		// Each colour is three bytes, so 12 data bytes plus 4 CRC bytes give four colours.
		int count = (palette.length - 4) / 3;
		for (int n = 0; n < count; n++) {
			// Bytes 0x12, 0x34, 0x56 become the key 0xFF123456; only the low 24 bits of a
			// replacement are written.
			int color = 0xFF000000 | (palette[(n * 3 + 0)] & 0xFF) << 16 | (palette[(n * 3 + 1)] & 0xFF) << 8 | palette[(n * 3 + 2)] & 0xFF;
			Integer key = new Integer(color);
			Object replacement = this.colorMap.get(key);
			if (replacement != null) {
				int value = ((Integer) replacement).intValue();
				palette[(n * 3 + 0)] = ((byte) (value >> 16 & 0xFF));
				palette[(n * 3 + 1)] = ((byte) (value >> 8 & 0xFF));
				palette[(n * 3 + 2)] = ((byte) (value & 0xFF));
			}
		}
		// The CRC must be recomputed after the colours change and before writePalette copies it
		// into the image.
		updateCrc(palette);
		writePalette(image, palette);
	}

	final void clearMap() {
		if (this.colorMap != null) {
			this.colorMap.clear();
			this.colorMap = null;
		}
	}

}
