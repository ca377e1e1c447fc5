/*
 * Keeps game settings, the player profile, table state and ad data in four MIDP record stores,
 * named in storeNames and indexed 0 to 3 throughout. initStores calls loadStore for each store: an
 * empty store is filled with default records, a filled one is read into the public fields, and a
 * store that fails is deleted so that it is rebuilt on the next start. The fields are the
 * in-memory copy. saveMainStore, saveStoreSection, saveGameStore and saveAdStore write groups of
 * fields back by fixed record ids, while setHighScore, setTimer, setProgress and setVolume write
 * straight to the store. Record ids start at 1 in the order addRecord created them; ints are four
 * little-endian bytes and booleans one byte.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏数据存储和管理类
 * 负责游戏数据的持久化存储和读取
 */
public class SaveStore
{

    /**
     * The position in this array is the store index passed to loadStore, readInt and the save
     * methods: 0 config, 1 user, 2 game, 3 ad.
     */
    private static final String[] storeNames = new String[] {
        "config", //配置
        "user",   //用户
        "game",   //游戏
        "ad"      //广告
    };

    // Game store settings
    public static boolean musicEnabled = false;
    public boolean vibrateEnabled = false;
    public boolean soundEnabled = false;
    public boolean keyLock = true;
    /**
     * Starts as a one-byte array so that saveGameStore has something to write for record 4 before
     * any load.
     */
    public byte[] gameRecord = new byte[1];

    // User information
    public boolean autoSave = true;
    public byte[] playerName = null;
    public byte[] playerId = null;
    private byte[] playerEmail = null;
    public byte[] nickname = null;
    public byte[] avatar = null;

    // Game state
    public int score = 0;
    public int level = 0;
    public byte[] stageData = null;
    public int coins = 0;
    public byte[] settings = null;

    // Player statistics
    public int highScore = 0;
    public int progress = 0;
    public int timer = 0;

    // Cached strings
    private String nameText = null;
    /**
     * The cached strings are decoded on the first getter call; the matching setter resets them to
     * null.
     */
    private String idText = null;
    private String emailText = null;
    private String nicknameText = null;
    private String avatarText = null;

    // Table data
    public byte[] tableData = null;
    /**
     * Starts as one byte so that saveMainStore has something to write for record 7 before a load.
     */
    public byte[] tableFlags = new byte[1];
    public byte[] tableIndex = null;

    // Game configuration
    public boolean completed;
    public byte[] saveBlob = null;
    public int volume;
    public boolean tutorialDone;
    /**
     * Chooses the store that saveMainStore writes: true for the game store, false for the config
     * store. The constructor sets true.
     */
    public boolean gameMode;
    public int counter;
    public byte[] extraInfo = null;
    public byte[] extraData;
    public static boolean adsEnabled;

    // State flags
    public static boolean storesReady = false;
    public int difficulty = 1;
    public short userId = 0;
    public boolean flagImage;
    public boolean allowSpectate;
    public int noticeId;

    

    /**
     * 构造函数
     * 初始化对象
     */
    public SaveStore()
    {
        this.gameMode = true;
    }

    /**
     * 测试是否所有存储都存在
     * @return 如果所有存储都存在则返回true
     */
    public static boolean allStoresPresent()
    {
        // Opening with create set to false throws for a missing store; that lands in the catch,
        // which clears storesReady and returns false.
        try
        {
            /* Check if all required stores exist by opening them in read-only mode */
            for (int i = 0; i < storeNames.length; i++)
            {
                RecordStore rs = RecordStore.openRecordStore(storeNames[i], false); //以只读模式打开存储
                if (null == rs)
                {
                    return false; //存储不存在
                }
                // Each store is closed right after the check so that none stays open.
                rs.closeRecordStore();
                rs = null;
            }
            return true; //所有存储都存在
        }
        catch (Exception ex) //初始化过程中捕获所有可能的异常
        {
            storesReady = false; //初始化失败
            return false; //返回false
        }
    }

    /**
     * 初始化存储
     * @return 初始化成功返回true，否则返回false
     */
    public boolean initStores()
    {
        boolean success = true;
        // Counts down once for each store that loads; anything left over means at least one store
        // failed and was deleted.
        byte storesToCreate = (byte)storeNames.length;

        for (int i = 0; i < storeNames.length; i++)
        {
            if (this.loadStore(i) == true)
            {
                storesToCreate--;
            }
            else
            {
                // Deleting a failed store lets the next loadStore create it empty and fill it with
                // defaults.
                this.deleteStore(i);
            }
        }

        if (storesToCreate != 0)
        {
            success = false;
        }

        // storesReady is set even when a store failed; the return value reports the failure.
        storesReady = true;

        return success;
    }

    /* 删除指定的存储 */
    private void deleteStore(int index)
    {
        RecordStore rs;

        try
        {
            // Opening without create skips a store that does not exist. The store is closed before
            // deleting because MIDP refuses to delete an open store, and all errors are ignored.
            rs = RecordStore.openRecordStore(storeNames[index], false);
            if (null != rs)
            {
                rs.closeRecordStore();
                rs = null;
                RecordStore.deleteRecordStore(storeNames[index]);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /* 加载指定的存储 */
    private boolean loadStore(int index)
    {
        RecordStore store = null; // 存储对象
        boolean success = true;

        // 用于读取整数的缓冲区
        byte[] buffer = new byte[4];

        try
        {
            boolean needsInit;

            // 打开记录存储，如果不存在则创建
            store = RecordStore.openRecordStore(storeNames[index], true);
            // A store with no records was just created and gets defaults; a store with any records
            // is read instead.
            needsInit = (0 == store.getNumRecords());

            if (needsInit == true)
            {
                //default init here
                buffer[0] = buffer[1] = buffer[2] = buffer[3] = 0;

                switch (index)
                {
                    // Config defaults: record 1 is a four-byte zero, record 2 is sixty zero bytes,
                    // and records 3 to 5 are one zero byte each. level, score and coins keep their
                    // field values.
                    case 0: // config存储
                        store.addRecord(buffer, 0, 4);
                        byte data[] = new byte[60];
                        store.addRecord(data, 0, data.length);
                        buffer[0] = 0;
                        store.addRecord(buffer, 0, 1);
                        store.addRecord(buffer, 0, 1);
                        store.addRecord(buffer, 0, 1);
                        data = null;
                        stageData = new byte[1];
                        stageData[0] = 0;
                        this.tutorialDone = false;
                        break;

                    // Records 1 to 5 are one zero byte each, for name, id, email, nickname and
                    // avatar; these ids must match the reads below and saveStoreSection.
                    case 1: // user user存储

                        // 第一条记录 {playerName}
                        store.addRecord(buffer, 0, 1);

                        // 第二条记录 {playerId}
                        store.addRecord(buffer, 0, 1);

                        // 第三条记录 {playerEmail}
                        store.addRecord(buffer, 0, 1);

                        // 第四条记录 {nickname}
                        store.addRecord(buffer, 0, 1);

                        // 第五条记录 {avatar}
                        store.addRecord(buffer, 0, 1);

                        // 第六条记录 {highScore}
                        store.addRecord(buffer, 0, 4);

                        // 第七条记录 {progress}
                        buffer[0] = 1;
                        // Progress defaults to 1 and is written as a single byte.
                        store.addRecord(buffer, 0, 1);

                        // 第八条记录 {timer}
                        buffer[0] = 0;
                        store.addRecord(buffer, 0, 4);

                        // 第九条记录 {autoSave}
                        buffer[0] = (autoSave == true ? (byte)0x01 : (byte)0x00);
                        store.addRecord(buffer, 0, 1);

                        // 第十条记录 {adsEnabled}
                        adsEnabled = false;
                        buffer[0] = 0;
                        store.addRecord(buffer, 0, 1);

                        // 第十一条记录 {settings}
                        store.addRecord(buffer, 0, 1);

                        // settings now refers to buffer itself, so the later writes of 1 and then
                        // 0 to buffer[0] show through it; it ends as four zero bytes.
                        settings = buffer;

                        // 第十二条记录 {difficulty}
                        buffer[0] = 1;
                        store.addRecord(buffer, 0, 1);

                        difficulty = 1;

                        // 初始化为空
                        buffer[0] = 0;
                        byte[] nullBuffer = new byte[1];
                        nullBuffer[0] = 0;
                        // All five profile fields share one one-byte zero array. The setters
                        // replace it with fresh copies rather than writing into it.
                        playerName = playerId = playerEmail = nickname = avatar = nullBuffer;
                        progress = 1;
                        break;

                    case 2: // game game存储
                        // Game record 1 stores the current value of the static musicEnabled;
                        // records 2 to 5 start at zero.
                        buffer[0] = (musicEnabled == true ? (byte)0x01 : (byte)0x00);
                        store.addRecord(buffer, 0, 1);
                        buffer[0] = 0;

                        // 第二条记录 {bsound}
                        store.addRecord(buffer, 0, 1);

                        // 第三条记录 {bkeylock}
                        store.addRecord(buffer, 0, 1);

                        // 第四条记录 {gameRecord}
                        store.addRecord(buffer, 0, 1);

                        // 第五条记录 {bvibrate}
                        store.addRecord(buffer, 0, 1);

                        // 第六条记录 {table orders}
                        store.addRecord(buffer, 0, 4);

                        // 第七条记录 {table flags}
                        store.addRecord(buffer, 0, 1);

                        // 第八条记录 {table data}
                        store.addRecord(buffer, 0, 4);

                        // tableData, saveBlob and tableIndex all end up as this same four-byte
                        // zero buffer, so a change made through one field shows in the others
                        // until that field is reassigned.
                        this.tableData = buffer;

                        // 第九条记录 {volume}
                        buffer[0] = 0;
                        store.addRecord(buffer, 0, 1);

                        this.volume = 0;

                        // 第十条记录 {completed}
                        store.addRecord(buffer, 0, 1);

                        // 第十一条记录 {reserved data blob}
                        store.addRecord(buffer, 0, 4);

                        this.saveBlob = buffer;

                        //table saving and loading
                        this.tableIndex = buffer;
                        break;

                    case 3: // ad ad存储
                        // 第一条记录 {counter}
                        buffer[0] = 0;
                        // Ad store: three one-byte zeros, for counter, extraInfo and extraData.
                        store.addRecord(buffer, 0, 1);
                        store.addRecord(buffer, 0, 1);
                        store.addRecord(buffer, 0, 1);
                        this.counter = 0;
                        this.extraData = null;
                        this.extraInfo = null;
                        break;
                }
            }
            else
            {
                switch (index)
                {
                    // Each readInt and readBoolean call reopens the store by name while store is
                    // still open. MIDP returns the same open store and keeps it open until every
                    // open is matched by a close, so these calls are balanced.
                    case 0: // config存储
                        // 第一条记录 {level}
                        this.level = this.readInt(index, 1, buffer);

                        // 第二条记录 {stageData}
                        this.stageData = store.getRecord(2);

                        // 第三条记录 {tutorialDone}
                        this.tutorialDone = this.readBoolean(index, 3, buffer);

                        // 第四条记录 {score}
                        this.score = this.readInt(index, 4, buffer);

                        // 第五条记录 {coins}
                        this.coins = this.readInt(index, 5, buffer);
                        break;

                    // The nickname is held decoded in memory: after reading it is passed through
                    // rotateBytes with -1, and saveStoreSection(1) applies rotateBytes with 1 to a
                    // copy before writing.
                    case 1: // user user存储
                        // 第一条记录 {playerName}
                        this.playerName = store.getRecord(1);

                        // 第二条记录 {playerId}
                        this.playerId = store.getRecord(2);

                        // 第三条记录 {playerEmail}
                        this.playerEmail = store.getRecord(3);

                        // 第四条记录 {nickname}
                        this.nickname = store.getRecord(4);

                        // 第五条记录 {avatar}
                        this.avatar = store.getRecord(5);

                        // 第六条记录 {highScore}
                        this.highScore = this.readInt(index, 6, buffer);

                        // 第七条记录 {progress}
                        this.progress = this.readInt(index, 7, buffer);

                        // 第八条记录 {timer}
                        this.timer = this.readInt(index, 8, buffer);

                        // 第九条记录 {autoSave}
                        this.autoSave = this.readBoolean(index, 9, buffer);

                        // Decode stored nickname
                        UiHelper.rotateBytes(this.nickname, -1);

                        // 第十条记录 {adsEnabled}
                        adsEnabled = this.readBoolean(index, 10, buffer);

                        // 第十一条记录 {settings}
                        this.settings = store.getRecord(11);

                        // 第十二条记录 {Difficulty}
                        buffer[0] = buffer[1] = buffer[2] = buffer[3] = 0;
                        // Clearing buffer first makes a one-byte difficulty record read as just
                        // that byte, with no upper bytes left from earlier reads; a stored byte of
                        // 1 reads as 1.
                        this.difficulty = this.readInt(index, 12, buffer);
                        break;

                    case 2: // game game存储
                        // 第一条记录 {musicEnabled}
                        musicEnabled = this.readBoolean(index, 1, buffer);

                        // 第二条记录 {soundEnabled}
                        this.soundEnabled = this.readBoolean(index, 2, buffer);

                        // 第三条记录 {keyLock}
                        this.keyLock = this.readBoolean(index, 3, buffer);

                        // 第四条记录 {gameRecord}
                        this.gameRecord = store.getRecord(4);

                        // 第五条记录 {vibrateEnabled}
                        this.vibrateEnabled = this.readBoolean(index, 5, buffer);

                        // 第六条记录 {tableIndex}
                        this.tableIndex = store.getRecord(6);

                        // 第七条记录 {tableFlags}
                        this.tableFlags = store.getRecord(7);

                        // 第八条记录 {tableData}
                        this.tableData = store.getRecord(8);

                        // 第九条记录 {volume}
                        this.volume = this.readInt(index, 9, buffer);

                        // 第十条记录 {completed}
                        this.completed = this.readBoolean(index, 10, buffer);

                        // 第十一条记录 {saveBlob}
                        this.saveBlob = store.getRecord(11);
                        break;

                    case 3: // ad ad存储
                        // counter comes from a one-byte default record until saveAdStore rewrites
                        // it with four bytes.
                        this.counter = this.readInt(index, 1, buffer);
                        this.extraInfo = store.getRecord(2);
                        this.extraData = store.getRecord(3);
                        break;
                }

            }

            // This close matches the open above; the nested opens made by readInt and readBoolean
            // have already been closed.
            store.closeRecordStore();
            store = null;
        }
        catch (Exception ex)
        {
            // On any failure the store is closed and the fields get fallback values; the false
            // result makes initStores delete this store.
            closeQuietly(store);

            switch (index)
            {
                case 0: // config存储
                    // nullBuffer, declared here, is in scope for the whole switch, so the later
                    // cases only assign it. The config case also points settings and stageData at
                    // this same one-byte zero array.
                    byte[] nullBuffer = new byte[1];
                    this.settings = nullBuffer;
                    nullBuffer[0] = 0;
                    this.stageData = nullBuffer;
                    this.tutorialDone = false;
                    break;

                case 1: // user user存储
                    nullBuffer = new byte[1];
                    nullBuffer[0] = 0;
                    this.playerName = this.playerId = this.playerEmail = this.nickname = this.avatar = nullBuffer;
                    this.progress = 1;
                    break;

                case 2: // game game存储
                    nullBuffer = new byte[1];
                    nullBuffer[0] = 0;
                    this.tableData = nullBuffer;
                    this.volume = 0;
                    this.saveBlob = nullBuffer;

                    //table saving and loading
                    this.tableIndex = nullBuffer;
                    break;

                case 3: // ad ad存储
                    this.counter = 0;
                    this.extraData = null;
                    this.extraInfo = null;
                    break;
            }

            success = false;
        }

        return success;
    }

    /* 从指定的存储中读取整数 */
    private int readInt(int index, int i, byte[] buffer)
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(storeNames[index], true);
            // Copies record i into buffer from offset 0. A record longer than the buffer throws,
            // and the catch then returns 0.
            store.getRecord(i, buffer, 0);
            store.closeRecordStore();
            store = null;
        }
        catch (Exception ex)
        {
            closeQuietly(store);
            return 0;
        }

        // Little-endian: the bytes {0x2C, 0x01, 0, 0} give 300.
        return (((int)buffer[0] & 255) |
                ((int)buffer[1] & 255) << 8 |
                ((int)buffer[2] & 255) << 16 |
                ((int)buffer[3] & 255) << 24);

    }

    /* 从指定的存储中读取布尔值 */
    private boolean readBoolean(int index, int i, byte[] buffer)
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(storeNames[index], true);
            store.getRecord(i, buffer, 0);
            store.closeRecordStore();
            store = null;
        }
        catch (Exception ex)
        {
            closeQuietly(store);
            return false;
        }

        // Any nonzero first byte means true; a failed read returns false.
        return (buffer[0] != 0 ? true : false);
    }

    private void writeInt(int index, int i, int value)
    {
        byte[] temp = new byte[4];

        // Least significant byte first, matching readInt: 300 becomes {0x2C, 0x01, 0, 0}.
        temp[3] = (byte)(0xFF & (value >> (3 * 8)));
        temp[2] = (byte)(0xFF & (value >> 16));
        temp[1] = (byte)(0xFF & (value >> 8));
        temp[0] = (byte)(0xFF & value);

        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(storeNames[index], true);
            // setRecord replaces the whole of record i with four bytes, so a one-byte default
            // record grows to four. Failures, including a missing record, are swallowed.
            rs.setRecord(i, temp, 0, 4);
            rs.closeRecordStore();
            rs = null;
        }
        catch (Exception ex)
        {
            closeQuietly(rs);
        }
    }

    private byte[] intToBytes(int num)
    {
        byte[] buffer = new byte[4];

        // Uses the same byte order as writeInt and readInt.
        buffer[3] = (byte)(0xFF & (num >> (3 * 8)));
        buffer[2] = (byte)(0xFF & (num >> 16));
        buffer[1] = (byte)(0xFF & (num >> 8));
        buffer[0] = (byte)(0xFF & num);

        return buffer;
    }

    private byte[] boolToBytes(boolean bval)
    {
        byte[] buffer = new byte[1];

        buffer[0] = (bval == true ? (byte)0x01 : (byte)0x00);

        return buffer;
    }

    /**
     * 保存整个游戏数据
     * @param async 未使用
     */
    public void saveGame(boolean async)
    {
        // Writes only game records 1 to 5; the table state needs saveMainStore.
        this.saveGameStore();
    }

    /**
     * 获取玩家姓名
     * @return 玩家姓名字符串
     */
    public String getPlayerName()
    {
        // The decoded string is cached until setPlayerName clears nameText; assigning playerName
        // any other way keeps the cached string.
        if (this.nameText == null)
        {
            if (this.playerName != null)
            {
                this.nameText = UiHelper.fromUtf16Bytes(this.playerName, 0, this.playerName.length);
            }
            else
            {
                // A null array yields an empty string, which is cached as well.
                this.nameText = "";
            }
        }
        return this.nameText;
    }

    /**
     * 获取玩家ID
     * @return 玩家ID字符串
     */
    public String getPlayerId()
    {
        if (this.idText == null)
        {
            if (this.playerId != null)
            {
                this.idText = UiHelper.fromUtf16Bytes(this.playerId, 0, this.playerId.length);
            }
            else
            {
                this.idText = "";
            }
        }
        return this.idText;
    }

    /**
     * 获取玩家邮箱
     * @return 玩家邮箱字符串
     */
    public String getPlayerEmail()
    {
        if (this.emailText == null)
        {
            if (this.playerEmail != null)
            {
                this.emailText = UiHelper.fromUtf16Bytes(this.playerEmail, 0, this.playerEmail.length);
            }
            else
            {
                this.emailText = "";
            }
        }
        return this.emailText;
    }

    /**
     * 获取玩家昵称
     * @return 玩家昵称字符串
     */
    public String getNickname()
    {
        if (this.nicknameText == null)
        {
            if (this.nickname != null)
            {
                this.nicknameText = UiHelper.fromUtf16Bytes(this.nickname, 0, this.nickname.length);
            }
            else
            {
                this.nicknameText = "";
            }
        }
        return this.nicknameText;
    }

    /**
     * 设置玩家姓名
     * @param name 玩家姓名字节数组
     */
    public void setPlayerName(byte[] name)
    {
        // do/while(false) lets break skip the copy when the bytes already match. Otherwise the
        // caller's array is copied, so later edits to it do not reach the field, and the cached
        // string is cleared. name.length is read whenever a copy is made, so a null there throws.
        do
        {
            if (this.playerName != null)
            {
                if (UiHelper.bytesEqual(this.playerName, name))
                {
                    break;
                }
            }

            this.playerName = new byte[name.length];
            System.arraycopy(name, 0, this.playerName, 0, name.length);

            this.nameText = null;
        }
        while (false);
    }

    /**
     * 设置玩家ID
     * @param id 玩家ID字节数组
     */
    public void setPlayerId(byte[] id)
    {
        // Same pattern as setPlayerName. Nothing reaches the store until saveStoreSection(0) runs
        // with autoSave set.
        do
        {
            if (this.playerId != null)
            {
                if (UiHelper.bytesEqual(this.playerId, id))
                {
                    break;
                }
            }

            this.playerId = new byte[id.length];
            System.arraycopy(id, 0, this.playerId, 0, id.length);

            this.idText = null;
        }
        while (false);
    }

    /**
     * 设置玩家邮箱
     * @param email 玩家邮箱字节数组
     */
    public void setPlayerEmail(byte[] email)
    {
        do
        {
            if (this.playerEmail != null)
            {
                if (UiHelper.bytesEqual(this.playerEmail, email))
                {
                    // Unlike the other setters, a match returns at once, and a change is saved to
                    // user record 3 straight away through saveStoreSection(2).
                    return;
                }
            }

            this.playerEmail = new byte[email.length];
            System.arraycopy(email, 0, this.playerEmail, 0, email.length);

            this.emailText = null;
        }
        while (false);

        if (this.playerEmail != null)
        {
            this.saveStoreSection(2); //保存user store
        }
    }

    /**
     * 设置玩家昵称
     * @param name 玩家昵称字节数组
     */
    public void setNickname(byte[] name)
    {
        // The nickname stays decoded here; saveStoreSection(1) encodes a copy when writing record
        // 4.
        do
        {
            if (this.nickname != null)
            {
                if (UiHelper.bytesEqual(this.nickname, name))
                {
                    break;
                }
            }

            this.nickname = new byte[name.length];
            System.arraycopy(name, 0, this.nickname, 0, name.length);

            this.nicknameText = null;
        }
        while (false);
    }

    /**
     * 设置玩家头像
     * @param avatar 玩家头像字节数组
     */
    public void setAvatar(byte[] avatar)
    {
        // Written together with the nickname by saveStoreSection(1), as user record 5.
        do
        {
            if (this.avatar != null)
            {
                if (UiHelper.bytesEqual(this.avatar, avatar))
                {
                    break;
                }
            }

            this.avatar = new byte[avatar.length];
            System.arraycopy(avatar, 0, this.avatar, 0, avatar.length);

            this.avatarText = null;
        }
        while (false);
    }

    /**
     * 设置游戏设置
     * @param config 游戏设置字节数组
     */
    public void setSettings(byte[] config)
    {
        // There is no cached string to reset; saveStoreSection(3) writes this to user record 11.
        do
        {
            if (this.settings != null)
            {
                if (UiHelper.bytesEqual(this.settings, config))
                {
                    break;
                }
            }

            this.settings = new byte[config.length];
            System.arraycopy(config, 0, this.settings, 0, config.length);
        }
        while (false);
    }

    /**
     * 设置最高分
     * @param score 分数
     */
    public void setHighScore(int score)
    {
        // Writes user record 6 straight away; the highScore field keeps its old value until the
        // next load.
        this.writeInt(1, 6, score);
    }

    /** 设置计时 */
    public void setTimer(int flags)
    {
        // Writes user record 8 as four bytes; the timer field is not changed.
        this.writeInt(1, 8, flags);
    }

    /**
     * 设置进度
     * @param prog 进度值
     */
    public void setProgress(int prog)
    {
        // Writes user record 7, replacing its one-byte default with four bytes; the progress field
        // is not changed.
        this.writeInt(1, 7, prog);
    }

    /**
     * 写入 user 存储的第十二条记录（难度）
     * @param vol 写入的值
     */
    public void setVolume(int vol)
    {
        // The value lands in user record 12, which loadStore reads into difficulty; neither
        // difficulty nor volume changes in memory.
        this.writeInt(1, 12, vol);
    }

    /**
     * 保存主存储
     */
    public void saveMainStore()
    {
        RecordStore rs = null;

        try
        {
            // Opens without create, so the store must already exist, as initStores ensures;
            // gameMode picks the game store (2) or the config store (0). Only RecordStoreException
            // is caught, so other runtime exceptions reach the caller.
            rs = RecordStore.openRecordStore(storeNames[this.gameMode ? 2 : 0], false);
            byte[] temp;
            if (this.gameMode == true)
            {
                // Null table fields are replaced by one zero byte before writing; tableFlags and
                // saveBlob are written as they are and must be non-null.
                if (this.tableIndex == null)
                {
                    this.tableIndex = new byte[1];
                }
                rs.setRecord(6, this.tableIndex, 0, this.tableIndex.length);
                rs.setRecord(7, this.tableFlags, 0, this.tableFlags.length);

                if (this.tableData == null)
                {
                    this.tableData = new byte[1];
                }

                rs.setRecord(8, this.tableData, 0, this.tableData.length);

                // volume is written as four bytes, replacing the one-byte default record 9.
                temp = this.intToBytes(this.volume);
                rs.setRecord(9, temp, 0, temp.length);
                temp = this.boolToBytes(this.completed);
                rs.setRecord(10, temp, 0, temp.length);
                rs.setRecord(11, this.saveBlob, 0, this.saveBlob.length);
            }
            else
            {
                // Config layout: 1 level, 2 stageData, 3 tutorialDone, 4 score, 5 coins. stageData
                // must be non-null.
                temp = this.intToBytes(this.level);
                rs.setRecord(1, temp, 0, temp.length);
                rs.setRecord(2, this.stageData, 0, this.stageData.length);
                temp = this.boolToBytes(this.tutorialDone);
                rs.setRecord(3, temp, 0, temp.length);
                temp = this.intToBytes(this.score);
                rs.setRecord(4, temp, 0, temp.length);
                temp = this.intToBytes(this.coins);
                rs.setRecord(5, temp, 0, temp.length);
            }

            rs.closeRecordStore();
            rs = null;
        }
        catch (RecordStoreException ex)
        {
            closeQuietly(rs);
        }
    }

    /**
     * 保存存储的指定部分
     * @param id 部分ID
     */
    public void saveStoreSection(int id)
    {
        RecordStore store = null;

        try
        {
            // Always works on the user store, whatever id is given; the id only picks which extra
            // records follow.
            store = RecordStore.openRecordStore(storeNames[1], false);

            //update ads flag
            byte[] temp = this.boolToBytes(adsEnabled);
            // The ads flag goes to record 10 on every call, before the section switch, so an
            // unknown id writes only this.
            store.setRecord(10, temp, 0, temp.length);

            switch (id)
            {
                case 0: // user
                    byte[] temp0 = this.boolToBytes(this.autoSave);
                    store.setRecord(9, temp0, 0, temp0.length);

                    // Name and id go to records 1 and 2 only when autoSave is on; otherwise the
                    // stored values stay as they were.
                    if (this.autoSave == true)
                    {
                        store.setRecord(1, this.playerName, 0, this.playerName.length);
                        store.setRecord(2, this.playerId, 0, this.playerId.length);
                    }

                    break;

                case 1: // user
                    //mutate nickname
                    byte[] temp1 = new byte[this.nickname.length];
                    System.arraycopy(this.nickname, 0, temp1, 0, this.nickname.length);

                    // Encoding a copy keeps the in-memory nickname decoded, as loadStore left it.
                    UiHelper.rotateBytes(temp1, 1);

                    store.setRecord(4, temp1, 0, temp1.length);
                    store.setRecord(5, this.avatar, 0, this.avatar.length);
                    break;

                case 2: // user
                    store.setRecord(3, this.playerEmail, 0, this.playerEmail.length);
                    break;

                case 3: // user settings
                    store.setRecord(11, this.settings, 0, this.settings.length);
                    break;
            }

            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreException ex)
        {
            closeQuietly(store);
        }
    }

    /**
     * 保存游戏存储
     */
    public void saveGameStore()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(storeNames[2], false);

            // Writes records 1 to 5 only; table records 6 to 11 are written by saveMainStore in
            // game mode.
            byte[] temp2 = this.boolToBytes(musicEnabled);
            store.setRecord(1, temp2, 0, temp2.length);

            temp2 = this.boolToBytes(this.soundEnabled);
            store.setRecord(2, temp2, 0, temp2.length);

            temp2 = this.boolToBytes(this.keyLock);
            store.setRecord(3, temp2, 0, temp2.length);

            store.setRecord(4, this.gameRecord, 0, this.gameRecord.length);

            temp2 = this.boolToBytes(this.vibrateEnabled);
            store.setRecord(5, temp2, 0, temp2.length);

            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreException ex)
        {
            closeQuietly(store);
        }
    }

    /**
     * 保存广告相关存储
     */
    public void saveAdStore()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(storeNames[3], false);

            // writeInt reopens this same store while it is open and writes counter as four bytes
            // to record 1.
            this.writeInt(3, 1, this.counter);

            // A null extra leaves its record, 2 or 3, as it was stored.
            if (this.extraInfo != null)
            {
                store.setRecord(2, this.extraInfo, 0, this.extraInfo.length);
            }

            if (this.extraData != null)
            {
                store.setRecord(3, this.extraData, 0, this.extraData.length);
            }

            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreException ex)
        {
            closeQuietly(store);
        }
    }

    /**
     * Closes a store that a failed read or write left open. A failure to close is ignored.
     */
    static void closeQuietly(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }
}
