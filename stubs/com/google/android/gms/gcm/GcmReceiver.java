// Stand-in for GCM's GcmReceiver (not served): hands a received message Intent to the app's service that handles its action (the GcmListenerService).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        service.removeCategory(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (!services.isEmpty()) {
            service.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        }
        // No wake lock is held here, unlike GCM's receiver, which holds one.
        context.startService(service);
    }
}
