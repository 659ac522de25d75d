/*
 * Launcher screen that checks for game and app updates, installs them, then starts the game engine
 * activity. onCreate builds the updater and the login screen, then kontrolEt reads update info on
 * a worker thread. devamEt then decides between ready, asking before a download, or guncelle,
 * which installs the base data, patches and client code in that order. oyna writes a connect cfg
 * and starts the engine. Worker threads change the views only through goster or posts on the
 * main-thread handler. Those posted runnables set asama, and asama decides what the single button
 * does.
 */
package com.elrelix.mobil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import su.xash.engine.XashActivity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /**
     * Default root for update files; guncelleyiciYap lets the "kok" preference replace it, but
     * kontrolEt builds the browser APK address from this constant directly.
     */
    static final String KOK = "https://downloads.example/indir/m-bcc8c01681/";
    /**
     * Starting server; kontrolEt replaces it with bilgi.sunucu when that is non-empty, and the
     * test toggle overrides both when the cfg is written.
     */
    static final String VARSAYILAN_SUNUCU = "203.0.113.48:27015";
    // sürüm satırına uzun basınca seçilen test sunucusu
    static final String TEST_SUNUCU = "203.0.113.52:26902";
    // imzalı duyuru dosyası
    static final String HABERLER = "https://news.example/launcher/haberler.json";
    // duyuru imzasını doğrulayan RSA açık anahtarı (modül ve üs)
    static final String IMZA_MOD = "12SOOoXOHX3FPnKZvQpyjfyzJdNY//VzkW/7idBbUngvJMwQ86MQGtEF75BgawPVHt7ZSz2B59RoKyfekPHTd1GN69oL7Om7J03xcnjwBoUDyV0tH6g+LCf3PzXXCgzEbd087PINHi6hkpJqEx37lhxZcngPa/6U0LWb+3BKgPRBPY9JQQa0GkkTuD66l5w0ud2ma6o3eflkf+q4ZydQNSUujOkAJDoq2Ya6I1mjyjyxqDHpDpOLjrmaLgwjPMOoZ0AWFHPt6WYbF3fJTk1+4r1eH+G3IhGgp6QTJE6O9/V8uYhTPN0OMHEYhdETd5FpJdORzCi1/fd3i0nclCAUO4XX2dAf+iOlZWsDUi5QRQaKbM/yWg1O7fXsgFtFKj0byZodzHyMEhVgslbsUVFWP1q4YX2PK/7wbmkMMtAfVEq82GX+ZIxPqCHJquwA9N0tDCol3Xm7T6JtzoX0TVsNjlQWJ+L/9m/mdk4/YXMgi5na3L1f6FXaLcEbjeCIAk+l";
    /**
     * Public exponent, decoded like the modulus into an unsigned BigInteger; unlike the modulus it
     * has no preference override.
     */
    static final String IMZA_US = "AQAB";
    // ölçülü ağda bundan büyük güncellemeler önce sorulur
    static final long OTOMATIK_SINIR = 60L * 1024 * 1024;

    /**
     * ARGB colours with full alpha (0xFF), shared by every view built in arayuzKur.
     */
    static final int KIRMIZI = 0xFFFF4655;
    static final int YAZI = 0xFFECE8E1;
    static final int SOLUK = 0xFF8B978F;
    static final int KART = 0xFF1F2A36;
    static final int KOYU = 0xFF0B131B;

    /**
     * Main-looper handler: every view change from a worker thread is posted here, and the
     * announcement rotation reschedules itself on it.
     */
    final Handler ana = new Handler(Looper.getMainLooper());
    SharedPreferences ayar;
    Guncelleyici guncel;
    /**
     * Game data root taken from the updater; oyna writes the cfg under it and passes it to the
     * engine as basedir.
     */
    File kok;

    EditText adKutusu, hesapKutusu, sifreKutusu;
    TextView durum, altDurum, surum, gec, yeniSurum, duyuru;
    ProgressBar cubuk;
    Button dugme;

    volatile boolean iptal;
    /**
     * Written by the kontrolEt worker and read on the main thread by dugmeyeBasildi and oyna,
     * hence volatile; it is null after a failed check, so stage 1 then re-runs the check instead
     * of updating.
     */
    volatile Guncelleyici.Bilgi bilgi;
    /**
     * Stage set by goster: 0 checking, 1 waiting for confirm or retry, 2 updating, 3 ready, 4
     * unreachable or error. It is assigned only inside the posted runnable, so it is always read
     * and written on the main thread.
     */
    int asama;
    /**
     * Per-instance copy so a server from the info file lasts only for this launch.
     */
    String sunucu = VARSAYILAN_SUNUCU;

    @Override
    protected void onCreate(Bundle b) {
        // If the engine is already running, this instance only brings it forward and finishes
        // without building any UI.
        super.onCreate(b);
        // oyun zaten çalışıyorsa ona dön
        if (XashActivity.alcCalisiyor()) {
            try {
                startActivity(new Intent(this, XashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            // finish runs whether or not startActivity threw, and the return skips the whole setup
            // below.
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ayar = getSharedPreferences("alchemy", MODE_PRIVATE);
        // The updater must exist before arayuzKur, because surumYaz reads guncel.kuruluKod and
        // duyurulariAl downloads through guncel.
        guncel = guncelleyiciYap(this);
        kok = guncel.veriKok;
        arayuzKur();
        // Started only after the views exist, since goster touches them.
        kontrolEt();
    }

    // güncelleyiciyi veri yolları, ABI ve tercih kaydıyla kurar
    static Guncelleyici guncelleyiciYap(Context c) {
        // Static so any Context can build an updater; it reads the same "alchemy" preferences file
        // that the activity uses.
        SharedPreferences ayar = c.getSharedPreferences("alchemy", Context.MODE_PRIVATE);
        File ext = c.getExternalFilesDir(null);
        // Data lives in "xash" under the external files dir, falling back to internal storage when
        // getExternalFilesDir returns null (no external storage).
        File veriKok = new File(ext != null ? ext : c.getFilesDir(), "xash");
        // From API 23 the process bitness decides the ABI; before that, the presence of the arm64
        // client library in the native library dir is used as the sign of a 64-bit install.
        boolean is64 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? android.os.Process.is64Bit()
                : new File(c.getApplicationInfo().nativeLibraryDir, "libclient_android_arm64.so").exists();
        // The Kayit adapter maps al/yaz onto string preferences, with apply, so writes return
        // before reaching disk. Root URL and "guncel_mod" can both be overridden by preferences.
        return new Guncelleyici(ayar.getString("kok", KOK), veriKok, new File(c.getFilesDir(), "kod"),
                veriKok.getParentFile(), new Guncelleyici.Kayit() {
                    @Override
                    public String al(String a, String v) { return ayar.getString(a, v); }
                    @Override
                    public void yaz(String a, String v) { ayar.edit().putString(a, v).apply(); }
                },
                BuildConfig.VERSION_CODE, is64 ? "arm64-v8a" : "armeabi-v7a",
                ayar.getString("guncel_mod", Imza.GUNCEL_MOD),
                "AlchemyMobil/1.5");
    }

    /**
     * Converts dp to pixels and truncates through the int cast; at density 2.0, dp(24) gives 48
     * and dp(2.7f) gives 5.
     */
    int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // giriş ekranını kodla kurar
    void arayuzKur() {
        // Local root view; it shadows the field kok, which is the data directory, for the rest of
        // this method.
        FrameLayout kok = new FrameLayout(this);
        kok.setBackgroundColor(KOYU);

        // soluk arka plan resmi
        ImageView arka = new ImageView(this);
        arka.setImageResource(R.drawable.arkaplan);
        arka.setScaleType(ImageView.ScaleType.CENTER_CROP);
        arka.setAlpha(0.35f);
        kok.addView(arka, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout kutu = new LinearLayout(this);
        kutu.setOrientation(LinearLayout.VERTICAL);
        kutu.setGravity(Gravity.CENTER_HORIZONTAL);
        kutu.setPadding(dp(24), dp(16), dp(24), dp(16));

        TextView baslik = new TextView(this);
        baslik.setText("A L C H E M Y");
        baslik.setTextColor(YAZI);
        baslik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        baslik.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        baslik.setPadding(dp(18), dp(6), dp(18), dp(6));
        // başlığın çevresinde ince çerçeve
        GradientDrawable logoKenar = new GradientDrawable();
        logoKenar.setStroke(dp(2), YAZI);
        logoKenar.setColor(Color.TRANSPARENT);
        baslik.setBackground(logoKenar);
        kutu.addView(baslik, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        TextView altBaslik = new TextView(this);
        altBaslik.setText("V A L O R A N T   C L I E N T");
        altBaslik.setTextColor(KIRMIZI);
        altBaslik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        altBaslik.setPadding(0, dp(6), 0, dp(14));
        kutu.addView(altBaslik, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        // üç alan yan yana: oyuncu adı, hesap adı ve şifre (hesap isteğe bağlı)
        LinearLayout satir = new LinearLayout(this);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        // Saved values are restored from preferences; the arguments after the value are the max
        // characters (24, 20, 20) and the column width in dp.
        adKutusu = alan(satir, "OYUNCU ADI", "adını yaz", ayar.getString("ad", ""), 24, 210, false);
        hesapKutusu = alan(satir, "HESAP ADI  (isteğe bağlı)", "Alchemy hesabın", ayar.getString("hesap", ""), 20, 190, false);
        sifreKutusu = alan(satir, "ŞİFRE", "şifre", ayar.getString("sifre", ""), 20, 150, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(2));
        kutu.addView(satir, lp);

        TextView aciklama = new TextView(this);
        aciklama.setText("Hesap: rank, skin ve ayarların için. Yoksa yeni bir ad ve şifre yaz; oyunda KAYIT OL çıkar.");
        aciklama.setTextColor(SOLUK);
        aciklama.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        aciklama.setGravity(Gravity.CENTER);
        aciklama.setPadding(0, 0, 0, dp(10));
        kutu.addView(aciklama, new LinearLayout.LayoutParams(dp(560), WRAP_CONTENT));

        durum = new TextView(this);
        durum.setTextColor(YAZI);
        durum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        durum.setGravity(Gravity.CENTER);
        kutu.addView(durum, new LinearLayout.LayoutParams(dp(420), WRAP_CONTENT));

        cubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max 1000 lets goster map a 0..1 fraction to per-mille, e.g. oran 0.5 to 500.
        cubuk.setMax(1000);
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
        // appears.
        cubuk.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(dp(320), dp(6));
        cl.setMargins(0, dp(8), 0, dp(4));
        kutu.addView(cubuk, cl);

        altDurum = new TextView(this);
        altDurum.setTextColor(SOLUK);
        altDurum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        altDurum.setGravity(Gravity.CENTER);
        kutu.addView(altDurum, new LinearLayout.LayoutParams(dp(420), WRAP_CONTENT));

        dugme = new Button(this);
        dugme.setAllCaps(false);
        dugme.setTextColor(Color.WHITE);
        dugme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dugme.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        GradientDrawable d = new GradientDrawable();
        d.setColor(KIRMIZI);
        d.setCornerRadius(dp(10));
        dugme.setBackground(d);
        // Each tap goes through dugmeyeBasildi, which acts according to the current asama.
        dugme.setOnClickListener(v -> dugmeyeBasildi());
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(dp(260), dp(52));
        dl.setMargins(0, dp(12), 0, 0);
        kutu.addView(dugme, dl);

        // güncellemeyi atlayıp eldeki dosyalarla oynamak için
        gec = new TextView(this);
        gec.setText("şimdilik geç, eski dosyalarla oyna");
        gec.setTextColor(SOLUK);
        gec.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        gec.setGravity(Gravity.CENTER);
        gec.setPadding(dp(8), dp(10), dp(8), dp(4));
        // Hidden by default and re-hidden by every goster call; only the metered-update case and a
        // failed update with existing data show it.
        gec.setVisibility(View.GONE);
        // Jumps to stage 3 without downloading, so oyna then starts with whatever files and bilgi
        // are present.
        gec.setOnClickListener(v -> hazir("Güncelleme atlandı; eldeki dosyalarla oynanacak."));
        kutu.addView(gec, new LinearLayout.LayoutParams(dp(420), WRAP_CONTENT));

        yeniSurum = new TextView(this);
        yeniSurum.setTextColor(0xFFEFD27A);
        yeniSurum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        yeniSurum.setGravity(Gravity.CENTER);
        yeniSurum.setPadding(dp(8), dp(10), dp(8), dp(6));
        // Shown only by kontrolEt when a newer APK is listed.
        yeniSurum.setVisibility(View.GONE);
        kutu.addView(yeniSurum, new LinearLayout.LayoutParams(dp(420), WRAP_CONTENT));

        kok.addView(kutu, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        // sağ altta sürüm satırı
        surum = new TextView(this);
        surumYaz();
        surum.setTextColor(SOLUK);
        surum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        surum.setPadding(dp(12), dp(10), 0, 0);
        // gizli: sürüm satırına uzun basınca test sunucusuna geçilir/geri gelinir
        surum.setOnLongClickListener(v -> {
            boolean yeni = !ayar.getBoolean("test", false);
            // commit writes before returning, then surumYaz rebuilds the line with or without the
            // test tag; each long press flips the flag.
            ayar.edit().putBoolean("test", yeni).commit();
            surumYaz();
            return true;
        });
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        slp.setMargins(0, 0, dp(12), dp(8));
        kok.addView(surum, slp);

        // sol altta duyuru şeridi; duyuru yoksa görünmez
        duyuru = new TextView(this);
        duyuru.setTextColor(YAZI);
        duyuru.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        duyuru.setSingleLine(true);
        duyuru.setEllipsize(TextUtils.TruncateAt.END);
        duyuru.setPadding(dp(12), dp(6), dp(12), dp(6));
        duyuru.setBackgroundColor(0xCC0F1923);
        duyuru.setVisibility(View.GONE);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        // The 220dp right margin keeps the strip clear of the version line in the bottom-right
        // corner.
        dlp.setMargins(dp(12), 0, dp(220), dp(6));
        kok.addView(duyuru, dlp);
        setContentView(kok);
        // Applied to the decor view after setContentView; each input field also gets the same call
        // in alan.
        hassasDegil(getWindow().getDecorView());
        // tam ekran: sistem çubukları gizli
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Started last, because duyuruGoster needs the duyuru view to exist.
        duyurulariAl();
    }

    // Android 15+: görünümü hassas olmayan içerik olarak işaretler
    static void hassasDegil(View v) {
        // setContentSensitivity exists only from API 35, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            v.setContentSensitivity(View.CONTENT_SENSITIVITY_NOT_SENSITIVE);
        }
    }

    /**
     * Builds a labelled column, adds it to the given row and returns the input; sinir caps
     * characters, gen is the width in dp, and sifre masks the text.
     */
    EditText alan(LinearLayout kok, String baslik, String ipucu, String deger, int sinir, int gen, boolean sifre) {
        LinearLayout sutun = new LinearLayout(this);
        sutun.setOrientation(LinearLayout.VERTICAL);
        TextView etiket = new TextView(this);
        etiket.setText(baslik);
        etiket.setTextColor(SOLUK);
        etiket.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        sutun.addView(etiket, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // tek satır, klavye önerisi yok
        EditText k = new EditText(this);
        k.setSingleLine(true);
        k.setTextColor(YAZI);
        k.setHintTextColor(0xFF5A6268);
        k.setHint(ipucu);
        k.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // LengthFilter stops typed or pasted text beyond sinir characters.
        k.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sinir)});
        k.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (sifre) k.setTransformationMethod(PasswordTransformationMethod.getInstance());
        hassasDegil(k);
        // Asks the keyboard not to learn from what is typed; Done closes input instead of moving
        // focus.
        k.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        k.setText(deger);
        k.setBackgroundColor(KART);
        k.setPadding(dp(10), dp(7), dp(10), dp(7));
        LinearLayout.LayoutParams el = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        el.setMargins(0, dp(3), 0, dp(6));
        sutun.addView(k, el);

        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(dp(gen), WRAP_CONTENT);
        sl.setMargins(dp(5), 0, dp(5), 0);
        kok.addView(sutun, sl);
        return k;
    }

    // imzalı duyuruları indirir, doğrular ve alttaki şeritte döndürür
    void duyurulariAl() {
        // The download and signature check run off the main thread; only the final post touches
        // views.
        new Thread(() -> {
            try {
                // The millisecond query parameter makes every request URL different. The document
                // must be a JSON object with Base64 fields "veri" (payload) and "imza"
                // (signature).
                JSONObject doku = new JSONObject(new String(
                        guncel.indir(ayar.getString("haberler", HABERLER) + "?t=" + System.currentTimeMillis(), 200_000), StandardCharsets.UTF_8));
                byte[] veri = Base64.decode(doku.getString("veri"), Base64.DEFAULT);
                byte[] imza = Base64.decode(doku.getString("imza"), Base64.DEFAULT);
                // imza doğrulanmazsa duyuru gösterilmez
                KeyFactory kf = KeyFactory.getInstance("RSA");
                // BigInteger(1, bytes) reads the bytes as a positive magnitude, so a leading byte
                // with the high bit set is not taken as negative. The modulus can come from the
                // "imza_mod" preference.
                PublicKey anahtar = kf.generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, Base64.decode(ayar.getString("imza_mod", IMZA_MOD), Base64.DEFAULT)),
                        new BigInteger(1, Base64.decode(IMZA_US, Base64.DEFAULT))));
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initVerify(anahtar);
                s.update(veri);
                // The signature covers the raw decoded veri bytes, so they are checked before any
                // parsing; a mismatch returns quietly and leaves the strip hidden.
                if (!s.verify(imza)) return;
                // Payload is a JSON object whose "duyurular" array holds entries with metin,
                // bitis, etiket and adres; a missing array ends the fetch.
                JSONArray liste = new JSONObject(new String(veri, StandardCharsets.UTF_8)).optJSONArray("duyurular");
                if (liste == null) return;
                // Today's local date as zero-padded yyyy-MM-dd, so plain string comparison orders
                // dates correctly.
                String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                ArrayList<String[]> metinler = new ArrayList<>();
                // Stops once six items are collected; skipped entries do not count toward six.
                for (int i = 0; i < liste.length() && metinler.size() < 6; i++) {
                    JSONObject o = liste.optJSONObject(i);
                    if (o == null) continue;
                    String metin = o.optString("metin", "").trim();
                    String bitis = o.optString("bitis", "");
                    String etiket = o.optString("etiket", "").trim();
                    if (metin.isEmpty()) continue;
                    // An entry is dropped only when bitis is a well-formed date and today is
                    // later. On the end day itself compareTo is 0, so it still shows, and an empty
                    // or malformed bitis never expires.
                    if (bitis.matches("\\d{4}-\\d{2}-\\d{2}") && bugun.compareTo(bitis) > 0) continue;
                    String adres = o.optString("adres", "");
                    if (etiket.isEmpty()) etiket = "DUYURU";
                    // Text is cut to 120 characters; the label defaults to "DUYURU".
                    if (metin.length() > 120) metin = metin.substring(0, 120);
                    // Only http or https links are kept; anything else becomes empty, which
                    // duyuruGoster treats as no link.
                    if (!adres.startsWith("https://") && !adres.startsWith("http://")) adres = "";
                    metinler.add(new String[]{etiket, metin, adres});
                }
                if (metinler.isEmpty()) return;
                ana.post(() -> duyuruGoster(metinler, 0));
            } catch (Exception ignored) {
                // duyurular alınamazsa sessizce geçilir
            }
        }).start();
    }

    /**
     * Shows item i modulo the list size and, when there is more than one item, schedules itself
     * with i+1 after 6000 ms; with 3 items, i=4 shows index 1.
     */
    void duyuruGoster(ArrayList<String[]> m, int i) {
        // Ends the rotation chain once the activity is finishing.
        if (isFinishing()) return;
        String[] simdiki = m.get(i % m.size());
        // etiket kırmızı ve kalın
        SpannableString yaz = new SpannableString(simdiki[0] + "   " + simdiki[1]);
        // Spans cover only the label: a 6-character label gets characters 0–5 red and bold,
        // followed by three spaces and the text.
        yaz.setSpan(new ForegroundColorSpan(KIRMIZI), 0, simdiki[0].length(), 0);
        yaz.setSpan(new StyleSpan(Typeface.BOLD), 0, simdiki[0].length(), 0);
        duyuru.setText(yaz);
        duyuru.setVisibility(View.VISIBLE);
        // A null listener when there is no link, so taps on that item do nothing.
        duyuru.setOnClickListener(simdiki[2].isEmpty() ? null : v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(simdiki[2])));
            } catch (Exception ignored) {}
        });
        if (m.size() > 1) {
            ana.postDelayed(() -> duyuruGoster(m, i + 1), 6000);
        }
    }

    /**
     * Safe to call from any thread because everything is posted. A null yazi hides the button;
     * oran below 0 hides the bar, otherwise it is a 0..1 fraction. gec is hidden on every call, so
     * callers that want it visible must post that after calling this.
     */
    void goster(int a, String d, String alt, String yazi, double oran) {
        ana.post(() -> {
            asama = a;
            gec.setVisibility(View.GONE);
            durum.setText(d);
            altDurum.setText(alt == null ? "" : alt);
            altDurum.setTextColor(SOLUK);
            if (yazi == null) {
                dugme.setVisibility(View.INVISIBLE);
            } else { dugme.setVisibility(View.VISIBLE); dugme.setText(yazi); }
            if (oran < 0) cubuk.setVisibility(View.INVISIBLE);
            else {
                cubuk.setVisibility(View.VISIBLE);
                // Example: oran 0.257 becomes progress 257 of 1000.
                cubuk.setProgress((int) (oran * 1000));
            }
        });
    }

    // ağ durumu okunamazsa ölçülü sayılır
    boolean olculu() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Adds "g" plus the installed code number only when it is above the APK's own version code,
     * e.g. build 15 with installed 17 gives "· g17".
     */
    void surumYaz() {
        long kod = guncel.kuruluKod();
        String s = "downloads.example  ·  v1.5" + (kod > BuildConfig.VERSION_CODE ? "  ·  g" + kod : "");
        if (ayar.getBoolean("test", false)) s += "  ·  TEST SUNUCUSU";
        final String son = s;
        // arka iş parçacıklarından da çağrılır
        ana.post(() -> surum.setText(son));
    }

    /**
     * Stage 3 with the OYNA button and no bar; a null reason uses the default connect message. It
     * refreshes the version line because an update may have changed kuruluKod.
     */
    void hazir(String neden) {
        surumYaz();
        goster(3, "Hazır", neden == null ? "Alchemy Valorant sunucusuna bağlanılacak." : neden, "OYNA", -1);
    }

    /**
     * Stage 0 with no button while oku runs on a worker thread. On failure it goes to ready if
     * data already exists, otherwise to stage 4 with a retry button.
     */
    void kontrolEt() {
        goster(0, "Kontrol ediliyor...", null, null, -1);
        new Thread(() -> {
            try {
                bilgi = guncel.oku();
            } catch (Exception e) {
                bilgi = null;
                if (guncel.veriVar()) {
                    hazir("Güncelleme kontrol edilemedi (internet?), mevcut dosyalarla oynanacak.");
                } else {
                    goster(4, "Sunucuya ulaşılamadı", "İnternet bağlantını kontrol et. (" + e.getMessage() + ")", "TEKRAR DENE", -1);
                }
                return;
            }
            // sunucu adresi bilgi dosyasından gelebilir
            if (!bilgi.sunucu.isEmpty()) sunucu = bilgi.sunucu;
            // Final copy so the posted lambdas all use the same Bilgi.
            final Guncelleyici.Bilgi b = bilgi;
            // uygulamanın yeni sürümü varsa önce o sunulur
            if (b.apkSurum > BuildConfig.VERSION_CODE && !b.apkAd.isEmpty()) {
                final String adres = KOK + b.apkAd;
                // Automatic install needs both a hash and a positive size; otherwise tapping opens
                // the APK address in a browser.
                final boolean otomatik = b.apkSha != null && b.apkBoyut > 0;
                ana.post(() -> {
                    yeniSurum.setText(otomatik ? "Uygulamanın yeni sürümü var  ·  güncellemek için dokun"
                            : "Uygulamanın yeni sürümü var  ·  indirmek için dokun");
                    yeniSurum.setVisibility(View.VISIBLE);
                    yeniSurum.setOnClickListener(ignored -> {
                        // A tap starts the in-app install with no follow-up callback.
                        if (otomatik) ApkGuncelle.baslat(this, b, null);
                        else try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adres)));
                        } catch (Exception e) {
                            yeniSurum.setText("Tarayıcı açılamadı: " + adres);
                        }
                    });
                });
                // otomatik güncelleme bitince dosya denetimine devam edilir
                if (otomatik) {
                    // The automatic path starts the install right away and returns. devamEt then
                    // runs only through the callback, on a fresh thread, so it is not reached
                    // twice here.
                    ana.post(() -> ApkGuncelle.baslat(this, b,
                            () -> new Thread(this::devamEt).start()));
                    return;
                }
            } else {
                // yeni sürüm yoksa kalan APK dosyaları temizlenir
                ApkGuncelle.temizle(this);
            }
            // Runs on this worker thread; devamEt itself never starts a thread.
            devamEt();
        }).start();
    }

    // bekleyen indirmeye göre hazır, indir ya da güncelle durumuna geçer
    void devamEt() {
        guncel.kodTemizle(bilgi);
        long indirme = guncel.indirilecek(bilgi);
        if (indirme == 0) {
            // son istemci güncellemesi bu telefonda çalışmadıysa uygulamadaki sürümle açılır
            Guncelleyici.Kod k = bilgi.kod.get(guncel.abi);
            // Compares the listed client number with the "kod_kotu" preference as strings; e.g. no
            // 42 and a saved "42" only change the ready message.
            String geri = k != null && String.valueOf(k.no).equals(ayar.getString("kod_kotu", ""))
                    ? "Son güncelleme bu telefonda çalışmadı; uygulamadaki sürümle açılacak." : null;
            hazir(geri);
            return;
        }
        // With no data yet the user is always asked, whatever the network, and shown both the
        // download size and the installed size.
        if (!guncel.veriVar()) {
            // ilk kurulum: önce boyut gösterilip onay beklenir
            goster(1, "Oyun dosyaları indirilecek",
                    "İndirme: " + Guncelleyici.mb(indirme) + ", kurulunca " + Guncelleyici.mb(bilgi.veriAcik)
                            + " yer tutar  ·  Wi-Fi önerilir.", "İNDİR (" + Guncelleyici.mb(indirme) + ")", -1);
            return;
        }
        // With data present, only updates above 60 MiB on a metered network wait for a tap. An 80
        // MiB update on mobile data asks, while 80 MiB on Wi-Fi or 30 MiB on mobile data starts at
        // once.
        if (indirme > OTOMATIK_SINIR && olculu()) {
            String satir1 = "İndirme: " + Guncelleyici.mb(indirme) + "  ·  mobil veridesin, Wi-Fi önerilir.";
            goster(1, "Güncelleme var", satir1, "GÜNCELLE (" + Guncelleyici.mb(indirme) + ")", -1);
            // eldeki dosyalar var; "şimdilik geç" seçeneği gösterilir
            ana.post(() -> gec.setVisibility(View.VISIBLE));
            return;
        }
        guncelle();
    }

    /**
     * Stages 0 and 2 hide the button, so they have no branch here.
     */
    void dugmeyeBasildi() {
        if (asama == 4) {
            kontrolEt();
        } else if (asama == 1) {
            // Stage 1 also follows a failed guncelle, where bilgi is still set, so that retry goes
            // straight to updating.
            if (bilgi == null) kontrolEt(); else guncelle();
        } else if (asama == 3) {
            oyna();
        }
    }

    /**
     * Stage 2 starts the bar at 0. On the worker, every progress report becomes a stage-2 goster
     * with no button. Any exception stops the remaining steps, so a later patch or the client is
     * not installed after an earlier failure.
     */
    void guncelle() {
        goster(2, "Güncelleniyor...", null, null, 0);
        final Guncelleyici.Bilgi b = bilgi;
        new Thread(() -> {
            Guncelleyici.Bildirim d = (t, a, o) -> goster(2, t, a, null, o);
            try {
                if (guncel.tabanGerek(b)) {
                    guncel.tabanKur(b, d);
                }
                // bekleyen yamalar sırayla kurulur
                List<Guncelleyici.Yama> yamalar = guncel.bekleyenYamalar(b);
                for (int i = 0; i < yamalar.size(); i++) {
                    // The counter appears only for more than one patch, e.g. 3 patches give "
                    // (1/3)" through " (3/3)".
                    String sayac = yamalar.size() > 1 ? " (" + (i + 1) + "/" + yamalar.size() + ")" : "";
                    guncel.yamaKur(yamalar.get(i), d, "Oyun dosyaları güncelleniyor" + sayac);
                }
                // istemci en sonda
                Guncelleyici.Kod k = guncel.bekleyenKod(b);
                if (k != null) guncel.kodKur(k, d, "İstemci güncelleniyor");
                hazir(null);
            } catch (Exception e) {
                // veriVar after the failure decides the title and whether the skip link is
                // offered. A null exception message shows as an empty line, because goster turns
                // null into "".
                boolean taban = guncel.veriVar();
                goster(1, taban ? "Güncelleme tamamlanamadı" : "Kurulum tamamlanamadı", e.getMessage(), "TEKRAR DENE", -1);
                if (taban) ana.post(() -> gec.setVisibility(View.VISIBLE));
            }
        }).start();
    }

    // cfg satırını bozabilecek karakterleri ayıklar; en fazla 24 karakter, boşsa varsayılan ad
    static String temizAd(String s) {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < s.length() && t.length() < 24; i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c != '"' && c != ';' && c != '\\' && c != '%' && c != 0x7F) t.append(c);
        }
        String ad = t.toString().trim();
        return ad.isEmpty() ? "AlchemyMobil" : ad;
    }

    /**
     * Account mode starts if either field is non-empty, and then both must be 3–20 ASCII letters
     * or digits. The account name is trimmed but the password is not.
     */
    void oyna() {
        String ad = temizAd(adKutusu.getText().toString());
        String hesap = hesapKutusu.getText().toString().trim();
        String sifre = sifreKutusu.getText().toString();
        boolean hesapli = !hesap.isEmpty() || !sifre.isEmpty();
        // hesap kullanılıyorsa ad ve şifre birlikte geçerli olmalı
        if (hesapli && (!hesap.matches("[A-Za-z0-9]{3,20}") || !sifre.matches("[A-Za-z0-9]{3,20}"))) {
            altDurum.setText("Hesap adı ve şifre 3-20 harf ya da rakam olmalı (Türkçe harf, boşluk yok). Hesapsız oynamak için ikisini de boş bırak.");
            altDurum.setTextColor(KIRMIZI);
            // Returns with asama still 3, so the next tap checks the fields again.
            return;
        }
        altDurum.setTextColor(SOLUK);
        // The cleaned name is saved; outside account mode the stored account and password are
        // cleared.
        ayar.edit().putString("ad", ad)
                .putString("hesap", hesapli ? hesap : "").putString("sifre", hesapli ? sifre : "").apply();
        try {
            // Written under the data root's cstrike folder, the same gamedir the engine is given
            // below.
            File cfg = new File(kok, "cstrike/alchemy_baglan.cfg");
            cfg.getParentFile().mkdirs();
            // her açılışta baştan yazılır
            try (Writer w = new OutputStreamWriter(new FileOutputStream(cfg), StandardCharsets.UTF_8)) {
                w.write("// Alchemy Mobil yazar, elle degistirme\n");
                w.write("con_charset \"cp1252\"\n");
                w.write("cl_ticket_generator \"revemu2013\"\n");
                w.write("cl_filterstuffcmd \"0\"\n");
                w.write("cl_download_ingame \"1\"\n");
                w.write("touch_enable \"1\"\n");
                w.write("cl_advertise_engine_in_name \"0\"\n");
                w.write("allow_levelshots \"1\"\n");
                w.write("hud_fastswitch \"1\"\n");
                // The name has already passed temizAd and the account values matched the
                // letter-and-digit check, so none of them contain a quote or semicolon.
                w.write("name \"" + ad + "\"\n");
                // hesap bilgileri setinfo ile sunucuya gider
                w.write("setinfo _un \"" + (hesapli ? hesap : "") + "\"\n");
                w.write("setinfo _up \"" + (hesapli ? sifre : "") + "\"\n");
                // test seçiliyse test sunucusuna bağlan
                w.write("connect " + (ayar.getBoolean("test", false) ? TEST_SUNUCU : sunucu) + " gs\n");
            }
        } catch (Exception e) {
            // Stage 4, so the retry button re-runs the whole update check.
            goster(4, "Ayar dosyası yazılamadı", e.getMessage(), "TEKRAR DENE", -1);
            return;
        }
        // indirilmiş istemci kütüphaneleri varsa onlar, yoksa uygulamadakiler kullanılır
        File izole = guncel.kodBaslat(bilgi);
        // CLEAR_TASK with NEW_TASK starts the engine in a fresh task, and finish removes the
        // launcher. The next launch's onCreate then forwards to the running engine.
        startActivity(new Intent(this, XashActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("gamedir", "cstrike")
                .putExtra("basedir", kok.getAbsolutePath())
                .putExtra("gamelibdir", izole != null ? izole.getAbsolutePath()
                        : getApplicationInfo().nativeLibraryDir)
                .putExtra("argv", "-log")
                .putExtra("package", getPackageName()));
        finish();
    }
}
