/*
 * Keeps the save data in a fixed RMS record store that both methods open, creating it if needed,
 * and always close in finally. Any exception makes saveRecord() return false and loadRecord()
 * return null.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStorage {
	public static boolean saveRecord(SaveData saveData, 
			int mode) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("100054",
					true);
			// Mode 0 overwrites record 1, mode -1 deletes it and mode 1 appends a new record. Any
			// other mode returns true without writing.
			if (mode == 0) {
				recordStore.setRecord(1, saveData.toBytes(), 0,
						saveData.toBytes().length);
			} else if (mode == -1) {
				recordStore.deleteRecord(1);
			} else if (mode == 1) {
				recordStore.addRecord(saveData.toBytes(), 0, saveData
						.toBytes().length);
			}
			return true;
		} catch (Exception ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	public static SaveData loadRecord() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("100054",
					true);
			// Reads only record 1, so a save added by mode 1 is loaded only when it received id 1.
			return SaveData.fromBytes(recordStore.getRecord(1));
		} catch (Exception ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return null;
	}
}
