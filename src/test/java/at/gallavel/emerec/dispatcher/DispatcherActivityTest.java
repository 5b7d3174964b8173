/*
 * Robolectric tests of the operation-creation form. They cover how it is opened from the operation
 * list, when sending is enabled and what is posted, a double tap, the title length limit, the two
 * error dialogs, and the migration overlay. fill makes the form sendable without sending it: it
 * sets a title and answers the alert-group picker with one group. dialogTitle reads the title of
 * the most recently shown dialog. Tests that swap a scheduler, the endpoint or the signed-in
 * account do so before or after launchDispatcher on purpose, as noted at each step.
 */
package at.gallavel.emerec.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.OperationListActivity;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class DispatcherActivityTest extends DispatcherTestBase {

    /**
     * Sets the title and answers the alert-group picker with group 1, then returns the send button
     * unclicked, so each caller decides when, and whether, to send.
     */
    private View fill(DispatcherActivity activity, String title) {
        ((AutoCompleteTextView) activity.findViewById(R.id.input_tag)).setText(title);
        pick(activity, R.id.action_add_alert_groups, new Intent().putParcelableArrayListExtra("groups",
                new ArrayList<>(Collections.singletonList(new AlertGroupInfo(1, "All members")))));
        return activity.findViewById(R.id.action_send);
    }

    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the title view that appcompat's alert dialog layout provides.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void theOperationListOpensTheFormWithTheCreatePermission() {
        // The create permission is granted before the list is built.
        AppPreferences.setCanCreateOperations(context, true);
        OperationListActivity list = Robolectric.buildActivity(OperationListActivity.class).create().get();
        list.findViewById(ViewIds.startDispatcherButton).performClick();
        assertEquals(DispatcherActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsTheOperationAndCloses() {
        DispatcherActivity activity = launchDispatcher();
        AutoCompleteTextView title = activity.findViewById(R.id.input_tag);
        // The title field offers suggestions, and "Building fire" is the first of them.
        assertEquals("Building fire", title.getAdapter().getItem(0));
        // An empty form cannot be sent.
        assertFalse(activity.findViewById(R.id.action_send).isEnabled());

        View send = fill(activity, "Building fire");
        ((EditText) activity.findViewById(R.id.input_note)).setText("Smoke from the roof");
        assertTrue(send.isEnabled());
        send.performClick();
        idle();

        assertTrue(activity.isFinishing());
        // Passes only if a recorded CreateOperation POST carries the title as operationType, the
        // note as operationNotice, and the picked group as alertGroupIds [1].
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("POST data/CreateOperation")
                && c.contains("\"operationType\":\"Building fire\"") && c.contains("\"operationNotice\":\"Smoke from the roof\"")
                && c.contains("\"alertGroupIds\":[1]")));
    }

    @Test
    public void aSecondTapWhileSendingSendsTheOperationOnce() {
        DispatcherActivity activity = launchDispatcher();
        View send = fill(activity, "Building fire");
        // The test scheduler is installed after launch, so the form's loading still runs on the
        // base class's immediate scheduler and only the send is held.
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(s -> io);
        // Both taps land while the first send's io work is still queued; triggerActions then runs
        // everything that was queued.
        send.performClick();
        send.performClick();
        io.triggerActions();
        idle();

        assertEquals(1, server.calls().stream().filter(c -> c.startsWith("POST data/CreateOperation")).count());
    }

    @Test
    public void aTitleOver100CharactersShowsItsErrorAndCannotBeSent() {
        DispatcherActivity activity = launchDispatcher();
        // A char array of 101 zeros with each '\0' replaced gives 101 'x' characters, one more
        // than the 100 allowed.
        View send = fill(activity, new String(new char[101]).replace('\0', 'x'));

        assertEquals("At most 100 characters", ((TextView) activity.findViewById(R.id.input_tag)).getError().toString());
        // Even with a group picked, the overlong title keeps send disabled.
        assertFalse(send.isEnabled());
    }

    @Test
    public void aRefusalForMissingPermissionShowsItsDialog() {
        // Signing in as this account makes the create fail on the permission case, so the
        // permission dialog appears and the form stays open.
        Backend.signIn("ben@example.org");
        DispatcherActivity activity = launchDispatcher();
        fill(activity, "Building fire").performClick();
        idle();

        assertEquals("Missing permission", dialogTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherErrorsShowTheGeneralDialog() {
        // With the endpoint on loopback port 9 the request is expected to fail outright, which
        // shows the general dialog rather than the permission one.
        context.getSharedPreferences("emerec_preferences", 0).edit().putString("base_endpoint_url", "http://127.0.0.1:9/api/").commit();
        DispatcherActivity activity = launchDispatcher();
        fill(activity, "Building fire").performClick();
        idle();

        assertEquals("Something went wrong", dialogTitle());
    }

    @Test
    public void aMigratedAccountSeesTheMigrationOverlay() {
        // The migrated flag is set before launch; the overlay's button starts onboarding with the
        // ACTION_MIGRATE action.
        AppPreferences.setMigratedAccount(context, true);
        DispatcherActivity activity = launchDispatcher();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.migrationOverlay).getVisibility());
        activity.findViewById(R.id.migrationButton).performClick();
        Intent migrate = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), migrate.getComponent().getClassName());
        assertEquals("ACTION_MIGRATE", migrate.getAction());
    }
}
