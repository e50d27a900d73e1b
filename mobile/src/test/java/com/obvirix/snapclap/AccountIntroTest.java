/*
 * Runs the app from its launcher twice, once for each intro button. Each run checks that the intro
 * pager has three pages and that the pager and the page toggles follow each other in both
 * directions. It then checks that the button starts SignActivity with the paired action and
 * finishes the intro.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountIntroTest extends AccountBase {
    @Test
    public void introPagesFollowTabsAndButtonsOpenSignScreen() throws Exception {
        // buttons and actions are paired by index: sign-up goes with "Register" and log-in with
        // "Login".
        int[] buttons = {R.id.btnSignUp, R.id.btnLogIn};
        String[] actions = {"Register", "Login"};
        for (int i = 0; i < 2; i++) {
            TabbedActivity intro = next(launch(), TabbedActivity.class);
            ViewPager pager = intro.findViewById(R.id.container);
            assertEquals(3, pager.getAdapter().getCount());
            // Moving the pager to index 2 must check page3; checking page2 must move the pager
            // back to index 1.
            pager.setCurrentItem(2);
            assertTrue(((CompoundButton) intro.findViewById(R.id.page3)).isChecked());
            ((CompoundButton) intro.findViewById(R.id.page2)).setChecked(true);
            assertEquals(1, pager.getCurrentItem());

            intro.findViewById(buttons[i]).performClick();
            Intent sign = shadowOf(intro).getNextStartedActivity();
            assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
            assertEquals(actions[i], sign.getAction());
            // The intro closes itself once it has handed over to the sign screen.
            assertTrue(intro.isFinishing());
        }
    }
}
