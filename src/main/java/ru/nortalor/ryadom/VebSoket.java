/*
 * Minimal WebSocket client over a plain or TLS socket. otkryt must succeed first: it parses the
 * address, connects, sends the HTTP upgrade request and checks the server's accept key before
 * setting zhiv. poslat then sends masked binary frames, and prochitat reads one frame per call and
 * answers pings through poslatPong. Any I/O error, timeout or close frame clears zhiv, after which
 * poslat returns false and prochitat returns null until the socket is reopened. poslat and
 * poslatPong are synchronized so their frames never interleave on the stream; prochitat is not
 * synchronized.
 */
package ru.nortalor.ryadom;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Минимальный клиент веб-сокета (RFC 6455) на обычных сокетах — без внешних библиотек.
// Двоичные кадры туда-обратно, ping/pong, обычный и безопасный (wss) режим.
//
// Сознательно без совершенства: не сшиваем фрагментированные сообщения,
// не умеем сжатие.
public class VebSoket {

    /**
     * Set by otkryt and set to null by zakryt.
     */
    private Socket skt;
    private OutputStream vyhod;
    private InputStream vhod;
    private final SecureRandom sluchay = new SecureRandom();
    /**
     * Becomes true only after a verified handshake; it is read and cleared from different threads,
     * hence volatile.
     */
    private volatile boolean zhiv = false;

    // Активно ли соединение (можно ли слать)
    public boolean zhiv() { return zhiv; }

    // Подключиться. adres вида ws://host/file.php или wss://... Возвращает true при успехе.
    public boolean otkryt(String adres, int timeoutMs) {
        try {
            boolean bezopasno = adres.startsWith("wss://");
            String bez = adres.substring(adres.indexOf("://") + 3);   // host[:port]/путь
            String host = bez.contains("/") ? bez.substring(0, bez.indexOf('/')) : bez;
            String put = bez.contains("/") ? bez.substring(bez.indexOf('/')) : "/";
            int port = bezopasno ? 443 : 80;
            if (host.contains(":")) {
                // A non-numeric port throws here, and the catch turns that into false.
                port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
                host = host.substring(0, host.indexOf(':'));
            }
            if (bezopasno) {
                // TCP connects first so the connect timeout applies; the TLS layer wraps it with
                // autoClose true, so closing skt also closes this socket.
                Socket prostoy = new Socket();
                prostoy.connect(new InetSocketAddress(host, port), timeoutMs);
                prostoy.setSoTimeout(timeoutMs);
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(prostoy, host, port, true);
                skt = ssl;
                ssl.startHandshake();
                // SSLSocket does not check the host name itself, so the platform's default
                // verifier is applied to the finished session.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                    zakryt();
                    return false;
                }
            } else {
                skt = new Socket();
                skt.connect(new InetSocketAddress(host, port), timeoutMs);
            }
            // This timeout also bounds every later read: a quiet connection longer than timeoutMs
            // makes prochitat throw, which clears zhiv.
            skt.setSoTimeout(timeoutMs);
            skt.setTcpNoDelay(true);
            vyhod = skt.getOutputStream();
            // Buffered because the handshake reply is read one byte at a time.
            vhod = new BufferedInputStream(skt.getInputStream());

            // Рукопожатие
            byte[] klyuch = new byte[16];
            sluchay.nextBytes(klyuch);
            String klyuchB64 = Base64.encodeToString(klyuch, Base64.NO_WRAP);
            String zapros = "GET " + put + " HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + klyuchB64 + "\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n";
            vyhod.write(zapros.getBytes("UTF-8"));
            vyhod.flush();

            // Reads the header block up to the blank line; any frame bytes after it stay in the
            // buffer for prochitat.
            String otvet = chitatDoPustoyStroki();
            // Only a status line starting exactly with "HTTP/1.1 101" counts as success.
            if (!otvet.startsWith("HTTP/1.1 101")) { zakryt(); return false; }
            // проверим accept-ключ (защита от случайного попадания не туда)
            String ozhidaem = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(
                            (klyuchB64 + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")),
                    Base64.NO_WRAP);
            if (!otvet.toLowerCase().contains(ozhidaem.toLowerCase())) { zakryt(); return false; }
            zhiv = true;
            return true;
        } catch (Exception e) {
            zakryt();
            return false;
        }
    }

    // Прочитать строки заголовка ответа до пустой строки.
    private String chitatDoPustoyStroki() throws IOException {
        StringBuilder sb = new StringBuilder();
        int cn = 0;
        while (true) {
            int b = vhod.read();
            if (b < 0) break;                 // конец потока
            sb.append((char) b);
            // cn counts line feeds with only carriage returns between them, so "\r\n\r\n" stops
            // the read; any other character resets it to 0.
            if (b == '\n') { cn++; if (cn >= 2) break; }
            else if (b != '\r') cn = 0;
            // At most 4096 characters are read.
            if (sb.length() >= 4096) break;   // безопасный предел
        }
        return sb.toString();
    }

    // Отправить двоичный кадр.
    public synchronized boolean poslat(byte[] dannye, int dlina) {
        if (!zhiv) return false;
        try {
            byte[] maska = new byte[4];
            sluchay.nextBytes(maska);
            // The whole frame is built in memory, so it goes out in one write. Example: 300 bytes
            // give 0x82, 0xFE, 0x01, 0x2C, four mask bytes, then the payload.
            ByteArrayOutputStream out = new ByteArrayOutputStream(dlina + 14);
            out.write(0x82);                              // FIN + двоичный кадр
            if (dlina < 126) {
                out.write(0x80 | dlina);                  // длина по месту + бит маски
            } else if (dlina < 65536) {
                out.write(0x80 | 126);
                out.write((dlina >> 8) & 0xFF);
                out.write(dlina & 0xFF);
            } else {
                out.write(0x80 | 127);
                // The 8-byte length is big-endian; the int is widened to long, so the upper four
                // bytes are zero.
                for (int i = 7; i >= 0; i--) out.write((int) ((((long) dlina) >> (8 * i)) & 0xFF));
            }
            out.write(maska);
            // Client frames must be masked: byte i is XORed with mask byte i % 4.
            for (int i = 0; i < dlina; i++) out.write(dannye[i] ^ maska[i % 4]);
            vyhod.write(out.toByteArray());
            vyhod.flush();
            return true;
        } catch (Exception e) {
            // Only marks the connection dead; the socket stays open until zakryt.
            zhiv = false;
            return false;
        }
    }

    // Прочитать ОДИН кадр (блокирующе, до таймаута сокета). Возвращает полезную нагрузку
    // двоичного кадра; для прочих кадров или при потере соединения — null.
    // На ping отвечает pong.
    public byte[] prochitat() {
        if (!zhiv) return null;
        try {
            int b1 = vhod.read();
            if (b1 < 0) { zhiv = false; return null; }
            // Only the low four bits are used and the FIN bit is ignored, so each fragment is
            // handled as a frame of its own.
            int opkod = b1 & 0x0F;
            int b2 = vhod.read();
            if (b2 < 0) { zhiv = false; return null; }
            boolean sMaskoy = (b2 & 0x80) != 0;
            long dlina = b2 & 0x7F;
            // Lengths 126 and 127 mean the real length follows in the next 2 or 8 big-endian
            // bytes.
            if (dlina == 126) dlina = (vhod.read() << 8) | vhod.read();
            else if (dlina == 127) {
                dlina = 0;
                for (int i = 0; i < 8; i++) dlina = (dlina << 8) | vhod.read();
            }
            byte[] maska = new byte[4];
            if (sMaskoy) chitatRovno(maska, 4);
            // An 8-byte length with its top bit set turns negative and is rejected here; the cap
            // is 1,000,000 bytes.
            if (dlina < 0 || dlina > 1_000_000) { zhiv = false; return null; } // слишком большой — рвём
            byte[] dannye = new byte[(int) dlina];
            chitatRovno(dannye, (int) dlina);
            if (sMaskoy) for (int i = 0; i < dannye.length; i++) dannye[i] ^= maska[i % 4];

            // A close frame gets no close reply; the socket stays open until zakryt.
            if (opkod == 0x8) { zhiv = false; return null; }       // закрытие
            if (opkod == 0x9) { poslatPong(dannye); return null; } // ping → pong
            if (opkod == 0xA) return null;                          // pong — игнор
            if (opkod == 0x2) return dannye;                        // двоичный — наружу
            return null;
        } catch (Exception e) {
            zhiv = false;
            return null;
        }
    }

    // Прочитать ровно n байт (может потребоваться несколько read).
    private void chitatRovno(byte[] bufer, int n) throws IOException {
        // A single read may return fewer bytes than asked, so it loops; end of stream throws, and
        // prochitat turns that into a lost connection.
        int got = 0;
        while (got < n) {
            int r = vhod.read(bufer, got, n - got);
            if (r < 0) throw new IOException("соединение закрылось");
            got += r;
        }
    }

    /**
     * Echoes the ping payload, masked like any client frame; synchronized so it cannot interleave
     * with poslat.
     */
    private synchronized void poslatPong(byte[] dannye) {
        try {
            byte[] maska = new byte[4];
            sluchay.nextBytes(maska);
            ByteArrayOutputStream out = new ByteArrayOutputStream(dannye.length + 14);
            out.write(0x8A);                              // FIN + pong
            // The length goes into one byte, which relies on control frames carrying at most 125
            // bytes under RFC 6455.
            out.write(0x80 | dannye.length);              // длина ping всегда короткая
            out.write(maska);
            for (int i = 0; i < dannye.length; i++) out.write(dannye[i] ^ maska[i % 4]);
            vyhod.write(out.toByteArray());
            vyhod.flush();
        } catch (Exception e) { zhiv = false; }
    }

    /**
     * Can be called more than once. Closing the socket makes a read blocked in prochitat throw, so
     * that thread gets null.
     */
    public void zakryt() {
        zhiv = false;
        try { if (skt != null) skt.close(); } catch (Exception ignored) {}
        skt = null; vyhod = null; vhod = null;
    }
}
