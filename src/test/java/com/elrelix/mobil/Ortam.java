package com.elrelix.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

import sunucu.GuncelSunucu;

/** Testlerin ve başlatıcının ortak ortamı: örnek veriler, sahte sunucu ayarları, ana döngüde bekleme. */
final class Ortam {
    private Ortam() {}

    /** ad, içerik çiftlerinden zip yazar. */
    static File zip(File klasor, String ad, Object... girdiler) throws Exception {
        File f = new File(klasor, ad);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < girdiler.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) girdiler[i]));
                Object v = girdiler[i + 1];
                z.write(v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** bilgi dosyasındaki "boyut sha ad" üçlüsü */
    static String satir(File f) throws Exception {
        return f.length() + " " + Guncelleyici.sha256(f) + " " + f.getName();
    }

    /** ELF imzalı, 4 KiB'tan büyük sahte istemci kütüphanesi */
    static byte[] elf() {
        byte[] b = new byte[5000];
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F';
        return b;
    }

    static void yaz(File klasor, String ad, String metin) throws Exception {
        Files.write(new File(klasor, ad).toPath(), metin.getBytes(StandardCharsets.UTF_8));
    }

    /** Taban paketi, bir yama, istemci kodu ve bir duyuru; guncel.txt bunları tanıtır. */
    static void ornekKur(File k) throws Exception {
        File taban = zip(k, "taban.zip", "cstrike/liblist.gam", "game \"cs\"", "valve/liblist.gam", "game \"hl\"",
                "cstrike/eski.txt", "eski");
        File yama = zip(k, "yama1.zip", "cstrike/yama1.txt", "bir");
        File kod = zip(k, "kod.zip", "libclient.so", elf());
        yaz(k, "guncel.txt", "alc-guncel 1\nsira 1\nsunucu localhost:27015\n"
                + "veri 1 100 " + satir(taban) + "\nyama 1 " + satir(yama) + "\n"
                + "kod 40480500 40480000 arm64-v8a " + satir(kod) + "\n"
                + "kod 40480500 40480000 armeabi-v7a " + satir(kod) + "\n");
        yaz(k, "haberler.json", "{\"duyurular\": [{\"etiket\": \"YENİ\", \"metin\": \"Yeni harita geldi\","
                + " \"bitis\": \"2999-01-01\", \"adres\": \"https://example.org/harita\"}]}");
    }

    /** Uygulamanın "alchemy" ayarlarını sahte sunucuya çevirir. */
    static void ayarla(Context c, GuncelSunucu s) {
        c.getSharedPreferences("alchemy", Context.MODE_PRIVATE).edit()
                .putString("kok", s.adres()).putString("haberler", s.adres() + "haberler.json")
                .putString("guncel_mod", s.modHex()).putString("imza_mod", s.modTaban64()).commit();
    }

    /** Örnek verileri sunan sahte sunucuyu açar, ayarları ona çevirir; açık güncelleme penceresi kalmaz. */
    static GuncelSunucu sunucu(File klasor) throws Exception {
        ornekKur(klasor);
        GuncelSunucu s = new GuncelSunucu(klasor);
        ayarla(RuntimeEnvironment.getApplication(), s);
        ApkGuncelle.sAcik = ApkGuncelle.sSon = null;
        return s;
    }

    /** Koşul tutana dek ana döngüdeki işleri yürütür (en çok 20 sn). */
    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        for (long son = System.currentTimeMillis() + 20000; !kosul.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > son) throw new AssertionError("beklenen durum gelmedi");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
