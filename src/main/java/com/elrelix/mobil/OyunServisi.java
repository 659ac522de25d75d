/*
 * Keeps a low-importance, ongoing notification up and holds the service in the foreground while
 * the game is open. Callers use the static start and stop helpers, which log any failure instead
 * of throwing. onStartCommand builds the channel and notification, then promotes the service. The
 * service stops itself when its task is removed, and binding is not supported.
 */
package com.elrelix.mobil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Ön plan servisi: oyun açıkken kalıcı bir bildirimle {@code startForeground} çağırır;
 * görev kaldırıldığında kendini durdurur.
 */
public final class OyunServisi extends Service {

    static final String TAG = "OyunServisi";
    static final String KANAL = "alchemy_oyun";
    /**
     * Notification id passed to startForeground, which rejects an id of 0.
     */
    static final int NO = 1501;

    public static void baslat(Context c) {
        try {
            // Uses plain startService, so on Android 8+ a call made while the app is in the
            // background can throw; the catch only logs it.
            c.startService(new Intent(c, OyunServisi.class));
        } catch (Throwable t) {
            Log.w(TAG, "baslat: " + t);
        }
    }

    public static void durdur(Context c) {
        try {
            c.stopService(new Intent(c, OyunServisi.class));
        } catch (Throwable t) {
            Log.w(TAG, "durdur: " + t);
        }
    }

    @Override
    public int onStartCommand(Intent i, int f, int id) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b;
            // Channels exist only from Android 8; creating an existing channel id again does not
            // duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel nc = new NotificationChannel(KANAL, "Oyun açık",
                        NotificationManager.IMPORTANCE_LOW);
                nc.setDescription("Oyun arka plandayken bağlantının kopmaması için");
                nc.setShowBadge(false);
                if (nm != null) nm.createNotificationChannel(nc);
                b = new Notification.Builder(this, KANAL);
            } else {
                b = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
            }
            // FLAG_IMMUTABLE exists only from API 23, so older builds OR in 0; the intent brings
            // the launcher activity back.
            PendingIntent pi = PendingIntent.getActivity(
                    this, 0,
                    new Intent(this, MainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            b.setSmallIcon(R.drawable.ic_stat_alchemy)
                    .setContentTitle("Alchemy Valorant açık")
                    .setContentText("Oyuna dönmek için dokun")
                    .setOngoing(true)
                    .setContentIntent(pi);
            Notification n = b.build();
            // From Android 14 the foreground type must be given here and must match the manifest
            // declaration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NO, n);
            }
        } catch (Throwable t) {
            Log.w(TAG, "on plan servisi baslatilamadi: " + t);
        }
        // If the system kills the service, it is not recreated until baslat is called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent r) {
        // Runs when the user swipes the app away from recents, which removes the notification too.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
