package ru.nortalor.ryadom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The incoming call and the conversation over VebSoket. */
@RunWith(RobolectricTestRunner.class)
public class ZvonokTest {

    private final List<byte[]> vDinamike = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener dinamik = (t, dannye, f) -> vDinamike.add(dannye);

    @Before
    public void nachat() {
        Stend.nachat();
        // The microphone hears a steady 0x11 and gives it at its own pace, 20 ms a frame.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int ot, int skolko, boolean zhdat) {
                Arrays.fill(b, ot, ot + skolko, (byte) 0x11);
                try { Thread.sleep(20); } catch (InterruptedException ignored) {}
                return skolko;
            }
        });
        ShadowAudioTrack.addAudioDataListener(dinamik);
    }

    @After
    public void zakonchit() {
        ShadowAudioTrack.removeAudioDataListener(dinamik);
        Stend.zakonchit();
    }

    private static String adres(boolean roditel) {
        SharedPreferences p = Stend.app().getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        return "ws" + Api.ADRES.substring(4) + "razgovor.php?device_id=" + p.getString("device_id", "")
                + "&token=" + p.getString("token", "") + (roditel ? "&roditel=1" : "");
    }

    private static NotificationManager nm() {
        return (NotificationManager) Stend.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void zvonokNaEkraneNeMogu() {
        ShadowSettings.setCanDrawOverlays(true);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"zvonok\",\"kto\":\"Мама\"}");
        Stend.sluzhba();
        Stend.status("Звонок от «Мама» — телефон зазвонил");
        Stend.naEkrane("Звонит мама");
        Stend.naEkrane("Не могу").performClick();
        Stend.status("Не может сейчас говорить — нажал «Не могу»");
        Stend.dozhdatsya("окно убрано", () -> Stend.poverhEkrana("Звонит мама") == null);
    }

    @Test
    public void zvonokBezOtvetaCherez45Sekund() {
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"zvonok\",\"kto\":\"Папа\"}");
        Stend.sluzhba();
        Stend.status("Звонок от «Папа» — телефон зазвонил");
        Stend.dozhdatsya("уведомление", () -> shadowOf(nm()).getNotification(12) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertNotNull(shadowOf(nm()).getNotification(12));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Stend.status("Не ответил на звонок");
        assertNull(shadowOf(nm()).getNotification(12));
    }

    @Test
    public void razgovorCherezVebSoketDoKoncaOtRoditelya() throws Exception {
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"zvonok\",\"kto\":\"Мама\"}");
        Stend.sluzhba();
        Stend.dozhdatsya("уведомление", () -> shadowOf(nm()).getNotification(12) != null);
        Notification n = shadowOf(nm()).getNotification(12);
        assertEquals("Ответить", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Stend.status("Принял звонок — говорим");
        assertTrue(Razgovor.idet());

        VebSoket chuzhoy = new VebSoket();
        assertFalse(chuzhoy.otkryt(adres(true).replace("token=", "token=x"), 5000));

        VebSoket roditel = new VebSoket();
        assertTrue(roditel.otkryt(adres(true), 15000));
        byte[] ozhidaem = new byte[320];
        Arrays.fill(ozhidaem, (byte) 0x11);
        assertArrayEquals(ozhidaem, kadr(roditel));

        byte[] golos = {1, 2, 3, 4, 5, 6};
        roditel.poslat(golos, golos.length);
        Stend.dozhdatsya("голос в динамике", () -> vDinamike.stream().anyMatch(d -> Arrays.equals(d, golos)));

        Stend.komanda("{\"chto\":\"zavershit\"}");
        Stend.status("Разговор завершён родителем");
        assertFalse(Razgovor.idet());
        roditel.zakryt();
    }

    @Test
    public void razgovorKonchaetsyaKogdaSvyazPropala() {
        ShadowSettings.setCanDrawOverlays(true);
        Stend.zapustit();
        Stend.komanda("{\"chto\":\"zvonok\",\"kto\":\"Мама\"}");
        Stend.sluzhba();
        Stend.naEkrane("Ответить").performClick();
        Stend.status("Принял звонок — говорим");
        VebSoket roditel = new VebSoket();
        assertTrue(roditel.otkryt(adres(true), 15000));
        assertEquals(320, kadr(roditel).length);
        // Another child's end for the same phone takes the place of this one: the server drops it.
        VebSoket zamena = new VebSoket();
        assertTrue(zamena.otkryt(adres(false), 15000));
        Stend.status("Связь прервалась — разговор окончен");
        assertFalse(Razgovor.idet());
        zamena.zakryt();
        roditel.zakryt();
    }

    private static byte[] kadr(VebSoket s) {
        byte[] d;
        do { d = s.prochitat(); } while (d == null && s.zhiv());
        return d;
    }
}
