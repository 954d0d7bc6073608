/*
 * Keeps each save slot, its header and the purchase record as one record apiece in named RMS
 * stores, and reads and writes only record id 1. write stores a slot's bytes under "save" plus the
 * index and, for slots 0 to 2, the three strings of Screen2.saveRecords under "head" plus the
 * index. At launch, loadAtStart reads those headers and the purchase bytes of index 3 back.
 * Failures are printed or turned into null rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistence over RMS: one record store per index (0-2 save slots, 3 the purchase record); a
 * slot's header (Screen2.saveRecords) is kept beside it so that it survives a restart.
 */
public final class SaveStore {

	public static final void write(final int index, final byte[] data) {
		put("save" + index, data);
		// Index 3 is the purchase record and has no header.
		if (index < 3) {
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(bytes);
				for (int i = 0; i < 3; i++) {
					out.writeUTF(Screen2.saveRecords[index][i]);
				}
				put("head" + index, bytes.toByteArray());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static final byte[] read(final int index) {
		return get("save" + index);
	}

	/**
	 * Loads the slot headers into Screen2.saveRecords and record 3 into ShopScreen's counters.
	 */
	public static final void loadAtStart() {
		for (int slot = 0; slot < 3; slot++) {
			final byte[] head = get("head" + slot);
			if (head == null) {
				continue;
			}
			try {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(head));
				for (int i = 0; i < 3; i++) {
					Screen2.saveRecords[slot][i] = in.readUTF();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		final byte[] bought = read(3);
		if (bought != null) {
			// Record 3 holds up to nine (total, count) byte pairs, and a short record fills only
			// its whole pairs: 5 bytes fill pairs 0 and 1.
			for (int i = 0; i < 9 && i * 2 + 1 < bought.length; i++) {
				ShopScreen.sentTotals[i] = bought[i * 2];
				ShopScreen.sentCounts[i] = bought[i * 2 + 1];
			}
		}
	}

	private static void put(final String name, final byte[] data) {
		javax.microedition.rms.RecordStore store = null;
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			// A new store is empty, so the first write adds record 1 and later writes overwrite
			// it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		close(store);
	}

	private static byte[] get(final String name) {
		javax.microedition.rms.RecordStore store = null;
		byte[] data = null;
		try {
			store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (Exception ex) {
			// A missing store or record gives null, which callers take as no save.
			data = null;
		}
		close(store);
		return data;
	}

	private static void close(final javax.microedition.rms.RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
