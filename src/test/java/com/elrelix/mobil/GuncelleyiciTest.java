/*
 * Tests Guncelleyici directly against a fresh GuncelSunucu that serves a temporary folder filled
 * by Ortam.ornekKur. It checks reading the signed update info, refusing a resumed download whose
 * hash is wrong, refusing zip entries that climb out of the target folder, and refusing client
 * code without the ELF header. Settings live in the in-memory kayit map through a Kayit adapter,
 * so each test can plant or inspect values such as sira and kod_no directly.
 */
package com.elrelix.mobil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import sunucu.GuncelSunucu;

public class GuncelleyiciTest {
    @Rule public TemporaryFolder gecici = new TemporaryFolder();
    final Map<String, String> kayit = new HashMap<>();
    /**
     * Progress callback that drops every report, for calls that need one but whose progress is not
     * checked.
     */
    final Guncelleyici.Bildirim sessiz = (d, h, o) -> {};
    File sunulan;
    GuncelSunucu sunucu;
    Guncelleyici g;

    @Before public void kur() throws Exception {
        sunulan = gecici.newFolder("sunucu");
        Ortam.ornekKur(sunulan);
        sunucu = new GuncelSunucu(sunulan);
        g = guncelleyici(sunucu.modHex());
    }

    @After public void kapat() { sunucu.durdur(); }

    /**
     * The xash and kod folders and the base folder all sit in the temporary root. mod is the hex
     * modulus that signatures are checked against, so passing the modulus of another key makes
     * every signature check fail.
     */
    Guncelleyici guncelleyici(String mod) {
        File kok = gecici.getRoot();
        return new Guncelleyici(sunucu.adres(), new File(kok, "xash"), new File(kok, "kod"), kok,
                new Guncelleyici.Kayit() {
                    @Override public String al(String a, String v) { return kayit.getOrDefault(a, v); }
                    @Override public void yaz(String a, String v) { kayit.put(a, v); }
                }, 40480443L, "arm64-v8a", mod, "test");
    }

    /**
     * Returns the message of whatever exception the call throws, and fails the test if the call
     * throws nothing.
     */
    static String hata(ThrowingRunnable is) {
        return assertThrows(Exception.class, is).getMessage();
    }

    @Test public void bilgiDosyasiKurallari() throws Exception {
        // veri <sürüm> <açık boyut> <boyut> <sha> <ad>
        Guncelleyici.Bilgi b = g.oku();
        // The sizes come straight from the veri line ornekKur wrote, which is the taban.zip length
        // and an open size of 100. Reading also stores the info's sira, 1, in the settings.
        assertEquals(new File(sunulan, "taban.zip").length(), b.veri.boyut);
        assertEquals(100, b.veriAcik);
        assertEquals("1", kayit.get("sira"));

        // Once a sira of 2 is stored, the served sira 1 counts as old and is refused. After that
        // entry is removed, the modulus of a different key makes the signature check fail instead.
        kayit.put("sira", "2");
        assertEquals("güncelleme bilgisi eski", hata(g::oku));
        kayit.remove("sira");
        assertEquals("güncelleme bilgisinin imzası tutmuyor", hata(guncelleyici(Imza.GUNCEL_MOD)::oku));
    }

    @Test public void yarimIndirmeKaldigiYerdenSurerBozuksaSilinir() throws Exception {
        Guncelleyici.Bilgi b = g.oku();
        byte[] tam = Files.readAllBytes(new File(sunulan, "taban.zip").toPath());
        File arsiv = g.geciciDosya(b.veri);
        // ilk yarı bozuk: yalnız kalanı Range ile istenirse özet tutmaz ve dosya silinir
        byte[] yarim = Arrays.copyOf(tam, tam.length / 2);
        // Flipping one bit in the kept first half means that resuming the rest with a Range
        // request still yields a file whose hash differs from the listed sha. The download is
        // refused and the partial file is deleted.
        yarim[0] ^= 1;
        Files.write(arsiv.toPath(), yarim);
        assertEquals("İndirilen dosya bozuk çıktı. Tekrar dene.",
                hata(() -> g.indirDogrula(b.veri, arsiv, sessiz, "İndiriliyor", 1)));
        assertFalse(arsiv.exists());
    }

    @Test public void klasordenCikanGirdiReddedilir() throws Exception {
        // An entry named ../disari.txt would land in the temporary root, one level above hedef.
        // zipAc must throw and must write nothing there.
        File kotu = Ortam.zip(sunulan, "kotu.zip", "../disari.txt", "x");
        File hedef = gecici.newFolder("hedef");
        assertEquals("Pakette geçersiz dosya yolu var.",
                hata(() -> g.zipAc(kotu, hedef, null, sessiz, "Kuruluyor", 0, 1, 1)));
        assertFalse(new File(gecici.getRoot(), "disari.txt").exists());
    }

    @Test public void elfOlmayanKodReddedilir() throws Exception {
        // 5000 zero bytes is the same size as Ortam.elf's library but lacks its ELF header bytes.
        // The size and hash line built from this zip matches, so only the content check can refuse
        // it.
        File zip = Ortam.zip(sunulan, "kod2.zip", "libclient.so", new byte[5000]);
        Guncelleyici.Kod k = new Guncelleyici.Kod();
        k.no = 40480600;
        String[] p = Ortam.satir(zip).split(" ");
        Guncelleyici.doldur(k, p[0], p[1], p[2]);
        assertEquals("Kod paketi bozuk.", hata(() -> g.kodKur(k, sessiz, "İstemci")));
        // A refused package leaves neither its numbered folder under kodKok nor a kod_no setting.
        assertFalse(new File(g.kodKok, "40480600").exists());
        assertNull(kayit.get("kod_no"));
    }
}
