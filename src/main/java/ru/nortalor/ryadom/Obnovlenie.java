package ru.nortalor.ryadom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

// =====================================================================
// РЕБЁНОК: СВОЙ ЦЕНТР ОБНОВЛЕНИЙ
// Тихонько проверяет наличие новой версии и показывает уведомление
// с кнопкой, по которой приложение МОЙ РЕБЁНОК скачается и установится.
// =====================================================================
public class Obnovlenie {

    // СЮДА КЛАДЁМ НАШ ФАЙЛ versii.json (папка ryadom на сайте)
    public static final String SPISOK =
        Api.ADRES + "versii.json";
    private static final String KLYUCH = "rebenok";

    // Канал уведомлений и ключ extra для «сразу обновить»
    public static final String CH_OBNOVA = "ryadom_obnova";
    public static final String SRAZU_OBNOVIT = "srazu_obnovit";

    /**
     * Silent check: no toast when there is no update or the network fails.
     */
    public static void proveritTiho(Activity k) {
        proverit(k, false);
    }

    // Тихо найти, есть ли наше обновление. Возвращает сведения для тихой
    // установки, либо null (обновления нет или ошибка сети).
    public static org.json.JSONObject naytiObnovlenie(Context k) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(SPISOK).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            if (c.getResponseCode() != 200) return null;
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            InputStream in = c.getInputStream(); byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) buf.write(b, 0, n); in.close();
            // The whole list is read into memory and decoded as UTF-8 before parsing.
            org.json.JSONObject spisok = new org.json.JSONObject(new String(buf.toByteArray(), "UTF-8"));
            if (!spisok.has(KLYUCH)) return null;
            org.json.JSONObject m = spisok.getJSONObject(KLYUCH);
            // A missing versionCode reads as 0 and is never newer. If the installed version cannot
            // be read, mojaVersiya gives 0 and any positive listed version counts as newer.
            if (m.optInt("versionCode", 0) <= mojaVersiya(k)) return null;
            if (m.optString("url", "").isEmpty()) return null;
            return m;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // Уведомление о новой версии; при нажатии ссылка на APK уходит в MainActivity.
    public static void pokazatUvedomlenie(Context k, org.json.JSONObject m) {
        try {
            NotificationManager nm = (NotificationManager)
                k.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CH_OBNOVA,
                "Мой ребёнок — обновления", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Сообщает, когда вышла новая версия приложения");
            // Recreating a channel with the same id is harmless, so this is safe on every call.
            nm.createNotificationChannel(ch);

            Intent in = new Intent(k, MainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra(SRAZU_OBNOVIT, m.optString("url", ""));
            // Fixed request code 55 with FLAG_UPDATE_CURRENT means a newer notification reuses the
            // same PendingIntent with the latest url. FLAG_IMMUTABLE is required on newer Android.
            PendingIntent pi = PendingIntent.getActivity(k, 55, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String chto = m.optString("chto_novogo", "");
            Notification.Builder b = new Notification.Builder(k, CH_OBNOVA)
                .setContentTitle("Есть обновление «Мой ребёнок» " + m.optString("versionName", ""))
                .setContentText(chto.isEmpty()
                    ? "Нажми, чтобы обновить" : chto)
                .setStyle(new Notification.BigTextStyle().bigText(
                    (chto.isEmpty() ? "" : chto + "\n\n")
                    + "Нажми это уведомление, чтобы обновить приложение."))
                .setSmallIcon(R.drawable.ic_stat)
                .setAutoCancel(true)
                .setContentIntent(pi);
            // Fixed id 7, so a new update notification replaces the previous one instead of
            // stacking.
            nm.notify(7, b.build());
        } catch (Exception e) {}
    }

    /**
     * All network work runs on a new thread; dialogs and toasts are posted to the main looper.
     * soobshatVsegda only controls toasts for "already latest" and network errors; an available
     * update is always offered.
     */
    public static void proverit(Activity k, boolean soobshatVsegda) {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(SPISOK).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != 200) return;
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                InputStream in = c.getInputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) != -1) buf.write(b, 0, n);
                in.close();
                org.json.JSONObject spisok = new org.json.JSONObject(new String(buf.toByteArray(), "UTF-8"));
                if (!spisok.has(KLYUCH)) return;
                org.json.JSONObject moja = spisok.getJSONObject(KLYUCH);
                int novaya = moja.optInt("versionCode", 0);
                String imyaVersii = moja.optString("versionName", "");
                String url = moja.optString("url", "");
                String chtoNovogo = moja.optString("chto_novogo", "");
                int teperMoja = mojaVersiya(k);
                if (novaya > teperMoja && !url.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(
                        () -> pokazat(k, imyaVersii, url, chtoNovogo));
                } else if (soobshatVsegda) {
                    new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(k, "У тебя последняя версия", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                if (soobshatVsegda) {
                    new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(k, "Не смог проверить обновление — нет связи", Toast.LENGTH_SHORT).show());
                }
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    // ЧТО НОВОГО: показать один раз после обновления, когда появляется
    // НОВЕЕ версия (а не в день первого запуска).
    public static void pokazatChtoNovogo(Activity k) {
        android.content.SharedPreferences pr = k.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        int moja = mojaVersiya(k);
        int videli = pr.getInt("chto_novogo_videli", 0);
        // A stored 0 means no version has been recorded yet, so the first launch only saves the
        // current version and shows nothing.
        if (videli == 0) {
            // Первый запуск — просто запомнить, ничего не показывать.
            pr.edit().putInt("chto_novogo_videli", moja).apply();
            return;
        }
        // Same or older version (for example after a reinstall of an older build): nothing to
        // show.
        if (moja <= videli) return;

        new Thread(() -> {
            String slova = "";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(SPISOK).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(15000);
                if (c.getResponseCode() == 200) {
                    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                    InputStream in = c.getInputStream(); byte[] b = new byte[4096]; int n;
                    while ((n = in.read(b)) != -1) buf.write(b, 0, n); in.close();
                    org.json.JSONObject spisok = new org.json.JSONObject(new String(buf.toByteArray(), "UTF-8"));
                    if (spisok.has(KLYUCH)) {
                        org.json.JSONObject m = spisok.getJSONObject(KLYUCH);
                        // The server text is used only if the listed versionCode equals the
                        // installed one. Otherwise the generic text below is shown.
                        if (m.optInt("versionCode", 0) == moja)
                            slova = m.optString("chto_novogo", "");
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            if (slova.isEmpty()) slova = "Приложение обновилось до последней версии.";
            final String text = slova;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The network call may finish after the activity is closed, and showing a dialog
                // on a finishing activity would fail.
                if (k.isFinishing()) return;
                new AlertDialog.Builder(k)
                    .setTitle("Что нового")
                    .setMessage(text)
                    .setPositiveButton("Понятно", null)
                    .show();
                // Saved only after the dialog has really appeared; if the activity was finishing,
                // the text is shown again on the next launch.
                pr.edit().putInt("chto_novogo_videli", moja).apply();
            });
        }).start();
    }

    private static int mojaVersiya(Context k) {
        try {
            PackageInfo pi = k.getPackageManager().getPackageInfo(k.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            // 0 makes every listed version look newer to callers.
            return 0;
        }
    }

    private static void pokazat(Activity k, String imya, String url, String chtoNovogo) {
        // Called via a main-thread post, so the activity may already be closing.
        if (k.isFinishing()) return;
        new AlertDialog.Builder(k)
            .setTitle("Есть обновление " + imya)
            .setMessage(!chtoNovogo.isEmpty()
                ? chtoNovogo + "\n\nСкачать и установить сейчас?"
                : "Скачать и установить сейчас?")
            .setPositiveButton("Обновить", (d, w) -> skachatIPostavit(k, url))
            .setNegativeButton("Потом", null)
            .show();
    }

    // ---------- СКАЧАТЬ И ПОСТАВИТЬ ----------

    private static boolean kachaem = false;

    public static void skachatIPostavit(Activity k, String url) {
        // kachaem is static and shared by the manual and automatic paths, so only one download
        // runs at a time. It is cleared on every outcome.
        if (kachaem) {
            Toast.makeText(k, "Уже качаю…", Toast.LENGTH_SHORT).show();
            return;
        }
        // The permission check comes before kachaem is set, so declining the settings screen never
        // leaves the flag stuck.
        if (!mozhnoStavit(k)) {
            poprositRazreshenie(k);
            return;
        }
        kachaem = true;
        Toast.makeText(k, "Скачиваю обновление…", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                File papka = k.getExternalFilesDir(null);
                // getExternalFilesDir can return null when storage is unavailable. The
                // FileProvider authority packageName + ".files" must expose both this directory
                // and the cache directory.
                if (papka == null) papka = k.getCacheDir();
                File file = new File(papka, "ryadom-obnovlenie.apk");
                // Both download paths write the same file name, so a leftover from an earlier
                // attempt is removed first.
                if (file.exists()) file.delete();

                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000); c.setReadTimeout(120000);
                if (c.getResponseCode() != 200)
                    throw new Exception("сервер ответил " + c.getResponseCode());
                byte[] b = new byte[16384]; int n; long vsego = 0;
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    while ((n = in.read(b)) != -1) { out.write(b, 0, n); vsego += n; }
                }
                // Any body under 300000 bytes counts as a failed download before the archive is
                // even parsed.
                if (vsego < 300000) throw new Exception("файл получился слишком маленький");
                if (!nashPaket(k, file)) {
                    file.delete();
                    throw new Exception("файл не является обновлением этого приложения");
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    kachaem = false;
                    postavit(k, file);
                });
            } catch (Exception e) {
                // Some exceptions have no message, and the toast needs some text.
                final String pr = e.getMessage() == null ? "не вышло" : e.getMessage();
                new Handler(Looper.getMainLooper()).post(() -> {
                    kachaem = false;
                    Toast.makeText(k, "Не удалось скачать: " + pr, Toast.LENGTH_LONG).show();
                });
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    // ---------- АВТО-ОБНОВЛЕНИЕ ----------
    // Скачать и поставить обновление БЕЗ участия ребёнка.
    // Срабатывает обычно один раз за версию — по флагу «уже качали эту версию».
    public static void avtoObnovit(Context k, org.json.JSONObject m) {
        if (kachaem || m == null) return;
        final String url = m.optString("url", "");
        final int novaya = m.optInt("versionCode", 0);
        if (url.isEmpty() || novaya == 0) return;
        // Without the install permission the automatic path simply stops; it never opens the
        // settings screen.
        if (!mozhnoStavit(k)) return;

        android.content.SharedPreferences pr = k.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        // The version is recorded before the download starts, so a failed or interrupted download
        // is not retried for the same versionCode. Only a higher versionCode in the list triggers
        // another attempt.
        if (pr.getInt("skachali_versiyu", 0) == novaya) return; // уже качали эту версию
        pr.edit().putInt("skachali_versiyu", novaya).apply();
        kachaem = true;

        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                File papka = k.getExternalFilesDir(null);
                if (papka == null) papka = k.getCacheDir();
                File file = new File(papka, "ryadom-obnovlenie.apk");
                if (file.exists()) file.delete();

                c = (HttpURLConnection) new URL(url).openConnection();
                // Longer read timeout than the manual download (180 s vs 120 s), since nobody is
                // waiting on screen.
                c.setConnectTimeout(20000); c.setReadTimeout(180000);
                if (c.getResponseCode() != 200)
                    throw new Exception("сервер ответил " + c.getResponseCode());
                byte[] b = new byte[16384]; int n; long vsego = 0;
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    while ((n = in.read(b)) != -1) { out.write(b, 0, n); vsego += n; }
                }
                if (vsego < 300000) throw new Exception("файл слишком маленький");
                if (!nashPaket(k, file)) {
                    file.delete();
                    throw new Exception("файл не является обновлением этого приложения");
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    kachaem = false;
                    try {
                        // Checked again on the main thread just before the installer opens,
                        // because the file stays on disk between the download and this point.
                        if (!nashPaket(k, file)) { file.delete(); return; }
                        Uri u = FileProvider.getUriForFile(k, k.getPackageName() + ".files", file);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(u, "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        k.startActivity(i);
                    } catch (Exception e) {
                        // Не вышло запустить установщик в фоне — покажем уведомление с кнопкой.
                        try { pokazatUvedomlenie(k, m); } catch (Exception ignored) {}
                    }
                });
            } catch (Exception e) {
                // Cleared directly on the worker thread, unlike the success path, which clears it
                // in the main-thread post.
                kachaem = false; // загрузка не удалась — снять флаг
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    // Отдать готовый APK официальному окошку установки Android.
    private static void postavit(Activity k, File file) {
        try {
            if (!nashPaket(k, file)) {
                file.delete();
                Toast.makeText(k, "Файл не является обновлением этого приложения", Toast.LENGTH_LONG).show();
                return;
            }
            Uri u = FileProvider.getUriForFile(k, k.getPackageName() + ".files", file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            k.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(k, "Установщик не открылся: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // APK того же приложения и подписан тем же ключом, что и установленное.
    private static boolean nashPaket(Context k, File file) {
        try {
            PackageManager pm = k.getPackageManager();
            PackageInfo nov = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo tek = pm.getPackageInfo(k.getPackageName(), PackageManager.GET_SIGNATURES);
            if (nov == null || tek == null) return false;
            if (!k.getPackageName().equals(nov.packageName)) return false;
            // An archive with no readable signatures must fail here; without this check two empty
            // sets would compare equal.
            if (nov.signatures == null || tek.signatures == null
                    || nov.signatures.length == 0 || tek.signatures.length == 0) return false;
            // Signers are compared as sets, so order and duplicates do not matter, but any extra
            // or missing signer on either side rejects the file.
            return new HashSet<Signature>(Arrays.asList(nov.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(tek.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    // ---------- РАЗРЕШЕНИЕ «ИЗ ЭТОГО ИСТОЧНИКА» ----------

    private static boolean mozhnoStavit(Context k) {
        // canRequestPackageInstalls exists only from Android 8; any exception is treated as no
        // permission.
        try { return k.getPackageManager().canRequestPackageInstalls(); }
        catch (Exception e) { return false; }
    }

    private static void poprositRazreshenie(Activity k) {
        new AlertDialog.Builder(k)
            .setTitle("Нужно одно разрешение")
            .setMessage("Android спросит, можно ли «Мой ребёнок» устанавливать обновления. Разрешите — и дальше обновления будут ставиться одной кнопкой.")
            .setPositiveButton("Открыть настройку", (d, w) -> {
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + k.getPackageName()));
                    k.startActivity(i);
                } catch (Exception e) {
                    // If the per-app settings screen cannot open, fall back to the general list
                    // without a package URI.
                    try {
                        Intent i2 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        k.startActivity(i2);
                    } catch (Exception ignored) {}
                }
            })
            .setNegativeButton("Отмена", null)
            .show();
    }
}
