/*
 * Lets the user pick one of three score input modes and sends the choice back to the caller. start
 * passes the current mode as a serializable extra, and onCreate checks the matching radio button
 * after the group listener is in place. From then on the listener keeps scoreType in step with the
 * checked button. Confirm returns scoreType with RESULT_OK under the same extra key, while cancel
 * only goes back and sets no result here.
 */
package cn.com.ry.app.mark.ui.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.common.ui.FlowRadioGroup;

public class ScoreTypeActivity extends ImmersiveActivity {

    private Button             cancelButton;
    private Button             confirmButton;
    private FlowRadioGroup     scoreTypeGroup;

    private DetailActivity.ScoreType scoreType;

    public static void start(Activity activity, int requestCode, DetailActivity.ScoreType scoreType) {
        Intent starter = new Intent(activity, ScoreTypeActivity.class);
        starter.putExtra("extra_score_type", scoreType);
        activity.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the intent check, so the views exist in every case that goes
        // past it.
        setContentView(R.layout.activity_score_type);

        if (getIntent() == null) {
            finish();
            return;
        }

        // This is the mode the screen opens with and, if the user changes nothing, the mode that
        // confirm returns.
        scoreType = (DetailActivity.ScoreType) getIntent().getSerializableExtra("extra_score_type");

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        scoreTypeGroup = (FlowRadioGroup) findViewById(R.id.rg_mark_style);
        scoreTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // An id outside these three cases leaves scoreType unchanged.
                switch (checkedId) {
                    case R.id.rb_auto_score:
                        scoreType = DetailActivity.ScoreType.AUTO_SCORE;
                        break;
                    case R.id.rb_keyboard_score:
                        scoreType = DetailActivity.ScoreType.KEYBOARD_SCORE;
                        break;
                    case R.id.rb_manual_score:
                        scoreType = DetailActivity.ScoreType.MANUAL_SCORE;
                        break;
                }
            }
        });

        // Runs after the listener is registered, so the initial check goes through the same path
        // as a user tap.
        checkCurrentScoreType();
    }


    private void checkCurrentScoreType() {
        int radioId;

        switch (scoreType) {
            // Any value without its own case, here only KEYBOARD_SCORE itself, falls through to
            // the keyboard button.
            default:
            case KEYBOARD_SCORE:
                radioId = R.id.rb_keyboard_score;
                break;

            case AUTO_SCORE:
                radioId = R.id.rb_auto_score;
                break;

            case MANUAL_SCORE:
                radioId = R.id.rb_manual_score;
                break;
        }

        RadioButton button = (RadioButton) findViewById(radioId);
        button.setChecked(true);
    }

    private void cancel() {
        // Goes through the normal back handling, so the caller gets no RESULT_OK and no extra from
        // this screen.
        onBackPressed();
    }

    private void confirm() {
        Intent data = new Intent();
        // Uses the same key that start writes, so the caller reads the choice back the way it sent
        // it.
        data.putExtra("extra_score_type", scoreType);
        setResult(RESULT_OK, data);
        finish();
    }
}
