package ru.nortalor.ryadom;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Связь с сервером: POST с телом-JSON, ответ — тоже JSON.
 * Вызывать не из главного потока.
 */
public class Api {

    // Адрес сервера; настройка ryadom.server направляет приложение на другой сервер.
    public static final String ADRES = System.getProperty("ryadom.server", "https://updates.example/ryadom/");

    /** Отправить telo в файл fayl. Ответ сервера, либо null при любой ошибке. */
    public static JSONObject post(String fayl, Map<String, Object> telo) {
        HttpURLConnection c = null;
        try {
            byte[] dannye = new JSONObject(telo).toString().getBytes("UTF-8");
            c = (HttpURLConnection) new URL(ADRES + fayl).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = c.getOutputStream();
            out.write(dannye);
            out.close();
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = c.getInputStream(); byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) buf.write(b, 0, n); in.close();
            return new JSONObject(new String(buf.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
