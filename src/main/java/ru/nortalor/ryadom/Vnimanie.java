/*
 * Shows an urgent call-from-parent alert: it wakes the screen and starts Sirena, then either adds
 * a red full-screen overlay window or, without the overlay permission, posts a full-screen alarm
 * notification and opens MainActivity with the caller's name. The overlay is built on the main
 * thread and tracked in the static wm and okno fields. zakryt does all teardown: it stops the
 * siren, removes the overlay, cancels notification 9 and reports to the parent that the alert was
 * seen. The id passed to nm.notify must stay equal to the one zakryt cancels.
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
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Экран вызова от родителя со звуком сирены: своё окно поверх
 * заблокированного экрана, экран при этом будим.
 *
 * Снимается большой кнопкой «Хорошо, звоню» — после этого сирена
 * выключается, а родителю уходит статус, что вызов увиден.
 */
public class Vnimanie {

    /**
     * Intent extra key that carries the caller's name to MainActivity in both fallback intents.
     */
    public static final String KTO_ZOVET = "kto_zovet";
    public static final String CH_ZOVUT = "ryadom_zovut";

    /**
     * okno is set only after addView succeeds and cleared by zakryt; while it is non-null,
     * pokazatOkno refuses to add a second window.
     */
    private static WindowManager wm;
    private static View okno;

    public static void pokazat(final Context ctx, String kto) {
        // A null, empty or blank name becomes «Родители»; otherwise it is trimmed.
        final String imya = (kto != null && !kto.trim().isEmpty()) ? kto.trim() : "Родители";
        // Waking the screen and starting the siren come before the branch, so both happen on every
        // path, even when the overlay later fails.
        razbuditEkran(ctx);
        Sirena.vklyuchit(ctx, 600);
        if (Settings.canDrawOverlays(ctx)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { pokazatOkno(ctx, imya); }
            });
        } else {
            // нет «поверх экрана» — полноэкранное уведомление
            uvedomlenie(ctx, imya);
            // плюс сразу открываем саму программу
            try {
                // MainActivity is also opened directly with the same extra, so the app comes up
                // even when the system shows the full-screen intent only as a heads-up; failures
                // such as background start limits are ignored.
                Intent i = new Intent(ctx, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(KTO_ZOVET, imya);
                ctx.startActivity(i);
            } catch (Exception e) {}
        }
    }

    @SuppressWarnings("deprecation")
    private static void pokazatOkno(final Context ctx, String imya) {
        // A call while a window is shown keeps the existing window; only the wake lock and siren
        // in pokazat run again.
        if (okno != null) return;
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            float s = ctx.getResources().getDisplayMetrics().density;

            LinearLayout l = new LinearLayout(ctx);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER);
            l.setBackgroundColor(Color.parseColor("#C4483B")); // тревожный красный
            int pad = (int) (40 * s);
            l.setPadding((int)(24 * s), pad, (int)(24 * s), pad);

            TextView t1 = new TextView(ctx);
            // toLowerCase uses the default locale: «Мама» becomes «Звонит мама».
            t1.setText("Звонит " + imya.toLowerCase());
            t1.setTextSize(34);
            t1.setTextColor(Color.WHITE);
            t1.setGravity(Gravity.CENTER);
            l.addView(t1);

            TextView t2 = new TextView(ctx);
            t2.setText("Позвони прямо сейчас —\nтебя ищут и волнуются");
            t2.setTextSize(18);
            t2.setTextColor(Color.parseColor("#FFE2DE"));
            t2.setGravity(Gravity.CENTER);
            t2.setPadding(0, (int)(14 * s), 0, (int)(34 * s));
            l.addView(t2);

            Button knopka = new Button(ctx);
            knopka.setText("Хорошо, звоню");
            knopka.setTextSize(20);
            knopka.setAllCaps(false);
            knopka.setTextColor(Color.parseColor("#C4483B"));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(18 * s);
            knopka.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int)(70 * s));
            knopka.setLayoutParams(lp);
            knopka.setOnClickListener(new View.OnClickListener() {
                // The only way out of the overlay, and it also sends the seen report through
                // zakryt.
                public void onClick(View v) { zakryt(ctx, imya); }
            });
            l.addView(knopka);

            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.OPAQUE);
            wm.addView(l, p);
            okno = l;
        } catch (Exception e) {
            // Only the notification is posted here; unlike the no-permission branch, MainActivity
            // is not started.
            uvedomlenie(ctx, imya); // запасной вариант
        }
    }

    public static void zakryt(Context ctx, String imya) {
        // The siren stops first, so it stops even if removing the window fails. Every call sends a
        // report, even when nothing was on screen.
        Sirena.vyklyuchit();
        try {
            if (okno != null && wm != null) wm.removeView(okno);
        } catch (Exception e) {}
        okno = null;
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(9);
        } catch (Exception e) {}
        soobshit(ctx, imya);
    }

    /** Сообщаем родителю, что ребёнок увидел вызов. */
    private static void soobshit(Context ctx, final String imya) {
        // The prefs are read on the caller's thread and only the request runs on the new thread; a
        // missing device_id or token means no report.
        SharedPreferences sp = ctx.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        final String deviceId = sp.getString("device_id", null);
        final String token = sp.getString("token", null);
        if (deviceId == null || token == null) return;
        new Thread(new Runnable() {
            public void run() {
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("device_id", deviceId);
                p.put("token", token);
                p.put("kind", "text");
                // For the name «Папа» the text becomes «Увидел(а) вызов: «звонит папа»».
                p.put("text", "Увидел(а) вызов: «звонит " + imya.toLowerCase() + "»");
                Api.post("status.php", p);
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    private static void razbuditEkran(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken;
            // SCREEN_BRIGHT_WAKE_LOCK is deprecated, hence the suppression.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "ryadom:zovut");
            // The timed acquire releases the lock by itself after 20 s, so no release call is
            // needed.
            wl.acquire(20000);
        } catch (Exception e) {}
    }

    // запасное уведомление, если нет разрешения «поверх экрана»
    private static void uvedomlenie(Context ctx, String imya) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_HIGH is needed for heads-up and full-screen display; vibration is enabled
            // for the channel.
            NotificationChannel ch = new NotificationChannel(CH_ZOVUT, "Мой ребёнок — зовут",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Родитель просит срочно ответить");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(KTO_ZOVET, imya);
            PendingIntent pi = PendingIntent.getActivity(ctx, 9, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Ongoing, so the child cannot swipe it away; it goes only through zakryt's cancel(9).
            // The same PendingIntent serves both the full-screen launch and a tap.
            Notification n = new Notification.Builder(ctx, CH_ZOVUT)
                    .setContentTitle("Звонит " + imya.toLowerCase())
                    .setContentText("Позвони прямо сейчас — нажми, чтобы выключить сирену")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setOngoing(true)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .build();
            nm.notify(9, n);
        } catch (Exception e) {}
    }
}
