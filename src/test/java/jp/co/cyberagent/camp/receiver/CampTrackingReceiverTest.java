/*
 * Feeds install-referrer broadcasts to CampTrackingReceiver and reads what it saves under
 * KEY_CV_PARAMETER in the app's context files, decoded from JSON. The sequence checks that a
 * malformed referrer saves nothing and that the first valid referrer stays stored when another
 * arrives.
 */
package jp.co.cyberagent.camp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import jp.co.cyberagent.camp.util.JSONConverter;
import jp.co.cyberagent.camp.util.io.FileValueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampTrackingReceiverTest {
    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
    }

    @Test
    public void installReferrerIsStoredOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CampTrackingReceiver receiver = new CampTrackingReceiver();
        receiver.onReceive(context, referrer("camp_track%5Fignored"));
        // The first referrer does not split into four underscore-separated parts, so no file is
        // written.
        assertFalse(FileValueManager.isFoundApplicationContextFile(context, "KEY_CV_PARAMETER"));
        receiver.onReceive(context, referrer("camp_track_sub_app"));
        receiver.onReceive(context, referrer("camp_other_sub_app"));
        Map<String, String> stored = JSONConverter.decode(
                FileValueManager.getApplicationContextValue(context, "KEY_CV_PARAMETER"));
        // i4c is still track, from the first valid referrer, rather than other from the second;
        // i4u is app in both, so only i4c tells them apart.
        assertEquals("track", stored.get("i4c"));
        assertEquals("app", stored.get("i4u"));
    }
}
