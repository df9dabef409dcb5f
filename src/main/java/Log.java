/*
 * Wraps console output, loading images and raw bytes from jar resources, big-endian 16-bit packing
 * and a single byte record in the RMS store named by STORE. Failures print and give null instead
 * of throwing, except that loadRecord stays silent and saveRecord only prints.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Console output, resource loading and the saved record. A pak is a folder of the jar, so entry
 * Board.png of /gfx.pak is the resource /gfx.pak/Board.png.
 */
public final class Log {

    private static final String STORE = "save";

    public static final void print(String text) {
	System.out.println(text);
    }

    public static final Image loadImage(String pak, String name) {
	try {
	    return Image.createImage(pak + "/" + name);
	} catch (IOException e) {
	    print("Image not found: " + pak + "/" + name);
	    return null;
	}
    }

    public static final byte[] loadData(String pak, String name) {
	InputStream in = Log.class.getResourceAsStream(pak + "/" + name);
	if (in == null) {
	    print("Data not found: " + pak + "/" + name);
	    return null;
	}
	try {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    // read returns -1 at the end of the stream, which ends the loop.
	    for (int n; (n = in.read(buffer)) > 0;) {
		out.write(buffer, 0, n);
	    }
	    in.close();
	    return out.toByteArray();
	} catch (IOException e) {
	    print("Data not read: " + pak + "/" + name);
	    return null;
	}
    }

    /** Big-endian 16-bit value at offset. */
    public static final short readShort(byte[] data, int offset) {
	// Masking with 0xFF stops sign extension: bytes 0x01, 0x2C give 256 + 44 = 300, and 0xFF, 0xFF
	// give -1 after the cast.
	return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static final void writeShort(byte[] data, int offset, short value) {
	// Inverse of readShort: 300 stores 0x01 then 0x2C; the cast keeps the low byte.
	data[offset] = (byte) (value >> 8);
	data[offset + 1] = (byte) value;
    }

    /** The saved record, or null when nothing is saved. */
    public static final byte[] loadRecord() {
	try {
	    // Opened without create, so a missing store throws and comes back as null; RMS numbers the
	    // first record 1.
	    RecordStore store = RecordStore.openRecordStore(STORE, false);
	    byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
	    store.closeRecordStore();
	    return data;
	} catch (Exception e) {
	    return null;
	}
    }

    public static final void saveRecord(byte[] data) {
	try {
	    RecordStore store = RecordStore.openRecordStore(STORE, true);
	    // The first save adds record 1; later saves overwrite record 1 in place.
	    if (store.getNumRecords() == 0) {
		store.addRecord(data, 0, data.length);
	    } else {
		store.setRecord(1, data, 0, data.length);
	    }
	    store.closeRecordStore();
	} catch (Exception e) {
	    print("Record not saved: " + e);
	}
    }

    public static final void freeMemory() {
	System.gc();
	print("Free memory: " + Runtime.getRuntime().freeMemory());
    }
}
