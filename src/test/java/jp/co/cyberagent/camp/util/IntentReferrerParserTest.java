/*
 * Checks that IntentReferrerParser splits a referrer of the form camp_a_b_c into the rf, i4c, sbr
 * and i4u values, and refuses other shapes with IntentReferrerParseException.
 */
package jp.co.cyberagent.camp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import jp.co.cyberagent.camp.util.exception.IntentReferrerParseException;

import org.junit.Test;

public class IntentReferrerParserTest {
    @Test
    public void fourPartsGiveTheTrackingValues() throws Exception {
        Map<String, String> map = IntentReferrerParser.parse("camp_track_sub_app");
        // rf keeps the referrer unchanged, and the three parts after the prefix go to i4c, sbr and
        // i4u in order.
        assertEquals("camp_track_sub_app", map.get(TrackingConst.KEY_RF));
        assertEquals("track", map.get(TrackingConst.KEY_I4C));
        assertEquals("sub", map.get(TrackingConst.KEY_SBR));
        assertEquals("app", map.get(TrackingConst.KEY_I4U));
    }

    @Test
    public void malformedReferrersAreRefused() {
        // Refused in turn: three parts, five parts, an empty part, and an empty first part where
        // camp belongs.
        for (String referrer : new String[] {"camp_a_b", "camp_a_b_c_d", "camp__b_c", "_a_b_c"}) {
            try {
                IntentReferrerParser.parse(referrer);
                fail(referrer);
            } catch (IntentReferrerParseException expected) {
            }
        }
    }
}
