/*
 * Runs an in-app update flow in which one dialog checks for a newer release, downloads the package
 * on a background thread, verifies it and hands it to the system installer. baslat uses the shared
 * sAcik and sSon references to decide whether a new Pencere may open. Pencere.ac builds the dialog
 * and then starts denetle, which may go straight on to indir. Each goster call sets a numeric
 * stage, asama, that tells dugmeyeBasildi what the single action button does next. The static
 * helpers pick and clear the download folder, detect metered links, check the downloaded package
 * and launch installation, through ApkSaglayici from Android 7 on.
 */
package com.elrelix.mobil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Uygulamanın yeni APK sürümünü denetler, indirir, doğrular ve kurulum
 * ekranını açar.
 */
public final class ApkGuncelle {
    /**
     * Private, so the class cannot be instantiated from outside; every member is static.
     */
    private ApkGuncelle() {}

    /**
     * 60 × 1024 × 1024 = 62,914,560 bytes; on a metered network a larger package waits for the
     * user to press the download button instead of starting at once.
     */
    static final long SORMADAN = 60L * 1024 * 1024;
    /**
     * ARGB colours with full alpha: KOYU fills the dialog, and KIRMIZI draws its border and the
     * main button.
     */
    static final int KOYU = 0xFF0B131B, KIRMIZI = 0xFFFF4655;
    /**
     * SARI colours the title, YAZI the status line and SOLUK the smaller subtitle.
     */
    static final int SARI = 0xFFEFD27A, YAZI = 0xFFECE8E1, SOLUK = 0xFF8B978F;
    /** En fazla bir güncelleme penceresi açık olsun. */
    static volatile Pencere sAcik, sSon;

    /**
     * Neither preloaded update info nor a follow-up task is given, so the dialog reads the info
     * itself and nothing runs when it closes.
     */
    public static void baslat(Activity ekran) { baslat(ekran, null, null); }

    /** Açık ya da çalışan bir pencere yoksa yenisini açar; açılmazsa
        bekleyen işi hemen yürütür. */
    static void baslat(Activity ekran, Guncelleyici.Bilgi hazir, Runnable sonra) {
        // A finishing activity cannot host a dialog, so the caller's pending task runs at once
        // instead of being lost.
        if (ekran == null || ekran.isFinishing()) {
            if (sonra != null) sonra.run();
            return;
        }
        // Each volatile is read once so the check sees one consistent pair. A new window opens only
        // if the last opened one is gone (closed, or its activity finishing or destroyed) and the
        // newest window has no worker still running; otherwise the follow-up runs right away.
        Pencere acik = sAcik, son = sSon;
        if ((acik == null || acik.kapandi
                || acik.ekran.isFinishing() || acik.ekran.isDestroyed())
                && (son == null || !son.calisiyor)) {
            // Both references point to the new window: kapan clears sAcik, but sSon stays, so a
            // task still running after close keeps a second window from opening.
            Pencere p = new Pencere(ekran, hazir, sonra);
            sSon = p;
            sAcik = p;
            p.ac();
        } else if (sonra != null) sonra.run();
    }

    /** İndirme alanlarındaki dosyaları siler. */
    static void temizle(Context ctx) {
        // Both the internal and the external "apk" folders are listed, because hedef may have used
        // either one depending on API level; the external entry is null when there is no external
        // files folder.
        File[] boslar = {
                new File(ctx.getFilesDir(), "apk"),
                ctx.getExternalFilesDir(null) != null
                        ? new File(ctx.getExternalFilesDir(null), "apk") : null };
        for (int i = 0; i < boslar.length; i++) {
            File d = boslar[i];
            if (d == null) continue;
            // listFiles returns null for a folder that does not exist, so a folder never used is
            // skipped.
            File[] liste = d.listFiles();
            if (liste == null) continue;
            // Only files directly inside the folder are deleted, and failed deletes are ignored.
            for (int k = 0; k < liste.length; k++) liste[k].delete();
        }
    }

    /** İndirilecek paketin yolu. Android 7 öncesinde, varsa uygulamanın
        dış dosya alanı kullanılır. */
    static File hedef(Context ctx, String ad) {
        // kur passes a plain file Uri below API 24 and an ApkSaglayici Uri from 24 on;
        // ApkSaglayici reads only the internal files/apk folder. Example: on API 23 with external
        // storage the path is <external files>/apk/<ad>, while on API 24+ it is always
        // <files>/apk/<ad>.
        File kok = ctx.getFilesDir();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                && ctx.getExternalFilesDir(null) != null)
            kok = ctx.getExternalFilesDir(null);
        return new File(new File(kok, "apk"), ad);
    }

    /** İndirme başlamadan önce "mobil veri/ölçülü bağlantı" uyarısı için. */
    static boolean olculu(Context ctx) {
        // A missing ConnectivityManager counts as unmetered (false); only a thrown exception is
        // treated as metered.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception hata) {
            return true; // emin olamıyorsak sormadan yürütmeyelim
        }
    }

    /** İndirilen paketin bu uygulamanın daha yeni ve aynı imzalı bir sürümü
        olduğunu denetler; sorun varsa açıklamasını, yoksa null döndürür. */
    static String paketDenetle(Context ctx, File apk) {
        PackageManager pm = ctx.getPackageManager();
        // The flag decides which signature field the package manager fills, and imzalar reads the
        // matching one, so both calls below must use the same flag.
        int bayrak = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        // Parses the archive on disk without installing it; null means the file could not be read
        // as a package.
        PackageInfo indirilmis = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), bayrak);
        if (indirilmis == null) return "İndirilen dosya bir uygulama paketi değil.";
        if (!ctx.getPackageName().equals(indirilmis.packageName))
            return "İndirilen paket bu uygulamanın değil.";
        // The version must be strictly greater: with VERSION_CODE 40480443, an archive reporting
        // 40480443 is rejected and 40480444 passes.
        long yeniSurum = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? indirilmis.getLongVersionCode() : indirilmis.versionCode;
        if (yeniSurum <= BuildConfig.VERSION_CODE)
            return "İndirilen sürüm yüklü olandan yeni değil.";
        // Signatures are compared as sets: copies are sorted by their char-string form so that a
        // different order does not matter, and the arrays held by PackageInfo stay untouched.
        try {
            PackageInfo yukleli = pm.getPackageInfo(ctx.getPackageName(), bayrak);
            Signature[] a = imzalar(yukleli), b = imzalar(indirilmis);
            // If either side yields no signatures, the comparison is skipped and the package
            // passes this check.
            if (a != null && b != null && a.length > 0 && b.length > 0) {
                a = a.clone(); b = b.clone();
                Comparator<Signature> sirala = (x, y) ->
                        x.toCharsString().compareTo(y.toCharsString());
                Arrays.sort(a, sirala);
                Arrays.sort(b, sirala);
                if (!Arrays.equals(a, b))
                    return "İndirilen paketin imzası tutmuyor.";
            }
        } catch (Exception hata) {
            // Kurulu imza okunamazsa bu denetim atlanır.
        }
        // null tells the caller every check passed.
        return null;
    }

    /**
     * Returns the signer list that matches the flag used in paketDenetle: the legacy signatures
     * below API 28, otherwise the content signers for a multi-signer package or the certificate
     * history for a single signer; null when no info is present.
     */
    static Signature[] imzalar(PackageInfo p) {
        if (p == null) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return p.signatures;
        if (p.signingInfo == null) return null;
        if (p.signingInfo.hasMultipleSigners())
            return p.signingInfo.getApkContentsSigners();
        return p.signingInfo.getSigningCertificateHistory();
    }

    /** Android kurulum ekranını paket için okuma izniyle açar. */
    static boolean kur(Activity ekran, File dosya) {
        // From API 24 a content Uri from ApkSaglayici is used, and the read grant lets the
        // installer open it; NEW_TASK starts the installer in its own task. Any exception, such as
        // no activity to handle the intent, gives false so that callers offer the browser instead.
        try {
            Uri adres = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? ApkSaglayici.adres(dosya) : Uri.fromFile(dosya);
            ekran.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(adres, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (Exception hata) {
            return false;
        }
    }

    /** Güncellemenin durumunu gösteren pencere; kullanıcı "sonra" diyerek
        kapatabilir. */
    static final class Pencere {
        /**
         * ekran hosts the dialog; sonra runs once, when the window closes or fails to show.
         */
        final Activity ekran; final Runnable sonra;
        /**
         * Carries UI updates from the worker thread to the main thread.
         */
        final Handler ana = new Handler(Looper.getMainLooper());
        /**
         * calisiyor lets only one background task run at a time, and kapandi stops UI updates and
         * cancels a download; both are volatile because the worker and main threads read them.
         */
        volatile boolean calisiyor, kapandi;
        /**
         * Set in denetle; indir does nothing until it is present.
         */
        Guncelleyici guncelleyici;
        /**
         * bilgi is hazir when that was given, otherwise read in denetle; dosya is set only after a
         * download passed every check.
         */
        volatile Guncelleyici.Bilgi bilgi; final Guncelleyici.Bilgi hazir; volatile File dosya;
        Dialog dialog;
        TextView baslik, durum, alt;
        ProgressBar cubuk; Button dugme, kapat;
        /**
         * Stage read by dugmeyeBasildi: 1 confirm the download on a metered link, 2 install, 3
         * retry the download, 4 open in a browser, 5 retry the check, 0 no action.
         */
        int asama;

        Pencere(Activity e, Guncelleyici.Bilgi h, Runnable r) { ekran = e; hazir = h; sonra = r; }

        /**
         * The cast truncates: 8 dp at density 2.625 gives 21 px.
         */
        int dpToPx(float dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dp, ekran.getResources().getDisplayMetrics());
        }

        /**
         * Appends a centred, full-width text row to p; kalin selects a bold condensed font.
         */
        TextView yazi(LinearLayout p, int renk, float boyut, boolean kalin) {
            TextView t = new TextView(ekran);
            t.setTextColor(renk); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, boyut);
            t.setGravity(Gravity.CENTER);
            if (kalin) t.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            p.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return t;
        }

        /**
         * A width of 0 with weight 1 makes the two buttons share the row equally; each is 52 dp
         * high with 6 dp side margins.
         */
        Button dugmeYap(LinearLayout s, int renk) {
            Button b = new Button(ekran);
            b.setAllCaps(false); b.setTextColor(Color.WHITE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            b.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            GradientDrawable arka = new GradientDrawable();
            arka.setColor(renk); arka.setCornerRadius(dpToPx(8));
            b.setBackground(arka);
            LinearLayout.LayoutParams duzen = new LinearLayout.LayoutParams(
                    0, dpToPx(52), 1f); duzen.setMargins(dpToPx(6), 0, dpToPx(6), 0);
            s.addView(b, duzen); return b;
        }

        void ac() {
            // The content is built top to bottom: title, status line, progress bar, subtitle, then
            // the row with the action and "later" buttons.
            LinearLayout k = new LinearLayout(ekran);
            k.setOrientation(LinearLayout.VERTICAL);
            k.setPadding(dpToPx(22), dpToPx(18), dpToPx(22), dpToPx(16));
            GradientDrawable arka = new GradientDrawable();
            arka.setColor(KOYU);
            arka.setStroke(dpToPx(2), KIRMIZI); arka.setCornerRadius(dpToPx(10));
            k.setBackground(arka);

            baslik = yazi(k, SARI, 20, true);
            baslik.setText("UYGULAMA GÜNCELLEMESİ");
            durum = yazi(k, YAZI, 15, false);
            durum.setPadding(0, dpToPx(10), 0, 0);
            cubuk = new ProgressBar(ekran, null, android.R.attr.progressBarStyleHorizontal);
            // A range of 0 to 1000 lets goster map a ratio from 0 to 1 with three digits of
            // precision; the bar stays hidden until a ratio is given.
            cubuk.setMax(1000); cubuk.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams cd = new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(8));
            cd.setMargins(0, dpToPx(12), 0, dpToPx(4));
            k.addView(cubuk, cd);
            alt = yazi(k, SOLUK, 12, false);

            LinearLayout satir = new LinearLayout(ekran);
            satir.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            sp.setMargins(0, dpToPx(14), 0, 0);
            k.addView(satir, sp);
            dugme = dugmeYap(satir, KIRMIZI);
            kapat = dugmeYap(satir, 0xFF2A3440); kapat.setText("SONRA");
            dugme.setOnClickListener(v -> dugmeyeBasildi());
            kapat.setOnClickListener(v -> kapan());

            dialog = new Dialog(ekran);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(k, new ViewGroup.LayoutParams(dpToPx(460), WRAP_CONTENT));
            // Not cancelable, so back presses and outside taps cannot close it; only kapan closes
            // it, which is what guarantees that sonra runs.
            dialog.setCancelable(false);
            // A transparent window background lets the rounded, bordered drawable show its
            // corners.
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // goster posts to the main handler, so this text is applied after show; stage 0 with
            // no action button until the check ends.
            goster("Yeni sürüm denetleniyor...", null, -1, 0, null);
            try {
                dialog.show();
            } catch (Exception hata) {
                // Pencere gösterilemediyse bekleyen işi takılı bırakmayalım.
                kapandi = true;
                if (sAcik == this) sAcik = null;
                if (sonra != null) sonra.run();
                return;
            }
            // The check starts on a worker only once the dialog is actually visible.
            calis(this::denetle);
        }

        /**
         * Ignored while another task runs. The flag is set before the thread starts, so a second
         * click in between is refused, and it is cleared in finally even if the task throws.
         */
        void calis(Runnable gorev) {
            if (calisiyor) return;
            calisiyor = true;
            new Thread(() -> {
                try { gorev.run(); } finally { calisiyor = false; }
            }, "alc-apk").start();
        }

        /**
         * May be called from any thread: the change is posted to the main thread and dropped if
         * the window has closed by then. A negative oran hides the bar, and 0.4 shows 400 of 1000;
         * a null button text hides the action button.
         */
        void goster(String s1, String s2, double oran, int asa, String dugmeYazi) {
            ana.post(() -> {
                if (kapandi) return;
                durum.setText(s1); alt.setText(s2 == null ? "" : s2);
                if (oran < 0) cubuk.setVisibility(View.INVISIBLE);
                else { cubuk.setVisibility(View.VISIBLE);
                    cubuk.setProgress((int) (oran * 1000)); }
                asama = asa;
                if (dugmeYazi == null) dugme.setVisibility(View.GONE);
                else { dugme.setVisibility(View.VISIBLE); dugme.setText(dugmeYazi); }
            });
        }

        void dugmeyeBasildi() {
            // Clicks are ignored while a worker runs, so no stage can start twice.
            if (calisiyor) return;
            if (asama == 5) calis(this::denetle);
            else if (asama == 1 || asama == 3) calis(this::indir);
            else if (asama == 2) {
                // Stage 2 reopens the installer for the already verified package, and moves to
                // stage 4 if it cannot.
                if (dosya != null && !ApkGuncelle.kur(ekran, dosya))
                    goster("Kurulum ekranı açılamadı.",
                            "Yeni sürümü tarayıcıdan indirip kurabilirsin.", -1, 4,
                            "TARAYICIDA AÇ");
            } else if (asama == 4 && bilgi != null) {
                // Stage 4 opens the package's download address, built from bilgi.apkAd, in a
                // browser; if nothing handles it, the address is shown so the user can open it by
                // hand.
                try {
                    ekran.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://guncelleme.example/indir/m-bcc8c01681/" + bilgi.apkAd)));
                } catch (Exception hata) {
                    goster("Tarayıcı açılamadı.",
                            "https://guncelleme.example/indir/m-bcc8c01681/" + bilgi.apkAd, -1, 4,
                            "TARAYICIDA AÇ");
                }
            }
        }

        void kapan() {
            // The first call marks the window closed, frees sAcik for a new window, dismisses the
            // dialog and runs sonra; later calls do nothing, so sonra runs only once.
            if (kapandi) return; kapandi = true;
            if (sAcik == this) sAcik = null;
            // Dismissing can throw when the activity is already gone; the window still counts as
            // closed.
            try { dialog.dismiss(); } catch (Exception ignored) { }
            if (sonra != null) sonra.run();
        }

        void denetle() {
            try {
                // Runs on the worker; any failure to build the updater or read the info leads to
                // stage 5 with a retry button.
                guncelleyici = MainActivity.guncelleyiciYap(ekran);
                // Hazır bilgi verildiyse yeniden okumayalım.
                bilgi = hazir != null ? hazir : guncelleyici.oku();
            } catch (Exception hata) {
                goster("Güncelleme bilgisi alınamadı.",
                        "İnternet bağlantını kontrol et. (" + hata.getMessage() + ")",
                        -1, 5, "TEKRAR DENE");
                return;
            }
            // When there is no newer version or no package name there is nothing to do, and the
            // second button is relabelled KAPAT on the main thread.
            if (bilgi.apkSurum <= BuildConfig.VERSION_CODE || bilgi.apkAd.isEmpty()) {
                goster("Uygulama güncel.", "v" + BuildConfig.VERSION_NAME, -1, 0, null);
                ana.post(() -> kapat.setText("KAPAT"));
                return;
            }
            if (bilgi.apkSha == null || bilgi.apkBoyut <= 0) {
                // Özet ya da boyut yoksa paket uygulama içinden kurulmaz;
                // indirme tarayıcıya bırakılır.
                goster("Uygulamanın yeni sürümü var.",
                        "Bu güncelleme uygulamanın içinden kurulamıyor: indirme tarayıcıda açılır.",
                        -1, 4, "TARAYICIDA AÇ");
                return;
            }
            // Example: on mobile data with apkBoyut 80,000,000, which exceeds 62,914,560, the user
            // must confirm through stage 1; smaller packages, or any size on an unmetered link,
            // download at once.
            if (ApkGuncelle.olculu(ekran)
                    && bilgi.apkBoyut > ApkGuncelle.SORMADAN) {
                goster("Uygulamanın yeni sürümü var.",
                        "İndirme: " + Guncelleyici.mb(bilgi.apkBoyut)
                                + "  ·  mobil veridesin, Wi-Fi önerilir.", -1, 1,
                        "İNDİR (" + Guncelleyici.mb(bilgi.apkBoyut) + ")");
                return;
            }
            // Called directly, so the download runs on the same worker as the check and calisiyor
            // stays set throughout.
            indir();
        }

        void indir() {
            // Needs both values from denetle; a retry before they exist returns quietly.
            if (bilgi == null || guncelleyici == null) return;
            File hedef = ApkGuncelle.hedef(ekran, bilgi.apkAd);
            try {
                // İndirme klasöründe hedef dışındaki eski dosyaları silelim.
                File dizin = hedef.getParentFile();
                // mkdirs creates the folder on first use; a file already named like the target is
                // left in place.
                dizin.mkdirs();
                File[] eskiler = dizin.listFiles();
                if (eskiler != null) {
                    for (int i = 0; i < eskiler.length; i++) {
                        if (!eskiler[i].getName().equals(hedef.getName()))
                            eskiler[i].delete();
                    }
                }
                // Passes the expected size, hash and name to indirDogrula, whose progress callback
                // forwards each update to goster with stage 0 and no button.
                Guncelleyici.Dosya d = new Guncelleyici.Dosya();
                d.boyut = bilgi.apkBoyut; d.sha = bilgi.apkSha; d.ad = bilgi.apkAd;
                guncelleyici.indirDogrula(d, hedef, (s, a, b) -> {
                    // Throwing from the callback is how closing the window aborts the download;
                    // the exception lands in the catch below.
                    if (kapandi) throw new RuntimeException("iptal");
                    goster(s, a, b, 0, null);
                }, "Yeni sürüm indiriliyor", 1D);
                // A package that fails the checks is deleted, and stage 3 offers another download.
                String sorun = ApkGuncelle.paketDenetle(ekran, hedef);
                if (sorun != null) {
                    hedef.delete();
                    goster(sorun, "Güncelleme kurulmadı. Biraz sonra tekrar dene.",
                            -1, 3, "TEKRAR DENE");
                    return;
                }
            } catch (Exception hata) {
                // Any failure, including the cancel above, leads to stage 3; if the window is
                // closed, goster drops the message.
                goster("İndirme tamamlanamadı.", hata.getMessage(), -1, 3, "TEKRAR DENE");
                return;
            }
            // This is the only place dosya is set, so the KUR button never installs a file that
            // failed the checks.
            dosya = hedef;
            goster("İndirildi. Android kurulumu açılıyor...",
                    "\"Güncelle\"ye dokun. İzin isterse \"Bu kaynaktan izin ver\"i aç ve geri dön.",
                    -1, 2, "KUR");
            // The installer opens on the main thread, and not at all if the user closed the window
            // meanwhile; stage 2 stays so KUR can be pressed again after returning.
            ana.post(() -> {
                if (!kapandi && !ApkGuncelle.kur(ekran, hedef))
                    goster("Kurulum ekranı açılamadı.",
                            "Yeni sürümü tarayıcıdan indirip kurabilirsin.", -1, 4,
                            "TARAYICIDA AÇ");
            });
        }
    }
}
