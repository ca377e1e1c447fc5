/*
 * Keeps a five-place high-score table both in memory and in one record store, with one record per
 * place holding a UTF name then an int score. Records 1 to 5 stand for places one to five. The
 * constructor loads or seeds the store, add keeps the table sorted high to low and rewrites all
 * five records, and close must come last, since later writes use the store field.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 排行榜数据：五名的姓名和分数，保存在以构造参数命名的记录存储中，每名一条记录
 */
public class HighScoreStore {
	/** 各名次的姓名 */
	public String[] names = new String[5];

	/** 各名次的分数 */
	public int[] scores = new int[5];

	/** 记录存储 */
	private RecordStore store = null;

	/**
	 * 打开（或创建）记录存储并读出五名；空的存储先写入五条默认记录
	 * 
	 * @param storeName
	 *            记录存储的名称
	 */
	public HighScoreStore(String storeName) {
		// These defaults stay for any entry the load below does not reach.
		for (int i = 0; i < 5; i++) {
			names[i] = "---";
			scores[i] = 0;
		}
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// A new store gets five default records, and RMS numbers the first record 1, which the
			// reads and setRecord calls with i + 1 rely on.
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < 5; i++) {
					byte[] data = toBytes(i);
					store.addRecord(data, 0, data.length);
				}
			} else {
				for (int i = 0; i < 5; i++) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
					names[i] = in.readUTF();
					scores[i] = in.readInt();
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 第五名（最低）的分数 */
	public int getLowestScore() {
		sort();
		return scores[4];
	}

	/** 按分数从高到低排列，姓名随之移动 */
	public void sort() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4 - i; j++) {
				// The strict comparison swaps only when the lower entry is greater, so equal
				// scores keep their order.
				if (scores[j] < scores[j + 1]) {
					int s = scores[j];
					scores[j] = scores[j + 1];
					scores[j + 1] = s;
					String n = names[j];
					names[j] = names[j + 1];
					names[j + 1] = n;
				}
			}
		}
	}

	/** 加入一条成绩，只留前五名并写回存储 */
	public void add(String name, int score) {
		sort();
		// A score equal to the lowest is rejected; with 500, 400, 300, 200, 100, adding 250
		// replaces 100 and sorts to 500, 400, 300, 250, 200.
		if (score <= scores[4]) {
			return;
		}
		names[4] = name;
		scores[4] = score;
		sort();
		try {
			for (int i = 0; i < 5; i++) {
				byte[] data = toBytes(i);
				store.setRecord(i + 1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 关闭记录存储 */
	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		store = null;
	}

	private byte[] toBytes(int i) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeUTF(names[i]);
		data.writeInt(scores[i]);
		data.close();
		return out.toByteArray();
	}
}
