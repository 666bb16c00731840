package ru.nortalor.ryadom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Pairing and start, the update check and «Что нового», all from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before public void nachat() { Stend.nachat(); }
    @After public void zakonchit() { Stend.zakonchit(); }

    @Test
    public void kodRoditelyaPrivyazyvaetIZapuskaetSlezhku() {
        ActivityController<MainActivity> a = Stend.zapustit();
        Stend.dozhdatsya("paired", () -> Stend.VYVOD.contains(Stend.deviceId() + " paired"));
        Stend.sluzhba();
        assertNotNull(Stend.najti(a.get().getWindow().getDecorView(), TextView.class, "Телефон подключён к родителям"));
        // While «поверх экрана» and device admin are missing, their buttons open the system screens.
        Stend.najti(a.get().getWindow().getDecorView(), TextView.class, "Разрешить показ поверх экрана").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Stend.app()).getNextStartedActivity().getAction());
        Stend.najti(a.get().getWindow().getDecorView(), TextView.class, "Разрешить блокировку экрана").performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(Stend.app()).getNextStartedActivity().getAction());

        // Paired, with both given: the next start goes straight to tracking, without those buttons.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((DevicePolicyManager) Stend.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(Stend.app(), Admin.class));
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stend.sluzhba();
        assertNull(Stend.najti(b.getWindow().getDecorView(), TextView.class, "Разрешить показ поверх экрана"));
        assertNull(Stend.najti(b.getWindow().getDecorView(), TextView.class, "Разрешить блокировку экрана"));
    }

    @Test
    public void pustoyIliChuzhoyKodNePrivyazyvaet() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView podklyuchit = Stend.najti(a.getWindow().getDecorView(), TextView.class, "Подключить");
        podklyuchit.performClick();
        assertEquals("Введи код от родителя", ShadowToast.getTextOfLatestToast());
        Stend.najti(a.getWindow().getDecorView(), EditText.class, null).setText("12345x");
        podklyuchit.performClick();
        Stend.dozhdatsya("отказ", () -> "Код не подошёл или нет связи".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Stend.deviceId());
        assertNull(shadowOf(Stend.app()).getNextStartedService());
    }

    @Test
    public void obnovlenieSkachivaetsyaIIdetVUstanovshik() throws Exception {
        Stend.versii(2, "Новые кнопки");
        Stend.apk(300_000, "ru.nortalor.ryadom");
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = Stend.dialog("Есть обновление 2.0");
        assertEquals("Новые кнопки\n\nСкачать и установить сейчас?", String.valueOf(shadowOf(d).getMessage()));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stend.ustanovshik();
    }

    @Test
    public void maloeIliChuzhoeObnovlenieOtvergaetsya() throws Exception {
        Stend.versii(1, "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView proverit = Stend.najti(a.getWindow().getDecorView(), TextView.class, "Проверить обновление");
        proverit.performClick();
        Stend.dozhdatsya("нет обновления", () -> "У тебя последняя версия".equals(ShadowToast.getTextOfLatestToast()));

        Stend.versii(2, "");
        Stend.apk(299_999, "ru.nortalor.ryadom");
        proverit.performClick();
        Stend.dialog("Есть обновление 2.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stend.dozhdatsya("маленький файл", () -> "Не удалось скачать: файл получился слишком маленький"
                .equals(ShadowToast.getTextOfLatestToast()));

        Stend.apk(300_000, "ru.chuzhoy");
        proverit.performClick();
        Stend.dialog("Есть обновление 2.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stend.dozhdatsya("чужой пакет", () -> "Не удалось скачать: файл не является обновлением этого приложения"
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chtoNovogoOdinRazPosleObnovleniya() throws Exception {
        SharedPreferences pr = Stend.app().getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        Stend.versii(2, "Новые кнопки");
        // The first start only remembers the version.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, pr.getInt("chto_novogo_videli", 0));
        // The system installs version 2.
        shadowOf(Stend.app().getPackageManager()).getInternalMutablePackageInfo(Stend.app().getPackageName())
                .versionCode = 2;
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = Stend.dialog("Что нового");
        assertEquals("Новые кнопки", String.valueOf(shadowOf(d).getMessage()));
        assertEquals(2, pr.getInt("chto_novogo_videli", 0));
    }
}
