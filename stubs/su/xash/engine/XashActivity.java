/*
 * Stand-in for the game engine's activity: the engine is a host program outside this app and is
 * not rebuilt here. It only lets the launcher's code run: alcCalisiyor() is true while it is alive,
 * it keeps OyunServisi running while it is open, and it shows the extras it was handed.
 */
package su.xash.engine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elrelix.mobil.OyunServisi;

public class XashActivity extends Activity {

    static volatile boolean calisiyor;

    public static boolean alcCalisiyor() {
        return calisiyor;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        calisiyor = true;
        OyunServisi.baslat(this);
        StringBuilder s = new StringBuilder("Oyun motoru (yerine geçen)\n");
        Bundle e = getIntent().getExtras();
        if (e != null) for (String a : e.keySet()) s.append(a).append(" = ").append(e.get(a)).append('\n');
        TextView t = new TextView(this);
        t.setText(s);
        setContentView(t);
    }

    @Override
    protected void onDestroy() {
        calisiyor = false;
        OyunServisi.durdur(this);
        super.onDestroy();
    }
}
