package ru.nortalor.ryadom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Слежка: постоянная служба с уведомлением. Каждое место уходит родителю
 * (status kind=geo), а рабочий поток каждые несколько секунд спрашивает
 * у сервера команды родителя и выполняет их.
 */
public class TrackService extends Service implements LocationListener {

    public static final String CH_SLEZHKA = "ryadom_slezhka";
    private static final int UVED = 3;                     // id постоянного уведомления
    private static final long OPROS_MS = 3000;             // как часто спрашиваем команды

    private volatile boolean rabotaet = false;
    private Thread rabochiy;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH_SLEZHKA, "Мой ребёнок — слежка",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent pi = PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CH_SLEZHKA)
                .setContentTitle("Мой ребёнок")
                .setContentText("Родители видят, где ты")
                .setSmallIcon(R.drawable.ic_stat)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        // Android 14 refuses the location type until the permission is granted.
        try { startForeground(UVED, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); }
        catch (Exception ignored) {}

        // Без разрешения на геолокацию служба работает дальше — только команды.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 10, this, Looper.getMainLooper());
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 10, this, Looper.getMainLooper());
        } catch (Exception ignored) {}

        rabotaet = true;
        rabochiy = new Thread(() -> {
            // Один раз за запуск — есть ли обновление.
            JSONObject m = Obnovlenie.naytiObnovlenie(this);
            if (m != null) {
                Obnovlenie.pokazatUvedomlenie(this, m);
                Obnovlenie.avtoObnovit(this, m);
            }
            while (rabotaet) {
                oprosit();
                try { Thread.sleep(OPROS_MS); } catch (InterruptedException e) { return; }
            }
        });
        rabochiy.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        rabotaet = false;
        if (rabochiy != null) rabochiy.interrupt();
        try { ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this); }
        catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location l) {
        Map<String, Object> telo = telo();
        if (telo == null) return;
        telo.put("kind", "geo");
        telo.put("lat", l.getLatitude());
        telo.put("lon", l.getLongitude());
        telo.put("tochnost", l.getAccuracy());
        new Thread(() -> Api.post("status.php", telo)).start();
    }

    // device_id и token из настроек, либо null, пока телефон не привязан.
    private Map<String, Object> telo() {
        SharedPreferences sp = getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        String did = sp.getString("device_id", null), tok = sp.getString("token", null);
        if (did == null || tok == null) return null;
        Map<String, Object> b = new HashMap<>();
        b.put("device_id", did);
        b.put("token", tok);
        return b;
    }

    private void oprosit() {
        Map<String, Object> telo = telo();
        if (telo == null) return;
        JSONObject otvet = Api.post("komandy.php", telo);
        JSONArray komandy = otvet == null ? null : otvet.optJSONArray("komandy");
        if (komandy == null) return;
        for (int i = 0; i < komandy.length(); i++) {
            JSONObject k = komandy.optJSONObject(i);
            if (k != null) vypolnit(k);
        }
    }

    private void vypolnit(JSONObject k) {
        switch (k.optString("chto")) {
            case "soobshenie":
                Soobshenie.pokazat(this, k.optString("ot"), k.optString("tekst"), k.optBoolean("lock"));
                break;
            case "vnimanie":
                Vnimanie.pokazat(this, k.optString("kto"));
                break;
            case "zvonok":
                Zvonok.vhodyashiy(this, k.optString("kto"));
                break;
            case "zavershit":
                Zvonok.zavershit(this);
                break;
            case "geo":
                if (!VklyuchiGeo.vklyuchena(this)) VklyuchiGeo.poprosit(this, k.optString("kto"));
                break;
            case "pikni":
                Sirena.pikni(this, k.optInt("raz", 3));
                break;
        }
    }
}
