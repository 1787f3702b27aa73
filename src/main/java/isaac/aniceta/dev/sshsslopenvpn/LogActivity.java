/*
 * Hosts the log screen. It builds a vertical layout in code with a toolbar and an empty frame,
 * sets that as the content, and turns on the action bar's up arrow. It then uses the platform
 * fragment manager to put a LogFragment into that layout.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import isaac.aniceta.dev.sshsslopenvpn.logger.fragment.LogFragment;
import isaac.aniceta.dev.sshsslopenvpn.view.CenteredToolbar;

import it.seba.vpn.net.R;

public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        // The fixed id 1 is what lets the fragment transaction below find this layout as its
        // container.
        home.setId(1);
        home.setLayoutParams(lp);

        CenteredToolbar toolbar = new CenteredToolbar(this);
        toolbar.setSubtitleTextColor(Color.WHITE);

        toolbar.setTitle("Connect24 VPN Logs");

        toolbar.setTitleTextColor(Color.parseColor(getString(R.color.black)));
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setBackgroundColor(Color.parseColor(getString(R.color.colorPrimary)));

        home.addView(toolbar);

        home.addView(new FrameLayout(this));

        setContentView(home);
        // setSupportActionBar has to run before getSupportActionBar, whose result is used directly
        // on the next line.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The container passed to replace is home itself, so the fragment's view joins the
        // vertical layout after the toolbar and the frame.
        fragmentTransaction.replace(home.getId(), new LogFragment());
        fragmentTransaction.commit();
    }
}
