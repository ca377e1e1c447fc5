package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings and account kept in the record store "config": the login, the stored session
 * (saveData, backup, mode), the free plays used, and the table settings.
 */
public final class SaveStore {
	public String account = "";
	public String password = "";

	// the stored session: the account record written at login; under 10 bytes counts as none
	public byte[] saveData = null;
	public byte[] backup = null;
	public int mode = 0;

	// free plays used so far (three are allowed before the subscription check)
	public int playCount = 0;

	public boolean isFullRoom;

	public boolean chatEnabled = true;
	public boolean autoRaise = false;

	public SaveStore() {
		try {
			RecordStore rs = RecordStore.openRecordStore("config", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				account = in.readUTF();
				password = in.readUTF();
				mode = in.readInt();
				playCount = in.readInt();
				chatEnabled = in.readBoolean();
				autoRaise = in.readBoolean();
				MenuScreen.soundOn = in.readBoolean();
				int length = in.readInt();
				if (length > 0) {
					in.readFully(saveData = new byte[length]);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the settings; called when a screen is closed (paused true).
	 */
	public final void setPaused(boolean paused) {
		if (!paused) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(account);
			out.writeUTF(password);
			out.writeInt(mode);
			out.writeInt(playCount);
			out.writeBoolean(chatEnabled);
			out.writeBoolean(autoRaise);
			out.writeBoolean(MenuScreen.soundOn);
			out.writeInt(saveData == null ? 0 : saveData.length);
			if (saveData != null) {
				out.write(saveData);
			}
			byte[] record = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("config", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, record, 0, record.length);
			} else {
				rs.addRecord(record, 0, record.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the stored session and writes the rest.
	 */
	public final void clearSave() {
		saveData = null;
		backup = null;
		setPaused(true);
	}
}
