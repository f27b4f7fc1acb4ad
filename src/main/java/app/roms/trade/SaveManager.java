package app.roms.trade;

import app.roms.view.GameView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Keeps the text of a book that is not held in one of the save state's ten book slots in its own
 * private file, "book/<id>": the name, the page count, then each page (null pages as "").
 */
public final class SaveManager {

    private SaveManager() {
    }

    /**
     * True only when saveFile reports 1. Any exception, such as a name or page whose encoded form
     * is over 65535 bytes for writeUTF, gives false.
     */
    public static boolean storeBook(int refId, String name, String[] pages) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name == null ? "" : name);
            // A null page array is stored as zero pages.
            int count = pages == null ? 0 : pages.length;
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(pages[i] == null ? "" : pages[i]);
            }
            out.close();
            return GameView.saveFile("book/" + refId, bytes.toByteArray()) == 1;
        } catch (Exception e) {
            return false;
        }
    }
}
