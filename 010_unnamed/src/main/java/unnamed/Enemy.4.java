package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class Enemy implements Runnable {

	// Request types handled by the worker thread
	private static final Integer REQ_GET_HIGH_SCORE;
	private static final Integer REQ_GET_NICKNAME;
	private static final Integer REQ_SET_NICKNAME;
	private static final Integer REQ_RATE_GAME;
	private static final Integer REQ_RECOMMEND_GAME;
	private static final Integer REQ_REGISTER_USER;
	private static final Integer REQ_GET_USER_STATS;
	private static final Integer REQ_ADD_HIGH_SCORE;

	public static final int[] firstTable;
	public static final int[] secondTable;

	// Stops the worker thread once set
	public volatile boolean active;

	public static boolean confirmPending;

	// Queued requests, one entry per request in each vector
	private Vector messageTypes;
	private Vector messageTargets;
	private Vector messageTexts;
	private Vector messageIds;

	public int[] velocity;

	private static Enemy[] actors2;

	private static Enemy activeConnection;

	private static boolean cancelPending;

	public static StringBuffer recommendedGames;
	public static short[][] shortTables;
	public static String nickname;
	public static String pendingCommand;
	public static String defaultNickname;
	public static String defaultAddress;
	public static String[] highScoreNames;
	public static int[] highScoreValues;
	public static int pendingScore;
	public static boolean connectFlag;
	public static int highScorePlayerRank;
	public static boolean connectPending;
	public static boolean needsRegistration;
	public static int savedState;
	public static int nextState;
	public static int unsentScore;
	public static int registerReturnState;

	public String[] entryNames;
	public int[] entryScores;
	public int playerRank;
	public String[] entryDetails;
	public int[] entryRanks;
	public int entryCount;
	public int[] extraTable;
	public int score;

	public static void loadCommunityData() {
		if (activeConnection != null) {
			activeConnection = null;
			System.gc();
		}
		if (activeConnection == null) {
			activeConnection = new Enemy(GameCanvas.midlet, GameCanvas.langCode);
		}

		String name = null;
		DataInputStream dis = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("communityData", false);
			if (rs != null) {
				byte[] storedData = rs.getRecord(1);
				dis = new DataInputStream(new ByteArrayInputStream(storedData));
				if (dis.readBoolean()) {
					name = dis.readUTF();
				}
			}
		} catch (Throwable ex) {

		} finally {
			try {
				if (dis != null) dis.close();
				rs.closeRecordStore();
			} catch (Exception ignored) {

			}
		}

		int nextState = 500;
		if (name != null && !name.equals("-1")) {
			nickname = name;
			defaultAddress = nickname;
			if (defaultAddress.length() > 10) {
				defaultAddress = new StringBuffer().append(defaultAddress.substring(0, 10)).append("...").toString();
			}
			nextState = 504;
		}
		setLastKey(nextState);
	}

	public void run() {
		while (!active) {
			Integer actor2;
			Enemy scene;
			String data;
			synchronized (this) {
				while (messageTypes.size() == 0) {
					try { wait(); } catch (InterruptedException ex) {}
					if (active) return;
				}
				actor2 = (Integer) messageTypes.elementAt(0);
				scene = (Enemy) messageTargets.elementAt(0);
				data = (String) messageTexts.elementAt(0);
				((Integer) messageIds.elementAt(0)).intValue();
				messageTypes.removeElementAt(0);
				messageTargets.removeElementAt(0);
				messageTexts.removeElementAt(0);
				messageIds.removeElementAt(0);
			}
			if (actor2 == REQ_GET_HIGH_SCORE) {
				prepareEnemy(scene);
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				String source;
				int separatorIndex = data.indexOf("|");
				source = data.substring(0, separatorIndex);
				int maxEntries = Integer.parseInt(data.substring(separatorIndex + 1));
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("getHighScore");
					outputStream.writeInt(maxEntries);
					outputStream.writeInt(10);
					if (source == null) source = "";
					outputStream.writeUTF(source);
					dis = openDataInput(conn);
					int entryCount = dis.readInt();
					if (entryCount < 0) {
						dis.close();
						dis = null;
					}
				} catch (Exception ex) {
					closeStreams(dis, outputStream, conn);
					dis = null;
					outputStream = null;
					conn = null;
				} finally {
					// the input stream stays open for reading the entries below
					closeStreams(null, outputStream, conn);
				}
				int containerHeight = -1;
				if (dis != null) {
					Enemy entries = new Enemy();
					try {
						dis.readUTF();
						dis.readInt();
						entries.playerRank = dis.readInt();
						dis.readInt();
						containerHeight = dis.readInt();
						Vector rows = new Vector();
						for (int sy = 0; sy < containerHeight; ++sy) {
							rows.addElement(new Integer(dis.readInt()));
							rows.addElement(dis.readUTF());
							rows.addElement(new Integer(dis.readInt()));
							rows.addElement(dis.readUTF());
						}
						if (containerHeight > entries.entryCount) {
							entries.entryRanks = new int[containerHeight];
							entries.entryNames = new String[containerHeight];
							entries.entryScores = new int[containerHeight];
							entries.entryDetails = new String[containerHeight];
						}
						entries.entryCount = containerHeight;
						for (int sy = 0; sy < entries.entryCount; ++sy) {
							entries.entryRanks[sy] = ((Integer) rows.elementAt(sy * 4)).intValue();
							entries.entryNames[sy] = (String) rows.elementAt(sy * 4 + 1);
							entries.entryScores[sy] = ((Integer) rows.elementAt(sy * 4 + 2)).intValue();
							entries.entryDetails[sy] = null;
							entries.entryDetails[sy] = (String) rows.elementAt(sy * 4 + 3);
						}
					} catch (IOException ex) {
						containerHeight = -1;
					} finally {
						try {
							dis.close();
						} catch (IOException ignored) {}
					}
					if (containerHeight > -1 && !active) {
						// reading the target's data fails early when no target was queued
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							int agreedFormat = entries.playerRank;
							if (entries.entryCount != 0) {
								highScoreNames = new String[entries.entryCount];
								highScoreValues = new int[entries.entryCount];
								for (int sy = 0; sy < entries.entryScores.length; ++sy) {
									highScoreNames[sy] = entries.entryNames[sy];
									highScoreValues[sy] = entries.entryScores[sy];
								}
							} else {
								highScoreNames = null;
								highScoreValues = null;
								agreedFormat = -1;
							}
							highScorePlayerRank = agreedFormat;
							nextState = 517;
						} else {
							cancelPending = false;
						}
						continue;
					}
				}
				if (!active) {
					int[] velocity = scene.velocity;
					if (!cancelPending) {
						nextState = 518;
					} else {
						cancelPending = false;
					}
				}
			} else if (actor2 == REQ_GET_NICKNAME) {
				StringBuffer buffer = new StringBuffer();
				int value = fetchUserProperty("nickname", buffer);
				if (!active) {
					if (value > 0) {
						String name = buffer.toString();
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nickname = name;
							defaultAddress = nickname;
							if (defaultAddress.length() > 10) {
								defaultAddress = new StringBuffer().append(defaultAddress.substring(0, 10)).append("...").toString();
							}
							saveCommunityName(nickname);
							nextState = 504;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							if (value != -40) {
								setDefaultName();
								nextState = 501;
							} else {
								nextState = 502;
							}
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_SET_NICKNAME) {
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("SetUserProp");
					outputStream.writeUTF("nickname");
					outputStream.writeUTF(data);

					dis = openDataInput(conn);
					dis.readInt();
				} catch (Exception ex) {

				} finally {
					closeStreams(dis, outputStream, conn);
				}
			} else if (actor2 == REQ_RECOMMEND_GAME) {
				prepareEnemy(scene);
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				Vector games = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("M7RecommendGame");
					dis = openDataInput(conn);
					if (dis.readInt() > 0) {
						int cap = dis.readInt();
						games = new Vector();
						for (int idx = 0; idx < cap; ++idx) {
							games.addElement(dis.readUTF());
						}
					}
				} catch (Exception ex) {
					games = null;
				} finally {
					if (outputStream != null) {
						try { outputStream.close(); } catch (IOException ignored) {}
					}
					if (dis != null) {
						try { dis.close(); } catch (IOException ignored) {}
					}
					if (conn != null) {
						try { conn.close(); } catch (IOException ignored) {}
					}
				}
				if (!active) {
					if (games != null) {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							if (games.size() != 0) {
								// builds "a, b and c."
								recommendedGames = new StringBuffer();
								int size = games.size();
								if (size > 2) {
									for (int idx = 0; idx < size - 2; ++idx) {
										recommendedGames.append(games.elementAt(idx)).append(", ");
									}
								}
								if (size > 1) {
									recommendedGames.append(games.elementAt(size - 2)).append(" and ");
								}
								recommendedGames.append(games.elementAt(size - 1)).append(".");
							} else {
								recommendedGames = null;
							}
							nextState = 524;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nextState = 525;
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_GET_USER_STATS) {
				prepareEnemy(scene);
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				Hashtable map = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("M7GetUserStats");
					outputStream.writeUTF(data);
					dis = openDataInput(conn);
					int entryCount = dis.readInt();
					if (entryCount > 0) {
						int cap = dis.readInt();
						map = new Hashtable();
						for (int idx = 0; idx < cap; ++idx) {
							map.put(dis.readUTF(), dis.readUTF());
						}
					}
				} catch (Exception ex) {
					map = null;
				} finally {
					if (outputStream != null) {
						try { outputStream.close(); } catch (IOException ignored) {}
					}
					if (dis != null) {
						try { dis.close(); } catch (IOException ignored) {}
					}
					if (conn != null) {
						try { conn.close(); } catch (IOException ignored) {}
					}
				}
				if (!active && map != null && map.size() != 0 && !data.equals("")) {
					data.equals("GLOBAL_VIEW");
				}
			} else if (actor2 == REQ_ADD_HIGH_SCORE) {
				prepareEnemy(scene);
				StringBuffer sb = new StringBuffer();
				String nick = null;
				int firstSep = data.indexOf("|");
				int secondSep = data.indexOf("|", firstSep + 1);
				int mdl = Integer.parseInt(data.substring(0, firstSep));
				String message;
				if (secondSep != -1) {
					message = data.substring(firstSep + 1, secondSep);
					nick = data.substring(secondSep + 1);
				} else {
					message = data.substring(firstSep + 1);
				}
				int result = -1;
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("addHighScore");
					outputStream.writeInt(mdl);
					if (message == null) message = "";
					outputStream.writeUTF(message);
					if (nick == null) nick = "";
					outputStream.writeUTF(nick);
					dis = openDataInput(conn);
					result = dis.readInt();
					sb.append(dis.readUTF());
				} catch (Exception ex) {
					// the result read so far stands
				} finally {
					closeStreams(dis, outputStream, conn);
				}

				if (!active) {
					if (result >= 0) {
						String synIP = sb.toString();
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							pendingScore = -1;
							if (!connectFlag) {
								saveCommunityName(String.valueOf(pendingScore));
								pendingCommand = synIP;
								nextState = 514;
							} else {
								connectFlag = false;
								unsentScore = -1;
								nextState = savedState;
								savedState = -1;
								if (nextState == 513) {
									pendingScore = scene.score;
									nextState = -1;
									connectPending = true;
								}
							}
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							unsentScore = pendingScore;
							pendingScore = -1;
							nextState = 515;
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_REGISTER_USER) {
				String source;
				String email = null;
				int separatorIndex = data.lastIndexOf('|');
				if (separatorIndex >= 0) {
					source = data.substring(0, separatorIndex);
					email = data.substring(separatorIndex + 1);
				} else {
					source = data;
				}
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				StringBuffer message = new StringBuffer();
				boolean success = false;
				int resultCode = 0;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("REGISTERUSER");
					outputStream.writeUTF(source);
					if (email != null) {
						outputStream.writeUTF(email);
					}
					dis = openDataInput(conn);
					resultCode = dis.readInt();
					success = resultCode > 0;
					message.append(dis.readUTF());
				} catch (Exception ex) {
					// the result read so far stands
				} finally {
					closeStreams(dis, outputStream, conn);
				}
				if (!active) {
					String synIP = message.toString();
					if (success) {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nickname = defaultNickname;
							defaultAddress = defaultNickname;
							pendingCommand = synIP;
							needsRegistration = false;
							saveCommunityName(nickname);
							nextState = 507;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							pendingCommand = synIP;
							registerReturnState = -1;
							if (resultCode <= 0 && resultCode > -40) {
								setDefaultName();
								nextState = 509;
							} else {
								registerReturnState = 505;
								nextState = 508;
								confirmPending = resultCode == -45;
							}
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_RATE_GAME) {
				prepareEnemy(scene);
				int firstSep;
				String agreedFormat = null;
				firstSep = data.indexOf("|");
				int gameId = -1;
				if (firstSep != -1) {
					gameId = Integer.parseInt(data.substring(0, firstSep));
					agreedFormat = data.substring(firstSep + 1);
				} else {
					gameId = Integer.parseInt(data);
				}
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				int result = 0;

				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("RATEGAME");
					outputStream.writeInt(gameId);
					if (agreedFormat != null) {
						outputStream.writeUTF(agreedFormat);
					}
					dis = openDataInput(conn);
					result = dis.readInt();
				} catch (Exception ex) {
					result = 0;
				} finally {
					closeStreams(dis, outputStream, conn);
				}

				if (!active) {
					if (result > 0) {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nextState = 521;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nextState = 522;
						} else {
							cancelPending = false;
						}
					}
				}
			}
		}
	}
}
