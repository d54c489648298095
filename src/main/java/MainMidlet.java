/*
 * A game MIDlet that shows a menu, help, about, settings and high score screens around a game
 * canvas, and keeps its state in a record store. startApp calls loadConfig, which runs init:
 * localized strings come from /sr.ini, saved state is restored once by loadState, and the packed
 * resource file is opened. The game screen is then checked by checkDisplay before the commands,
 * forms and splash screen are built. Resources are found through static fields shared by
 * openResources, openStream and readData. The code dialog blocks in showAlertAndWait until
 * commandAction, through handleCodeCommand, sets dialogResult; tryUnlock combines that answer with
 * the high score table and saves the state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every screen built here registers this object as its listener, so all user commands arrive in
 * commandAction.
 */
public class MainMidlet extends MIDlet implements CommandListener
{
    public static final int STATE_NONE = 0;

    /**
     * ownerId and ownerName are written into every saved record. When a record stores non-empty
     * values, loadState accepts it only if they are equal to these fields.
     */
    public String ownerId = null, ownerName, aboutText = "\n(c) 2003\nSample Games GmbH\n\nwww.samplegames.example\n\nVersion: ";
    private final String recordStoreName = "DataHS2002";

    /**
     * Written raw into each record, and loadState reads back exactly this many bytes, so changing
     * the length changes the record layout.
     */
    public byte[] unlockFlags = new byte[10];
    public Display display;
    public boolean optionA = true, optionB = true, optionC = true;
    /**
     * Set while saveState builds and writes a record; checkDisplay refuses to start the game while
     * it is true.
     */
    boolean saving = false;

    /**
     * saveState and loadState both mask records with these bytes, so changing the value makes
     * existing records unreadable.
     */
    private String xorKey = "SAVE_KEY_PLACEHOLDER";

    /**
     * String pairs saved with every record; byte arrays are stored here under keys of the form "_"
     * plus a number.
     */
    Hashtable settings = new Hashtable();
    Alert alert;
    /**
     * Indexed by string id; loadStrings grows it and fills it, and unfilled slots stay null.
     */
    String[] localStrings = new String[0];
    /**
     * Four-byte entries read from resource item 255 by loadConfig and searched by lookupValue.
     */
    byte[] indexTable;

    static Object resourceOwner;
    static String resourcePath;
    static int resourceSize;
    static int lastType;
    /**
     * memoryData holds the whole resource file when it is cached. recordIndex holds triples of
     * item id, type and record id, and is used only while recordStore is set.
     */
    static byte[] memoryData, recordIndex;          
    static RecordStore recordStore;
    static {
        System.gc();
    }
    static boolean cacheResources = true;            
    
    /**
     * Hook methods that return fixed answers here; checkDisplay, unlockSlot, initCodeScreen,
     * tryUnlock and handleCodeCommand consult them.
     */
    public final boolean canContinue() {
        return true;
    }
    
    public boolean isUnlockable(int idx) {
         return true;
    }
    
    public boolean hasCheckCommand() {
        return false;
    }

    public final boolean isAllowed(int idx) {
        return true;
    }

    public void handleOtherCommand(Command c, Displayable d) {
    }

    public String checkError() {
        return null;
    }

    /**
     * The stream starts with a locale count and then pairs of a UTF key and an int offset. The
     * first key that is a prefix of the device locale is chosen, and the last entry is chosen when
     * none matches. Any exception ends loading, and strings already stored are kept.
     */
    public void loadStrings(DataInputStream loc) {
        try {
            String locString = System.getProperty("microedition.locale");
            // A missing locale becomes empty, so only an empty key can match it, and otherwise the
            // last entry is used.
            if (locString == null) {
                locString = "";
            }
            int num = loc.readInt(), i = 0;

            do {
                String key = loc.readUTF();
                int offs = loc.readInt();
                // With num = 3, the third entry is taken whether it matches or not, because ++i
                // reaches num.
                if (++i >= num || locString.startsWith(key)) {
                    // After i entries the stream is at 4 + i*8 bytes, which assumes two-character
                    // keys (2-byte UTF length, 2 chars, 4-byte offset), so the skip lands exactly
                    // at offs. Example: i = 1, offs = 40 gives a skip of 28, landing at byte 40.
                    loc.skip(offs - i * 8 - 4);
                    break;
                }
            } while (true);

            // The chosen section holds a string count, the highest index, and then pairs of an int
            // index and a UTF string.
            int num2 = loc.readInt();
            int maxKey = loc.readInt();
            // The array grows to maxKey + 1 and keeps the earlier strings, so a later call can add
            // to the strings already loaded.
            if (maxKey > localStrings.length - 1) {
                String[] tmp = localStrings;
                localStrings = new String[maxKey + 1];
                System.arraycopy(tmp, 0, localStrings, 0, tmp.length);
            }

            for (int j = 0; j < num2; ++j) {
                int idx = loc.readInt();
                localStrings[idx] = loc.readUTF();
            }
        } catch (Exception e) {
        }
    }

    public String getString(int idx) {
        return localStrings[idx];
    }

    public void loadIndex(int itemId) {
        indexTable = readData(itemId);
    }

    /**
     * Each entry holds a 16-bit big-endian key followed by a 16-bit value, and the first matching
     * key wins. Example: bytes 00 05 01 2C map key 5 to 300. Returns -1 when no key matches, and
     * loadIndex must have run first.
     */
    public int lookupValue(int key) {
        for (int i = 0; i < indexTable.length; i += 4) {
            if (key == ((indexTable[i] & 0xFF) << 8) + (indexTable[i + 1] & 0xFF)) {
                return ((indexTable[i + 2] & 0xFF) << 8) + (indexTable[i + 3] & 0xFF);
            }
        }

        return -1;
    }

    public void init() {
        // Strings must be loaded first, because loadState calls initCodeScreen, which reads them
        // through getString.
        loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
                
        // entryNames is set by resetEntries inside loadState, so the saved state is read only on
        // the first init of this instance. A later startApp keeps what is in memory.
        if (entryNames == null) {
            loadState();
        }
        
        openResources(this, "/res.raw");
    }
   
    /**
     * Slot 0 is not saved here; ensureCredits, which unlocks slot 0, saves right after it refills
     * credits.
     */
    public boolean unlockSlot(int slot) {
        if (slot >= unlockFlags.length) return false;
        
        if (isUnlockable(slot)) {
            unlockFlags[slot] = 1;
            
            if (slot > 0) {
                saveState();
            }
            
            return true;
        } else {
            return false;
        }
    }

    public void putSetting(String key, String val, boolean save) {
        settings.put(key, val);
        if (save) {
            saveState();
        }
    }

    public String getSetting(String key) {
        return (String)settings.get(key);
    }

    /**
     * The bytes go through the platform's default character encoding on the way in, and back
     * through it in getBytes.
     */
    public void putBytes(int key, byte[] bytes, boolean save) {
        putSetting("_" + key, new String(bytes), save);
    }

    public byte[] getBytes(int key) {
        String val = (String)settings.get("_" + key);
        return val != null ? val.getBytes() : null;
    }

    /**
     * Capacity of the high score table; resetEntries sizes both entry arrays from it.
     */
    public int maxEntries = 5;

    /**
     * Kept in milliseconds but saved as whole seconds, so 1234567 ms reads back as 1234000 ms.
     */
    public long lastUpdate;
    public String[] entryNames;
    public int[] entryScores;
    public int entryCount;
    public int totalCount;
    public int peakLevel;
    /**
     * Cleared by updateMax when a new peak is reached, and set again by tryUnlock after an
     * accepted check.
     */
    public boolean unlocked = true;
    public String enteredCode;

    /**
     * Reads the layout that saveState writes. The first record that passes every check fills the
     * fields, and when the store is missing or empty a fresh state is written.
     */
    public final void loadState() {
        RecordStore rs = null;
        boolean reset = true;
        initCodeScreen();

        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            reset = true;
            if (rs.getNumRecords() > 0) {
                boolean ok = false;
                boolean recOk = true;
                // getNextRecordID is the id the next record would get, so pre-decrementing starts
                // at the newest record. recOk turns false once id 1 has been tried.
                int id = rs.getNextRecordID();
                // walk the records from the newest one backwards until one reads cleanly
                while (recOk && !ok) {
                    try {
                        recOk = --id > 0;
                        byte[] recData = rs.getRecord(id);
                        // Masking is undone before anything is read, because the length prefix is
                        // masked too.
                        xorBytes(recData);
                        DataInputStream is = new DataInputStream(new ByteArrayInputStream(recData));
                        // The first short must equal the record length; anything else means a
                        // wrong key or a damaged record, and the next older record is tried.
                        if (is.readShort() != recData.length) {
                            throw new IOException();
                        }

                        String usr = is.readUTF(), luser = is.readUTF();
                        // An empty stored owner id or name matches any owner; a non-empty one must
                        // be equal to the current field.
                        if (usr.length() > 0 && !usr.equals(ownerId) || luser.length() > 0 && !luser.equals(ownerName)) {
                            throw new IOException();
                        }

                        String imei = is.readUTF(), myImei = System.getProperty("com.siemens.IMEI");
                        // A record counts as belonging to this device when it stores the same
                        // device id, or when the device reports none.
                        if (myImei == null || imei.equals(myImei)) {
                            reset = false;
                        }

                        is.readFully(unlockFlags);
                        // The cast to long comes before the multiply, because an int product would
                        // overflow beyond about 2147483 seconds.
                        lastUpdate = (long)is.readInt() * 1000L;
                        entryCount = is.readInt();
                        peakLevel = is.readInt();
                        totalCount = is.readInt();

                        // entryNames has maxEntries slots, so a larger stored count throws and the
                        // record is rejected.
                        for (int i = 0; i < entryCount; i++) {
                            entryNames[i] = is.readUTF();
                            entryScores[i] = is.readInt();
                        }

                        unlocked = is.readBoolean();
                        enteredCode = is.readUTF();
                        credits = is.readInt();

                        int num2 = is.readInt();
                        for (int i = 0; i < num2; i++) {
                            settings.put(is.readUTF(), is.readUTF());
                        }

                        rs.closeRecordStore();
                        ok = true;
                        reset = false;
                    } catch (Exception e) {
                        try {
                            if (rs != null) {
                                rs.closeRecordStore();
                            }
                        } catch (RecordStoreException f) {
                        }
                    }
                }

            } else {
                reset = true;
            }
        } catch (Exception e) {
        }

        // reset stays true when the store is absent or empty, or when no record got as far as the
        // device check. Closing may fail when rs is null, and that exception is ignored.
        if (reset) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }

            resetEntries();
            for (int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = 0;
            }

            saveState();
        }
    }
    
    /**
     * Record layout: a length short, owner id, owner name, device id, unlock flags, lastUpdate in
     * seconds, entryCount, peakLevel, totalCount, the name and score pairs, unlocked, the entered
     * code, credits, and then the settings count with its key and value pairs.
     */
    public void saveState() {
        RecordStore rs = null;
        try {
            saving = true;

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bOut);
            // Placeholder for the total length, which is only known once the whole record is
            // written.
            os.writeShort(0);
            os.writeUTF(ownerId != null ? ownerId : "");
            os.writeUTF(ownerName != null ? ownerName : "");
            String imei = System.getProperty("com.siemens.IMEI");
            os.writeUTF(imei != null ? imei : "");
            os.write(unlockFlags);
            os.writeInt((int)(lastUpdate / 1000L));

            os.writeInt(entryCount);
            os.writeInt(peakLevel);
            os.writeInt(totalCount);
            
            for (int i = 0; i < entryCount; i++) {
                os.writeUTF(entryNames[i]);
                os.writeInt(entryScores[i]);
            }

            os.writeBoolean(unlocked);
            os.writeUTF(enteredCode != null ? enteredCode : "");
            os.writeInt(credits);

            os.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration e = settings.keys(), v = settings.elements();
                while (e.hasMoreElements()) {
                    os.writeUTF((String)e.nextElement());
                    os.writeUTF((String)v.nextElement());
                }
            }

            byte[] data = bOut.toByteArray();
            // Big-endian length, for example 300 becomes 0x01 0x2C. loadState reads it as a signed
            // short, so a record must stay under 32768 bytes to be accepted.
            data[0] = (byte)(data.length >> 8);
            data[1] = (byte)(data.length & 255);
            // Masking comes after the length is patched in, so the prefix is masked along with the
            // rest.
            xorBytes(data);

            rs = RecordStore.openRecordStore(recordStoreName, true);
            // The new record is added before older ones are deleted, so a failure in between
            // leaves the previous record in place, and loadState reads the newest first.
            int id = rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            saving = false;

            rs = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            int cnt = rs.getNumRecords();
            // Deletes every record except the one just added, leaving a single record in the
            // store.
            for (int i = 0, recId; i < cnt; i++) {
                recId = re.nextRecordId();
                if (recId != id) {
                    rs.deleteRecord(recId);
                }
            }

            rs.closeRecordStore();

            return;
        } catch (Exception e) {
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e2) {
        }
    }
            
    /**
     * Each byte is XORed with a cycling key byte and with the low 8 bits of its position, so the
     * same call both masks and unmasks. Example: at position 300 the position part is 300 & 255 =
     * 44.
     */
    private final void xorBytes(byte[] arr) {
        byte[] key = xorKey.getBytes();

        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte)(arr[i] ^ (key[i % key.length] ^ i));
        }
    }

    /**
     * When no credits are left, slot 0 is unlocked and 10 credits are granted and saved. It
     * returns false only if the unlock is refused.
     */
    boolean ensureCredits() {
        if (credits == 0) {
            if (!unlockSlot(0)) return false;
            
            credits = 10;
            
            saveState();
        }
        
        return true;
    }
    
    void useCredit() {
        credits--;
        
        saveState();
    }
    
    public boolean isReady() {
        return true;
    }

    int credits;
    public Command checkCommand, confirmCommand, cancelCommand;
    private TextBox codeBox;
    /**
     * 0 while waiting, 1 after the check command, 2 after confirm, 3 after cancel.
     * handleCodeCommand writes it and showAlertAndWait polls it.
     */
    private int dialogResult;
    int level = 1;
    
    public void showMessage(String msg) {
        alert.setString(msg);
        Display.getDisplay(this).setCurrent(alert);        
    }
    
     /**
      * The checks run in order, screen size, then license, then a save in progress, and the first
      * one that fails supplies the message. The message form is shown only when the current screen
      * is not already a Form, and false makes startApp stop before it builds the menu.
      */
     public boolean checkDisplay(Canvas scr) {
        display = Display.getDisplay(this);
         
        alert = new Alert(getString(MSG_TITLE), "", null, null);
        alert.setTimeout(60000);

        String msg = null;
        
        if (!matchesScreenSize(scr)) {
            msg = getString(MSG_NOTSUPPORTEDBEGIN) + " " + getString(MSG_NOTSUPPORTEDEND);
        } else if (!canContinue()) {
            if ((msg = checkError()) == null) {
                msg = getString(MSG_NOTLICENSEDBEGIN) + " " + getString(MSG_NOTLICENSEDEND);
            }
        } else if (saving) {
            msg = getString(MSG_NOTREADY);
        }

        // backCommand on the message form leads commandAction to exit the application.
        backCommand = new Command(getString(SR_EXIT), Command.CANCEL, 10);
        
        if (msg != null) {
            if (!(display.getCurrent() instanceof Form)) {
                Form f = new Form(getString(SR_ALERT));
                f.append(msg);
                f.setCommandListener(this);
                f.addCommand(backCommand);
                display.setCurrent(f);
            }
            return false;
        }
        
        return true;
    }
     
    /**
     * Indexes into localStrings; both of the "begin" messages share end string 17.
     */
    public static final int MSG_TITLE = 25,
        MSG_NOTSUPPORTEDBEGIN = 15, MSG_NOTSUPPORTEDEND = 17,
        MSG_NOTLICENSEDBEGIN = 16, MSG_NOTLICENSEDEND = 17, MSG_NOTREADY = 26,
        SR_EXIT = 9, SR_ALERT = 14;

    /**
     * The resource starts with a 4-byte length followed by the data. Throwable is caught, so an
     * out-of-memory error on a large length also yields null.
     */
    public static byte[] readResource(Object owner, String path) {
        try {
            DataInputStream f = new DataInputStream(owner.getClass().getResourceAsStream(path));
            int len = f.readInt();
            System.gc();
            byte[] res = new byte[len];
            f.readFully(res);
            f.close();
            return res;
        } catch (Throwable tw) {
            return null;
        }
    }

    /**
     * Reads at most the smaller of the stored length and the array size, and ignores any failure.
     */
    public static void readResourceInto(Object owner, String path, byte[] into) {
        DataInputStream f = new DataInputStream(owner.getClass().getResourceAsStream(path));
        try {
            f.read(into, 0, Math.min(f.readInt(), into.length));
            f.close();
        } catch (Exception e) {
        }
    }
        
    /**
     * Earlier resource state is dropped first, so memoryData and recordIndex never refer to a
     * previous file.
     */
    public static void openResources(Object owner, String path) {
        closeResources();

        resourceOwner = owner;
        resourcePath = path;

        if (cacheResources) {
            memoryData = readResource(path, path);
        }
    }

    public static void closeResources() {
        memoryData = null;
        recordIndex = null;

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        System.gc();
    }
    
    /**
     * Returns a stream positioned at the item's data and sets lastType, and resourceSize too in
     * the directory path. The data comes from the cached copy, from the record store index, or
     * straight from the resource file, where the 4-byte length prefix is skipped. The directory is
     * a count byte followed by 10-byte entries: id, type, int offset, int size.
     */
    public static InputStream openStream(int itemId) {
        try {
            DataInputStream f;

            if (memoryData != null) {
                f = new DataInputStream(new ByteArrayInputStream(memoryData));
            } else {
                if (recordStore != null) {
                    int idx = 0;
                    while ((recordIndex[idx] & 0xFF) != itemId && idx < recordIndex.length) {
                        idx += 3;
                    }

                    if (idx >= recordIndex.length) return null;
                    
                    // Record store entries are triples, and the third byte is the record id, so
                    // that path can reach record ids up to 255.
                    lastType = recordIndex[idx + 1] & 0xFF;
                    
                    return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordIndex[idx + 2] & 0xFF)));
                }
                
                f = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
                f.skip(4);
            }

            int num = f.read(), ii = 0;
            
            int id;
            int tid, offs, sz;
            do {
                id = f.readByte() & 0xFF;
                tid = f.readByte() & 0xFF;
                offs = f.readInt();
                sz = f.readInt();
                ii++;
            } while (ii < num && itemId != id);

            // When the loop ends on the last entry without a match, the item is not in the file
            // and null is returned.
            if (itemId != id) return null;

            // The entries left unread are skipped, then the offset within the data area. Example:
            // num = 4 with a match on entry 2 and offs = 100 skips 2*10 + 100 = 120 bytes.
            f.skip((num - ii) * 10 + offs);
            
            resourceSize = sz;
            lastType = tid;
            
            return f;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns a fresh array with the item's bytes, or null on any failure. The record store is
     * tried first, then the cached copy, then a stream from openStream.
     */
    public static byte[] readData(int itemId) {
        try {
            if (recordStore != null) {
                int idx = 0;
                while ((recordIndex[idx] & 0xFF) != itemId && idx < recordIndex.length) {
                    idx += 3;
                }

                if (idx >= recordIndex.length) return null;
                
                lastType = recordIndex[idx + 1] & 0xFF;
                return recordStore.getRecord(recordIndex[idx + 2] & 0xFF);
            }
            
            if (memoryData != null) {
                // The count sits at byte 0 and the directory begins at byte 1, because the cached
                // copy holds no length prefix.
                int num = memoryData[0], ii = 0, idx = 1;
                int id;
                int tid, offs, sz;
                do {
                    id = memoryData[idx] & 0xFF;
                    tid = memoryData[idx + 1] & 0xFF;
                    offs = ((memoryData[idx + 2] & 0xFF) << 24) | ((memoryData[idx + 3] & 0xFF) << 16) | 
                        ((memoryData[idx + 4] & 0xFF) << 8) | (memoryData[idx + 5] & 0xFF);
                    sz = ((memoryData[idx + 6] & 0xFF) << 24) | ((memoryData[idx + 7] & 0xFF) << 16) | 
                        ((memoryData[idx + 8] & 0xFF) << 8) | (memoryData[idx + 9] & 0xFF);
                    ii++;
                    idx += 10;
                } while (ii < num && itemId != id);

                if (itemId != id) return null;
                                
                lastType = tid;
                
                byte[] data = new byte[sz];
                // After the loop idx points just past the matched entry. Example: num = 3, a match
                // on the first entry and offs = 0 give 11 + 20 + 0 = 31, which is 1 + 3*10, the
                // start of the data area.
                System.arraycopy(memoryData, idx + ((num - ii) * 10 + offs), data, 0, sz);
                
                return data;
            }
            
            DataInputStream f = (DataInputStream)openStream(itemId);
            // resourceSize is set by the openStream call just above; if that returns null, the
            // exception is caught and null is returned.
            byte[] data = new byte[resourceSize];
            f.readFully(data);
            f.close();
            
            return data;
        } catch (Exception e) {
            return null;
        }
    }
    
    static long randomSeed = System.currentTimeMillis();

    /**
     * A linear congruential step; bits 16 to 31 of the seed form a value from 0 to 65535, which is
     * scaled into the range 0 to amount - 1. Example: 32768 with amount 10 gives 5.
     */
    public static int nextRandom(int amount) {
        randomSeed = ((randomSeed * 1091289595L + 2542161L) & -1L);
        
        return (int)((((randomSeed >> 16) & 65535L) * amount) / 65536L);
    }
    
    /**
     * Reads up to a CR or the end of the stream. LF bytes are dropped and the CR is consumed but
     * not returned, so a blank line or the end of the stream gives an empty string.
     */
    public static String readLine(InputStreamReader is) throws IOException {
        StringBuffer b = new StringBuffer();
        
        for (int ch = is.read(); ch != -1 && ch != 0xD; ch = is.read()) {
            if (ch != 0xA) {
                if (ch == 0 || ch == 1) {
                    // a 0 or 1 byte carries the high bit of a character from the next byte
                    int ch2 = is.read();
                    // Example: bytes 1 then 0x00 give character 0x100.
                    ch = ((ch & 1) << 8) | ch2;
                }
                
                b.append(new String(new char[] { (char)ch }));
            }
        }

        return b.toString();
    }
    
    /**
     * The code box accepts at most 12 characters, and the check command is added only when
     * hasCheckCommand allows it. It also empties the high score table, which loadState depends on
     * before it reads a record.
     */
    public void initCodeScreen() {
        enteredCode = "";
        codeBox = new TextBox(getString(18), enteredCode, 12, TextField.EMAILADDR);
        if (hasCheckCommand()) {
            checkCommand = new Command(getString(20), Command.OK, 0);
            codeBox.addCommand(checkCommand);
        }
        confirmCommand = new Command(getString(21), Command.OK, 0);
        cancelCommand = new Command(getString(22), Command.BACK, 0);
        codeBox.addCommand(confirmCommand);
        codeBox.addCommand(cancelCommand);
        codeBox.setCommandListener(this);
        
        resetEntries();
    }

    /**
     * Also sets lastUpdate to the current time.
     */
    public void resetEntries() {
        entryNames = new String[maxEntries];
        entryScores = new int[maxEntries];
        
        lastUpdate = System.currentTimeMillis();
        entryCount = 0;
    }

    /**
     * Only a strictly higher score counts; a new peak clears unlocked until a later check sets it
     * again.
     */
    public final boolean updateMax(int score) {
        if (score > peakLevel) {
            peakLevel = score;
            unlocked = false;
            
            return true;
        }
        
        return false;
    }

    /**
     * Shows the code box, optionally after an alert, and blocks the calling thread, polling every
     * 250 ms. It returns true after confirm or check, and false after cancel or an interrupt.
     * dialogResult is changed only by handleCodeCommand, so the wait ends only once a code box
     * command reaches it.
     */
    public boolean showAlertAndWait(Alert a) {
        dialogResult = 0;

        codeBox.setString(enteredCode != null ? enteredCode : "");

        if (a != null) {
            display.setCurrent(a, codeBox);
        } else {
            display.setCurrent(codeBox);
        }

        try {
            while (dialogResult == 0) {
                Thread.sleep(250);
            }
        } catch (Exception e) {
            return false;
        }

        return dialogResult < 3;
    }

    public void handleCodeCommand(Command c, Displayable d) {
        if (c == checkCommand || c == confirmCommand) {
            enteredCode = filterCode(codeBox.getString());
            // A code shorter than 3 characters after filtering shows an info alert and leaves
            // dialogResult at 0, so the caller keeps waiting.
            if (enteredCode.length() < 3) {
                display.setCurrent(new Alert("Info", getString(23), null, null));
            } else {
                if (c == confirmCommand) {
                    dialogResult = 2;
                } else {
                    dialogResult = 1;
                }
            }
        } else if (c == cancelCommand) {
            dialogResult = 3;
            return;
        } else {
            handleOtherCommand(c, d);
        }
    }
    
    /**
     * Keeps ASCII letters and digits and the lower-case umlauts ä, ö and ü. Example: "ab-c 1!"
     * becomes "abc1".
     */
    private String filterCode(String in) {
        String res = "";
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                c == '\u00e4' || c == '\u00f6' || c == '\u00fc') {
                res += c;
            }
        }
        
        return res;
    }
    
    /**
     * Records the peak, asks for a code, and adds the score to the table under that code. After
     * the check command it also spends a credit when isAllowed accepts the score. It returns false
     * when the dialog is cancelled or credits cannot be granted. Because isReady is true here, the
     * dialog is always shown.
     */
    public final boolean tryUnlock(int score) {
        updateMax(score);
            
        if (!isReady() || showAlertAndWait(null)) {
            checkError();
            addEntry(score, enteredCode);

            boolean validCode = true;
            
            if (hasCheckCommand() && dialogResult == 1) {
                if (!ensureCredits()) {
                    return false;
                }
            
                validCode = isAllowed(score);
                String err = checkError();
                if (err == null) {
                    if (validCode) {
                        unlocked = true;
                        
                        useCredit();
                    } else {
                        err = getString(24);
                    }
                }

                if (err != null) {
                    showMessage(err);
                }
            }
                            
            // The table entry is saved even when the check fails.
            saveState();
            
            return validCode;
        } else {
            return false;
        }
    }

    /**
     * Keeps the table sorted from highest to lowest, and a score equal to an existing one goes
     * after it. Example: [50,40,30,20,10] with 35 gives [50,40,35,30,20], dropping 10. It returns
     * false when the table is full and the score beats none of the entries.
     */
    public boolean addEntry(int score, String name) {
        int idx = 0;
        for (; idx < entryCount && score <= entryScores[idx]; idx++) {
        }
        
        if (idx == maxEntries) {
            return false;
        }
        
        if (entryCount < maxEntries) {
            entryCount++;
        }
        
        for (int i = entryCount - 1; i > idx; i--) {
            entryNames[i] = entryNames[i - 1];
            entryScores[i] = entryScores[i - 1];
        }
                
        entryScores[idx] = score;
        entryNames[idx] = name;
        
        return true;
    }
    
    /**
     * Falls back to a PNG named from the upper-case hex id, for example id 26 loads "/_1A.png".
     */
    public Image loadImage(int imgId) {
        byte[] data = readData(imgId);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        } else {
            try {
                return Image.createImage("/_" + Integer.toHexString(imgId).toUpperCase() + ".png");
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The "cfg" setting holds one '1' or '0' per option, in order, and is "111" when absent.
     */
    public void loadConfig() {
        init();
        loadIndex(255);
        String cfg = getSetting("cfg");
        if (cfg == null) {
            cfg = "111";
        }
        setOptions(cfg.charAt(0) == '1', cfg.charAt(1) == '1', cfg.charAt(2) == '1');
    }

    public void saveConfig(boolean isPause) {
        putSetting("cfg", (optionA ? "1" : "0") + (optionB ? "1" : "0") + (optionC ? "1" : "0"), true);
    }

    public void setOptions(boolean optionA, boolean optionB, boolean optionC) {
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
    }

    /**
     * The canvas must match the size of image item 2 exactly; any other size is reported as
     * unsupported.
     */
    public boolean matchesScreenSize(Canvas scr) {
        Image f = loadImage(2);

        return scr.getWidth() == f.getWidth() && scr.getHeight() == f.getHeight();
    }

    QixCanvas gameScreen = null;
    Command newGameCommand, continueCommand;
    Command helpCommand, aboutCommand, okCommand, settingsCommand, highScoresCommand, exitCommand;
    public Command backCommand;
    Form helpForm, aboutForm, settingsForm;
    ChoiceGroup optionsGroup;
    List menuList;

    public int currentScreen = SCREEN_SPLASH;
    int previousScreen;

    public static final int SCREEN_MENU = 1;
    public static final int SCREEN_GAME = 2;
    public static final int SCREEN_HIGH_SCORES = 3;
    public static final int SCREEN_HELP = 4;
    public static final int SCREEN_ABOUT = 5;
    public static final int SCREEN_SETTINGS = 6;
    public static final int SCREEN_SPLASH = 7;

    boolean gameStarted = false;
    boolean gamePaused = false;
    boolean initialized = false;

    public QixCanvas getGameScreen() {
        return gameScreen;
    }

    /**
     * Each Command is matched by identity in commandAction, and the menu list is matched by label,
     * so the labels must differ.
     */
    public void startApp() {
        loadConfig();

        // A new game screen, also on resume after pauseApp: no game is started on it yet.
        gameScreen = createGame();
        gameStarted = false;

        if (!checkDisplay(gameScreen)) return;
        
        newGameCommand = new Command(getString(31), Command.SCREEN, 0);
        continueCommand = new Command(getString(0), Command.SCREEN, 0);
        helpCommand = new Command(getString(2), Command.SCREEN, 1);
        settingsCommand = new Command(getString(19), Command.SCREEN, 2);
        highScoresCommand = new Command(getString(1), Command.SCREEN, 5);
        aboutCommand = new Command(getString(10), Command.SCREEN, 6);
        exitCommand = new Command(getString(SR_EXIT), Command.SCREEN, 7);
        okCommand = new Command("OK", Command.OK, 0);

        helpForm = new Form(getString(2));
        helpForm.append(getString(200));
        helpForm.setCommandListener(this);
        helpForm.addCommand(okCommand);

        aboutForm = new Form(getString(10));
        aboutForm.append(aboutText);
        String ver = getAppProperty("MIDlet-Version");
        if (ver != null) {
            aboutForm.append(ver);
        }
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);

        settingsForm = new Form(getString(19));
        optionsGroup = new ChoiceGroup("", Choice.MULTIPLE,
                new String[] {
                getString(4), getString(6), getString(8)
                }, null);
        optionsGroup.setSelectedIndex(0, optionA);
        optionsGroup.setSelectedIndex(1, optionB);
        optionsGroup.setSelectedIndex(2, optionC);
        settingsForm.append(optionsGroup);
        settingsForm.setCommandListener(this);
        settingsForm.addCommand(okCommand);

        showScreen(SCREEN_SPLASH);
    }

    /**
     * The game thread is stopped on every switch. Going to SCREEN_GAME restarts the game only if
     * none is running yet, otherwise it resumes the thread.
     */
    public void showScreen(int screen) {
        previousScreen = currentScreen;
        if (gameScreen != null) {
            gameScreen.stopGame();
        }

        switch (screen) {
            case SCREEN_MENU:
                display.setCurrent(gameScreen);
                showMenu();
                break;
            case SCREEN_GAME:
                if (previousScreen != SCREEN_GAME) {
                    display.setCurrent(gameScreen);
                }
                
                if (!gameStarted) {
                    display.setCurrent(gameScreen);
                    gameScreen.restartGame();
                }
                gameScreen.startThread();
                gameStarted = true;
                break;
            case SCREEN_HIGH_SCORES: {
                // Rebuilt from the table every time, so it always shows the current entries.
                Form f = new Form(getString(1));
                for (int i = 0; i < entryCount; i++) {
                    f.append(new StringItem("", entryNames[i] + " " + entryScores[i] + "\n"));
                }                
                f.addCommand(okCommand);
                f.setCommandListener(this);
                display.setCurrent(f);
                break;
            }
            case SCREEN_HELP:
                display.setCurrent(helpForm);
                break;
            case SCREEN_ABOUT:
                display.setCurrent(aboutForm);
                break;
            case SCREEN_SETTINGS:
                display.setCurrent(settingsForm);
                break;
            case SCREEN_SPLASH:
                display.setCurrent(gameScreen);
                gameScreen.startThread();
                break;
        }

        currentScreen = screen;
    }

    /**
     * The list is implicit, so a selection arrives in commandAction with menuList as the
     * displayable. The constructor turns off the settings, high score and about entries, so by
     * default the menu holds only new game or continue, help and exit.
     */
    public void showMenu() {
        menuList = new List("", List.IMPLICIT);
        if (gameStarted) {
            menuList.append(continueCommand.getLabel(), null);
        } else {
            menuList.append(newGameCommand.getLabel(), null);
        }
        menuList.append(helpCommand.getLabel(), null);
        if (settingsEnabled) menuList.append(settingsCommand.getLabel(), null);
        if (highScoresEnabled) menuList.append(highScoresCommand.getLabel(), null);
        if (aboutEnabled) menuList.append(aboutCommand.getLabel(), null);
        menuList.append(exitCommand.getLabel(), null);
        menuList.setCommandListener(this);
        display.setCurrent(menuList);
    }

    /**
     * Commands are first matched by identity. A selection from the menu list is then matched by
     * its label. Every command from any other displayable also reaches handleCodeCommand, which
     * acts only on the code box commands and passes the rest on to handleOtherCommand.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand || c == backCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == newGameCommand || c == continueCommand) {
            showScreen(SCREEN_GAME);
        } else if (c == helpCommand) {
            showScreen(SCREEN_HELP);
        } else if (c == highScoresCommand) {
            showScreen(SCREEN_HIGH_SCORES);
        } else if (c == aboutCommand) {
            showScreen(SCREEN_ABOUT);
        } else if (c == okCommand) {
            // Options are taken from the form only when OK comes from the settings form; they are
            // written when saveConfig runs in destroyApp.
            if (d == settingsForm) {
                setOptions(optionsGroup.isSelected(0), optionsGroup.isSelected(1), optionsGroup.isSelected(2));
            }
            
            showScreen(SCREEN_MENU);
        } else if (c == settingsCommand) {
            showScreen(SCREEN_SETTINGS);
        }

        if (d == menuList) {
            String s = menuList.getString(menuList.getSelectedIndex());
            if (s.equals(continueCommand.getLabel()) || s.equals(newGameCommand.getLabel())) {
                showScreen(SCREEN_GAME);
            }
            if (s.equals(helpCommand.getLabel())) {
                showScreen(SCREEN_HELP);
            }
            if (s.equals(highScoresCommand.getLabel())) {
                showScreen(SCREEN_HIGH_SCORES);
            }
            if (s.equals(aboutCommand.getLabel())) {
                showScreen(SCREEN_ABOUT);
            }
            if (s.equals(settingsCommand.getLabel())) {
                showScreen(SCREEN_SETTINGS);
            }
            if (s.equals(exitCommand.getLabel())) {
                destroyApp(false);
                notifyDestroyed();
            }
        } else {
            handleCodeCommand(c, d);
        }
    }

    /**
     * Stops the game, clears the display and saves the options. pauseApp does the same, so after a
     * pause, startApp builds a new game screen.
     */
    public void destroyApp(boolean b) {
        if (gameScreen != null) {
            gameScreen.stopGame();
        }
        
        display.setCurrent(null);

        saveConfig(b);
    }

    public void pauseApp() {
        destroyApp(false);
    }

    private boolean highScoresEnabled = true, settingsEnabled = true, aboutEnabled = true;

    public void setHighScoresEnabled(boolean b) {
        highScoresEnabled = b;
    }

    public void setSettingsEnabled(boolean b) {
        settingsEnabled = b;
    }

    public void setAboutEnabled(boolean b) {
        aboutEnabled = b;
    }

    public QixCanvas createGame() {
        return new QixCanvas(this);
    }

    /**
     * The level reached is used as the score. previousScreen is set after showScreen so the next
     * switch sees the menu as the screen it came from.
     */
    public void finishLevel() {
        gameStarted = false;

        tryUnlock(gameScreen.getLevel());
        
        showScreen(SCREEN_HIGH_SCORES);
        previousScreen = SCREEN_MENU;
    }

    /**
     * Hides the settings, high score and about menu entries unless a setter enables them again.
     */
    public MainMidlet() {
        setSettingsEnabled(false);
        setHighScoresEnabled(false);
        setAboutEnabled(false);
    }
}
