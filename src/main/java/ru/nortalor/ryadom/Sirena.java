package ru.nortalor.ryadom;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

// Режим «сирена»: звук идёт на канал будильника (USAGE_ALARM). На время звучания
// громкость этого канала поднимается до максимума, потом возвращается прежняя.
// Плюс вибрация.
public class Sirena {

    /**
     * Sample rate for both generated sounds. At 44100, 1 s is 44100 mono 16-bit samples, or 88200
     * bytes.
     */
    private static final int CHASTOTA_DISKRETIZACII = 44100;
    // громкость канала будильника до включения; -1 — не запомнена
    private static volatile int gromkostBylo = -1;
    /**
     * Holds the track that is playing now, so that vyklyuchit can stop it from another thread. It
     * is null when nothing is playing.
     */
    private static volatile AudioTrack dorozhka = null;
    /**
     * Set while a siren or beep is playing. Both playback loops check it, so clearing it ends them
     * early.
     */
    private static volatile boolean igraem = false;
    /**
     * Counts the starts. A sound thread that is no longer the latest start leaves the flag and
     * the volume to the newer one.
     */
    private static volatile int zapusk = 0;

    // Включить: сирена + вибрация на sekundy секунд.
    public static synchronized void vklyuchit(Context kontekst, int sekundy) {
        // While a sound is playing, a new call does nothing, so the saved alarm volume is not
        // overwritten by the raised one.
        if (igraem) return;
        igraem = true;
        final int moy = ++zapusk;
        // Поднимаем канал будильника на максимум, прежнюю громкость запоминаем.
        AudioManager audio = (AudioManager) kontekst.getSystemService(Context.AUDIO_SERVICE);
        try {
            // If this read throws, gromkostBylo stays -1 and the finally block leaves the volume
            // alone. A volume that a stopped sound has not yet restored is kept.
            if (gromkostBylo < 0) gromkostBylo = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            audio.setStreamVolume(AudioManager.STREAM_ALARM,
                    audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ignored) {}

        // Vibration runs on its own timer, apart from the sound thread, and vyklyuchit does not
        // stop it.
        vibrirovat(kontekst, sekundy);

        // The sound runs on its own thread because AudioTrack.write in stream mode blocks until
        // the buffer has room.
        new Thread(() -> {
            try {
                // If building or playing the track throws, the default alarm sound is played
                // instead. zapasnoyZvuk returns when that sound ends.
                igratSirenu(sekundy);
            } catch (Throwable e) {
                // запасной путь — по стандартному звуку будильника (RingtoneManager)
                zapasnoyZvuk(kontekst, sekundy, moy);
            } finally {
                synchronized (Sirena.class) {
                    if (moy == zapusk) {
                        // Clearing the flag lets the next vklyuchit or pikni run.
                        igraem = false;
                        try {
                            if (gromkostBylo >= 0) {
                                audio.setStreamVolume(AudioManager.STREAM_ALARM, gromkostBylo, 0);
                            }
                        } catch (Exception ignored) {}
                        // Reset so that a later restore cannot reuse a stale value.
                        gromkostBylo = -1;
                    }
                }
            }
        }).start();
    }

    // Короткий сигнал: skolkoRaz трелей «пик» с паузами по каналу будильника
    // на полной громкости, затем короткая вибрация.
    public static synchronized void pikni(Context kontekst, int skolkoRaz) {
        if (igraem) return;
        igraem = true;
        final int moy = ++zapusk;

        AudioManager audio = (AudioManager) kontekst.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (gromkostBylo < 0) gromkostBylo = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            audio.setStreamVolume(AudioManager.STREAM_ALARM,
                    audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ignored) {}

        new Thread(() -> {
            final int chastota = CHASTOTA_DISKRETIZACII;
            AudioTrack dorozhka = null;
            try {
                int razmer = AudioTrack.getMinBufferSize(chastota,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                dorozhka = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(chastota)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(razmer, 8192))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                // Published for vyklyuchit. The local variable is still what gets released in
                // finally.
                Sirena.dorozhka = dorozhka;
                dorozhka.play();
                // Одна трель «пик» 1200 Гц, между трелями — тишина.
                int ciklov = Math.max(1, skolkoRaz);
                final double gerc = 1200.0;
                // 44100 * 22 / 100 = 9702 samples.
                int dlinaTreliSmpl = chastota * 22 / 100;   // одна трель 0.22 с
                // 44100 * 18 / 100 = 7938 samples of silence.
                int dlinaPauzySmpl = chastota * 18 / 100;   // пауза 0.18 с
                short[] treli = new short[dlinaTreliSmpl];
                for (int i = 0; i < dlinaTreliSmpl; i++) {
                    // плавные края (огибающая 10 мс), без щелчков
                    double ogib = Math.min(1.0, Math.min(i, dlinaTreliSmpl - i) / (chastota / 100.0));
                    // The peak of 30000 stays below 32767, so the cast to short never wraps.
                    treli[i] = (short) (Math.sin(2 * Math.PI * gerc * i / chastota) * 30000.0 * ogib);
                }
                // A new short array is all zeros, so this buffer is silence.
                short[] pauza = new short[dlinaPauzySmpl];
                // Checking igraem each round lets vyklyuchit stop the beeps after the current
                // trill.
                for (int c = 0; c < ciklov && igraem; c++) {
                    dorozhka.write(treli, 0, treli.length);
                    // No pause is written after the last trill.
                    if (c < skolkoRaz - 1) { dorozhka.write(pauza, 0, pauza.length); }
                }
                // Даём буферу доиграть.
                try { Thread.sleep(250L); } catch (InterruptedException ignored) {}
            } catch (Throwable ignored) {
                // сбой сигнала не должен ронять приложение
            } finally {
                // vyklyuchit may already have stopped and released this track. The resulting
                // exception is swallowed.
                if (dorozhka != null) { try { dorozhka.stop(); dorozhka.release(); } catch (Exception ignored) {} }
                Sirena.dorozhka = null;
                synchronized (Sirena.class) {
                    if (moy == zapusk) {
                        igraem = false;
                        try {
                            if (gromkostBylo >= 0) {
                                audio.setStreamVolume(AudioManager.STREAM_ALARM, gromkostBylo, 0);
                            }
                        } catch (Exception ignored) {}
                        gromkostBylo = -1;
                    }
                }
            }
        }).start();
        // Вибрация — короткая (один импульс «отозваться»).
        vibrirovat(kontekst, 1);
    }

    /**
     * Stops the generated track; the fallback MediaPlayer stops when its thread sees the cleared
     * flag. Vibration ends on its own timer.
     */
    public static void vyklyuchit() {
        igraem = false;
        try {
            if (dorozhka != null) { dorozhka.stop(); dorozhka.release(); }
        } catch (Exception ignored) {}
        dorozhka = null;
    }

    public static boolean rabotaet() { return igraem; }

    // --- Генерация звука сирены: качающийся «вау-вау» + гармоники потолще ---
    private static void igratSirenu(int sekundy) {
        final int chastota = CHASTOTA_DISKRETIZACII;
        int razmer = AudioTrack.getMinBufferSize(chastota,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // побольше буфер — воспроизведение плотнее и без обрывов
        razmer = Math.max(razmer, 8192);
        AudioTrack dorozhka = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(chastota)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(razmer)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        Sirena.dorozhka = dorozhka;
        dorozhka.setVolume(1.0f);
        dorozhka.play();

        // 2048 samples per write, about 46 ms. poz advances in whole blocks, so playback can run
        // past vsegoSmpl by up to 2047 samples.
        int dlinaBloka = 2048;
        short[] blok = new short[dlinaBloka];
        // Counted in long so that large sekundy values do not overflow int.
        long vsegoSmpl = (long) sekundy * chastota;
        long poz = 0;
        double faza = 0;
        // тон качается из низкого в высокий и обратно
        double periodCikla = 1.1; // секунды на один цикл
        while (igraem && poz < vsegoSmpl) {
            for (int i = 0; i < dlinaBloka; i++) {
                double t = (poz + i) / (double) chastota;
                // dolya goes from 0 to 1 every 1.1 s. The triangle turns it into 0→1→0. For
                // example, at t = 0.55 s, dolya = 0.5, the triangle is 1, and the pitch is 1500 Hz.
                double dolya = (t % periodCikla) / periodCikla;
                double treugolnik = dolya < 0.5 ? dolya * 2.0 : (1.0 - dolya) * 2.0;
                double gerc = 700.0 + 800.0 * treugolnik;     // от 700 до 1500 Гц и обратно
                // основной тон + гармоника ×3 (даёт «жёсткость», слышную в шуме)
                faza += 2 * Math.PI * gerc / chastota;
                // The wrap keeps faza small, so sin keeps its precision over long runs.
                if (faza > 2 * Math.PI) faza -= 2 * Math.PI;
                double signal = Math.sin(faza)
                        + 0.30 * Math.sin(faza * 3.0);
                // Dividing by 0.95 boosts the signal, and anything beyond ±1 is flattened, which
                // makes it louder at the cost of some clipping.
                signal = Math.max(-1.0, Math.min(1.0, signal / 0.95)); // ограничение
                // ±32000 stays inside the short range.
                blok[i] = (short) (signal * 32000.0);
            }
            dorozhka.write(blok, 0, dlinaBloka);
            poz += dlinaBloka;
        }
        try { dorozhka.stop(); } catch (Exception ignored) {}
        try { dorozhka.release(); } catch (Exception ignored) {}
        Sirena.dorozhka = null;
    }

    private static void vibrirovat(Context kontekst, int sekundy) {
        try {
            Vibrator v;
            // VibratorManager exists from Android 12 (S). Older versions use VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) kontekst.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm.getDefaultVibrator();
            } else {
                v = (Vibrator) kontekst.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) return;
            // Repeat index 0 loops the whole pattern: no delay, 700 ms on, 300 ms off, a 1 s
            // cycle.
            long[] ritm = {0, 700, 300}; // старт, импульс, пауза — повторять
            v.vibrate(VibrationEffect.createWaveform(ritm, 0));
            // Гасим вибрацию через sekundy секунд — сама по себе она повторяется бесконечно.
            new Handler(Looper.getMainLooper()).postDelayed(() -> v.cancel(), sekundy * 1000L);
        } catch (Exception ignored) {}
    }

    // Запасной путь: стандартный звук будильника через MediaPlayer по каналу ALARM.
    // Returns when the sound ends: after sekundy seconds, on vyklyuchit or on a newer start.
    private static void zapasnoyZvuk(Context kontekst, int sekundy, int moy) {
        MediaPlayer mp = null;
        try {
            Uri zvuk = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the ringtone when no alarm sound is set. If that is also null,
            // setDataSource throws and nothing plays.
            if (zvuk == null) zvuk = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(kontekst, zvuk);
            // Loops until the wait below ends; finally stops and releases it.
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            // Гасим через sekundy секунд.
            long konec = System.currentTimeMillis() + sekundy * 1000L;
            while (igraem && moy == zapusk && System.currentTimeMillis() < konec) Thread.sleep(100L);
        } catch (Exception ignored) {
        } finally {
            if (mp != null) { try { if (mp.isPlaying()) mp.stop(); mp.release(); } catch (Exception ignored) {} }
        }
    }
}
