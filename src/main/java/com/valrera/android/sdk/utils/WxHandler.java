/*
 * Binds WeChat to the account in two steps: WeChatAuth returns an auth code, then
 * GameDataService.bindWx sends it to the server. Only a successful bind sets the stored flag that
 * UnityNative.hasRegister reads, and it is set before the caller is told.
 */
package com.valrera.android.sdk.utils;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.RequestHandler;

import stub.wechat.WeChatAuth;

/**
 * WeChat login: WeChat gives an auth code, the server binds it to the account.
 */
public class WxHandler {

    /**
     * Package-private so UnityNative can read the same DataCenter key; 1 means bound.
     */
    static final String KEY_WX_BIND = "wx_bind";

    public interface WXLoginResultCallback {
        void onWxBindSuccess();

        void onWxBindError(String msg);
    }

    public static void login(final WXLoginResultCallback callback) {
        WeChatAuth.requestCode(XSBusi.context, new WeChatAuth.Listener() {
            @Override
            public void onCode(String code) {
                ServiceManager.getService(GameDataService.class).bindWx(code, new RequestHandler<BaseRespBean>() {
                    @Override
                    public void onPostRequestSuccess(String action, BaseRespBean bean, String rawData) {
                        DataCenter.putInt(KEY_WX_BIND, 1);
                        callback.onWxBindSuccess();
                    }

                    @Override
                    public void onPostRequestFail(String action, int code, String message) {
                        // A transport failure gets a fixed user message; the HTTP code and message
                        // are dropped.
                        callback.onWxBindError("微信绑定失败，请稍后重试");
                    }

                    @Override
                    public void onPostRequestServerError(String action, String respCode, String msg) {
                        // A server error passes the server's own msg to the caller.
                        callback.onWxBindError(msg);
                    }
                });
            }
        });
    }
}
