/*
 * Asks the child to turn location services on, either with a full-screen overlay window when the
 * app may draw over other apps, or with a high-importance notification otherwise. poprosit picks
 * the path; the overlay is built on the main thread and kept in the static wm and okno fields so
 * zakryt can remove it later. The enable button opens the system location settings and starts a
 * background poll that reports either success or giving up, while «Позже» only closes the window
 * and reports the delay. Each status goes to the parents from its own thread through
 * statusRoditelyam.
 */
package ru.nortalor.ryadom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * «Включи геолокацию» — огромный экран на весь телефон, если у ребёнка
 * выключена геолокация. Геолокация нужна, чтобы родители видели, где ребёнок.
 *
 * Экран закрывается кнопкой «Включить геолокацию» (открывает настройки и
 * ждёт включения, затем запускает отслеживание) или «Позже». Родителям
 * отправляется статус: отложил, включил или так и не включил.
 */
public class VklyuchiGeo {

    public static final String POKAZAT_GEO = "pokazat_geo";
    /**
     * Channel id used both to create the channel and to build the notification in uvedomlenie; the
     * two must match for the notification to land on this channel.
     */
    public static final String CH = "ryadom_geo";

    /**
     * wm is set when the overlay is built and okno only after addView succeeds; zakryt resets okno
     * to null, so a non-null okno means a window is on screen.
     */
    private static WindowManager wm;
    private static View okno;

    /** Включена ли геолокация на телефоне. */
    public static boolean vklyuchena(Context ctx) {
        try {
            LocationManager lm = (LocationManager)
                    ctx.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager counts as location off, so the prompt is still shown.
            if (lm == null) return false;
            // Either provider is enough: a phone with only network location enabled counts as on.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return true; // при сомнении не пугаем
        }
    }

    /** Показать просьбу. Имя родителя — чтобы было ясно, «кто просит». */
    public static void poprosit(final Context ctx, final String kto) {
        // A null, empty or blank name becomes «Родители»; otherwise it is trimmed, so "  Мама "
        // becomes "Мама".
        final String imya = (kto != null && !kto.trim().isEmpty()) ? kto.trim() : "Родители";
        // The overlay needs the draw-over-apps permission; building it is posted to the main
        // looper because views must be added on the UI thread, which covers callers on other
        // threads.
        if (Settings.canDrawOverlays(ctx)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { pokazatOkno(ctx, imya); }
            });
        } else {
            // нет разрешения на экран — обычное уведомление
            uvedomlenie(ctx, imya);
        }
    }

    @SuppressWarnings("deprecation")
    private static void pokazatOkno(final Context ctx, String imya) {
        // Removes any earlier overlay first, so a repeated request replaces the window; the static
        // fields track only one view, and a second one stacked on top could never be removed.
        zakryt();
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // Density stays fractional: at 2.75, 40 * s gives 110 px of padding.
            float s = ctx.getResources().getDisplayMetrics().density;

            LinearLayout l = new LinearLayout(ctx);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER);
            l.setBackgroundColor(Color.parseColor("#0E7C6B"));
            int pad = (int) (40 * s);
            l.setPadding((int)(26 * s), pad, (int)(26 * s), pad);

            TextView t1 = new TextView(ctx);
            t1.setText(imya + " не видят, где ты");
            t1.setTextSize(26);
            t1.setTextColor(Color.WHITE);
            t1.setGravity(Gravity.CENTER);
            l.addView(t1);

            TextView t2 = new TextView(ctx);
            t2.setText("В телефоне выключена геолокация. Нажми кнопку и включи её — тогда мама и папа будут знать, что ты дошёл.");
            t2.setTextSize(17);
            t2.setTextColor(Color.parseColor("#CFEAE4"));
            t2.setGravity(Gravity.CENTER);
            t2.setPadding(0, (int)(14*s), 0, (int)(34*s));
            l.addView(t2);

            Button vkl = new Button(ctx);
            vkl.setText("Включить геолокацию");
            vkl.setTextSize(19);
            vkl.setAllCaps(false);
            vkl.setTextColor(Color.parseColor("#0E7C6B"));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(18 * s);
            vkl.setBackground(bg);
            // The button fills the width and is 70 dp tall.
            vkl.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int)(70 * s)));
            vkl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A failed settings launch is ignored; the window still closes and polling
                    // still runs, so the poll then ends with the "not enabled" status.
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required because ctx may not be an Activity.
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(i);
                    } catch (Exception e) {}
                    // The overlay is opaque and full-screen, so it must close first or it would
                    // cover the settings screen the child needs to use.
                    zakryt();
                    dozhdatsyaVklyucheniya(ctx);
                }
            });
            l.addView(vkl);

            TextView otlozhit = new TextView(ctx);
            otlozhit.setText("Позже");
            otlozhit.setTextSize(16);
            otlozhit.setTextColor(Color.parseColor("#BFE0DA"));
            otlozhit.setGravity(Gravity.CENTER);
            otlozhit.setPadding(0, (int)(22*s), 0, 0);
            otlozhit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    zakryt();
                    statusRoditelyam(ctx, "Отложил включение геолокации");
                }
            });
            l.addView(otlozhit);

            // Full-screen opaque overlay window that keeps the screen on, turns it on and shows
            // above the lock screen.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.OPAQUE);
            // If addView throws, for example because the permission was revoked between the check
            // and the posted run, okno stays null and the catch falls back to the notification.
            wm.addView(l, p);
            okno = l;
        } catch (Exception e) {
            uvedomlenie(ctx, imya);
        }
    }

    /**
     * With nothing shown this only clears okno; a failed removeView is ignored and okno is cleared
     * anyway, so the next pokazatOkno starts fresh.
     */
    public static void zakryt() {
        try {
            if (okno != null && wm != null) wm.removeView(okno);
        } catch (Exception e) {}
        okno = null;
    }

    /**
     * Ребёнок нажал «Включить» — ждём, пока он реально включит
     * геолокацию (опрашиваем около двух минут), и стартуем отслеживание.
     * Если так и не включил — сообщаем родителям.
     */
    private static void dozhdatsyaVklyucheniya(final Context ctx) {
        // The poll runs on its own thread and sleeps before each check, so the first check comes 3
        // s after the click and the last after 40 × 3000 ms = 120 s. An interrupt ends the thread
        // without sending any status.
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 40; i++) { // ~2 минуты
                    try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                    // On the first check that sees location on: report to the parents, show a
                    // toast on the main thread, start TrackService as a foreground service
                    // (failures ignored), then stop polling.
                    if (vklyuchena(ctx)) {
                        statusRoditelyam(ctx, "Включил геолокацию");
                        // Toast needs a looper thread, so it is posted to the main one.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(ctx, "Готово! Теперь мама и папа видят, где ты",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        // запускаем слежку
                        try { ctx.startForegroundService(new Intent(ctx, TrackService.class)); }
                        catch (Exception e) {}
                        return;
                    }
                }
                // Reached only after all 40 checks found location still off.
                statusRoditelyam(ctx, "Геолокацию пока не включил");
            }
        }).start();
    }

    /**
     * Reading the prefs and the Api.post call both run off the caller's thread. Nothing is sent
     * while device_id or token is missing from the "ryadom" prefs, and any exception is swallowed,
     * so a failed report is silently lost.
     */
    private static void statusRoditelyam(final Context ctx, final String text) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences sp = ctx.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
                    String deviceId = sp.getString("device_id", null);
                    String token = sp.getString("token", null);
                    if (deviceId == null || token == null) return;
                    Map<String, Object> p = new HashMap<String, Object>();
                    p.put("device_id", deviceId);
                    p.put("token", token);
                    // Payload fields: the device credentials plus a text-kind status whose text is
                    // the message passed in.
                    p.put("kind", "text");
                    p.put("text", text);
                    Api.post("status.php", p);
                } catch (Exception e) {}
            }
        }).start();
    }

    // запасное уведомление, если нет разрешения «поверх экрана»
    private static void uvedomlenie(Context ctx, String imya) {
        try {
            // Creating a channel that already exists is allowed; Android then updates only its
            // name and description, not its importance.
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CH, "Мой ребёнок — просьбы",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Просьба родителей включить геолокацию");
            nm.createNotificationChannel(ch);
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Fixed request code and fixed notification id: a repeated request reuses the same
            // PendingIntent and replaces the same notification rather than adding another.
            PendingIntent pi = PendingIntent.getActivity(ctx, 41, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Tapping opens location settings and removes the notification; this path starts no
            // poll and sends no status.
            Notification n = new Notification.Builder(ctx, CH)
                    .setContentTitle(imya + " не видят, где ты")
                    .setContentText("Нажми и включи геолокацию")
                    .setSmallIcon(R.drawable.ic_stat).setContentIntent(pi).setAutoCancel(true).build();
            nm.notify(4102, n);
        } catch (Exception e) {}
    }
}
