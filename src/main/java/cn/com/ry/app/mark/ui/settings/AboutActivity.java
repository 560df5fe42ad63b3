/*
 * Shows the About screen with the app version and a two-colour service hotline line, under a
 * toolbar title and back icon.
 */
package cn.com.ry.app.mark.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.ui.ToolbarActivity;
import cn.com.ry.app.mark.util.DeviceUtil;

/**
 * 关于界面
 */
public class AboutActivity extends ToolbarActivity {
    private TextView versionView;
    private TextView hotlineView;

    /**
     * Starts from any Context; no extras are passed.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AboutActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setTitle(R.string.about);
        showBackIcon();

        versionView = (TextView) findViewById(R.id.tv_version);
        // The version name is placed into the version_format string resource.
        versionView.setText(getString(R.string.version_format, DeviceUtil.getVersionName(this)));

        hotlineView = (TextView) findViewById(R.id.tv_hotline);
        // The hotline string is split by fixed character positions, not by parsing.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int textColor = ContextCompat.getColor(this, R.color.dark_3);
        int hotlineColor = ContextCompat.getColor(this, R.color.green);
        String hotline = getString(R.string.service_hotline);
        builder.append(hotline);
        // Characters 0–3 use the dark text colour and characters from 5 to the end use green;
        // index 4 is left unstyled. For a 12-character string, 0–3 are dark, 4 is default and 5–11
        // are green. The string must have at least 5 characters, or setSpan throws.
        builder.setSpan(new ForegroundColorSpan(textColor), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(hotlineColor), 5, hotline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hotlineView.setText(builder);
    }
}
