/*
 * Tests AcceptDegreeService's data. They check which version comes back with the server's
 * acceptDegree flag off and on. They also check that failed downloads count down the private
 * static tryCount and store nothing, and that data stored today is returned with no download.
 * triesLeft reads that counter by reflection.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.SdkTestBase;
import com.valrera.android.xsbusi.database.DataCenter;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class AcceptDegreeServiceTest extends SdkTestBase {

    private static int triesLeft() throws Exception {
        Field tryCount = AcceptDegreeService.class.getDeclaredField("tryCount");
        tryCount.setAccessible(true);
        // The field is static, so no instance is passed.
        return tryCount.getInt(null);
    }

    @Test
    public void theBundledDataFollowsTheServersFlag() throws Exception {
        String first = AcceptDegreeService.getInstance().getAcceptDegreeData();
        assertEquals(1, JSON.parseObject(first).getIntValue("version"));
        server.acceptDegree = true;
        // The flag is set before restartApp so that the restarted app reads it.
        restartApp();
        String second = AcceptDegreeService.getInstance().getAcceptDegreeData();
        assertEquals(2, JSON.parseObject(second).getIntValue("version"));
        assertNotEquals(first, second);
    }

    @Test
    public void theDownloadIsTriedFiveTimesInAllAndStoresNothing() throws Exception {
        AcceptDegreeService.getInstance().getAcceptDegreeData();
        // Starting from 5, as the last test shows, five failed tries bring the count to 0.
        await(() -> {
            try {
                return triesLeft() == 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("", DataCenter.getString("accept_degree_data", ""));
        // Nothing was stored, so the next call tries once more, with no retries left.
        AcceptDegreeService.getInstance().getAcceptDegreeData();
        await(() -> {
            try {
                return triesLeft() == -1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void dataStoredTodayWinsAndNoDownloadStarts() throws Exception {
        DataCenter.putString("accept_degree_data", "{\"version\":9}");
        DataCenter.putLong("accept_degree_time", System.currentTimeMillis());
        assertEquals("{\"version\":9}", AcceptDegreeService.getInstance().getAcceptDegreeData());
        // Still 5: the data stored with today's time was returned before any try began.
        assertEquals(5, triesLeft());
    }
}
