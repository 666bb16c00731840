package ru.nortalor.ryadom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Главный экран «Мой ребёнок»: привязка к родителю по коду, запуск слежки,
 * разрешения, обновления. Сюда же приходят сообщение и вызов из уведомлений.
 */
public class MainActivity extends Activity {

    private SharedPreferences pr;

    @Override
    protected void onCreate(Bundle sostoyanie) {
        super.onCreate(sostoyanie);
        pr = getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        if (privyazan()) zapustitSlezhku();
        Obnovlenie.pokazatChtoNovogo(this);
        Obnovlenie.proveritTiho(this);
        poprositRazresheniya();
        if (sostoyanie == null) obrabotat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        setIntent(in);
        obrabotat(in);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Экран строится заново при каждом возврате: кнопки разрешений пропадают, когда их дали.
        postroitEkran();
    }

    private boolean privyazan() {
        return pr.getString("device_id", null) != null && pr.getString("token", null) != null;
    }

    private void postroitEkran() {
        float s = getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setPadding((int) (24 * s), (int) (32 * s), (int) (24 * s), (int) (32 * s));

        TextView zag = new TextView(this);
        zag.setText("Мой ребёнок");
        zag.setTextSize(26);
        zag.setTextColor(Color.parseColor("#0E7C6B"));
        zag.setGravity(Gravity.CENTER);
        l.addView(zag);

        TextView sost = new TextView(this);
        sost.setTextSize(17);
        sost.setGravity(Gravity.CENTER);
        sost.setPadding(0, (int) (12 * s), 0, (int) (24 * s));
        l.addView(sost);

        if (privyazan()) {
            sost.setText("Телефон подключён к родителям");
        } else {
            sost.setText("Введи код, который показывает телефон родителя");
            EditText kod = new EditText(this);
            kod.setHint("Код от родителя");
            kod.setSingleLine(true);
            l.addView(kod);
            l.addView(knopka("Подключить", v -> privyazat(kod.getText().toString().trim())));
        }

        if (!Settings.canDrawOverlays(this)) {
            l.addView(knopka("Разрешить показ поверх экрана", v -> otkryt(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())))));
        }
        ComponentName admin = new ComponentName(this, Admin.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && !dpm.isAdminActive(admin)) {
            l.addView(knopka("Разрешить блокировку экрана", v -> otkryt(new Intent(
                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin))));
        }
        l.addView(knopka("Проверить обновление", v -> Obnovlenie.proverit(this, true)));
        setContentView(l);
    }

    private Button knopka(String text, android.view.View.OnClickListener kl) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(kl);
        return b;
    }

    private void otkryt(Intent i) {
        try { startActivity(i); } catch (Exception ignored) {}
    }

    // Код родителя → privyazat.php → device_id и token в настройки, затем слежка.
    private void privyazat(String kod) {
        if (kod.isEmpty()) {
            Toast.makeText(this, "Введи код от родителя", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            Map<String, Object> telo = new HashMap<>();
            telo.put("kod", kod);
            JSONObject otvet = Api.post("privyazat.php", telo);
            String deviceId = otvet == null ? "" : otvet.optString("device_id", "");
            String token = otvet == null ? "" : otvet.optString("token", "");
            runOnUiThread(() -> {
                if (deviceId.isEmpty() || token.isEmpty()) {
                    Toast.makeText(this, "Код не подошёл или нет связи", Toast.LENGTH_LONG).show();
                    return;
                }
                pr.edit().putString("device_id", deviceId).putString("token", token).apply();
                postroitEkran();
                zapustitSlezhku();
            });
        }).start();
    }

    private void zapustitSlezhku() {
        try { startForegroundService(new Intent(this, TrackService.class)); } catch (Exception ignored) {}
    }

    private void poprositRazresheniya() {
        List<String> nado = new ArrayList<>();
        List<String> vse = new ArrayList<>(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) vse.add(Manifest.permission.POST_NOTIFICATIONS);
        for (String r : vse) {
            if (checkSelfPermission(r) != PackageManager.PERMISSION_GRANTED) nado.add(r);
        }
        if (!nado.isEmpty()) requestPermissions(nado.toArray(new String[0]), 1);
    }

    // Что пришло из уведомлений: обновление, сообщение родителя, вызов.
    private void obrabotat(Intent in) {
        if (in == null) return;
        String url = in.getStringExtra(Obnovlenie.SRAZU_OBNOVIT);
        if (url != null && !url.isEmpty()) Obnovlenie.skachatIPostavit(this, url);

        String tekst = in.getStringExtra(Soobshenie.TEKST);
        if (tekst != null) {
            String ot = in.getStringExtra(Soobshenie.OT);
            boolean lock = in.getBooleanExtra(Soobshenie.LOCK, false);
            new AlertDialog.Builder(this)
                    .setTitle("Сообщение от " + ot)
                    .setMessage(tekst)
                    .setCancelable(false)
                    .setPositiveButton("Хорошо", (d, w) -> Soobshenie.zakryt(this, ot, lock))
                    .show();
        }

        String kto = in.getStringExtra(Vnimanie.KTO_ZOVET);
        if (kto != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Звонит " + kto.toLowerCase())
                    .setMessage("Позвони прямо сейчас — тебя ищут и волнуются")
                    .setCancelable(false)
                    .setPositiveButton("Хорошо, звоню", (d, w) -> Vnimanie.zakryt(this, kto))
                    .show();
        }
    }
}
