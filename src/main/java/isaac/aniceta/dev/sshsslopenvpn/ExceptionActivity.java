/*
 * Shows a crash screen built entirely in code: a vertical layout holds a toolbar titled for the
 * crash and a scrolling text view. The text view displays the "error" string passed in the
 * launching intent.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import isaac.aniceta.dev.sshsslopenvpn.view.CenteredToolbar;

import it.seba.vpn.net.R;

public class ExceptionActivity extends AppCompatActivity {

    TextView error;
    private CenteredToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        LinearLayout home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setLayoutParams(lp);
        // The content view is set while the layout is still empty. The toolbar and scroll view
        // appear once they are added to home below.
        setContentView(home);

        toolbar = new CenteredToolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Application Crash");
        // The colorPrimary resource is read as a string and parsed, so it must resolve to a value
        // Color.parseColor accepts, such as a "#RRGGBB" form.
        toolbar.setBackgroundColor(Color.parseColor(getString(R.color.colorPrimary)));

        ScrollView sv = new ScrollView(this);
        TextView textPreview = new TextView(this);

        sv.addView(textPreview);

        home.addView(toolbar);
        home.addView(sv);

        // If the intent has no "error" extra, getStringExtra returns null and the text view stays
        // empty.
        textPreview.setText(getIntent().getStringExtra("error"));
    }
}
