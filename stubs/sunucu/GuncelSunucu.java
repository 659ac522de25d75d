/*
 * Stand-in for the update and news server, which can't be reached from here. It serves a folder
 * over HTTP on 127.0.0.1 and signs what it serves with an RSA key of its own, the way the app
 * checks it: guncel.txt goes out behind an "imza <hex>" line, haberler.json as
 * {"veri": base64, "imza": base64}. "Range: bytes=N-" gets 206 with the rest of the file.
 */
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Base64;

public final class GuncelSunucu {

    final File klasor;
    final KeyPair anahtar;
    final HttpServer http;

    public GuncelSunucu(File klasor) throws Exception {
        this.klasor = klasor;
        KeyPairGenerator uretici = KeyPairGenerator.getInstance("RSA");
        uretici.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        anahtar = uretici.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::yanitla);
        http.start();
    }

    public String adres() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String modHex() {
        return modul().toString(16);
    }

    public String modTaban64() {
        return Base64.getEncoder().encodeToString(modul().toByteArray());
    }

    BigInteger modul() {
        return ((RSAPublicKey) anahtar.getPublic()).getModulus();
    }

    public void durdur() {
        http.stop(0);
    }

    byte[] imzala(byte[] veri) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(anahtar.getPrivate());
        s.update(veri);
        return s.sign();
    }

    // yol sorgusuz okunur; klasör dışına çıkan ya da olmayan dosya 404
    void yanitla(HttpExchange x) throws IOException {
        try {
            String ad = x.getRequestURI().getPath().substring(1);
            File dosya = new File(klasor, ad);
            if (ad.isEmpty() || ad.contains("..") || !dosya.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            byte[] veri = Files.readAllBytes(dosya.toPath());
            if (ad.equals("guncel.txt")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] imza = imzala(veri);
                String hex = String.format("%0" + (2 * imza.length) + "x", new BigInteger(1, imza));
                b.write(("imza " + hex + "\n").getBytes(StandardCharsets.US_ASCII));
                b.write(veri);
                veri = b.toByteArray();
            } else if (ad.equals("haberler.json")) {
                Base64.Encoder t = Base64.getEncoder();
                veri = ("{\"veri\": \"" + t.encodeToString(veri) + "\", \"imza\": \""
                        + t.encodeToString(imzala(veri)) + "\"}").getBytes(StandardCharsets.US_ASCII);
            }
            int bas = 0, kod = 200;
            String aralik = x.getRequestHeaders().getFirst("Range");
            if (aralik != null && aralik.matches("bytes=\\d+-")) {
                bas = Integer.parseInt(aralik.substring(6, aralik.length() - 1));
                if (bas >= veri.length) {
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                kod = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + bas + "-" + (veri.length - 1) + "/" + veri.length);
            }
            x.sendResponseHeaders(kod, veri.length - bas == 0 ? -1 : veri.length - bas);
            x.getResponseBody().write(veri, bas, veri.length - bas);
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }
}
