/*
 * Downloads an update manifest from the base URL, checks its RSA signature against the public
 * modulus given in hex, and parses it into a Bilgi holding a base data archive, numbered patches
 * and native code packages keyed by ABI. The decision methods compare that manifest with values
 * kept in the Kayit store to work out which steps are pending and how many bytes they need. Each
 * installer downloads its file resumably into the temp folder, checks its SHA-256 and unpacks it
 * under a path check. Store keys are written only after a step succeeds. Patches must be installed
 * in ascending order, after any base install.
 */
package com.elrelix.mobil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Uzak sunucudan oyun/kod güncellemeleri.
    Android bağımlılığı yok — kayıt ve bildirim arayüz olarak verilir. */
final class Guncelleyici {

    /**
     * A string key-value store. The keys used here are sira, paket_surum, yama_no, kod_no,
     * kod_kotu, kod_saglam and kod_deneme, and al returns the given default for a missing key.
     */
    interface Kayit {
        String al(String anahtar, String varsayilan);
        void yaz(String anahtar, String deger);
    }

    /** Durum ve oran (0..1) bildirilir.
        Hız alanı "1.8 MB/sn" gibi hazır biçimli metindir (yoksa null). */
    interface Bildirim {
        void durum(String durum, String hiz, double oran);
    }

    /**
     * Holds the file name relative to kok, the expected byte size, and a lowercase hex SHA-256.
     * doldur rejects the line unless the size is positive, the hash has 64 hex characters and the
     * name matches AD_KURALI.
     */
    static class Dosya {
        String ad;
        long boyut;
        String sha;
    }

    /**
     * Patch numbers are positive and unique within a manifest. sil holds paths relative to veriKok
     * that are deleted after the patch is unpacked.
     */
    static final class Yama extends Dosya {
        int no;
        final List<String> sil = new ArrayList<>();
    }

    /**
     * no is compared with the APK version, and enAzApk is the lowest APK version that may load
     * this code.
     */
    static final class Kod extends Dosya {
        long no;
        long enAzApk;
    }

    static final class Bilgi {
        long sira;
        long apkSurum;
        String apkAd = "";
        long apkBoyut;
        String apkSha;
        String sunucu = "";
        String veriSurum;
        Dosya veri;
        long veriAcik;
        final List<Yama> yamalar = new ArrayList<>();
        final Map<String, Kod> kod = new HashMap<>();
    }

    /**
     * Allows 1 to 91 characters, the first alphanumeric, with no slash. A name therefore stays a
     * single path segment when appended to kok or used as a file name.
     */
    static final String AD_KURALI = "[A-Za-z0-9][A-Za-z0-9._-]{0,90}";

    /**
     * Base URL that file names and "guncel.txt" are appended to directly, so it must end with a
     * separator.
     */
    final String kok;
    final File veriKok;
    final File kodKok;
    final File gecici;
    final Kayit kayit;
    final long apkSurum;
    final String abi;
    final String modHex;
    final String ajan;

    Guncelleyici(String kok, File veriKok, File kodKok, File gecici, Kayit kayit,
                 long apkSurum, String abi, String modHex, String ajan) {
        this.kok = kok;
        this.veriKok = veriKok;
        this.kodKok = kodKok;
        this.gecici = gecici;
        this.kayit = kayit;
        this.apkSurum = apkSurum;
        this.abi = abi;
        this.modHex = modHex;
        this.ajan = ajan;
    }

    /* ---------- bilgi dosyası ---------- */

    Bilgi oku() throws Exception {
        // The timestamp query makes every request unique, which keeps caches from serving an old
        // manifest. The response is capped at 262144 bytes.
        byte[] veri = indir(kok + "guncel.txt?t=" + System.currentTimeMillis(), 262144);
        Bilgi bilgi = coz(veri, modHex);
        // Rollback guard: a manifest whose sira is below the highest value seen is refused, and
        // the stored value only ever rises. With 7 stored, sira 6 throws and sira 8 stores 8.
        long son = sayi(kayit.al("sira", "0"));
        if (bilgi.sira < son) throw new Exception("güncelleme bilgisi eski");
        if (bilgi.sira > son) kayit.yaz("sira", String.valueOf(bilgi.sira));
        return bilgi;
    }

    static Bilgi coz(byte[] veri, String modHex) throws Exception {
        int satirSon = -1;
        // The first line carries the signature and must end within the first 2100 bytes.
        for (int i = 0; i < veri.length && i < 2100; i++) {
            if (veri[i] == '\n') { satirSon = i; break; }
        }
        // This also catches the case where no newline was found, since satirSon then stays -1.
        if (satirSon < 6) throw new Exception("güncelleme bilgisi bozuk");
        String ilk = new String(veri, 0, satirSon, StandardCharsets.US_ASCII).trim();
        if (!ilk.startsWith("imza ")) throw new Exception("güncelleme bilgisi imzasız");
        byte[] imza = onaltidan(ilk.substring(5).trim());
        PublicKey anahtar = KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(new BigInteger(modHex, 16), BigInteger.valueOf(65537)));
        Signature dogrulayici = Signature.getInstance("SHA256withRSA");
        dogrulayici.initVerify(anahtar);
        // The signature covers every byte after the first newline, so the signature line itself is
        // not signed.
        dogrulayici.update(veri, satirSon + 1, veri.length - satirSon - 1);
        if (!dogrulayici.verify(imza)) throw new Exception("güncelleme bilgisinin imzası tutmuyor");

        Bilgi bilgi = new Bilgi();
        // Trailing empty strings are dropped by split, and the trim calls below absorb a CR left
        // by CRLF line endings.
        String[] satirlar = new String(veri, satirSon + 1, veri.length - satirSon - 1,
            StandardCharsets.UTF_8).split("\n");
        if (satirlar.length == 0 || !satirlar[0].trim().equals("alc-guncel 1"))
            throw new Exception("güncelleme bilgisi tanınmadı");
        Map<Integer, Yama> yamaHarita = new HashMap<>();
        for (int i = 1; i < satirlar.length; i++) {
            String satir = satirlar[i].trim();
            if (satir.isEmpty() || satir.startsWith("#")) continue;
            // Fields are separated by runs of spaces. Unknown keywords fall to default and are
            // ignored.
            String[] p = satir.split(" +");
            switch (p[0]) {
                case "sira":
                    bilgi.sira = sayi(p[1]);
                    break;
                case "sunucu":
                    // Accepted only as host:port. A value that doesn't match leaves sunucu as "".
                    if (p[1].matches("[A-Za-z0-9.\\-]{3,60}:\\d{2,5}")) bilgi.sunucu = p[1];
                    break;
                case "apk":
                    bilgi.apkSurum = sayi(p[1]);
                    if (p.length > 2 && p[2].matches(AD_KURALI)) bilgi.apkAd = p[2];
                    // Size and hash are stored only together and only when both are valid.
                    // Otherwise apkSha stays null and apkBoyut stays 0.
                    if (p.length > 4 && sayi(p[3]) > 0 && p[4].toLowerCase(Locale.US).matches("[0-9a-f]{64}")) {
                        bilgi.apkBoyut = sayi(p[3]); bilgi.apkSha = p[4].toLowerCase(Locale.US);
                    }
                    break;
                case "veri":
                    bilgi.veriSurum = p[1];
                    // Line layout: veri <version> <unpacked size> <size> <sha> <name>. The
                    // unpacked size drives the free-space check and the progress total in
                    // tabanKur.
                    bilgi.veri = dosya(p[3], p[4], p[5]);
                    bilgi.veriAcik = sayi(p[2]);
                    break;
                case "yama": {
                    Yama yama = new Yama();
                    // Line layout: yama <no> <size> <sha> <name>. The number is checked after
                    // doldur, so a bad file field is reported first.
                    yama.no = (int) sayi(p[1]);
                    doldur(yama, p[2], p[3], p[4]);
                    if (yama.no <= 0 || yamaHarita.containsKey(yama.no))
                        throw new Exception("yama numarası geçersiz");
                    yamaHarita.put(yama.no, yama);
                    bilgi.yamalar.add(yama);
                    break;
                }
                case "sil": {
                    // Line layout: sil <patch no> <path>. The path is the rest of the line, so it
                    // may contain spaces. The line must come after its yama line, because an
                    // unknown number is silently ignored.
                    Yama yama = yamaHarita.get((int) sayi(p[1]));
                    String k = satir.substring(satir.indexOf(p[1], 3) + p[1].length()).trim();
                    if (yama != null && !k.isEmpty()) yama.sil.add(k);
                    break;
                }
                case "kod": {
                    Kod kod = new Kod();
                    kod.no = sayi(p[1]);
                    kod.enAzApk = sayi(p[2]);
                    // Line layout: kod <no> <min APK> <abi> <size> <sha> <name>. A later line for
                    // the same ABI replaces an earlier one.
                    doldur(kod, p[4], p[5], p[6]);
                    bilgi.kod.put(p[3], kod);
                    break;
                }
                default:
                    break;
            }
        }
        if (bilgi.veri == null || bilgi.veriSurum == null) throw new Exception("güncelleme bilgisinde oyun paketi yok");
        // Sorted by number so that bekleyenYamalar and the install order do not depend on line
        // order in the file.
        Collections.sort(bilgi.yamalar, (a, b) -> a.no - b.no);
        return bilgi;
    }

    static Dosya dosya(String boyut, String sha, String ad) throws Exception {
        Dosya dosya = new Dosya();
        doldur(dosya, boyut, sha, ad);
        return dosya;
    }

    static void doldur(Dosya dosya, String boyut, String sha, String ad) throws Exception {
        dosya.boyut = sayi(boyut);
        dosya.sha = sha.toLowerCase(Locale.US);
        dosya.ad = ad;
        if (dosya.boyut <= 0 || !dosya.sha.matches("[0-9a-f]{64}") || !ad.matches(AD_KURALI))
            throw new Exception("güncelleme bilgisinde bozuk dosya satırı");
    }

    /**
     * Any unparsable value becomes 0, so callers treat 0 as absent or invalid.
     */
    static long sayi(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Requires an even count of hex digits; each pair becomes one byte.
     */
    static byte[] onaltidan(String hex) throws Exception {
        if ((hex.length() & 1) != 0 || !hex.matches("[0-9a-fA-F]+")) throw new Exception("imza bozuk");
        byte[] s = new byte[hex.length() / 2];
        for (int i = 0; i < s.length; i++)
            s[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return s;
    }

    /* ---------- karar ---------- */

    boolean veriVar() {
        // The data counts as present only when both files exist.
        return new File(veriKok, "cstrike/liblist.gam").isFile()
            && new File(veriKok, "valve/liblist.gam").isFile();
    }

    boolean tabanGerek(Bilgi bilgi) {
        // A base install is needed when the data is missing or the stored package version differs
        // from the manifest.
        return !veriVar() || !bilgi.veriSurum.equals(kayit.al("paket_surum", ""));
    }

    List<Yama> bekleyenYamalar(Bilgi bilgi) {
        List<Yama> liste = new ArrayList<>();
        // A pending base install resets the applied count to 0, so every patch becomes pending.
        // With yama_no 3 and patches 2, 4 and 5, the result is 4 and 5.
        long uygulanan = tabanGerek(bilgi) ? 0 : sayi(kayit.al("yama_no", "0"));
        for (Yama yama : bilgi.yamalar) if (yama.no > uygulanan) liste.add(yama);
        return liste;
    }

    Kod hedefKod(Bilgi bilgi) {
        Kod kod = bilgi.kod.get(abi);
        // Offered only if newer than the APK and the APK meets the minimum. With apkSurum 40, a
        // code numbered 42 with a minimum of 38 qualifies; a code numbered 40 does not.
        if (kod == null || kod.no <= apkSurum || kod.enAzApk > apkSurum) return null;
        // Once a number is recorded as bad by kodBaslat, it is never offered again.
        if (String.valueOf(kod.no).equals(kayit.al("kod_kotu", ""))) return null;
        return kod;
    }

    long kuruluKod() {
        long no = sayi(kayit.al("kod_no", "0"));
        // The stored number counts only if its folder still holds a valid library; otherwise the
        // result is 0.
        return no > 0 && kodGecerli(new File(kodKok, String.valueOf(no))) ? no : 0;
    }

    Kod bekleyenKod(Bilgi bilgi) {
        Kod kod = hedefKod(bilgi);
        return kod == null || kuruluKod() == kod.no ? null : kod;
    }

    /**
     * Adds download sizes only, not unpacked sizes, for the base, the pending patches and pending
     * code.
     */
    long indirilecek(Bilgi bilgi) {
        long toplam = 0;
        if (tabanGerek(bilgi)) toplam += bilgi.veri.boyut;
        for (Yama yama : bekleyenYamalar(bilgi)) toplam += yama.boyut;
        Kod kod = bekleyenKod(bilgi);
        if (kod != null) toplam += kod.boyut;
        return toplam;
    }

    /**
     * Valid when at least one libclient*.so larger than 4096 bytes is present. A missing folder
     * makes listFiles return null, which gives false.
     */
    boolean kodGecerli(File klasor) {
        File[] dosyalar = klasor.listFiles();
        if (dosyalar == null) return false;
        for (File dosya : dosyalar)
            if (dosya.getName().startsWith("libclient") && dosya.getName().endsWith(".so")
                    && dosya.length() > 4096) return true;
        return false;
    }

    /** Açılışta kullanılacak kod klasörü; kullanılacak kod yoksa null.
        Sağlam işaretlenmemiş bir kod iki denemeden sonra kötü sayılır. */
    File kodBaslat(Bilgi bilgi) {
        long kurulu = kuruluKod();
        // Installed code that is not newer than the APK is never used.
        if (kurulu <= apkSurum) return null;
        if (bilgi != null) {
            Kod hedef = hedefKod(bilgi);
            // With a manifest, the installed code must be the current target. Without one, the
            // installed code is used as is.
            if (hedef == null || hedef.no != kurulu) return null;
        }
        String no = String.valueOf(kurulu);
        if (no.equals(kayit.al("kod_kotu", ""))) return null;
        // Each launch counts an attempt as "number:count" until kod_saglam holds this number, and
        // a counter for a different number restarts from 0. With counts 0 and then 1 stored, the
        // next two launches store 1 and 2; the third sees 2, marks the number bad and returns
        // null.
        if (!no.equals(kayit.al("kod_saglam", ""))) {
            String[] n = kayit.al("kod_deneme", "0:0").split(":");
            int sayac = n.length == 2 && n[0].equals(no) ? (int) sayi(n[1]) : 0;
            if (sayac >= 2) { kayit.yaz("kod_kotu", no); return null; }
            kayit.yaz("kod_deneme", no + ":" + (sayac + 1));
        }
        return new File(kodKok, no);
    }

    /* ---------- kurulum ---------- */

    void tabanKur(Bilgi bilgi, Bildirim bildirim) throws Exception {
        veriKok.mkdirs();
        long bosYer = gecici.getUsableSpace();
        File arsiv = geciciDosya(bilgi.veri);
        // Needed space is the remaining download plus the unpacked size plus 64 MiB. For a 500 MB
        // archive with 200 MB already fetched and 900 MB unpacked: 300 + 900 + 64 = 1264 MB.
        long gerekli = Math.max(0, bilgi.veri.boyut - arsiv.length()) + bilgi.veriAcik + (64L << 20);
        // A zero reading from getUsableSpace skips the check rather than failing it.
        if (bosYer > 0 && bosYer < gerekli)
            throw new Exception("Telefonda yeterli boş yer yok: en az "
                + mb(gerekli) + " gerekli.");
        // The download fills 0 to 0.80 of the bar, and unpacking fills 0.80 to 1.0 measured
        // against the unpacked size.
        indirDogrula(bilgi.veri, arsiv, bildirim, "Oyun dosyaları indiriliyor", 0.80);
        zipAc(arsiv, veriKok, null, bildirim, "Kuruluyor", 0.80, 0.20, Math.max(1, bilgi.veriAcik));
        arsiv.delete();
        kayit.yaz("yama_no", "0"); // dosyalar değişti: eskiden kalan yama numarası geçersiz
        kayit.yaz("paket_surum", bilgi.veriSurum);
    }

    void yamaKur(Yama yama, Bildirim bildirim, String durum) throws Exception {
        File arsiv = geciciDosya(yama);
        indirDogrula(yama, arsiv, bildirim, durum, 0.90);
        // The unpacked size of a patch is not in the manifest, so twice the archive size serves as
        // the progress estimate.
        zipAc(arsiv, veriKok, null, bildirim, durum, 0.90, 0.10, Math.max(1, yama.boyut * 2));
        arsiv.delete();
        // The trailing separator stops a sibling folder whose name shares the prefix from passing
        // the check.
        String oyunKok = veriKok.getCanonicalPath() + File.separator;
        for (String yol : yama.sil) {
            File silinecek = new File(veriKok, yol);
            // Silinecek yol oyun klasörünün dışına çıkamaz.
            if (silinecek.getCanonicalPath().startsWith(oyunKok) && silinecek.isFile())
                silinecek.delete();
        }
        // Written only after unpacking and deletions finish, so an interrupted patch runs again in
        // full.
        kayit.yaz("yama_no", String.valueOf(yama.no));
    }

    /**
     * Unpacks into "<no>.yeni" and renames it to "<no>" only after validation, so a folder bearing
     * the final number is never half-written.
     */
    void kodKur(Kod kod, Bildirim bildirim, String durum) throws Exception {
        File arsiv = geciciDosya(kod);
        indirDogrula(kod, arsiv, bildirim, durum, 0.95);
        kodKok.mkdirs();
        File yeni = new File(kodKok, kod.no + ".yeni");
        File hedef = new File(kodKok, String.valueOf(kod.no));
        sil(yeni);
        sil(hedef);
        yeni.mkdirs();
        // Only flat lib*.so names are allowed, with no directories. Three times the archive size
        // serves as the progress estimate.
        zipAc(arsiv, yeni, "lib[A-Za-z0-9_]+\\.so", bildirim, durum, 0.95, 0.05, Math.max(1, kod.boyut * 3));
        arsiv.delete();
        if (!kodGecerli(yeni)) { sil(yeni); throw new Exception("Kod paketi beklenen dosyayı içermiyor."); }
        File[] bakilacak = yeni.listFiles();
        // Every unpacked file must begin with the ELF magic bytes, and each is made read-only once
        // checked.
        if (bakilacak != null) for (File dosya : bakilacak) {
            byte[] imza = new byte[4];
            try (InputStream gir = new FileInputStream(dosya)) {
                if (gir.read(imza) != 4 || imza[0] != 0x7f || imza[1] != 'E' || imza[2] != 'L' || imza[3] != 'F')
                    throw new Exception("Kod paketi bozuk.");
            }
            dosya.setReadOnly();
        }
        if (!yeni.renameTo(hedef)) throw new Exception("Kod klasörü yerine konamadı.");
        // kod_no changes only after the rename succeeds. The sweep that follows removes every
        // other entry in kodKok.
        kayit.yaz("kod_no", String.valueOf(kod.no));
        File[] kokler = kodKok.listFiles();
        if (kokler != null) for (File dosya : kokler)
            if (!dosya.equals(hedef)) sil(dosya); // hem eski sürüm hem yarım kalmış girişim
    }

    /**
     * Drops the installed code when it is not newer than the APK, or when a manifest is present
     * and its target for this ABI differs.
     */
    void kodTemizle(Bilgi bilgi) {
        long kurulu = sayi(kayit.al("kod_no", "0"));
        if (kurulu == 0) return;
        Kod hedef = bilgi == null ? null : bilgi.kod.get(abi);
        // Bilgi gelmediyse APK'dan yeni olan kurulu kod korunur.
        if (kurulu <= apkSurum || bilgi != null && (hedef == null || hedef.no != kurulu)) {
            sil(new File(kodKok, String.valueOf(kurulu)));
            kayit.yaz("kod_no", "0");
        }
    }

    /**
     * Deletes depth-first; listFiles returns null for a plain file, so recursion stops there.
     */
    static void sil(File dosya) {
        if (!dosya.exists()) return;
        File[] cocuk = dosya.listFiles();
        if (cocuk != null) for (File c : cocuk) sil(c);
        dosya.setWritable(true); // salt okunur kod dosyalarını sökerken de sil
        dosya.delete();
    }

    /* ---------- indirme ve doğrulama ---------- */

    File geciciDosya(Dosya dosya) {
        gecici.mkdirs();
        File hedef = new File(gecici, "indir-" + dosya.sha.substring(0, 12) + ".zip");
        File[] eski = gecici.listFiles();
        if (eski != null) for (File f : eski)
            // Yalnız eski indirme parçaları silinir; bu dosyanın parçası korunur.
            if (f.isFile() && (f.getName().startsWith("indir-") || f.getName().startsWith("paket-"))
                    && !f.equals(hedef)) f.delete();
        return hedef;
    }

    /**
     * Reads the whole body into memory and aborts once the size exceeds ustSinir. Any status other
     * than 200 fails at once, with no retry.
     */
    byte[] indir(String adres, int ustSinir) throws Exception {
        HttpURLConnection baglanti = (HttpURLConnection) new URL(adres).openConnection();
        baglanti.setConnectTimeout(12000);
        baglanti.setReadTimeout(20000);
        baglanti.setRequestProperty("User-Agent", ajan);
        try {
            if (baglanti.getResponseCode() != 200)
                throw new Exception("HTTP " + baglanti.getResponseCode());
            InputStream gir = baglanti.getInputStream();
            ByteArrayOutputStream cikti = new ByteArrayOutputStream();
            byte[] tampon = new byte[8192];
            for (int n; (n = gir.read(tampon)) > 0; ) {
                cikti.write(tampon, 0, n);
                if (cikti.size() > ustSinir) throw new Exception("yanıt çok büyük");
            }
            return cikti.toByteArray();
        } finally {
            baglanti.disconnect();
        }
    }

    /**
     * uygulanan is the share of the progress bar given to downloading; the bar moves from 0 to
     * that value.
     */
    void indirDogrula(Dosya dosya, File hedef, Bildirim bildirim, String durum, double uygulanan) throws Exception {
        // Eldeki parça varsa kaldığı yerden sürer (devamlı indirme).
        long verilen = hedef.exists() ? hedef.length() : 0;
        // A partial file longer than expected cannot be a prefix of this file, so it is discarded.
        if (verilen > dosya.boyut) { hedef.delete(); verilen = 0; }
        long olcumBasi = System.currentTimeMillis();
        long sonBildirim = 0;
        long sonBildirilen = verilen;
        double hiz = 0;
        int deneme = 0;
        for (bildirim.durum(durum + "...", null, verilen * uygulanan / dosya.boyut);;) {
            if (verilen >= dosya.boyut) break;
            HttpURLConnection baglanti = null;
            try {
                baglanti = (HttpURLConnection) new URL(kok + dosya.ad).openConnection();
                baglanti.setConnectTimeout(15000);
                baglanti.setReadTimeout(30000);
                baglanti.setRequestProperty("User-Agent", ajan);
                // Asks for the remaining bytes so the download resumes where the file ends.
                if (verilen > 0) baglanti.setRequestProperty("Range", "bytes=" + verilen + "-");
                int kod = baglanti.getResponseCode();
                // Appending happens only for a 206 reply to a range request. A 200 carries the
                // whole body, so the file is rewritten from the start.
                boolean devam = verilen > 0 && kod == 206;
                if (kod != 200 && kod != 206) throw new Exception("HTTP " + kod);
                if (!devam) verilen = 0; // sunucu baştan verdi: eldekini çöpe at
                try (InputStream gir = new BufferedInputStream(baglanti.getInputStream(), 65536);
                     FileOutputStream cikti = new FileOutputStream(hedef, devam)) {
                    byte[] tampon = new byte[65536];
                    for (int n; (n = gir.read(tampon)) > 0; ) {
                        cikti.write(tampon, 0, n);
                        verilen += n;
                        // A stream longer than expected goes to the retry path, which rereads the
                        // file length and deletes the oversized file.
                        if (verilen > dosya.boyut) throw new Exception("dosya beklenenden büyük");
                        long simdi = System.currentTimeMillis();
                        // Progress is reported at most every 300 ms, and speed is recomputed over
                        // windows longer than 1.5 s. For example, 3 MiB in 2000 ms gives "1.5
                        // MB/sn".
                        if (simdi - sonBildirim > 300) {
                            long aralik = simdi - olcumBasi;
                            if (aralik > 1500) {
                                hiz = (verilen - sonBildirilen) * 1000.0 / aralik;
                                olcumBasi = simdi;
                                sonBildirilen = verilen;
                            }
                            bildirim.durum(durum + "...  " + mb(verilen) + " / " + mb(dosya.boyut),
                                hiz > 0 ? String.format(Locale.US, "%.1f MB/sn", hiz / (1024.0 * 1024.0)) : null,
                                uygulanan * verilen / dosya.boyut);
                            sonBildirim = simdi;
                        }
                    }
                }
                if (verilen < dosya.boyut) throw new Exception("bağlantı erken kapandı");
                // Only consecutive failures count toward the limit.
                deneme = 0;
            } catch (Exception e) {
                // After the ninth consecutive failure it gives up, but the partial file is kept,
                // so a later call resumes from it.
                if (++deneme > 8)
                    throw new Exception("İndirilemedi (" + e.getMessage() + "). Tekrar denersen kaldığı yerden sürer.");
                bildirim.durum("Bağlantı koptu, yeniden deneniyor (" + deneme + "/8)...", null,
                    uygulanan * Math.min(verilen, dosya.boyut) / dosya.boyut);
                // Backoff of 2 s times the attempt number, capped at 15 s: attempt 1 waits 2 s,
                // attempt 7 waits 14 s, attempt 8 waits 15 s.
                Thread.sleep(Math.min(15000L, 2000L * deneme));
                // After an error the file length, not the counter, decides where the next request
                // resumes.
                verilen = hedef.exists() ? hedef.length() : 0;
                if (verilen > dosya.boyut) { hedef.delete(); verilen = 0; }
            } finally {
                if (baglanti != null) baglanti.disconnect();
            }
        }
        bildirim.durum("Doğrulanıyor...", null, uygulanan);
        // A mismatch deletes the file, so the next attempt starts from scratch instead of resuming
        // corrupt data.
        if (!sha256(hedef).equals(dosya.sha)) {
            hedef.delete();
            throw new Exception("İndirilen dosya bozuk çıktı. Tekrar dene.");
        }
    }

    /**
     * Returns 64 lowercase hex characters, the same form doldur stores, so the two compare with
     * equals.
     */
    static String sha256(File dosya) throws Exception {
        MessageDigest ozet = MessageDigest.getInstance("SHA-256");
        try (InputStream gir = new FileInputStream(dosya)) {
            byte[] tampon = new byte[65536];
            for (int n; (n = gir.read(tampon)) > 0; ) ozet.update(tampon, 0, n);
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : ozet.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Progress moves from uygulanan to uygulanan + oran, measured against the estimated total in
     * bytes.
     */
    void zipAc(File arsiv, File hedef, String adDesen, Bildirim bildirim, String durum,
               double uygulanan, double oran, long toplam) throws Exception {
        String kok = hedef.getCanonicalPath() + File.separator;
        long islenen = 0;
        long sonBildirim = 0;
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(arsiv), 65536))) {
            byte[] tampon = new byte[65536];
            for (ZipEntry girdi; (girdi = zip.getNextEntry()) != null; ) {
                // With a pattern given, directory entries and names that don't match abort the
                // whole extraction.
                if (adDesen != null && (girdi.isDirectory() || !girdi.getName().matches(adDesen)))
                    throw new Exception("Pakette beklenmeyen dosya var.");
                File dosya = new File(hedef, girdi.getName());
                // An entry whose canonical path leaves the target folder, for instance through
                // "..", is refused before anything is written.
                if (!dosya.getCanonicalPath().startsWith(kok))
                    throw new Exception("Pakette geçersiz dosya yolu var.");
                if (girdi.isDirectory()) { dosya.mkdirs(); continue; }
                // Parent folders are created here because archives may omit directory entries.
                dosya.getParentFile().mkdirs();
                try (FileOutputStream cikti = new FileOutputStream(dosya)) {
                    for (int n; (n = zip.read(tampon)) > 0; ) {
                        cikti.write(tampon, 0, n);
                        islenen += n;
                        long simdi = System.currentTimeMillis();
                        if (simdi - sonBildirim > 300) {
                            sonBildirim = simdi;
                            // Oran tahmini toplamla sınırlanır; çubuk bu aşamanın sonunu geçmez.
                            bildirim.durum(durum + "...  " + mb(islenen), null, uygulanan
                                + oran * Math.min(1.0, (double) islenen / toplam));
                        }
                    }
                }
            }
        }
    }

    /**
     * One decimal below 10 MiB, whole numbers above. For example, 5242880 bytes gives "5.0 MB" and
     * 15728640 bytes gives "15 MB".
     */
    static String mb(long bayt) {
        return bayt < (10L << 20)
            ? String.format(Locale.US, "%.1f MB", bayt / 1048576.0)
            : String.format(Locale.US, "%.0f MB", bayt / 1048576.0);
    }
}
