package com.valrera.android.sdk;

import android.widget.TextView;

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
}
