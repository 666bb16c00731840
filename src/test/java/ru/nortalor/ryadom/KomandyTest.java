package ru.nortalor.ryadom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** Location, the parent's commands, message, alarm call, «turn location on», beep and background update. */
@RunWith(RobolectricTestRunner.class)
public class KomandyTest {

    @Before public void nachat() { Stend.nachat(); }
    @After public void zakonchit() { Stend.zakonchit(); }

    private static LocationManager lm() {
        return (LocationManager) Stend.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void kazhdoeMestoUhoditRoditelyu() {
        shadowOf(Stend.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Stend.zapustit();
        TrackService s = Stend.sluzhba();
        assertTrue((shadowOf(s).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(55.75);
        l.setLongitude(37.62);
        l.setAccuracy(12.5f);
        shadowOf(lm()).simulateLocation(l);
        String stroka = Stend.deviceId() + " geo: 55.75 37.62 ±12.5";
        Stend.dozhdatsya(stroka, () -> Stend.VYVOD.remove(stroka));
    }

    @Test
    public void komandyVypolnyayutsyaPoPoryadku() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Stend.zapustit();
        // Location is on, so the request is not shown; the message after it is.
        Stend.komanda("{\"chto\":\"geo\",\"kto\":\"Папа\"}");
        Stend.komanda("{\"chto\":\"soobshenie\",\"ot\":\"Мама\",\"tekst\":\"Иди обедать\",\"lock\":false}");
        Stend.sluzhba();
        Stend.naEkrane("Иди обедать");
        assertNull(Stend.poverhEkrana("Папа не видят, где ты"));
    }

    @Test
    public void soobshenieNaEkraneBlokiruetPosleOtveta() {
        ShadowSettings.setCanDrawOverlays(true);
        DevicePolicyManager dpm = (DevicePolicyManager) Stend.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(Stend.app(), Admin.class));
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"soobshenie\",\"ot\":\"Мама\",\"tekst\":\"Спать!\",\"lock\":true}");
        Stend.sluzhba();
        Stend.naEkrane("Спать!");
        KeyguardManager km = (KeyguardManager) Stend.app().getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(km.isKeyguardLocked());
        Stend.naEkrane("Хорошо").performClick();
        assertTrue(km.isKeyguardLocked());
        Stend.status("Сообщение прочитано");
    }

    @Test
    public void soobshenieBezOverleyaCherezUvedomlenieIGlavnyyEkran() {
        shadowOf((DevicePolicyManager) Stend.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(Stend.app(), Admin.class));
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"soobshenie\",\"ot\":\"Мама\",\"tekst\":\"Позвони\",\"lock\":false}");
        Stend.sluzhba();
        NotificationManager nm = (NotificationManager) Stend.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Stend.dozhdatsya("уведомление", () -> shadowOf(nm).getNotification(8) != null);
        Intent i = shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, i).setup();
        AlertDialog d = Stend.dialog("Сообщение от мама");
        assertEquals("Позвони", String.valueOf(shadowOf(d).getMessage()));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stend.status("Сообщение прочитано");
        assertNull(shadowOf(nm).getNotification(8));
        assertFalse(((KeyguardManager) Stend.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void vnimanieSirenaDoOtveta() {
        ShadowSettings.setCanDrawOverlays(true);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"vnimanie\",\"kto\":\"Мама\"}");
        Stend.sluzhba();
        Stend.naEkrane("Звонит мама");
        assertArrayEquals(new long[] {0, 700, 300}, shadowOf(vibrator()).getPattern());
        Stend.naEkrane("Хорошо, звоню").performClick();
        assertFalse(Sirena.rabotaet());
        Stend.status("Увидел(а) вызов: «звонит мама»");
    }

    @Test
    public void vnimanieZapasnoyZvukGromkoDoOtveta() throws InterruptedException {
        Stend.dozhdatsya("тишина", () -> !Sirena.rabotaet());
        ShadowSettings.setCanDrawOverlays(true);
        // The generated siren can't play, so the default alarm sound stands in for it.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Stend.app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] mp = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = p);
        AudioManager am = alarm(2);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"vnimanie\",\"kto\":\"Мама\"}");
        Stend.sluzhba();
        Stend.dozhdatsya("запасной звук", () -> mp[0] != null && mp[0].isPlaying());
        Thread.sleep(300);
        assertTrue(Sirena.rabotaet());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        Stend.naEkrane("Хорошо, звоню").performClick();
        Stend.dozhdatsya("громкость вернулась", () -> !Sirena.rabotaet() && am.getStreamVolume(AudioManager.STREAM_ALARM) == 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[0]).getState());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void vnimanieKnopkaPriDrobnoyPlotnosti() {
        ShadowSettings.setCanDrawOverlays(true);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"vnimanie\",\"kto\":\"Мама\"}");
        Stend.sluzhba();
        View knopka = Stend.naEkrane("Хорошо, звоню");
        // 70 dp at density 0.75
        assertEquals(52, knopka.getLayoutParams().height);
        knopka.performClick();
    }

    @Test
    public void vnimanieBezOverleyaOtkryvaetGlavnyyEkran() {
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"vnimanie\",\"kto\":\"Папа\"}");
        Stend.sluzhba();
        Intent[] i = new Intent[1];
        Stend.dozhdatsya("главный экран", () -> (i[0] = shadowOf(Stend.app()).getNextStartedActivity()) != null
                && i[0].hasExtra(Vnimanie.KTO_ZOVET));
        Robolectric.buildActivity(MainActivity.class, i[0]).setup();
        Stend.dialog("Звонит папа").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stend.status("Увидел(а) вызов: «звонит папа»");
    }

    @Test
    public void geoPozzheIliVklyuchit() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"geo\",\"kto\":\"Папа\"}");
        Stend.sluzhba();
        Stend.naEkrane("Позже").performClick();
        Stend.status("Отложил включение геолокации");

        Stend.komanda("{\"chto\":\"geo\",\"kto\":\"Папа\"}");
        Stend.naEkrane("Включить геолокацию").performClick();
        Stend.dozhdatsya("настройки", () -> {
            Intent i = shadowOf(Stend.app()).getNextStartedActivity();
            return i != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction());
        });
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Stend.status("Включил геолокацию");
        Stend.sluzhba();
    }

    @Test
    public void pikniGuditIVozvrashaetGromkost() {
        Stend.dozhdatsya("тишина", () -> !Sirena.rabotaet());
        AudioManager am = alarm(2);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"pikni\",\"raz\":2}");
        Stend.sluzhba();
        Stend.dozhdatsya("вибрация", () -> shadowOf(vibrator()).isVibrating());
        Stend.dozhdatsya("конец сигнала", () -> !Sirena.rabotaet());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void sirenaSnovaSrazuPosleVyklyuchit() throws InterruptedException {
        Stend.dozhdatsya("тишина", () -> !Sirena.rabotaet());
        AudioManager am = alarm(2);
        Sirena.vklyuchit(Stend.app(), 1);
        Sirena.vyklyuchit();
        Sirena.vklyuchit(Stend.app(), 600);
        // The first sound's thread ends meanwhile; the second siren goes on.
        Thread.sleep(500);
        assertTrue(Sirena.rabotaet());
        Sirena.vyklyuchit();
        Stend.dozhdatsya("громкость вернулась", () -> !Sirena.rabotaet() && am.getStreamVolume(AudioManager.STREAM_ALARM) == 2);
    }

    @Test
    public void obnovlenieVFoneSamoIPoUvedomleniyu() throws Exception {
        Stend.versii(2, "Новые кнопки");
        Stend.apk(300_000, "ru.nortalor.ryadom");
        Stend.zapustit();
        Stend.sluzhba();
        Stend.ustanovshik();
        assertEquals(2, Stend.app().getSharedPreferences("ryadom", Context.MODE_PRIVATE).getInt("skachali_versiyu", 0));

        NotificationManager nm = (NotificationManager) Stend.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Stend.ustanovshik();
    }

    private static AudioManager alarm(int gromkost) {
        AudioManager am = (AudioManager) Stend.app().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM, gromkost, 0);
        return am;
    }

    private static Vibrator vibrator() {
        return ((VibratorManager) Stend.app().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
    }
}
