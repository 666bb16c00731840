/*
 * Shows a parent's message over the whole screen and reports when the child dismisses it. pokazat
 * wakes the screen and vibrates first. With overlay permission it builds an opaque window on the
 * main thread; without permission, or if adding the window fails, it posts an ongoing notification
 * (id 8) whose full-screen intent opens MainActivity with the text, sender and lock flag as
 * extras. Tapping «Хорошо» calls zakryt, which removes the window and the notification, sends one
 * «прочитано» status from a background thread, and then locks the screen if asked. The static wm
 * and okno track at most one overlay at a time.
 */
package ru.nortalor.ryadom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// «Сообщение» от родителя на весь экран. Если закрыть — единожды шлёт статус
// «прочитано» (status kind=text) и, если попросили, блокирует экран.
// Запасное уведомление нельзя смахнуть (ongoing).
public class Soobshenie {

    /**
     * Channel id used both when the channel is created and when the notification is built; the two
     * must match.
     */
    public static final String CH_MSG = "ryadom_soobshenie";
    /**
     * Intent extra keys under which uvedomlenie hands the lock flag, text and sender to
     * MainActivity, so the reading side has to use these same constants.
     */
    public static final String LOCK = "soobshenie_lock";
    public static final String TEKST = "soobshenie_tekst";
    public static final String OT = "soobshenie_ot";

    /**
     * Set by pokazatOkno and cleared by zakryt; okno is non-null only while an overlay is attached
     * through this wm, which is needed again to remove it.
     */
    private static WindowManager wm;
    private static View okno;

    public static void pokazat(Context kontekst, String ot, String tekst, boolean zablokirovatPosle) {
        // всегда разбудим телефон и вибро, потом оверлей
        String otKopiya = (ot == null || ot.trim().isEmpty()) ? "родителей" : ot.trim().toLowerCase();
        String tekstKopiya = (tekst == null || tekst.trim().isEmpty()) ? "Посмотри телефон" : tekst.trim();
        razbuditEkran(kontekst);
        vibraciya(kontekst);
        // Views must be added on the main thread, so the overlay is posted to the main looper; the
        // trimmed copies are the values the lambda captures.
        if (Settings.canDrawOverlays(kontekst)) {
            new Handler(Looper.getMainLooper()).post(
                    () -> pokazatOkno(kontekst, otKopiya, tekstKopiya, zablokirovatPosle));
        } else {
            // без разрешения на оверлей — уведомление
            uvedomlenie(kontekst, otKopiya, tekstKopiya, zablokirovatPosle);
        }
    }

    private static void pokazatOkno(Context kontekst, String ot, String tekst, boolean zablok) {
        // A new message replaces the one on screen instead of stacking; okno is cleared even if
        // removeView throws.
        if (okno != null) {
            try { if (wm != null) wm.removeView(okno); } catch (Exception ignored) {}
            okno = null;
        }
        try {
            wm = (WindowManager) kontekst.getSystemService(Context.WINDOW_SERVICE);
            // Density is kept fractional: 2.75 gives true dp sizes on such screens.
            float gust = kontekst.getResources().getDisplayMetrics().density;

            LinearLayout box = new LinearLayout(kontekst);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(Color.parseColor("#243B6B"));
            // Sizes are dp times density: at 2.75, 26 dp gives (int) 71.5 = 71 px and 40 dp gives
            // 110 px.
            box.setPadding((int) (26 * gust), (int) (40 * gust), (int) (26 * gust), (int) (40 * gust));

            TextView zagol = new TextView(kontekst);
            zagol.setText("Сообщение от " + ot);
            zagol.setTextSize(17);
            zagol.setTextColor(Color.parseColor("#AEC2EA"));
            zagol.setGravity(Gravity.CENTER);
            zagol.setPadding(0, 0, 0, (int) (18 * gust));
            box.addView(zagol);

            TextView soderzhanie = new TextView(kontekst);
            soderzhanie.setText(tekst);
            soderzhanie.setTextSize(30);
            soderzhanie.setTextColor(Color.WHITE);
            soderzhanie.setGravity(Gravity.CENTER);
            soderzhanie.setPadding(0, 0, 0, (int) (40 * gust));
            box.addView(soderzhanie);

            Button xoroshoBtn = new Button(kontekst);
            xoroshoBtn.setText("Хорошо");
            xoroshoBtn.setTextSize(20);
            xoroshoBtn.setAllCaps(false);
            xoroshoBtn.setTextColor(Color.parseColor("#243B6B"));
            GradientDrawable kr = new GradientDrawable();
            kr.setColor(Color.WHITE);
            kr.setCornerRadius(18 * gust);
            xoroshoBtn.setBackground(kr);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (70 * gust));
            xoroshoBtn.setLayoutParams(bp);
            // The sender and lock flag are captured here, so zakryt knows whom to report and
            // whether to lock.
            xoroshoBtn.setOnClickListener(v -> zakryt(kontekst, ot, zablok));
            box.addView(xoroshoBtn);

            // A full-screen overlay that shows over the lock screen, turns the screen on and keeps
            // it on while it is displayed.
            WindowManager.LayoutParams plan = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.OPAQUE);
            wm.addView(box, plan);
            // okno is set only after addView succeeds; if addView throws, okno stays null and the
            // catch falls back to the notification.
            okno = box;
        } catch (Exception e) {
            uvedomlenie(kontekst, ot, tekst, zablok);   // оверлей не пошёл — показать уведомление
        }
    }

    // Ребёнок нажал «Хорошо»: убрать плашку и уведомление, в фоне отправить «прочитано»,
    // затем (если попросили) заблокировать экран.
    public static void zakryt(Context kontekst, String ot, boolean zablok) {
        // Also used on the notification path: with no overlay shown, the null checks skip the
        // removal.
        try { if (okno != null && wm != null) wm.removeView(okno); } catch (Exception ignored) {}
        okno = null;
        try {
            NotificationManager nm = (NotificationManager) kontekst.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 8 is the one uvedomlenie posts under; the notification is ongoing, so it stays
            // until it is cancelled here.
            nm.cancel(8);
        } catch (Exception ignored) {}

        // 1) единожды — статус «прочитано», в фоновом потоке.
        soobshit(kontekst, ot);
        // 2) потом (если отмечено) заблокировать экран через администратора устройства.
        if (zablok) zablokirovat(kontekst);
    }

    private static void zablokirovat(Context kontekst) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) kontekst.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(kontekst, Admin.class);
            // Locking happens only if the Admin component is an active device admin; otherwise
            // nothing happens and no error is shown.
            if (dpm != null && dpm.isAdminActive(admin)) dpm.lockNow();
        } catch (Exception ignored) {}
    }

    // ребёнок прочитал — разовое подтверждение
    private static void soobshit(Context kontekst, String ot) {
        // Without a stored device_id and token nothing is sent and no retry is made.
        SharedPreferences p = kontekst.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        final String deviceId = p.getString("device_id", null);
        final String tok = p.getString("token", null);
        if (deviceId == null || tok == null) return;
        // The request runs on its own thread because zakryt is reached from the button's click
        // handler on the main thread; the result of Api.post is not checked.
        new Thread(() -> {
            Map<String, Object> body = new HashMap<>();
            body.put("device_id", deviceId);
            body.put("token", tok);
            body.put("kind", "text");
            body.put("text", "Сообщение прочитано");
            Api.post("status.php", body);
        }).start();
    }

    private static void vibraciya(Context kontekst) {
        try {
            Vibrator v = (Vibrator) kontekst.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Pattern: no delay, 300 ms on, 200 ms off, 300 ms on; repeat index -1 plays it once.
            v.vibrate(VibrationEffect.createWaveform(new long[]{0, 300, 200, 300}, -1));
        } catch (Exception ignored) {}
    }

    private static void razbuditEkran(Context kontekst) {
        try {
            PowerManager pm = (PowerManager) kontekst.getSystemService(Context.POWER_SERVICE);
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ryadom:soobshenie");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on; the 20000 ms timeout releases the lock by
            // itself, so no release call is needed.
            wl.acquire(20000);
        } catch (Exception ignored) {}
    }

    // без оверлея — хотя бы попробовать во весь экран через fullscreenIntent
    private static void uvedomlenie(Context kontekst, String ot, String tekst, boolean zablok) {
        try {
            NotificationManager nm = (NotificationManager) kontekst.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on every call; re-creating an existing channel does not
            // change its importance, only its name and description.
            NotificationChannel ch = new NotificationChannel(CH_MSG, "Мой ребёнок — сообщение",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Сообщение от родителя на весь экран");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
            Intent i = new Intent(kontekst, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(TEKST, tekst);
            i.putExtra(OT, ot);
            i.putExtra(LOCK, zablok);
            // Request code 8 with FLAG_UPDATE_CURRENT means a newer message overwrites the extras
            // of an earlier pending intent instead of creating a second one.
            PendingIntent pi = PendingIntent.getActivity(kontekst, 8, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(kontekst, CH_MSG);
            b.setContentTitle("Сообщение от " + ot).setContentText(tekst)
                    .setStyle(new Notification.BigTextStyle().bigText(tekst))
                    .setSmallIcon(R.drawable.ic_stat).setCategory(Notification.CATEGORY_MESSAGE)
                    .setOngoing(true).setFullScreenIntent(pi, true).setContentIntent(pi);
            // Reusing id 8 replaces any message notification already shown.
            nm.notify(8, b.build());
        } catch (Exception ignored) {}
    }
}
