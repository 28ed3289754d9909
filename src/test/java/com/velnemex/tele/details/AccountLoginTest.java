/*
 * Robolectric tests of the account login against the stub server. On a phone, a wrong password
 * shows the error text, then the right one finishes the account activity with result 99 and leaves
 * the account connected. On a sw600dp tablet, tapping a program's alarm opens the account dialog,
 * and logging in there sets the alarm. Every test resets the shared fixtures and starts the stub
 * server first.
 */
package com.velnemex.tele.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnemex.tele.R;
import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.activities.account.AccountActivity;
import com.velnemex.tele.activities.details.program.ProgramDetailActivity;
import com.velnemex.tele.activities.details.program.TabletProgramDetailActivity;
import com.velnemex.tele.application.App;
import com.velnemex.tele.dialogs.AccountDialog;
import com.velnemex.tele.managers.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before the server starts, so each test builds fresh Datas,
        // RequestHandler and Picasso instances.
        Fixtures.reset();
        StubServers.up();
    }

    /**
     * Takes any root view holding the three ids, so it serves both the account activity and the
     * account dialog.
     */
    private static void logIn(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.account_email)).setText(email);
        ((EditText) form.findViewById(R.id.account_password)).setText(password);
        form.findViewById(R.id.account_login).performClick();
    }

    @Test
    public void phoneLoginShowsTheErrorThenAnswers99() {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class,
                AccountActivity.newIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
        View form = a.findViewById(R.id.account_container);
        logIn(form, "jean.dupont@mail.example", "faux");
        TextView error = a.findViewById(R.id.account_error);
        // Waits until the server's reply has been delivered on the main looper and has made the
        // error visible.
        TestUtils.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Identifiants incorrects", error.getText().toString());

        logIn(form, "jean.dupont@mail.example", "secret");
        // A successful login finishes the activity, and its result code is checked next.
        TestUtils.await(a::isFinishing);
        assertEquals(99, shadowOf(a).getResultCode());
        assertTrue(AccountManager.getInstance().isConnected());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletAlarmLogsInThroughTheDialog() {
        android.content.Intent intent = ProgramDetailActivity.newIntent(RuntimeEnvironment.getApplication(), Fixtures.program(""));
        // On sw600dp, newIntent targets the tablet detail activity.
        assertEquals(TabletProgramDetailActivity.class.getName(), intent.getComponent().getClassName());
        ProgramDetailActivity a = Robolectric.buildActivity(TabletProgramDetailActivity.class, intent).setup().get();
        a.findViewById(R.id.program_header_alarm).performClick();
        // Idling the looper commits the dialog fragment's transaction before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AccountDialog dialog = (AccountDialog) a.getSupportFragmentManager().findFragmentByTag(AccountDialog.TAG);
        logIn(dialog.getView(), "jean.dupont@mail.example", "secret");
        // 42 is the third_part_id that Fixtures.program gives the program, so the alarm is looked
        // up under that id.
        TestUtils.await(() -> App.getInstance().getAlarm(42) != null);
        // The alarm button shows as selected once the alarm exists.
        assertTrue(a.findViewById(R.id.program_header_alarm).isSelected());
    }
}
