/*
 * At start, stores the application in static fields, then has three services refresh their config
 * and the account; each service is made on its first ServiceManager lookup.
 */
package com.valrera.android.sdk;

import android.app.Application;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.TaskService;

public class ValreRaApplication extends Application {

    public static Application mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        // DataCenter and ChannelTools read XSBusi.context, so it is set before the service calls
        // below.
        XSBusi.context = this;
        ServiceManager.getService(InitConfigService.class).checkConfigUpdate();
        ServiceManager.getService(GameDataService.class).refreshAccount(null);
        ServiceManager.getService(TaskService.class).checkConfigUpdate();
    }
}
