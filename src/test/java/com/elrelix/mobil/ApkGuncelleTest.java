package com.elrelix.mobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sunucu.GuncelSunucu;

@RunWith(RobolectricTestRunner.class)
public class ApkGuncelleTest {
    @Rule public TemporaryFolder gecici = new TemporaryFolder();
    Application app;
    GuncelSunucu sunucu;

    @Before public void kur() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sunucu = Ortam.sunucu(gecici.getRoot());
    }

    @After public void kapat() { sunucu.durdur(); }

    /** aapt'nin yaptığı paketi sunar; Robolectric imza okuyamadığından indirme yoluna ev sahibinin çözümü verilir. */
    void apkSun(String kaynak) throws Exception {
        File apk = new File(gecici.getRoot(), "alchemy-1.6.apk");
        Files.copy(new File("target", kaynak).toPath(), apk.toPath());
        Files.write(new File(gecici.getRoot(), "guncel.txt").toPath(),
                ("apk 40480444 " + apk.getName() + " " + apk.length() + " " + Guncelleyici.sha256(apk) + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setPackageArchiveInfo(new File(app.getFilesDir(), "apk/" + apk.getName()).getAbsolutePath(),
                pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0));
    }

    @Test public void yeniSurumIndirilipKurulumaVerilir() throws Exception {
        apkSun("yeni.apk");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ortam.bekle(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(a.yeniSurum.getText().toString().startsWith("Uygulamanın yeni sürümü var"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://com.elrelix.mobil.apk/alchemy-1.6.apk", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(app.getFilesDir(), "apk/alchemy-1.6.apk").isFile());
    }

    @Test public void baskaPaketReddedilir() throws Exception {
        apkSun("baska.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        Ortam.bekle(() -> ApkGuncelle.sSon != null && ApkGuncelle.sSon.asama == 3);
        assertEquals("İndirilen paket bu uygulamanın değil.", ApkGuncelle.sSon.durum.getText().toString());
        assertEquals("TEKRAR DENE", ApkGuncelle.sSon.dugme.getText().toString());
        assertFalse(new File(app.getFilesDir(), "apk/alchemy-1.6.apk").exists());
    }

    @Test public void yeniSurumYoksaGuncelDenir() throws Exception {
        Activity e = Robolectric.buildActivity(Activity.class).setup().get();
        ApkGuncelle.baslat(e);
        Ortam.bekle(() -> ApkGuncelle.sSon.kapat.getText().toString().equals("KAPAT"));
        assertEquals("Uygulama güncel.", ApkGuncelle.sSon.durum.getText().toString());
    }
}
