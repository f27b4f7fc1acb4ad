package jp.co.NorlaRa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the ad install-acknowledgement service, which is not in the tree and is not
 * rebuilt: it takes the extras that AppRoot passes and stops itself, sending nothing.
 */
public class CARAck extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.getCharSequenceExtra("appkey");
            intent.getCharSequenceExtra("cid");
            intent.getCharSequenceExtra("pid");
            intent.getIntExtra("nor", 0);
            intent.getBooleanExtra("mcwait", false);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
