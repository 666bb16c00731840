package ru.nortalor.ryadom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import server.Server;

/** The test bench: the server stand-in in-process, the app started from MainActivity against it. */
final class Stend {

    static final File PAPKA;
    static final LinkedBlockingQueue<String> VYVOD = new LinkedBlockingQueue<>();
    static final Server SERVER;
    private static final List<ServiceController<TrackService>> SLUZHBY = new ArrayList<>();

    static {
        try {
            PAPKA = Files.createDirectories(new File("target", "stend").toPath()).toFile();
            SERVER = new Server(0, PAPKA, VYVOD::add);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Must be set before Api is loaded.
        System.setProperty("ryadom.server", "http://127.0.0.1:" + SERVER.port() + "/ryadom/");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void nachat() {
        VYVOD.clear();
        for (File f : PAPKA.listFiles()) f.delete();
    }

    static void zakonchit() {
        for (ServiceController<TrackService> s : SLUZHBY) s.destroy();
        SLUZHBY.clear();
    }

    static void dozhdatsya(String chego, BooleanSupplier uslovie) {
        long konec = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (uslovie.getAsBoolean()) return;
            if (System.currentTimeMillis() > konec) fail("не дождались: " + chego);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the stand-in prints a status from this phone ending with tekst. */
    static void status(String tekst) {
        String stroka = deviceId() + " text: " + tekst;
        dozhdatsya(stroka, () -> VYVOD.remove(stroka));
    }

    /** Starts the app and pairs it with a code from the stand-in, as a child would. */
    static ActivityController<MainActivity> zapustit() {
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        EditText pole = najti(a.get().getWindow().getDecorView(), EditText.class, null);
        pole.setText(SERVER.novyKod());
        najti(a.get().getWindow().getDecorView(), TextView.class, "Подключить").performClick();
        dozhdatsya("привязка", () -> deviceId() != null);
        return a;
    }

    /** Plays the system's part: creates the service that the app asked to start. */
    static TrackService sluzhba() {
        Intent i = shadowOf(app()).getNextStartedService();
        assertEquals(TrackService.class.getName(), i.getComponent().getClassName());
        ServiceController<TrackService> s = Robolectric.buildService(TrackService.class, i).create().startCommand(0, 1);
        SLUZHBY.add(s);
        return s.get();
    }

    static String deviceId() {
        return app().getSharedPreferences("ryadom", Context.MODE_PRIVATE).getString("device_id", null);
    }

    static void komanda(String json) {
        assertTrue(SERVER.postavit(deviceId(), json));
    }

    /** Waits for a view with this text in a window over the screen. */
    static View naEkrane(String tekst) {
        dozhdatsya(tekst, () -> poverhEkrana(tekst) != null);
        return poverhEkrana(tekst);
    }

    static View poverhEkrana(String tekst) {
        for (View okno : ((ShadowWindowManagerImpl) Shadow.extract(
                app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View v = najti(okno, TextView.class, tekst);
            if (v != null) return v;
        }
        return null;
    }

    static AlertDialog dialog(String zagolovok) {
        dozhdatsya(zagolovok, () -> ShadowAlertDialog.getLatestAlertDialog() != null && zagolovok.equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static <T extends View> T najti(View v, Class<T> klass, String tekst) {
        if (klass.isInstance(v) && (tekst == null || tekst.equals(((TextView) v).getText().toString()))) {
            return klass.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = najti(((ViewGroup) v).getChildAt(i), klass, tekst);
                if (t != null) return t;
            }
        }
        return null;
    }

    // ---------- updates ----------

    static void versii(int versionCode, String chtoNovogo) throws IOException {
        Files.writeString(new File(PAPKA, "versii.json").toPath(), "{\"rebenok\":{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionCode + ".0\",\"url\":\"" + Api.ADRES + "ryadom.apk\","
                + "\"chto_novogo\":\"" + chtoNovogo + "\"}}");
    }

    /** An APK of razmer bytes on the stand-in, which the package manager reads as package paket. */
    static void apk(int razmer, String paket) throws IOException {
        Files.write(new File(PAPKA, "ryadom.apk").toPath(), new byte[razmer]);
        File papka = app().getExternalFilesDir(null);
        if (papka == null) papka = app().getCacheDir();
        PackageInfo nov = new PackageInfo();
        nov.packageName = paket;
        nov.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(
                new File(papka, "ryadom-obnovlenie.apk").getPath(), nov);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Waits for the installer to be opened with the downloaded file. */
    static void ustanovshik() {
        dozhdatsya("установщик", () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction())
                    && "application/vnd.android.package-archive".equals(i.getType())
                    && "ru.nortalor.ryadom.files".equals(i.getData().getAuthority());
        });
    }
}
