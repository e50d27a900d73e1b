/*
 * Controls screen opened by MainWearActivity. The flip-camera and timer views share one
 * ControlsClickListener, and the timer view shows the label passed in as the intent action.
 */
package com.obvirix.snapclap;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

public class ControlsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controls);
        if(getIntent() != null) {
            ControlsClickListener clickListener = new ControlsClickListener(this);
            findViewById(R.id.flipCamera).setOnClickListener(clickListener);
            TextView timerToggleView = (TextView) findViewById(R.id.toggleTimer);
            String timerText = getIntent().getAction();
            // A missing or empty action falls back to the label "2s".
            if(TextUtils.isEmpty(timerText))
                timerText = "2s";
            timerToggleView.setText(timerText);
            timerToggleView.setOnClickListener(clickListener);
        }
    }
}
