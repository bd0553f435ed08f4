/*
 * Checks the asset and save-file readers inside a running Robolectric activity. Values written
 * with DataOutputStream read back through ResourceLoader, missing assets give null from each
 * loader, SaveStore returns what openFileOutput wrote, and Bitmap2.dispose accepts a bitmap that
 * is already recycled.
 */
package app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
	/**
	 * A bare subclass so the activity can be built, with onGameStart overridden by an empty body.
	 */
	public static class App extends AFAPP {
		@Override
		protected void onGameStart() {
		}
	}

	@Before
	public void startApp() {
		// Runs before each test; the loaders reach assets and app files through
		// AFAPP.getInstance().
		Robolectric.buildActivity(App.class).create();
	}

	@Test
	public void readsWhatTheSaveWrites() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The non-ASCII character makes the writeUTF length prefix cover a multi-byte encoding.
		out.writeUTF("KSE0 \u8fde");
		ResourceLoader.writeBoolean(true, out);
		ResourceLoader.writeBoolean(false, out);
		// This trailing byte reads back as 7 only if each boolean took exactly one byte.
		out.writeByte(7);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("KSE0 \u8fde", ResourceLoader.readString(in));
		assertTrue(ResourceLoader.readBoolean(in));
		assertEquals(false, ResourceLoader.readBoolean(in));
		assertEquals(7, in.readByte());
		// The EOFException here is an IOException, so readString yields null instead of throwing.
		assertNull(ResourceLoader.readString(in)); // past the end
	}

	@Test
	public void missingAssetIsNull() {
		assertNull(ResourceLoader.open("res/ks/none.bin"));
		assertNull(ResourceLoader.readBytes("res/ks/none.bin"));
		assertNull(Bitmap2.load("none"));
	}

	@Test
	public void saveStoreReadsTheAppFile() throws Exception {
		// Nothing has been written yet, so the missing file gives null.
		assertNull(SaveStore.read("Sengoku"));
		OutputStream out = AFAPP.getInstance().openFileOutput("Sengoku", 0);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		assertArrayEquals(new byte[] { 1, 2, 3 }, SaveStore.read("Sengoku"));
	}

	@Test
	public void disposeIsSafeToRepeat() {
		Bitmap2 image = Bitmap2.create(2, 2);
		assertEquals(0, image.getBitmap().getPixel(1, 1));
		// Recycling outside dispose first means both dispose calls find the bitmap already
		// recycled.
		image.getBitmap().recycle();
		image.dispose();
		image.dispose();
		assertTrue(image.getBitmap().isRecycled());
	}
}
