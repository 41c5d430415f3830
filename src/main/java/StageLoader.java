/*
 * Keeps one saved stage as record 1 of the "stage" record store and copies it back into the
 * GameCanvas fields. Byte 0 is the mode, byte 1 the map and byte 2 the stage number, followed by
 * four rows of five played flags. save and load each open the store, creating it if needed, and
 * close it in finally; failures are printed, not thrown.
 */
import javax.microedition.rms.RecordStore;

/**
 * Saves the run (mode, map, stage number and the played-stage table) in the record store and
 * reads it back into the GameCanvas fields for Continue.
 */
public class StageLoader {
    private static final String STORE_NAME = "stage";

    private GameCanvas game;

    public StageLoader(GameCanvas game) {
        this.game = game;
    }

    // 保存当前关卡，替换之前的存档
    public void save() {
        // 3 + 4 × 5 = 23 bytes. Each value is narrowed to a signed byte, so only 0 to 127 reads
        // back unchanged.
        byte[] data = new byte[3 + 4 * 5];
        data[0] = (byte) game.stageType;
        data[1] = (byte) game.mapType;
        data[2] = (byte) game.stageNumber;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(game.stageDone[i], 0, data, 3 + i * 5, 5);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record added to a new store gets ID 1, which is the ID that setRecord and
            // getRecord use afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("save error: " + e);
        } finally {
            close(store);
        }
    }

    // 读取存档，没有存档时不改变
    public void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                // With no save, every field keeps its value, and finally still closes the store.
                return;
            }
            byte[] data = store.getRecord(1);
            game.stageType = data[0];
            game.mapType = data[1];
            game.stageNumber = data[2];
            for (int i = 0; i < 4; i++) {
                System.arraycopy(data, 3 + i * 5, game.stageDone[i], 0, 5);
            }
        } catch (Exception e) {
            System.out.println("load error: " + e);
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println("close error: " + e);
            }
        }
    }
}
