/*
 * Robolectric tests that drive the Vivo service only through its static calls arranca, progreso
 * and para, then build the service from the start Intent those calls queued on the application
 * shadow. crea takes that Intent, creates and starts the service and records its controller, so
 * limpia can destroy every instance after the test and reset Vivo's static pct and texto. The
 * tests check the foreground notification under id 4401, its title, text, icon and progress, the
 * wake and Wi-Fi locks, and stopping.
 */
package com.talnovo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.net.wifi.WifiManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Cada prueba parte de las llamadas estáticas de Vivo y deja que Robolectric cree el servicio
// con el Intent que se pidió a Android.
@RunWith(RobolectricTestRunner.class)
public class VivoTest {
    static final String TEXTO = "Sigues conectado. Toca para volver al juego.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<ServiceController<Vivo>> vivos = new ArrayList<>();

    Vivo crea() {
        // This consumes the queued start request, so each crea call needs its own earlier arranca
        // or progreso; with none queued, it is null and the test fails here.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, Vivo.class), it.getComponent());
        ServiceController<Vivo> sc = Robolectric.buildService(Vivo.class, it).create().startCommand(0, 1);
        vivos.add(sc);
        return sc.get();
    }

    @After public void limpia() {
        for (ServiceController<Vivo> sc : vivos) sc.destroy();
        // -1 with TEXTO is the idle state: as progresoReemiteLaNotificacion shows, it gives the
        // plain "TALNOVO" title and a progress maximum of 0.
        Vivo.pct = -1; Vivo.texto = TEXTO;
    }

    static String titulo(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }
    /**
     * Returns null when nothing is posted under 4401.
     */
    Notification notificada() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4401); }

    @Test public void arrancaEnPrimerPlanoConLocks() throws Exception {
        Vivo.arranca(app);
        Vivo v = crea();
        Notification n = shadowOf(v).getLastForegroundNotification();
        assertEquals(4401, shadowOf(v).getLastForegroundNotificationId());
        assertEquals("TALNOVO", titulo(n));
        assertEquals(TEXTO, n.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(0, app.getApplicationInfo().icon);
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            app.getPackageManager().getServiceInfo(new ComponentName(app, Vivo.class), 0).getForegroundServiceType());
        // The locks are captured before a second start so assertSame can show that a repeated
        // onStartCommand keeps the same locks.
        PowerManager.WakeLock wl = v.wl; WifiManager.WifiLock wf = v.wf;
        assertTrue(wl.isHeld() && wf.isHeld());
        assertEquals(Service.START_NOT_STICKY, v.onStartCommand(null, 0, 2));
        assertSame(wl, v.wl); assertSame(wf, v.wf);
    }

    @Test public void progresoReemiteLaNotificacion() {
        Vivo.arranca(app);
        crea();
        // Reposting under the same id puts the percentage in the title, e.g. 42 gives "Descargando
        // TALNOVO 42 %", and sets the bar out of 100.
        Vivo.progreso(app, 42, "Bajando datos");
        Notification n = notificada();
        assertEquals("Descargando TALNOVO 42 %", titulo(n));
        assertEquals("Bajando datos", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(42, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Vivo.progreso(app, -1, TEXTO);
        n = notificada();
        assertEquals("TALNOVO", titulo(n));
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test public void progresoSinServicioLoArranca() {
        // With no service running, progreso still queues a start, and the first foreground
        // notification already carries 7 %.
        Vivo.progreso(app, 7, "Bajando datos");
        assertEquals("Descargando TALNOVO 7 %", titulo(shadowOf(crea()).getLastForegroundNotification()));
    }

    @Test public void paraLiberaLosLocks() throws Exception {
        Vivo.arranca(app);
        Vivo v = crea();
        Vivo.para(app);
        assertEquals(new ComponentName(app, Vivo.class), shadowOf(app).getNextStoppedService().getComponent());
        // para only records a stop request on the shadow, so the controller is destroyed by hand
        // to run the teardown that releases both locks.
        vivos.remove(0).destroy();
        assertFalse(v.wl.isHeld() || v.wf.isHeld());
        Vivo.progreso(app, 3, "Bajando datos");
        // peek leaves the Intent queued; after teardown, a progress report asks for a new start.
        assertNotNull(shadowOf(app).peekNextStartedService());
        // Un hilo de descarga que informa mientras el servicio se cierra no deja notificación huérfana.
        for (int i = 0; i < 50; i++) {
            Vivo.arranca(app); crea();
            // The worker keeps reporting until Vivo.yo reads null, racing the destroy on the main
            // thread; fifty rounds make the overlap likely, and after each round no notification
            // 4401 may remain.
            Thread hilo = new Thread(() -> { for (int k = 0; k < 500 && Vivo.yo != null; k++) Vivo.progreso(app, 5, TEXTO); });
            hilo.start(); vivos.remove(0).destroy(); hilo.join();
            assertNull(notificada());
        }
    }

    @Test public void alQuitarDeRecientesSePara() {
        Vivo.arranca(app);
        Vivo v = crea();
        v.onTaskRemoved(null);
        assertTrue(shadowOf(v).isStoppedBySelf());
    }

    @Test public void tocarAbreElLanzadorSiLoHay() {
        Vivo.arranca(app);
        Vivo v = crea();
        // Without a launcher activity in the package, the notification has no tap action.
        assertNull(shadowOf(v).getLastForegroundNotification().contentIntent);
        ComponentName juego = new ComponentName(app, "com.talnovo.Juego");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(juego);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(juego, f);
        // A progress report rebuilds the notification, which now picks up the activity registered
        // with the MAIN and LAUNCHER filter.
        Vivo.progreso(app, 1, TEXTO);
        PendingIntent pi = notificada().contentIntent;
        assertTrue(shadowOf(pi).isActivity());
        assertEquals(juego, shadowOf(pi).getSavedIntent().getComponent());
    }
}
