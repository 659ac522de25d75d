/*
 * Drives MainActivity, ApkGuncelle, ApkSaglayici and OyunServisi under Robolectric against a
 * GuncelSunucu that serves the temporary root. Ortam.sunucu first writes the sample data there and
 * points the app's alchemy settings at the server. Tests follow the activity through its asama
 * field: 1 offers a download or update, 3 is ready to play, and 4 means the server was
 * unreachable. They wait with Ortam.bekle because the results arrive on the main looper. The
 * server rereads and re-signs guncel.txt on every request, so tests change the offered content by
 * appending lines with ekle and then opening a new activity.
 */
package com.elrelix.mobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import su.xash.engine.XashActivity;
import sunucu.GuncelSunucu;

@RunWith(RobolectricTestRunner.class)
public class UygulamaTest {
    @Rule public TemporaryFolder gecici = new TemporaryFolder();
    Application app;
    GuncelSunucu sunucu;

    @Before public void kur() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Ortam.sunucu also clears ApkGuncelle's static sAcik and sSon, so no update window from
        // an earlier test carries into this one.
        sunucu = Ortam.sunucu(gecici.getRoot());
    }

    @After public void kapat() { sunucu.durdur(); }

    MainActivity ac() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * hazirAc suits data that is already installed, since it waits for stage 3 without any click.
     * kurulu performs the first install: it waits for stage 1, clicks the download button, then
     * waits for stage 3.
     */
    MainActivity hazirAc() throws Exception {
        MainActivity a = ac();
        Ortam.bekle(() -> a.asama == 3);
        return a;
    }

    MainActivity kurulu() throws Exception {
        MainActivity a = ac();
        Ortam.bekle(() -> a.asama == 1);
        a.dugme.performClick();
        Ortam.bekle(() -> a.asama == 3);
        return a;
    }

    /**
     * Appends raw lines to the served guncel.txt. The server signs the whole file on each request,
     * so the appended lines still pass the signature check.
     */
    void ekle(String satirlar) throws Exception {
        Files.write(new File(gecici.getRoot(), "guncel.txt").toPath(), satirlar.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    /**
     * Reads the connect script that the play button writes under cstrike in the activity's base
     * folder.
     */
    String cfg(MainActivity a) throws Exception {
        return new String(Files.readAllBytes(new File(a.kok, "cstrike/alchemy_baglan.cfg").toPath()), StandardCharsets.UTF_8);
    }

    @Test public void sunucuYoksaTekrarDenenir() throws Exception {
        // With the server stopped before the activity opens, the first request fails, and the
        // launcher must settle at stage 4 with a retry button.
        sunucu.durdur();
        MainActivity a = ac();
        Ortam.bekle(() -> a.asama == 4);
        assertEquals("Sunucuya ulaşılamadı", a.durum.getText().toString());
        assertEquals("TEKRAR DENE", a.dugme.getText().toString());
    }

    @Test public void oyunAcikkenOnaDonulur() {
        // While a XashActivity exists, its static flag reads true, so opening the launcher
        // forwards to the game and finishes. Destroying the game resets the flag for later tests.
        ActivityController<XashActivity> oyun = Robolectric.buildActivity(XashActivity.class).setup();
        MainActivity a = ac();
        assertEquals(XashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        oyun.destroy();
    }

    @Test public void ilkKurulum() throws Exception {
        MainActivity a = ac();
        Ortam.bekle(() -> a.asama == 1);
        assertEquals("Oyun dosyaları indirilecek", a.durum.getText().toString());
        assertTrue(a.dugme.getText().toString().startsWith("İNDİR"));
        a.dugme.performClick();
        Ortam.bekle(() -> a.asama == 3);
        assertEquals("Hazır", a.durum.getText().toString());
        assertEquals("OYNA", a.dugme.getText().toString());
        // Installation unpacks both game folders from taban.zip, applies yama1, and unpacks the
        // client library into a folder named after the kod line's first number, 40480500.
        assertTrue(new File(a.kok, "valve/liblist.gam").isFile());
        assertTrue(new File(a.kok, "cstrike/yama1.txt").isFile());
        assertTrue(new File(a.guncel.kodKok, "40480500/libclient.so").isFile());
    }

    @Test public void kuruluVeriGuncellenir() throws Exception {
        kurulu();
        File yama = Ortam.zip(gecici.getRoot(), "yama2.zip", "cstrike/yama2.txt", "iki");
        // Patch 2 comes with a sil line for a file that taban.zip brought. The next activity must
        // apply the patch and delete eski.txt on its way to stage 3 without any click, because the
        // data is already installed.
        ekle("yama 2 " + Ortam.satir(yama) + "\nsil 2 cstrike/eski.txt\n");
        MainActivity a = hazirAc();
        assertTrue(new File(a.kok, "cstrike/yama2.txt").isFile());
        assertFalse(new File(a.kok, "cstrike/eski.txt").exists());

        // ölçülü ağda 60 MB üstü güncelleme sorulur; "şimdilik geç" eski dosyalarla oynatır
        ekle("yama 3 70000000 " + "ab".repeat(32) + " yama3.zip\n");
        MainActivity b = ac();
        Ortam.bekle(() -> b.asama == 1);
        assertEquals("Güncelleme var", b.durum.getText().toString());
        assertEquals(View.VISIBLE, b.gec.getVisibility());
        b.gec.performClick();
        Ortam.bekle(() -> b.asama == 3);
        assertEquals("OYNA", b.dugme.getText().toString());
        assertTrue(new File(b.kok, "cstrike/yama2.txt").isFile());
    }

    @Test public void oyna() throws Exception {
        MainActivity a = kurulu();
        // The space in the account name is refused with the 3-20 message, and no activity is
        // started.
        a.hesapKutusu.setText("ali veli");
        a.sifreKutusu.setText("sifre1");
        // The password box must tell the keyboard not to learn what is typed and must offer Done
        // as its action.
        assertEquals(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE, a.sifreKutusu.getImeOptions());
        a.dugme.performClick();
        assertTrue(a.altDurum.getText().toString().startsWith("Hesap adı ve şifre 3-20"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The nickname becomes name, the account and password go out as setinfo _un and _up, and
        // connect uses the sunucu line from guncel.txt, localhost:27015.
        a.adKutusu.setText("Oyuncu");
        a.hesapKutusu.setText("aliveli");
        a.dugme.performClick();
        String c = cfg(a);
        assertTrue(c, c.contains("name \"Oyuncu\"\nsetinfo _un \"aliveli\"\nsetinfo _up \"sifre1\"\nconnect localhost:27015 gs\n"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(XashActivity.class.getName(), i.getComponent().getClassName());
        // The game is told to load code from the downloaded folder, to use the launcher's base
        // folder and to use cstrike as the game folder.
        assertEquals(new File(a.guncel.kodKok, "40480500").getAbsolutePath(), i.getStringExtra("gamelibdir"));
        assertEquals(a.kok.getAbsolutePath(), i.getStringExtra("basedir"));
        assertEquals("cstrike", i.getStringExtra("gamedir"));
        assertTrue(a.isFinishing());
    }

    @Test public void testSunucusunaGecilir() throws Exception {
        MainActivity a = kurulu();
        // A long press on the version line switches the target to TEST_SUNUCU. The next play then
        // writes that address into the script in place of localhost:27015.
        a.surum.performLongClick();
        Ortam.bekle(() -> a.surum.getText().toString().endsWith("TEST SUNUCUSU"));
        a.dugme.performClick();
        assertTrue(cfg(a).contains("connect " + MainActivity.TEST_SUNUCU + " gs\n"));
    }

    @Test public void duyuruGosterilir() throws Exception {
        MainActivity a = ac();
        Ortam.bekle(() -> a.duyuru.getVisibility() == View.VISIBLE);
        // The shown text is the label, three spaces and the text. A click starts an activity whose
        // data is the item's adres.
        assertEquals("YENİ   Yeni harita geldi", a.duyuru.getText().toString());
        a.duyuru.performClick();
        assertEquals(Uri.parse("https://example.org/harita"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test public void imzasiTutmayanYaDaSuresiGecenDuyuruGosterilmez() throws Exception {
        // Switching the modulus to Imza.MOD makes the signed haberler.json fail the check on the
        // first pass. The second pass restores the server's modulus but serves one expired item
        // and one blank text, so nothing should show either time.
        app.getSharedPreferences("alchemy", 0).edit().putString("imza_mod", Imza.MOD).commit();
        for (int i = 0; i < 2; i++) {
            MainActivity a = ac();
            Ortam.bekle(() -> a.asama == 1);
            // Stage 1 can arrive before the news answer does, so the sleep and the extra idle give
            // that request time to finish. Otherwise GONE would prove nothing.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, a.duyuru.getVisibility());
            // imza doğru, ama duyurular süresi geçmiş ya da boş
            Ortam.ayarla(app, sunucu);
            Ortam.yaz(gecici.getRoot(), "haberler.json", "{\"duyurular\": [{\"metin\": \"eski\", \"bitis\": \"2000-01-01\"},"
                    + " {\"metin\": \" \"}]}");
        }
    }

    /**
     * Two launches use the downloaded code folder, and the third falls back to the app's
     * nativeLibraryDir. After that, 40480500 is stored as kod_kotu and the ready screen explains
     * the fallback.
     */
    @Test public void saglamOlmayanKodIkiAcilistanSonraBirakilir() throws Exception {
        String kod = new File(kurulu().guncel.kodKok, "40480500").getAbsolutePath();
        String[] beklenen = { kod, kod, app.getApplicationInfo().nativeLibraryDir };
        for (String b : beklenen) {
            MainActivity a = hazirAc();
            a.dugme.performClick();
            assertEquals(b, shadowOf(a).getNextStartedActivity().getStringExtra("gamelibdir"));
        }
        assertEquals("40480500", app.getSharedPreferences("alchemy", 0).getString("kod_kotu", ""));
        assertEquals("Son güncelleme bu telefonda çalışmadı; uygulamadaki sürümle açılacak.",
                hazirAc().altDurum.getText().toString());
    }

    @Test public void apkSaglayiciYalnizOkutur() throws Exception {
        // ApkSaglayici serves files from files/apk for reading only. Opening a stream and querying
        // the name and size both work, while write mode and a name starting with a dot both throw
        // FileNotFoundException.
        File apk = new File(app.getFilesDir(), "apk/alchemy-1.6.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "paket".getBytes(StandardCharsets.US_ASCII));
        ContentResolver r = app.getContentResolver();
        Uri u = ApkSaglayici.adres(apk);
        try (InputStream in = r.openInputStream(u)) {
            assertEquals("paket", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        try (Cursor c = r.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("alchemy-1.6.apk", c.getString(0));
            // 5 is the byte length of "paket".
            assertEquals(5, c.getLong(1));
        }
        assertThrows(FileNotFoundException.class, () -> r.openFileDescriptor(u, "w"));
        assertThrows(FileNotFoundException.class,
                () -> r.openInputStream(Uri.parse("content://" + ApkSaglayici.YETKI + "/.alchemy-1.6.apk")));
    }

    @Test public void oyunServisiOyunAcikkenOnPlanda() {
        // Creating XashActivity starts OyunServisi. Once started, the service shows a foreground
        // notification that reopens MainActivity and stops itself when its task is removed, and
        // destroying the game also stops it.
        ActivityController<XashActivity> oyun = Robolectric.buildActivity(XashActivity.class).setup();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(OyunServisi.class.getName(), i.getComponent().getClassName());
        ServiceController<OyunServisi> s = Robolectric.buildService(OyunServisi.class, i).create().startCommand(0, 1);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        s.get().onTaskRemoved(null);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        oyun.destroy();
        assertEquals(OyunServisi.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** aapt'nin yaptığı paketi sunar; Robolectric imza okuyamadığından indirme yoluna ev sahibinin çözümü verilir. */
    void apkSun(String kaynak) throws Exception {
        File apk = new File(gecici.getRoot(), "alchemy-1.6.apk");
        Files.copy(new File("target", kaynak).toPath(), apk.toPath());
        // Appends an apk line with the copied package's name, length and sha256 taken from the
        // file itself, so the downloaded copy passes the size and hash checks.
        ekle("apk 40480444 " + apk.getName() + " " + apk.length() + " " + Guncelleyici.sha256(apk) + "\n");
        PackageManager pm = app.getPackageManager();
        // The package info is read from the copy in the temporary root and registered under
        // files/apk/<name>, the path the download is saved to.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getFilesDir(), "apk/" + apk.getName()).getAbsolutePath(),
                pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0));
    }

    @Test public void yeniSurumIndirilipKurulumaVerilir() throws Exception {
        apkSun("yeni.apk");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first started activity, which here is the handoff to the installer.
        Ortam.bekle(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(a.yeniSurum.getText().toString().startsWith("Uygulamanın yeni sürümü var"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The package is handed over through ApkSaglayici's content address with read permission
        // granted, not as a file path.
        assertEquals("content://com.elrelix.mobil.apk/alchemy-1.6.apk", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(app.getFilesDir(), "apk/alchemy-1.6.apk").isFile());
    }

    @Test public void baskaPaketReddedilir() throws Exception {
        apkSun("baska.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        // sSon is the last update window. Its stage 3 here is the failure screen with a retry
        // button, and the rejected file has already been deleted.
        Ortam.bekle(() -> ApkGuncelle.sSon != null && ApkGuncelle.sSon.asama == 3);
        assertEquals("İndirilen paket bu uygulamanın değil.", ApkGuncelle.sSon.durum.getText().toString());
        assertEquals("TEKRAR DENE", ApkGuncelle.sSon.dugme.getText().toString());
        assertFalse(new File(app.getFilesDir(), "apk/alchemy-1.6.apk").exists());
    }

    @Test public void yeniSurumYoksaGuncelDenir() throws Exception {
        // A plain Activity is enough to start ApkGuncelle. With no apk line served, the window
        // ends with a KAPAT button and reports that the app is up to date.
        Activity e = Robolectric.buildActivity(Activity.class).setup().get();
        ApkGuncelle.baslat(e);
        Ortam.bekle(() -> ApkGuncelle.sSon.kapat.getText().toString().equals("KAPAT"));
        assertEquals("Uygulama güncel.", ApkGuncelle.sSon.durum.getText().toString());
    }
}
