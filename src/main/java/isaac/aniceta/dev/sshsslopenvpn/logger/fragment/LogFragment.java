package isaac.aniceta.dev.sshsslopenvpn.logger.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the log lines of the process, each line as HTML. addLog may be called from any thread.
 */
public class LogFragment extends Fragment {

    private static final List<String> lines = new ArrayList<>();
    /**
     * The fragments whose views are shown; touched on the main thread only.
     */
    private static final List<LogFragment> shown = new ArrayList<>();
    private TextView text;

    public static void addLog(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (LogFragment fragment : shown) {
                    fragment.render();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        text = new TextView(getActivity());
        scroll.addView(text);
        shown.add(this);
        render();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        shown.remove(this);
        super.onDestroyView();
    }

    private void render() {
        SpannableStringBuilder log = new SpannableStringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                log.append(Html.fromHtml(line)).append("\n");
            }
        }
        text.setText(log);
    }
}
