package com.valrera.android.sdk;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrera.android.sdk.utils.WxHandler;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.AcceptDegreeService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;
import com.valrera.android.xsbusi.service.WithdrawServiceV6;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.tongdun.mobrisk.TDRisk;
import stub.server.SdkServerStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test: a fresh stand-in server on the manifest's port, a game bridge that records what it
 * hears, and the application started again on a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected SdkServerStub server;
    /** What the game heard, as "action json". */
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        startServer();
        BridgeHelper.setBridge((action, json) -> heard.add(action + " " + json));
        restartApp();
    }

    /** A fresh stand-in server. */
    protected void startServer() throws Exception {
        server = new SdkServerStub();
        server.start(SdkServerStub.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As a new process: no services made yet, static state as loaded, then the start; stored data stays. */
    protected void restartApp() throws Exception {
        Field services = ServiceManager.class.getDeclaredField("services");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        setStatic(AcceptDegreeService.class, "tryCount", 5);
        setStatic(TDRisk.class, "blackBox", "");
        WithdrawServiceV5.isExpired = true;
        WithdrawServiceV6.isExpired = true;
        // The start's answers are dropped, so that waiting for them waits for this start's.
        DataCenter.remove("config_InitConfigService");
        DataCenter.remove("config_GameDataService");
        RuntimeEnvironment.getApplication().onCreate();
        await(() -> DataCenter.getString("config_InitConfigService", null) != null
                && DataCenter.getString("config_GameDataService", null) != null);
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main thread, its clock 50 ms a step, until the condition holds; fails after 10 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The withdraw cells under the view, in order. */
    public static List<TextView> cells(View view) {
        List<TextView> cells = new ArrayList<>();
        if (view.getId() == R.id.tv_withdraw_amount) {
            cells.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
        }
        return cells;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Binds WeChat through WeChat's stand-in and the server. */
    protected static void bindWx() {
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
            }

            @Override
            public void onWxBindError(String msg) {
                fail(msg);
            }
        });
        await(XSBusiSdk::isWXBind);
    }

    /** The last thing the game heard for this action, or null. */
    protected String lastHeard(String action) {
        String last = null;
        for (String call : heard) {
            if (call.startsWith(action + " ")) {
                last = call.substring(action.length() + 1);
            }
        }
        return last;
    }
}
