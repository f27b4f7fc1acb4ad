/*
 * Holds one shared client that sends game requests over HTTP and keeps each parsed reply in fields
 * for later getters. Callers first store endpoint addresses with the set...Url methods; each
 * request method then reads one of those addresses, builds a body, and sends it through postData,
 * which also encrypts the body and decrypts the reply except for fetchPayload. Replies are parsed
 * as text lines, as key/value text or as a binary record, and the results replace earlier field
 * values. A getter reports the last successful load, so it should be read only after its request
 * method returned 0.
 */
package app.roms.battle;

import app.config.Utils;
import app.roms.view.GameView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ServerClient {

    /**
     * Created eagerly and shared by every caller, so any request overwrites the results that an
     * earlier request of the same kind stored; nothing here synchronizes access.
     */
    private static final ServerClient instance = new ServerClient();

    /**
     * Filled only by loadVersion when the request succeeds.
     */
    private int versionCode;

    /**
     * Profile values from loadProfile, which replaces them only after the reply has at least six
     * lines.
     */
    private int gold;
    private int gems;
    private int rank;
    private boolean hasNote;
    private String note;

    /**
     * treasureIds, treasureLevels and treasureWeights are parallel arrays of length treasureCount;
     * when treasureCount is 0 the arrays from an earlier load stay allocated but the count reports
     * none.
     */
    private int treasureCount;
    private int[] treasureIds;
    private int[] treasureLevels;
    private int[] treasureWeights;

    /**
     * Parallel item arrays indexed from 0 to itemTotal - 1, all reallocated together by
     * loadInventory when itemTotal is positive.
     */
    private int itemTotal;
    private int[] itemIds;
    private int[] itemTypes;
    private int[] itemSlots;
    private int[] itemPrices;
    private String[] itemNames;
    private int[] itemRarities;
    private int[] itemCounts;
    private int[] itemWeights;
    private int[] itemValues;
    private int[] itemLevels;
    private int[] itemBonuses;

    /**
     * Parsed by loadInventory only when itemTotal is positive; otherwise the earlier values are
     * kept.
     */
    private int extraCount;
    private int[] extraIds;

    /**
     * Results of the battle, save, balance, purchase, notice, reward and mail requests; each
     * method sets only its own fields.
     */
    private int coinsGained;
    private int gemsGained;
    private int levelGained;
    private int expGained;
    private int resultCode;
    private int realMoney;
    private int rankValue;
    private int noticeType;
    private String noticeTitle;
    private String noticeBody;
    private int creditAmount;
    private int statusFlag;
    private String statusText;

    /**
     * payloadType is set on every successful fetchPayload, but payload is replaced only when the
     * type is 1; clearPayload resets both.
     */
    private int payloadType;
    private byte[] payload;

    /**
     * Endpoint addresses stay null until their setters run; each request method reads exactly one
     * of them.
     */
    private String serverUrl;
    private String loginUrl;
    private String versionUrl;
    private String battleUrl;
    private String saveUrl;
    private String rankUrl;
    private String shopUrl;
    private String purchaseUrl;
    private String rewardUrl;
    private String mailUrl;
    private String noticeUrl;

    private String playerName;

    // Returns 0 on success, 1 on a security error, 2 on any other failure, 6 when encoding or decoding fails.
    private static int postData(String url, byte[] data, byte[][] ref, boolean encrypt) {
        // ref is an out-parameter: on success ref[0] holds the whole response body, replaced by
        // the decrypted bytes when encrypt is true; callers allocate it as new byte[1][].
        HttpURLConnection conn = null;
        int len;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The request method and header name and value come from GameView.decodeString and are
            // the same for every request.
            conn.setRequestMethod(GameView.decodeString(new byte[]{}));
            conn.setRequestProperty(GameView.decodeString(new byte[]{}),
                    GameView.decodeString(new byte[]{}));
            // The body is written only when data is non-null; loadVersion passes null, so its
            // request carries no body.
            if (data != null) {
                conn.setDoOutput(true);
                conn.connect();
                byte[] out;
                // When encryption yields null the connection is closed and 6 is returned before
                // any bytes are written.
                if (encrypt) {
                    out = GameView.encryptData(data);
                    if (out == null) {
                        conn.disconnect();
                        return 6;
                    }
                } else {
                    out = data;
                }
                OutputStream os = conn.getOutputStream();
                os.write(out);
                os.close();
            }
            // For a request without a body this opens the connection; after a body was written,
            // HttpURLConnection ignores a repeat connect on an open connection.
            conn.connect();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until the stream reports end, so the body is collected
            // whatever its length.
            byte[] buf = new byte[4096];
            while (true) {
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                bos.write(buf, 0, n);
            }
            // len is kept because decryptBlock below takes the length separately from the array.
            len = bos.size();
            ref[0] = new byte[len];
            System.arraycopy(bos.toByteArray(), 0, ref[0], 0, len);
            in.close();
            conn.disconnect();
            // Nulling conn after a clean disconnect keeps the catch blocks from disconnecting a
            // second time.
            conn = null;
        } catch (SecurityException se) {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
            return 1;
        } catch (Exception e) {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
            return 2;
        }
        // Decryption runs after the connection is closed and maps its failures onto the same codes
        // as the transport: 1 for security, 2 for others, 6 when it returns null.
        if (encrypt) {
            try {
                byte[] dec = GameView.decryptBlock(ref[0], len);
                if (dec == null) {
                    return 6;
                }
                ref[0] = dec;
            } catch (SecurityException se) {
                return 1;
            } catch (Exception e) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Finds the first occurrence of key anywhere in json and returns, through result[0], the text
     * from just after the key up to the next comma, else the next closing brace, else the end; for
     * {"Result":0,"RealMoney":150} and key "RealMoney": it yields 150, and spaces after the colon
     * are kept in the value.
     */
    private static boolean extractField(String json, String key, String[] result) {
        int idx = json.indexOf(key);
        if (idx < 0) {
            return false;
        }
        idx += key.length();
        int end = json.indexOf(",", idx);
        if (end < 0) {
            end = json.indexOf("}", idx);
            if (end < 0) {
                end = json.length();
            }
        }
        result[0] = json.substring(idx, end);
        return true;
    }

    /**
     * Private so that getInstance is the only way to reach the shared client.
     */
    private ServerClient() {
    }

    public static ServerClient getInstance() {
        return instance;
    }

    public final void setServerUrl(String url) {
        serverUrl = url;
    }

    public final void setLoginUrl(String u) {
        loginUrl = u;
    }

    public final void setVersionUrl(String u) {
        versionUrl = u;
    }

    public final void setBattleUrl(String u) {
        battleUrl = u;
    }

    public final void setSaveUrl(String u) {
        saveUrl = u;
    }

    public final void setRankUrl(String u) {
        rankUrl = u;
    }

    public final void setShopUrl(String u) {
        shopUrl = u;
    }

    public final void setPurchaseUrl(String u) {
        purchaseUrl = u;
    }

    public final void setRewardUrl(String u) {
        rewardUrl = u;
    }

    public final void setMailUrl(String u) {
        mailUrl = u;
    }

    public final void setNoticeUrl(String u) {
        noticeUrl = u;
    }

    /**
     * Sends no body to serverUrl and reads the decrypted reply as decimal text in the platform
     * default charset; versionCode changes only when postData returns 0.
     */
    public final int loadVersion() {
        byte[][] ref = new byte[1][];
        int rc = postData(serverUrl, null, ref, true);
        if (rc == 0) {
            byte[] b = ref[0];
            versionCode = Integer.parseInt(new String(b, 0, b.length));
        }
        return rc;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    /**
     * Sends enc, encoded by GameView.toSjisBytes, to loginUrl and splits the decoded reply into at
     * most 21 lines: gold, gems, player name, rank, note, treasure count, then one tab-separated
     * id, level and weight line per treasure.
     */
    public final int loadProfile(String enc) {
        byte[][] ref = new byte[1][];
        int rc = postData(loginUrl, GameView.toSjisBytes(enc), ref, true);
        if (rc == 0) {
            String s;
            try {
                s = GameView.decodeSjis(ref[0]);
            } catch (Exception e) {
                rc = 2;
                return rc;
            }
            String[] fields = new String[21];
            int count = Utils.splitLines(s, 21, fields);
            // Fewer than six lines means the fixed header is incomplete, and 2 is returned before
            // any field changes.
            if (count < 6) {
                return 2;
            }
            // A numeric header line that does not parse stores 0 instead of failing the whole
            // load.
            if (fields[0] != null) {
                String val = fields[0];
                try {
                    gold = Integer.parseInt(val);
                } catch (Exception e) {
                    gold = 0;
                }
            }
            if (fields[1] != null) {
                try {
                    gems = Integer.parseInt(fields[1]);
                } catch (Exception e) {
                    gems = 0;
                }
            }
            if (fields[2] != null) {
                playerName = fields[2];
            }
            if (fields[3] != null) {
                try {
                    rank = Integer.parseInt(fields[3]);
                } catch (Exception e) {
                    rank = 0;
                }
            }
            // Reset on every parsed reply so that a note from an earlier profile is not reported
            // again; an empty fifth line also counts as no note.
            hasNote = false;
            note = null;
            if (fields[4] != null && fields[4].length() > 0) {
                note = fields[4];
                hasNote = true;
            }
            if (fields[5] != null) {
                try {
                    treasureCount = Integer.parseInt(fields[5]);
                } catch (Exception e) {
                    treasureCount = 0;
                }
            }
            // Each treasure takes one of the lines after the sixth.
            if (treasureCount > count - 6) {
                return 2;
            }
            if (treasureCount > 0) {
                treasureIds = new int[treasureCount];
                treasureLevels = new int[treasureCount];
                treasureWeights = new int[treasureCount];
                for (int i = 0; i < treasureCount; i++) {
                    String[] cols = new String[3];
                    Utils.splitTabs(fields[6 + i], 3, cols);
                    treasureIds[i] = Integer.parseInt(cols[0]);
                    treasureLevels[i] = Integer.parseInt(cols[1]);
                    treasureWeights[i] = Integer.parseInt(cols[2]);
                }
            }
            rc = 0;
        }
        return rc;
    }

    /**
     * Returns gold from the last loadProfile.
     */
    public final int status() {
        return gold;
    }

    /**
     * Returns gems from the last loadProfile.
     */
    public final int accessLevel() {
        return gems;
    }

    /**
     * Returns the player name line from the last loadProfile.
     */
    public final String accountState() {
        return playerName;
    }

    /**
     * Returns rank from the last loadProfile.
     */
    public final int stage() {
        return rank;
    }

    public final boolean hasNote() {
        return hasNote;
    }

    public final String getNote() {
        return note;
    }

    public final int getTreasureCount() {
        return treasureCount;
    }

    /**
     * Valid only for idx from 0 to getTreasureCount() - 1 after a load with treasures.
     */
    public final int getTreasureId(int idx) {
        return treasureIds[idx];
    }

    public final int getTreasureLevel(int idx) {
        return treasureLevels[idx];
    }

    public final int getTreasureWeight(int idx) {
        return treasureWeights[idx];
    }

    public final int loadInventory(String enc) {
        byte[][] ref = new byte[1][];
        int rc = postData(versionUrl, GameView.toSjisBytes(enc), ref, true);
        if (rc != 0) {
            return rc;
        }
        String s = GameView.decodeSjis(ref[0]);
        String[] fields = new String[20];
        int count = Utils.splitLines(s, 20, fields);
        if (count <= 0) {
            return 2;
        }
        int idx = 0;
        if (fields[0] != null) {
            try {
                itemTotal = Integer.parseInt(fields[0]);
            } catch (Exception e) {
                itemTotal = 0;
            }
        }
        // idx tracks the next unread line, so each section starts right after the one before it.
        idx++;
        if (itemTotal > 0) {
            itemIds = new int[itemTotal];
            itemTypes = new int[itemTotal];
            itemSlots = new int[itemTotal];
            itemPrices = new int[itemTotal];
            itemNames = new String[itemTotal];
            itemRarities = new int[itemTotal];
            itemCounts = new int[itemTotal];
            itemWeights = new int[itemTotal];
            itemValues = new int[itemTotal];
            itemLevels = new int[itemTotal];
            itemBonuses = new int[itemTotal];
            for (int i = 0; i < itemTotal; i++) {
                String[] parts = new String[11];
                Utils.splitTabs(fields[idx + i], 11, parts);
                itemIds[i] = Integer.parseInt(parts[0]);
                itemTypes[i] = Integer.parseInt(parts[1]);
                itemSlots[i] = Integer.parseInt(parts[2]);
                itemPrices[i] = Integer.parseInt(parts[3]);
                itemNames[i] = parts[4];
                itemRarities[i] = Integer.parseInt(parts[5]);
                itemCounts[i] = Integer.parseInt(parts[6]);
                itemWeights[i] = Integer.parseInt(parts[7]);
                itemValues[i] = Integer.parseInt(parts[8]);
                itemLevels[i] = Integer.parseInt(parts[9]);
                itemBonuses[i] = Integer.parseInt(parts[10]);
            }
            idx += itemTotal;
            // An unparseable extra count leaves extraCount at its earlier value.
            if (fields[idx] != null) {
                try {
                    extraCount = Integer.parseInt(fields[idx]);
                } catch (Exception e) {
                }
            }
            idx++;
            if (extraCount > 0) {
                extraIds = new int[extraCount];
                String[] eparts = new String[extraCount];
                // All extra ids come from the single line following the count, split into
                // extraCount columns.
                Utils.splitTabs(fields[idx], extraCount, eparts);
                for (int i = 0; i < extraCount; i++) {
                    extraIds[i] = Integer.parseInt(eparts[i]);
                }
            }
        }
        return 0;
    }

    public final int getItemTotal() {
        return itemTotal;
    }

    public final int getItemId(int idx) {
        return itemIds[idx];
    }

    public final int getItemType(int idx) {
        return itemTypes[idx];
    }

    public final int getItemSlot(int idx) {
        return itemSlots[idx];
    }

    public final int getItemPrice(int idx) {
        return itemPrices[idx];
    }

    public final String getItemName(int idx) {
        return itemNames[idx];
    }

    public final int getItemRarity(int idx) {
        return itemRarities[idx];
    }

    public final int getItemCount(int idx) {
        return itemCounts[idx];
    }

    public final int getItemWeight(int idx) {
        return itemWeights[idx];
    }

    public final int getItemValue(int idx) {
        return itemValues[idx];
    }

    public final int getItemLevel(int idx) {
        return itemLevels[idx];
    }

    public final int getItemBonus(int idx) {
        return itemBonuses[idx];
    }

    public final int getExtraCount() {
        return extraCount;
    }

    public final int getExtraId(int idx) {
        return extraIds[idx];
    }

    /**
     * Posts enc to rankUrl and reads two values from the key/value reply; if Result is found but
     * RealMoney is missing, 2 is returned with resultCode already updated.
     */
    public final int queryBalance(String enc) {
        byte[][] ref = new byte[1][];
        int rc = postData(rankUrl, GameView.toSjisBytes(enc), ref, true);
        if (rc == 0) {
            byte[] b = ref[0];
            String s = new String(b);
            String[] vals = new String[1];
            if (!extractField(s, "\"Result\":", vals)) {
                return 2;
            }
            resultCode = Integer.parseInt(vals[0]);
            if (!extractField(s, "\"RealMoney\":", vals)) {
                return 2;
            }
            realMoney = Integer.parseInt(vals[0]);
        }
        return rc;
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final int getRealMoney() {
        return realMoney;
    }

    /**
     * rankValue is cleared first so that a failed or rejected reply leaves getPurchaseStatus at 0.
     */
    public final int purchase(String enc) {
        rankValue = 0;
        byte[][] ref = new byte[1][];
        int rc = postData(shopUrl, GameView.toSjisBytes(enc), ref, true);
        if (rc == 0) {
            byte[] b = ref[0];
            String s = new String(b);
            String[] lines = new String[2];
            // The reply needs two lines, but only the first, an integer, is used.
            int count = Utils.splitLines(s, 2, lines);
            if (count < 2) {
                return 2;
            } else {
                if (lines[0] == null) {
                    return 2;
                }
                try {
                    rankValue = Integer.parseInt(lines[0]);
                    rc = 0;
                } catch (Exception e) {
                    return 2;
                }
            }
        }
        return rc;
    }

    public final int getPurchaseStatus() {
        return rankValue;
    }

    /**
     * Builds a big-endian body for battleUrl: mode, stage and score as ints, the name as a
     * length-prefixed byte run, then time, a constant 0 and option; the reply's first two lines
     * become coinsGained and gemsGained.
     */
    public final int submitBattle(int mode, int stage, int score, String name, int time, int option) {
        byte[][] ref = new byte[1][];
        String url = battleUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(mode);
            dos.writeInt(stage);
            dos.writeInt(score);
            byte[] data = GameView.toSjisBytes(name);
            dos.writeInt(data.length);
            dos.write(data);
            dos.writeInt(time);
            // This zero holds a fixed slot between time and option, so dropping it would shift
            // option in the layout the server reads.
            dos.writeInt(0);
            dos.writeInt(option);
        } catch (Exception e) {
            return 2;
        }
        int rc = postData(url, bos.toByteArray(), ref, true);
        if (rc == 0) {
            String s;
            try {
                s = new String(ref[0]);
            } catch (Exception e) {
                rc = 2;
                return rc;
            }
            String[] fields = new String[20];
            int count = Utils.splitLines(s, 20, fields);
            if (count < 2) {
                return 2;
            }
            if (fields[0] != null) {
                try {
                    coinsGained = Integer.parseInt(fields[0]);
                } catch (Exception e) {
                    coinsGained = 0;
                }
            }
            if (fields[1] != null) {
                try {
                    gemsGained = Integer.parseInt(fields[1]);
                } catch (Exception e) {
                    gemsGained = 0;
                }
            }
            rc = 0;
        }
        return rc;
    }

    /**
     * Sends exactly 8 bytes, steps then gold as big-endian ints, to saveUrl; the reply's first two
     * lines become levelGained and expGained.
     */
    public final int fetchBattleResult(int steps, int gold) {
        byte[][] ref = new byte[1][];
        String url = saveUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(steps);
            dos.writeInt(gold);
        } catch (Exception e) {
            return 2;
        }
        int rc = postData(url, bos.toByteArray(), ref, true);
        if (rc == 0) {
            String s;
            try {
                s = new String(ref[0]);
            } catch (Exception e) {
                rc = 2;
                return rc;
            }
            String[] fields = new String[20];
            int count = Utils.splitLines(s, 20, fields);
            if (count < 2) {
                return 2;
            }
            if (fields[0] != null) {
                try {
                    levelGained = Integer.parseInt(fields[0]);
                } catch (Exception e) {
                    levelGained = 0;
                }
            }
            if (fields[1] != null) {
                try {
                    expGained = Integer.parseInt(fields[1]);
                } catch (Exception e) {
                    expGained = 0;
                }
            }
            rc = 0;
        }
        return rc;
    }

    public final int getLevelGained() {
        return levelGained;
    }

    public final int getCoinsGained() {
        return coinsGained;
    }

    public final int getGemsGained() {
        return gemsGained;
    }

    public final int fetchNotice(String enc) {
        byte[][] ref = new byte[1][];
        String url = purchaseUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte[] data = GameView.toSjisBytes(enc);
            dos.writeInt(data.length);
            dos.write(data);
        } catch (Exception e) {
            return 2;
        }
        int rc = postData(url, bos.toByteArray(), ref, true);
        if (rc == 0) {
            String s;
            try {
                s = new String(ref[0]);
            } catch (Exception e) {
                rc = 2;
                return rc;
            }
            String[] fields = new String[5];
            int count = Utils.splitLines(s, 5, fields);
            if (count < 2) {
                return 2;
            }
            if (fields[0] != null) {
                try {
                    noticeType = Integer.parseInt(fields[0]);
                } catch (Exception e) {
                    noticeType = 0;
                }
            }
            if (noticeType == 1) {
                if (fields[1] != null) {
                    try {
                        noticeTitle = fields[1];
                    } catch (Exception e) {
                        noticeTitle = null;
                    }
                }
                if (fields[2] != null) {
                    try {
                        noticeBody = fields[2];
                    } catch (Exception e) {
                        noticeBody = null;
                    }
                }
            }
            rc = 0;
        }
        return rc;
    }

    public final int getNoticeType() {
        return noticeType;
    }

    public final String getNoticeTitle() {
        return noticeTitle;
    }

    public final String getNoticeBody() {
        return noticeBody;
    }

    /**
     * Sends three length-prefixed byte runs, user, pass and extra in that order, to rewardUrl; a
     * single reply line is enough, and it becomes creditAmount, or 0 if it does not parse.
     */
    public final int sendCredentials(String user, String pass, String extra) {
        byte[][] ref = new byte[1][];
        String url = rewardUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte[] b;
            b = GameView.toSjisBytes(user);
            dos.writeInt(b.length);
            dos.write(b);
            b = GameView.toSjisBytes(pass);
            dos.writeInt(b.length);
            dos.write(b);
            b = GameView.toSjisBytes(extra);
            dos.writeInt(b.length);
            dos.write(b);
        } catch (Exception e) {
            return 2;
        }
        int rc = postData(url, bos.toByteArray(), ref, true);
        if (rc == 0) {
            String s;
            try {
                s = new String(ref[0]);
            } catch (Exception e) {
                rc = 2;
                return rc;
            }
            String[] fields = new String[5];
            int count = Utils.splitLines(s, 5, fields);
            if (count <= 0) {
                return 2;
            }
            if (fields[0] != null) {
                try {
                    creditAmount = Integer.parseInt(fields[0]);
                } catch (Exception e) {
                    creditAmount = 0;
                }
            }
            rc = 0;
        }
        return rc;
    }

    public final int getCreditAmount() {
        return creditAmount;
    }

    /**
     * Sends enc as a length-prefixed byte run to mailUrl; the first reply line sets statusFlag,
     * and only flag 1 replaces statusText from the second line.
     */
    public final int fetchStatus(String enc) {
        byte[][] ref = new byte[1][];
        String url = mailUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte[] data = GameView.toSjisBytes(enc);
            dos.writeInt(data.length);
            dos.write(data);
        } catch (Exception e) {
            return 2;
        }
        int rc = postData(url, bos.toByteArray(), ref, true);
        if (rc == 0) {
            String s;
            try {
                s = new String(ref[0]);
            } catch (Exception e) {
                rc = 2;
                return rc;
            }
            String[] fields = new String[5];
            int count = Utils.splitLines(s, 5, fields);
            if (count < 2) {
                return 2;
            }
            if (fields[0] != null) {
                try {
                    statusFlag = Integer.parseInt(fields[0]);
                } catch (Exception e) {
                    statusFlag = 0;
                }
            }
            if (statusFlag == 1 && fields[1] != null) {
                try {
                    statusText = fields[1];
                } catch (Exception e) {
                    statusText = null;
                }
            }
            rc = 0;
        }
        return rc;
    }

    public final int getStatusFlag() {
        return statusFlag;
    }

    public final String getStatusText() {
        return statusText;
    }

    /**
     * Sends action followed by the raw data bytes, with no length prefix and no encryption, to
     * noticeUrl; the reply is read as an int type, an int size and size bytes, and a short or
     * inconsistent reply returns 4.
     */
    public final int fetchPayload(int action, byte[] data) {
        byte[][] ref = new byte[1][];
        String url = noticeUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(action);
            dos.write(data);
        } catch (Exception e) {
            return 2;
        }
        int rc = postData(url, bos.toByteArray(), ref, false);
        if (rc == 0) {
            ByteArrayInputStream bin = new ByteArrayInputStream(ref[0]);
            DataInputStream din = new DataInputStream(bin);
            try {
                int type = din.readInt();
                int size = din.readInt();
                // available() counts the bytes left after the 8-byte header: for a 20-byte reply a
                // size of 12 passes and 13 returns 4.
                if (size < 0 || size > bin.available()) {
                    return 4;
                }
                byte[] buf = new byte[size];
                // Because size never exceeds the bytes left in the in-memory stream, this single
                // read fills the whole buffer.
                din.read(buf);
                payloadType = type;
                if (payloadType == 1) {
                    payload = buf;
                }
                rc = 0;
            } catch (IOException ioe) {
                rc = 4;
            }
        }
        return rc;
    }

    public final int getPayloadType() {
        return payloadType;
    }

    public final byte[] getPayload() {
        return payload;
    }

    /**
     * Lets the caller drop a consumed payload, so a later getPayloadType returns 0 until
     * fetchPayload succeeds again.
     */
    public final void clearPayload() {
        payloadType = 0;
        payload = null;
    }
}
