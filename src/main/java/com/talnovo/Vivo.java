package com.talnovo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

// Foreground service que mantiene vivo el proceso mientras el juego está en segundo plano
// (wake lock y wifi lock). Además muestra el progreso de descarga en la notificación.
public class Vivo extends Service {
    static final String CANAL = "mdk_conectado";
    static volatile Vivo yo;
    static volatile int pct = -1;                             // -1 = sin descarga en curso
    static volatile String texto = "Sigues conectado. Toca para volver al juego.";
    PowerManager.WakeLock wl;
    WifiManager.WifiLock wf;

    // Arranca el servicio (en primer plano desde Android 8).
    public static void arranca(Context c) {
        try {
            Intent it = new Intent(c, Vivo.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(it);
            else c.startService(it);
        } catch (Throwable e) { Log.w("Vivo", "arranca: " + e); }
    }

    public static void para(Context c) {
        try { c.stopService(new Intent(c, Vivo.class)); } catch (Throwable e) { Log.w("Vivo", "para: " + e); }
    }

    // Actualiza el indicador de progreso (0-100) y el texto de la notificación. Si el
    // servicio aún no existe lo arranca; si ya corre reemite la notificación.
    public static synchronized void progreso(Context c, int p, String t) {
        pct = p; texto = t;
        Vivo v = yo;
        // When the service is not running yet, onStartCommand builds the first notification from
        // the pct and texto just stored.
        if (v == null) { arranca(c); return; }
        try {
            ((NotificationManager)v.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4401, v.noti());
        } catch (Throwable e) { Log.w("Vivo", "progreso: " + e); }
    }

    Notification noti() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CANAL, "Conexion del juego",
                                                                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CANAL);
        } else b = new Notification.Builder(this);
        // Tocarla vuelve a la app.
        Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent can be null. In that case the notification has no tap action.
        PendingIntent pi = li == null ? null
            : PendingIntent.getActivity(this, 0, li, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String titulo = (pct >= 0) ? ("Descargando TALNOVO " + pct + " %") : "TALNOVO";
        b.setContentTitle(titulo)
         .setContentText(texto)
         .setSmallIcon(getApplicationInfo().icon)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        // The bar expects pct from 0 to 100. With -1, both the bar and the percentage title stay
        // hidden.
        if (pct >= 0) b.setProgress(100, pct, false);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    @Override public int onStartCommand(Intent it, int f, int id) {
        try {
            yo = this;
            // Desde Android 10 se indica el tipo dataSync; si falla, se para el servicio
            // sin tumbar el proceso del juego.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4401, noti(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(4401, noti());

            try {
                // The null checks keep repeated start commands from creating a second lock over
                // the one already held.
                if (wl == null) {
                    wl = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mdk:vivo");
                    // The timeout is 6*60*60*1000 = 21,600,000 ms, so the wake lock frees itself
                    // after six hours even if onDestroy never runs. With reference counting off, a
                    // single release frees it.
                    wl.setReferenceCounted(false); wl.acquire(6*60*60*1000L);
                }
                if (wf == null) {
                    int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                                             : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wf = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(mode, "mdk:vivo");
                    wf.setReferenceCounted(false); wf.acquire();
                }
            } catch (Throwable e) { Log.w("Vivo", "locks: " + e); }   // locks secundarios, no críticos
        } catch (Throwable e) { Log.w("Vivo", "onStartCommand: " + e); stopSelf(); }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // This is cleared first, under the lock that progreso holds, so later progreso calls start a
        // new service instead of notifying this one. A notification that progreso posted after the
        // system took down the foreground one is removed with it.
        synchronized (Vivo.class) { yo = null; ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(4401); }
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable t) {}
        try { if (wf != null && wf.isHeld()) wf.release(); } catch (Throwable t) {}
        super.onDestroy();
    }
    @Override public void onTaskRemoved(Intent r) { stopSelf(); }   // al deslizar el juego de recientes, parar limpio
    @Override public IBinder onBind(Intent i) { return null; }
}
