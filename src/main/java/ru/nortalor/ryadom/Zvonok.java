/*
 * Handles a parent's call request on the child's phone. vhodyashiy sets the ringing flag, wakes
 * the screen, starts the siren for 45 seconds and reports to the parent. It then shows either a
 * full-screen overlay or, without overlay permission, an ongoing notification with buttons, and
 * arms a timeout. Answer, decline, hang-up and the timeout all pass through ubrat, which clears
 * the shared static state (zvonit, okno, wm, tikTak) and removes every trace of the call. Windows
 * are added and removed only via the main looper, and each status update goes out on its own
 * thread.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Приём запроса звонка от родителя на телефоне ребёнка.
 * Показывает поверх экрана крупное «Звонит» + [Ответить] + [Не могу]
 * и гудит сиреной, пока ребёнок не ответит, не откажется или не выйдет время.
 * Если ребёнок не отреагировал — родителю уходит статус «Не ответил на звонок».
 *
 * Права «поверх окон» может не быть. Тогда идём по запасному пути
 * (уведомление с кнопками и вибрацией); ребёнок всё равно может ответить.
 */
public class Zvonok {

    public static final String CH_ZVONOK = "ryadom_zvonok";

    private static final int UVED = 12;                    // id уведомления о звонке
    private static final int ZVONIM_SEK = 45;              // сколько гудим и ждём ответа

    /**
     * Blocks a second incoming request while one is ringing. It is set at the start of vhodyashiy
     * and cleared only in ubrat.
     */
    private static volatile boolean zvonit = false;        // звонок сейчас идёт
    private static WindowManager wm;
    private static View okno;
    private static Handler tikTak;

    /** Пришёл запрос от родителя. Поднимаем окно «Звонит» и сирену. */
    public static void vhodyashiy(final Context ctx, final String imyaRoditelya) {
        // A duplicate request returns here before any status is sent, so the parent gets no second
        // "phone rang" message.
        if (zvonit || Razgovor.idet()) return;             // уже звонит или идёт разговор
        // A null, empty or blank name falls back to "Родители"; otherwise surrounding spaces are
        // trimmed.
        final String kto = (imyaRoditelya == null || imyaRoditelya.trim().isEmpty())
                ? "Родители" : imyaRoditelya.trim();
        zvonit = true;

        razbuditEkran(ctx);
        Sirena.vklyuchit(ctx, ZVONIM_SEK);                 // гудит, пока ребёнок не ответит
        skazat(ctx, "Звонок от «" + kto + "» — телефон зазвонил"); // родителю — статус

        // The overlay window can only be added from the main thread, so it is posted there. The
        // ubrat cleanup is posted to the same looper, so it always runs after this show step.
        if (Settings.canDrawOverlays(ctx)) {
            new Handler(Looper.getMainLooper()).post(() -> pokazatOkno(ctx, kto));
        } else {
            uvedomlenie(ctx, kto);                         // запасной путь, если нет «поверх окон»
        }

        // если ребёнок не отреагирует — погасим по таймауту
        tikTak = new Handler(Looper.getMainLooper());
        // Fires after 45 × 1000 = 45000 ms. Answering or declining calls ubrat, which clears
        // zvonit and removes this callback. The extra Razgovor check avoids reporting a missed
        // call once a conversation is under way.
        tikTak.postDelayed(() -> {
            if (zvonit && !Razgovor.idet()) {
                ubrat(ctx);
                skazat(ctx, "Не ответил на звонок");
            }
        }, ZVONIM_SEK * 1000L);
    }

    /** «Ответить» — убираем звонок и начинаем разговор. */
    public static void otvetit(Context ctx, String imyaRoditelya) {
        // Cleanup runs before the conversation starts, so the siren is silent and the timeout
        // cannot report "Не ответил" afterwards.
        ubrat(ctx);
        skazat(ctx, "Принял звонок — говорим");
        Razgovor.otvetit(ctx);
    }

    /** «Не могу сейчас» — отказываем родителю. */
    public static void otklonit(Context ctx) {
        ubrat(ctx);
        skazat(ctx, "Не может сейчас говорить — нажал «Не могу»");
    }

    /** Положить трубку — завершить текущий разговор. */
    public static void zavershit(Context ctx) {
        // Also used when no call is ringing; ubrat then only repeats harmless removals.
        ubrat(ctx);
        Razgovor.polozhitTrubku(ctx, "Разговор завершён родителем");
    }

    /** Убрать окно/сирену/уведомление. */
    private static void ubrat(Context ctx) {
        zvonit = false;
        Sirena.vyklyuchit();
        // Passing null removes every pending callback on this handler, including the missed-call
        // timeout.
        if (tikTak != null) { try { tikTak.removeCallbacksAndMessages(null); } catch (Exception ig) {} }
        // The window was added on the main thread, so it is removed there too. okno is reset so
        // pokazatOkno can show a window for the next call.
        new Handler(Looper.getMainLooper()).post(() -> {
            try { if (okno != null && wm != null) wm.removeView(okno); } catch (Exception e) {}
            okno = null;
        });
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelled on both paths, since the notification may exist as the fallback even when
            // the overlay was attempted.
            if (nm != null) nm.cancel(UVED);
        } catch (Exception ignore) {}
    }

    /** Показать окно с крупной кнопкой «Ответить» и запасной «Не могу». */
    private static void pokazatOkno(final Context ctx, final String kto) {
        // Prevents stacking a second window if a previous one was never removed.
        if (okno != null) return;
        try {
            // Kept in a static field so ubrat can later remove the view through the same manager.
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // A fractional density is kept: 2.75 makes a 64 * dp button 176 px.
            float dp = ctx.getResources().getDisplayMetrics().density;

            LinearLayout l = new LinearLayout(ctx);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER);
            l.setBackgroundColor(Color.parseColor("#0E7C6B"));
            int pad = (int) (20 * dp);
            l.setPadding(pad, (int) (36 * dp), pad, (int) (36 * dp));

            TextView zag = new TextView(ctx);
            // The name is lowercased, so the default produces "Звонит родители".
            zag.setText("Звонит " + kto.toLowerCase());
            zag.setTextSize(32);
            zag.setTextColor(Color.WHITE);
            zag.setGravity(Gravity.CENTER);
            l.addView(zag);

            TextView poj = new TextView(ctx);
            poj.setText("Можно ответить прямо здесь —\nдаже если на телефоне нет денег");
            poj.setTextSize(16);
            poj.setTextColor(Color.parseColor("#CDE9E3"));
            poj.setGravity(Gravity.CENTER);
            poj.setPadding(0, (int) (12 * dp), 0, (int) (30 * dp));
            l.addView(poj);

            // Крупная «Ответить»
            l.addView(knopka(ctx, "Ответить", Color.WHITE, Color.parseColor("#0E7C6B"), dp,
                    v -> otvetit(ctx, kto)));
            // Запасная «Не могу сейчас»
            l.addView(knopka(ctx, "Не могу", Color.parseColor("#1B8C7A"), Color.WHITE, dp,
                    v -> otklonit(ctx)));

            // A full-screen overlay that turns the screen on, appears over the lock screen and
            // keeps the display lit while it is shown.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.OPAQUE);
            wm.addView(l, lp);
            // Recorded only after addView succeeds. If adding throws, okno stays null and the
            // notification is used instead.
            okno = l;
        } catch (Exception e) {
            uvedomlenie(ctx, kto); // запасной путь
        }
    }

    /**
     * Builds a full-width rounded button. At density 2, the height is 128 px, the top margin 24 px
     * and the corner radius 24 px.
     */
    private static Button knopka(Context ctx, String text, int bg, int fg, float dp, View.OnClickListener kl) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextSize(20);
        b.setAllCaps(false);
        b.setTextColor(fg);
        GradientDrawable bgr = new GradientDrawable();
        bgr.setColor(bg);
        bgr.setCornerRadius(12 * dp);
        b.setBackground(bgr);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (64 * dp));
        lp.topMargin = (int) (12 * dp);
        b.setLayoutParams(lp);
        b.setOnClickListener(kl);
        return b;
    }

    /** Запасное уведомление, если нет права «поверх окон». */
    private static void uvedomlenie(Context ctx, String kto) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Called on every fallback. Creating a channel whose id already exists does not add a
            // duplicate channel.
            NotificationChannel ch = new NotificationChannel(CH_ZVONOK, "Мой ребёнок — звонок",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Родитель звонит через приложение");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
            // кнопки «Ответить» / «Не могу» обрабатывает ZvonokDeystvie
            Intent o1 = new Intent(ctx, ZvonokDeystvie.class).setAction(ZvonokDeystvie.OTVETIT);
            Intent o2 = new Intent(ctx, ZvonokDeystvie.class).setAction(ZvonokDeystvie.OTKLONIT);
            // The two intents differ by action and request code (5 and 6), so each button keeps
            // its own PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on recent
            // Android versions.
            PendingIntent p1 = PendingIntent.getBroadcast(ctx, 5, o1,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent p2 = PendingIntent.getBroadcast(ctx, 6, o2,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Ongoing, so the user cannot swipe it away; it disappears only through cancel(UVED)
            // in ubrat.
            Notification.Builder b = new Notification.Builder(ctx, CH_ZVONOK)
                    .setContentTitle("Звонит " + kto.toLowerCase())
                    .setContentText("Можно ответить прямо в приложении")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Ответить", p1).build())
                    .addAction(new Notification.Action.Builder(null, "Не могу", p2).build());
            nm.notify(UVED, b.build());
        } catch (Exception ignore) {}
    }

    private static void razbuditEkran(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // The lock releases itself after 30000 ms, which is shorter than the 45-second ring.
            // ACQUIRE_CAUSES_WAKEUP switches the screen on at acquisition.
            if (pm != null) pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ryadom:zvonok").acquire(30000);
        } catch (Exception ignore) {}
    }

    /** Статус родителю. */
    private static void skazat(Context ctx, String text) {
        // Runs on a separate thread so that Api.post does not block callers such as button clicks
        // and the timeout, which run on the main thread. Failures are dropped, so the call flow
        // never depends on the status reaching the parent.
        new Thread(() -> {
            try {
                SharedPreferences sp = ctx.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
                String did = sp.getString("device_id", null), tok = sp.getString("token", null);
                // Without a stored device id or token nothing is sent, and the call proceeds
                // without reporting.
                if (did == null || tok == null) return;
                Map<String, Object> b = new HashMap<>();
                b.put("device_id", did);
                b.put("token", tok);
                b.put("kind", "text");
                b.put("text", text);
                Api.post("status.php", b);
            } catch (Exception ignore) {}
        }).start();
    }
}
