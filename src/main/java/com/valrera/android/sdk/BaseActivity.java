/*
 * Fixes the order of screen setup in onCreate: the subclass's layout, then its view lookup, then
 * its data load. It also keeps one loading dialog, made on first use and reused, and sends toasts
 * through SafeToast.
 */
package com.valrera.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.valrera.android.sdk.utils.SafeToast;

/**
 * A screen: its layout is set, then its views are found, then its data is loaded.
 */
public abstract class BaseActivity extends Activity {

    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initView, or findViewById there finds nothing.
        setContentView(getLayoutResId());
        initView();
        initData();
    }

    protected abstract int getLayoutResId();

    protected void initView() {
    }

    protected abstract void initData();

    protected void showLoading() {
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setMessage("加载中…");
            loading.setCancelable(false);
        }
        loading.show();
    }

    protected void hideLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    protected void showToast(String msg) {
        SafeToast.show(this, msg, Toast.LENGTH_SHORT);
    }
}
