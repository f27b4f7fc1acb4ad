package app.roms.game;

import android.view.View;

import app.roms.battle.SyncWorker;

/**
 * Session state that the sync worker shares with the screens, and the redraw hook: a server reply
 * handled by the worker, or a change of the save state, asks the overlay view to draw again.
 * The fields are read and written under the worker's write lock.
 */
public final class Ui {
    /** The overlay view that draws the 2D interface; set when the screen is laid out. */
    public static View view;
    /** Set when the reply to the world entry request has arrived: its code, value and flag. */
    public boolean syncPending;
    public int syncCode;
    public int syncValue;
    public boolean syncClientId;
    /** Set when the server cancels the entry; the title screen clears it. */
    public boolean cancelled;
    private final SyncWorker worker;

    public Ui(SyncWorker worker) {
        this.worker = worker;
    }

    public static void invalidate() {
        // Read once, so a view cleared between the check and the call cannot cause a null
        // dereference. postInvalidate is used because the worker thread calls this, not the UI
        // thread.
        View target = view;
        if (target != null) {
            target.postInvalidate();
        }
    }

    /** Called by the worker once the entries of a reply are queued. */
    public final void refresh() {
        // Without a worker nothing is redrawn.
        if (worker != null) {
            invalidate();
        }
    }
}
