// Stand-in for the wearable support library's InsetActivity: a platform Activity that calls
// onReadyForContent() (the hook where the subclass sets its content view) at the end of onCreate.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public abstract class InsetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onReadyForContent();
    }

    public abstract void onReadyForContent();
}
