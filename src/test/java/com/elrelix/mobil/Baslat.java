/*
 * Runs the launcher end to end against a local fake server. Ortam.sunucu writes the sample data
 * and points the app's settings at the server before MainActivity is built, so setup already reads
 * the server's address. The loop then runs the main looper every 50 ms for up to 60 s and prints
 * the screen only when it changes.
 */
package com.elrelix.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sunucu.GuncelSunucu;

/**
 * README'deki başlatma komutu (mvn test -Dtest=Baslat): sahte sunucuyu örnek verilerle açar,
 * ayarları ona çevirir, MainActivity'yi Robolectric'te başlatır, İNDİR'e basar ve OYNA'ya dek
 * ekrandaki her değişikliği yazar.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    /**
     * Joins the status and substatus lines, then the button label only while the button is
     * visible, then the announcement on its own indented line only while it is visible, so hidden
     * views never alter the printed text.
     */
    static String ekran(MainActivity a) {
        return a.durum.getText() + " | " + a.altDurum.getText()
                + (a.dugme.getVisibility() == View.VISIBLE ? " | [" + a.dugme.getText() + "]" : "")
                + (a.duyuru.getVisibility() == View.VISIBLE ? "\n  duyuru: " + a.duyuru.getText() : "");
    }

    @Test public void baslat() throws Exception {
        GuncelSunucu s = Ortam.sunucu(Files.createTempDirectory("alchemy-sunucu").toFile());
        System.out.println("Sahte sunucu: " + s.adres());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String son = "";
        for (long bitis = System.currentTimeMillis() + 60000; System.currentTimeMillis() < bitis; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String simdi = ekran(a);
            if (!simdi.equals(son)) System.out.println(simdi);
            son = simdi;
            // Stage 3 with a visible announcement ends the run early. Stage 1, where the button
            // offers the download, gets a click on every pass that sees it. If neither happens,
            // the loop simply runs out after 60 s and the version line is still printed.
            if (a.asama == 3 && a.duyuru.getVisibility() == View.VISIBLE) break;
            if (a.asama == 1) a.dugme.performClick();
        }
        System.out.println("sürüm satırı: " + a.surum.getText());
        s.durdur();
    }
}
