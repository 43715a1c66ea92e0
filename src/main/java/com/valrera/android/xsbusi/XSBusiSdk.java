/*
 * Static entry points that each look up a service through ServiceManager and forward the call, so
 * callers never hold a service. Only withdrawBall adds a step: on success it refreshes the account
 * before reporting. The WeChat calls go to UnityNative and WxHandler instead of to a service.
 */
package com.valrera.android.xsbusi;

import android.app.Activity;

import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawNewConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketService;
import com.valrera.android.xsbusi.service.TaskService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;
import com.valrera.android.xsbusi.service.WithdrawServiceV6;

/**
 * What the screens and the game call; each call goes to the service that holds it.
 */
public class XSBusiSdk {

    public static String getUserAmount() {
        // The account balance as text, from GameDataService.
        return ServiceManager.getService(GameDataService.class).getAmountString();
    }

    public static int getUserSatisfied() {
        return ServiceManager.getService(TaskService.class).getSatisfiedValue();
    }

    public static void reportSatisfiedValue(int satisfiedValue) {
        // Stores the value in TaskService; getUserSatisfied asks the same service.
        ServiceManager.getService(TaskService.class).setSatisfiedValue(satisfiedValue);
    }

    public static int getSUCCCount() {
        return ServiceManager.getService(RedPacketService.class).getSUCCount();
    }

    public static int getDailySUCCount() {
        return ServiceManager.getService(RedPacketService.class).getDailySUCCount();
    }

    /**
     * This call and the four after it answer from InitConfigService.
     */
    public static boolean hasAttr() {
        return ServiceManager.getService(InitConfigService.class).hasAttr();
    }

    public static boolean hasRealAttr() {
        return ServiceManager.getService(InitConfigService.class).hasRealAttr();
    }

    public static boolean isCoopChannel() {
        return ServiceManager.getService(InitConfigService.class).isCoopChannel();
    }

    public static boolean getInsertion() {
        return ServiceManager.getService(InitConfigService.class).getInsertion();
    }

    public static int getWithdrawSatisfied() {
        return ServiceManager.getService(InitConfigService.class).getWithdrawSatisfied();
    }

    /**
     * The amount withdraw config comes from WithdrawServiceV5 and the ball config from
     * WithdrawServiceV6; both answer through callbacks.
     */
    public static void getNewWithdrawConfig(WithdrawConfigCallback callback) {
        ServiceManager.getService(WithdrawServiceV5.class).getGameConfig(callback);
    }

    public static void getBallWithdrawConfig(WithdrawNewConfigCallback callback) {
        ServiceManager.getService(WithdrawServiceV6.class).getGameConfig(callback);
    }

    public static void withdraw(Activity activity, int id, WithdrawCallback callback) {
        ServiceManager.getService(WithdrawServiceV5.class).withdraw(id, callback);
    }

    /**
     * A ball paid out lowers the balance on the server, so the account is fetched before the
     * caller hears the success, as the amount withdrawal does.
     */
    public static void withdrawBall(int id, WithdrawCallback callback) {
        ServiceManager.getService(WithdrawServiceV6.class).withdraw(id, result -> {
            // The code is compared as text: WithdrawResult stores its int code as a string, so 0
            // becomes "0".
            if ("0".equals(result.code)) {
                // The callback is handed to refreshAccount, so it runs only when that refresh
                // calls it.
                ServiceManager.getService(GameDataService.class).refreshAccount(() -> callback.onWithdrawResult(result));
            } else {
                // On any other code the caller is told at once, with no refresh.
                callback.onWithdrawResult(result);
            }
        });
    }

    public static void getWithdrawRecord(int page, WithdrawRecordCallback callback) {
        // page is passed unchanged to WithdrawServiceV5.
        ServiceManager.getService(WithdrawServiceV5.class).getWithdrawRecord(page, callback);
    }

    public static boolean isWXBind() {
        // Reads the stored flag that a successful WxHandler bind sets.
        return UnityNative.hasRegister();
    }

    public static void wxBind(WxHandler.WXLoginResultCallback callback) {
        WxHandler.login(callback);
    }

    public static void refreshAccount() {
        // A refresh with no callback; no one is told when it ends.
        ServiceManager.getService(GameDataService.class).refreshAccount(null);
    }
}
