import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best scores, highest first, and the player's record "name::email::country::". Both
 * live in one record of a RecordStore: loaded when the MIDlet builds this, written by save().
 */
public final class ScoreRecords {

	int[] topScores = new int[5];
	String record = "";

	public ScoreRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < topScores.length; i++) {
					topScores[i] = in.readInt();
				}
				record = in.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < topScores.length; i++) {
				out.writeInt(topScores[i]);
			}
			out.writeUTF(record);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
