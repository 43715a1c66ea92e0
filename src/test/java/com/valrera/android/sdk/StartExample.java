/*
 * Plays the game's part against the SDK and prints what the withdraw screen shows instead of
 * asserting it. One stub server serves the whole class, started before it and stopped after it.
 * The test hands in a printing bridge, waits for the start's account fetch, builds
 * WithdrawActivity2, waits until the amount grid has cells or a toast appeared, and then prints
 * the screen's texts and cells.
 */
package com.valrera.android.sdk;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.database.DataCenter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.SdkServerStub;

/**
 * The README's start: the stand-in server comes up (unless -Dstub.server=off), Robolectric starts
 * the application from the manifest, and this plays the game's part: it hands in a bridge that
 * prints what it hears, opens WithdrawActivity2 and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static SdkServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        // With stub.server set to off, server stays null, so the account wait and the stop below
        // are skipped.
        if (!"off".equals(System.getProperty("stub.server"))) {
            server = new SdkServerStub();
            server.start(SdkServerStub.PORT);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playTheGame() {
        BridgeHelper.setBridge((action, json) -> System.out.println("game heard: " + action + " " + json));
        if (server != null) {
            // The game opens the screen once the start has fetched the account.
            SdkTestBase.await(() -> DataCenter.getString("config_GameDataService", null) != null);
        }
        // setup() takes the activity through creation and resume, as opening the screen would.
        WithdrawActivity2 screen = Robolectric.buildActivity(WithdrawActivity2.class).setup().get();
        RecyclerView amounts = screen.findViewById(R.id.rv_amount_list);
        RecyclerView balls = screen.findViewById(R.id.rv_ball_list);
        // A toast also ends the wait, so the prints still run when the amount grid stays empty.
        SdkTestBase.await(() -> amounts.getChildCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("balance:      " + text(screen.findViewById(R.id.tv_amount)));
        System.out.println("satisfaction: " + text(screen.findViewById(R.id.tv_count_2048)));
        System.out.println("amounts:      " + cells(amounts));
        System.out.println("balls:        " + cells(balls));
        System.out.println("condition:    " + text(screen.findViewById(R.id.tv_amount_condition_title))
                + " " + text(screen.findViewById(R.id.tv_amount_condition_info)));
        System.out.println("tips:         " + text(screen.findViewById(R.id.tv_withdraw_info)));
        System.out.println("toast:        " + ShadowToast.getTextOfLatestToast());
    }

    private static String text(TextView view) {
        // Line breaks become " / " so each printed field stays on one output line.
        return view.getText().toString().replace("\n", " / ");
    }

    private static String cells(RecyclerView grid) {
        StringBuilder sb = new StringBuilder();
        for (TextView cell : SdkTestBase.cells(grid)) {
            // Each cell's text is followed by [selected] when that cell is selected, which shows
            // the screen's default choice.
            sb.append(cell.getText()).append(cell.isSelected() ? "[selected] " : " ");
        }
        return sb.toString();
    }
}
