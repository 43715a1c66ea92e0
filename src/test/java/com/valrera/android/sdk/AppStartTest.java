/*
 * Checks that the application starts under Robolectric as ValreRaApplication, that the withdraw
 * screen then opens with a zero cash value and its item container, and that a caller waiting on
 * the account is still answered when the game asks for a refresh as well. Each test begins from
 * SdkTestBase's fresh stub server and restarted application.
 */
package com.valrera.android.sdk;

import android.widget.TextView;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.GameDataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends SdkTestBase {

    @Test
    public void applicationStartsAndWithdrawScreenOpens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ValreRaApplication);
        assertEquals(RuntimeEnvironment.getApplication(), ValreRaApplication.mApplication);
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        TextView cash = activity.findViewById(R.id.cashValue);
        assertEquals("0.00元", cash.getText().toString());
        assertNotNull(activity.findViewById(R.id.withdrawItemsContainer));
    }

    @Test
    public void aCallerWaitingForTheAccountIsAnsweredWhenTheGameAsksForItToo() {
        boolean[] answered = {false};
        // This done joins GameDataService's queue before the game's refresh is asked for, and the
        // await passes only once an ended fetch has run it.
        ServiceManager.getService(GameDataService.class).refreshAccount(() -> answered[0] = true);
        XSBusiSdk.refreshAccount();
        await(() -> answered[0]);
    }
}
