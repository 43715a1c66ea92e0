/*
 * Base for services that fetch a config reply from the SDK server, keep it in DataCenter as JSON
 * and load it back when the service is constructed. checkConfigUpdate fetches only when a subclass
 * does not block it and the config counts as expired, which by default means none is stored. On
 * success it stores and persists the reply, then calls a hook. postRequest lets subclasses make
 * other calls whose reply type comes from the handler.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.network.HttpRequestHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A service whose config comes from the SDK's server and is kept in DataCenter, read back when
 * the service is made.
 */
public class BaseService<T extends BaseRespBean> {

    /**
     * The manifest's meta-data that holds the server's address.
     */
    private static final String META_SERVER = "SDK_SERVER";

    protected T config;
    private final Type configType;

    public BaseService() {
        // Needs a subclass that directly extends BaseService with a concrete type argument;
        // otherwise the cast to ParameterizedType fails. The stored JSON and fetched replies are
        // read into that type.
        configType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        String json = DataCenter.getString(getConfigKey(), null);
        if (!TextUtils.isEmpty(json)) {
            config = JSON.parseObject(json, configType);
        }
    }

    private String getConfigKey() {
        // Each subclass gets its own key: a subclass whose simple name is AService stores under
        // config_AService.
        return "config_" + getClass().getSimpleName();
    }

    protected void restoreConfig() {
        // Saves the current config to DataCenter; the constructor reads it back the next time the
        // service is made.
        DataCenter.putString(getConfigKey(), JSON.toJSONString(config));
    }

    public void checkConfigUpdate() {
        if (isUpdateBlocked() || !isExpired()) {
            return;
        }
        post(getRequestAction(), getRequestParams(), configType, new RequestHandler<T>() {
            @Override
            public void onPostRequestSuccess(String action, T bean, String rawData) {
                config = bean;
                // Persisted before the hook, so the hook sees the stored copy already updated.
                restoreConfig();
                onUpdateConfigSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String message) {
                onUpdateConfigFailOver();
            }

            @Override
            public void onPostRequestServerError(String action, String respCode, String msg) {
                onUpdateConfigFailOver();
            }
        });
    }

    protected boolean isExpired() {
        return config == null;
    }

    protected boolean isUpdateBlocked() {
        return false;
    }

    protected String getRequestAction() {
        return null;
    }

    protected Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    protected void onUpdateConfigSuccess() {
    }

    protected void onUpdateConfigFailOver() {
    }

    /**
     * Posts the params as JSON to the server's address plus the action. A reply of code 0 is read
     * into the handler's type argument.
     */
    protected <R> void postRequest(String action, Map<String, Object> params, RequestHandler<R> handler) {
        Type handlerType = null;
        // Only the interfaces the handler's class implements directly are searched; if none is a
        // parameterized RequestHandler, handlerType stays null.
        for (Type type : handler.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == RequestHandler.class) {
                handlerType = ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        post(action, params, handlerType, handler);
    }

    private <R> void post(String action, Map<String, Object> params, Type beanType, RequestHandler<R> handler) {
        String url = ChannelTools.getMetaData(META_SERVER) + action;
        // The params are always serialized, so even an empty map sends the body {} and the call is
        // a POST.
        HttpRequestHelper.post(url, JSON.toJSONString(params), new HttpRequestHelper.PostCallback() {
            @Override
            public void onRequestOk(String result) {
                R bean = null;
                JSONObject reply;
                try {
                    reply = JSON.parseObject(result);
                    // The bean is built only for code "0"; other codes leave it null.
                    if ("0".equals(reply.getString("code"))) {
                        bean = reply.toJavaObject(beanType);
                    }
                } catch (Exception e) {
                    // JSON that cannot be parsed, or a failed conversion, is reported as a
                    // transport failure with code -1, and neither success nor server error
                    // follows.
                    handler.onPostRequestFail(action, -1, "bad reply: " + e.getMessage());
                    return;
                }
                String code = reply.getString("code");
                if ("0".equals(code)) {
                    handler.onPostRequestSuccess(action, bean, result);
                } else {
                    // A nonzero code passes the server's code text and msg to the handler.
                    handler.onPostRequestServerError(action, code, reply.getString("msg"));
                }
            }

            @Override
            public void onRequestError(int httpCode, String message) {
                handler.onPostRequestFail(action, httpCode, message);
            }
        });
    }
}
