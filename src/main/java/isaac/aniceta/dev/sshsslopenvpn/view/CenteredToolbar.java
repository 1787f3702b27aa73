package isaac.aniceta.dev.sshsslopenvpn.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A Toolbar whose title stands in its middle.
 */
public class CenteredToolbar extends Toolbar {

    private TextView title;

    public CenteredToolbar(Context context) {
        this(context, null);
    }

    public CenteredToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        title.setTextSize(20);
        addView(title, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    @Override
    public CharSequence getTitle() {
        return title.getText();
    }

    @Override
    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }
}
