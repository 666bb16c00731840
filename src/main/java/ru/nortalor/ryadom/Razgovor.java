package ru.nortalor.ryadom;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Разговор с родителем через свой веб-сокет (razgovor.php): микрофон уходит
 * двоичными кадрами (8000 Гц, моно, PCM16LE, по 20 мс), пришедшие кадры играют
 * в динамик разговора.
 */
public class Razgovor {

    private static final int CHASTOTA = 8000;
    private static final int KADR = CHASTOTA / 50 * 2;     // 20 мс: 160 отсчётов по 2 байта

    private static volatile boolean idet = false;
    /** Сокет текущего разговора; потоки старого разговора видят, что он сменился, и выходят. */
    private static volatile VebSoket soket;

    public static boolean idet() { return idet; }

    public static synchronized void otvetit(Context ctx) {
        if (idet) return;
        SharedPreferences sp = ctx.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        final String did = sp.getString("device_id", null), tok = sp.getString("token", null);
        if (did == null || tok == null) return;
        idet = true;
        final VebSoket s = new VebSoket();
        soket = s;
        new Thread(() -> {
            // ws:// для http, wss:// для https
            String adres = Api.ADRES.replaceFirst("^http", "ws") + "razgovor.php?device_id="
                    + URLEncoder.encode(did, StandardCharsets.UTF_8)
                    + "&token=" + URLEncoder.encode(tok, StandardCharsets.UTF_8);
            if (!s.otkryt(adres, 15000)) {
                if (soket == s) polozhitTrubku(ctx, "Не удалось соединиться для разговора");
                return;
            }
            new Thread(() -> zapisyvat(s)).start();
            slushat(ctx, s);
        }).start();
    }

    // Микрофон → сокет, пока идёт этот разговор.
    private static void zapisyvat(VebSoket s) {
        AudioRecord mikrofon = null;
        try {
            int razmer = AudioRecord.getMinBufferSize(CHASTOTA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mikrofon = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, CHASTOTA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(razmer, KADR * 4));
            mikrofon.startRecording();
            byte[] kadr = new byte[KADR];
            while (soket == s && s.zhiv()) {
                int n = mikrofon.read(kadr, 0, KADR);
                if (n > 0) s.poslat(kadr, n);
            }
        } catch (Exception ignored) {
            // нет микрофона или разрешения — ребёнок всё равно слышит родителя
        } finally {
            if (mikrofon != null) { try { mikrofon.stop(); mikrofon.release(); } catch (Exception ignored) {} }
        }
    }

    // Сокет → динамик; оборвалась связь — разговор окончен.
    private static void slushat(Context ctx, VebSoket s) {
        AudioTrack dinamik = null;
        try {
            dinamik = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(CHASTOTA)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(CHASTOTA,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), KADR * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            dinamik.play();
        } catch (Exception e) {
            dinamik = null;
        }
        while (soket == s) {
            byte[] dannye = s.prochitat();
            if (dannye != null) {
                if (dinamik != null) dinamik.write(dannye, 0, dannye.length);
            } else if (!s.zhiv()) {
                if (soket == s) polozhitTrubku(ctx, "Связь прервалась — разговор окончен");
                break;
            }
        }
        if (dinamik != null) { try { dinamik.stop(); dinamik.release(); } catch (Exception ignored) {} }
    }

    /** Положить трубку: остановить звук, закрыть сокет, сказать родителю причину. */
    public static synchronized void polozhitTrubku(Context ctx, String prichina) {
        if (!idet) return;
        idet = false;
        VebSoket s = soket;
        soket = null;
        if (s != null) s.zakryt();
        SharedPreferences sp = ctx.getSharedPreferences("ryadom", Context.MODE_PRIVATE);
        String did = sp.getString("device_id", null), tok = sp.getString("token", null);
        if (did == null || tok == null) return;
        new Thread(() -> {
            Map<String, Object> b = new HashMap<>();
            b.put("device_id", did);
            b.put("token", tok);
            b.put("kind", "text");
            b.put("text", prichina);
            Api.post("status.php", b);
        }).start();
    }
}
