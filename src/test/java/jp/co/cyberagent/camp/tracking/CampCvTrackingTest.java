/*
 * Runs the conversion path end to end. CampTrackingReceiver stores a referrer,
 * CampCvTracking.sendConversion reads it and sends a GET to TrackingConst.CV_URL, and a local HTTP
 * server records each request line. A stored install date older than the conversion period stops
 * the send. Each test starts without the stored parameter file and with a fresh server on the
 * URL's port.
 */
package jp.co.cyberagent.camp.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import jp.co.cyberagent.camp.receiver.CampTrackingReceiver;
import jp.co.cyberagent.camp.util.TrackingConst;
import jp.co.cyberagent.camp.util.io.FileValueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInTracker;

/**
 * The conversion goes to TrackingConst.CV_URL, which the pom points at localhost for the tests
 * (system property camp.cv.url); the stand-in tracker listens on its port.
 */
@RunWith(RobolectricTestRunner.class)
public class CampCvTrackingTest {
    private StandInTracker tracker;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fails early, before binding a port, if the URL would send requests anywhere other than
        // this machine.
        assertTrue("camp.cv.url must point at localhost: " + TrackingConst.CV_URL,
                TrackingConst.CV_URL.startsWith("http://localhost:"));
        tracker = new StandInTracker(URI.create(TrackingConst.CV_URL).getPort());
        app = RuntimeEnvironment.getApplication();
        // The receiver keeps the first referrer it stores, so a file left by an earlier test would
        // override this test's referrer.
        app.deleteFile(TrackingConst.CV_PARAM_CONFIG_FILE);
    }

    @After
    public void tearDown() {
        // tracker is null when setUp failed before the server was created, for example at the
        // localhost assertion.
        if (tracker != null) {
            tracker.stop();
        }
    }

    @Test
    public void conversionUrlCarriesTheStoredReferrersParameters() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", "camp_I4C_SBR_I4U");
        new CampTrackingReceiver().onReceive(app, intent);

        CampCvTracking.sendConversion(app, 20);

        // Requests are read right after sendConversion returns, so the test relies on the request
        // having completed by then.
        List<String> requests = tracker.getRequests();
        assertEquals(1, requests.size());
        // The referrer's parts fill the URL: I4C becomes a path segment after /s/, SBR and I4U go
        // to sbr and i4u, and rf carries the whole referrer. The trailing space ends the URI
        // before the User-Agent part of the recorded line.
        assertTrue(requests.get(0), requests.get(0).startsWith(
                "GET /s/I4C/?cv=20&sbr=SBR&i4u=I4U&rf=camp_I4C_SBR_I4U&ver=1.0&method=sendConversion "));
    }

    @Test
    public void conversionIsNotSentPastItsPeriod() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", TrackingConst.CAMP_DATE_LOCALE);
        format.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);
        Calendar installed = Calendar.getInstance(TrackingConst.CAMP_DATE_TIMEZONE, TrackingConst.CAMP_DATE_LOCALE);
        // The install date is set one day past the default period and formatted as yyyyMMdd in the
        // tracking time zone and locale, so only its age stops the send.
        installed.add(Calendar.DATE, -(TrackingConst.DEFAULT_CV_PERIOD_DAY + 1));
        FileValueManager.setApplicationContextValue(app, TrackingConst.KEY_CV_PARAM,
                "{\"CAMP_APP_DL_DATE\":\"" + format.format(installed.getTime())
                + "\",\"i4c\":\"I4C\",\"sbr\":\"SBR\",\"i4u\":\"I4U\",\"rf\":\"camp_I4C_SBR_I4U\"}");

        CampCvTracking.sendConversion(app, 20);

        assertEquals(0, tracker.getRequests().size());
    }
}
