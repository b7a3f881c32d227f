import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps a list of texts in one RMS record store, a record each.
 */
public class SaveLoad {
	private String storeName;

	public SaveLoad(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * Returns the texts newest first: the last one saved is at index 0.
	 */
	public Vector loadRecordStore() throws RecordStoreException {
		Vector values = new Vector();
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		try {
			for (int id = rs.getNextRecordID() - 1; id > 0; id--) {
				try {
					byte[] record = rs.getRecord(id);
					values.addElement((record == null) ? "" : new String(record));
				} catch (InvalidRecordIDException e) {
					// Deleted record.
				}
			}
		} finally {
			rs.closeRecordStore();
		}
		return values;
	}

	public void saveRecordStore(String value) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		byte[] record = value.getBytes();
		try {
			rs.addRecord(record, 0, record.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Deletes the whole store; a store that does not exist yet is already empty.
	 */
	public void deleteAllRecordStore() throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
		}
	}
}
