/*
 * main hands its arguments to the JUnit run through the gh.steps system property, one step per
 * line, since JUnitCore.runClasses takes only classes; it prints each failure's trace and exits
 * with 0 only when the run passed. The screens list works as a stack whose last entry is the
 * screen in front: run seeds it with TestActivity, settle pushes started screens and drops
 * finishing ones, and act and print read its top together with the latest showing dialog. Each
 * step is acted, then settled, then printed, so print sees the screen after settle has run.
 */
package com.gh.platform.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gh.platform.action.GHAction;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gameserver.GameServer;

/**
 * The README's start command (not a test): starts the game server stand-in, launches TestActivity
 * under Robolectric and does the host's part. It grants the storage permission when asked, then
 * takes each argument in turn: a view id's name (or a text shown, such as a dialog's button) presses
 * that view, name=text types text into it, back closes the dialog in front, else presses Back on
 * the screen in front. A screen that an intent starts comes to the front, one that finishes gives
 * way to the one below. After each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTestScreen {
    /**
     * Stack of open screens; the last entry is the one in front, and it empties once every screen
     * has finished.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * How many toasts had been shown at the last print, so print reports only a toast shown since
     * then.
     */
    private int toasts;

    public static void main(String[] args) {
        System.setProperty("gh.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(StartTestScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(0);
        // Set before TestActivity is built, so code that reads GHAction.SERVER_PROPERTY during
        // setup already sees this server's URL.
        System.setProperty(GHAction.SERVER_PROPERTY, server.baseUrl());
        Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        screens.add(test);
        // The host's side of the permission dialog: grant every requested permission to the
        // application, then answer the activity with the same request code and all results
        // granted.
        if (shadowOf(test).getLastRequestedPermission() != null) {
            String[] permissions = shadowOf(test).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            test.onRequestPermissionsResult(shadowOf(test).getLastRequestedPermission().requestCode, permissions, granted);
            // Takes one started intent off the screen's queue so the following settle does not
            // bring it to the front.
            shadowOf(test).getNextStartedActivity();
            System.out.println("host: granted " + Arrays.toString(permissions));
        }
        settle();
        print("start");
        // An empty or missing gh.steps gives one empty step, which is skipped; once no screen is
        // left, the remaining steps are skipped too.
        for (String step : System.getProperty("gh.steps", "").split("\n")) {
            if (!step.isEmpty() && !screens.isEmpty()) {
                act(step);
                settle();
                print(step);
            }
        }
        server.stop();
    }

    /**
     * Lets requests answer, brings started screens to the front and drops finished ones.
     */
    private void settle() throws Exception {
        // Forty rounds with a 50 ms sleep each take at least two seconds: idle runs what is posted
        // to the main looper, and the sleep lets other threads post their answers for the next
        // round.
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Iterates a copy because started screens are appended to the list inside the loop; a
            // screen added here has its own started intents read in the next round.
            for (Activity screen : new ArrayList<>(screens)) {
                for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
                    // An intent with no component is only printed and opens no screen.
                    if (intent.getComponent() == null) {
                        System.out.println("started intent: " + intent.toUri(0));
                    } else {
                        // The component's class must be an Activity, else asSubclass throws
                        // ClassCastException and the run fails.
                        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                        screens.add(Robolectric.buildActivity(type, intent).setup().get());
                    }
                }
            }
            screens.removeIf(Activity::isFinishing);
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one ShadowDialog recorded, so only a showing
        // one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void act(String step) {
        // Only the first '=' splits, so the step a=b=c types b=c into the view named a.
        int eq = step.indexOf('=');
        String name = eq < 0 ? step : step.substring(0, eq);
        Dialog dialog = dialog();
        // The whole step is compared, so back=x is not Back but a search for a view named back to
        // type x into.
        if (step.equals("back")) {
            if (dialog != null) {
                dialog.cancel();
            } else {
                screens.get(screens.size() - 1).onBackPressed();
            }
            return;
        }
        if (items(dialog) != null) {
            // indexOf compares with name.equals(item), so an item matches only when it is a String
            // with exactly that text.
            int item = Arrays.asList(items(dialog)).indexOf(name);
            if (item >= 0) {
                shadowOf((AlertDialog) dialog).clickOnItem(item);
                return;
            }
        }
        // The dialog is searched before the screen behind it, so a dialog button wins over a view
        // of the same name on the screen.
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), name);
        if (view == null) {
            view = find(screens.get(screens.size() - 1).getWindow().getDecorView(), name);
        }
        // A step with '=' casts the found view to TextView, so naming a view that is not a
        // TextView throws ClassCastException.
        if (view == null) {
            System.out.println("no view " + name);
        } else if (eq < 0) {
            view.performClick();
        } else {
            ((TextView) view).setText(step.substring(eq + 1));
        }
    }

    /**
     * A list dialog's items; null for any other dialog.
     */
    private static CharSequence[] items(Dialog dialog) {
        return dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
                ? shadowOf((AlertDialog) dialog).getItems() : null;
    }

    /**
     * Depth-first, parent before children in child order, returning the first view whose id entry
     * name or whole text equals name; OK matches a button reading OK but not one reading OK!.
     */
    private static View find(View view, String name) {
        if (name.equals(idName(view)) || view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            // Views without an id give null, and getResourceEntryName throws a RuntimeException
            // for an id with no resource entry, which also gives null.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void print(String step) {
        System.out.println("== after " + step + ": "
                + (screens.isEmpty() ? "no screen left" : screens.get(screens.size() - 1).getClass().getSimpleName()));
        if (screens.isEmpty()) {
            return;
        }
        printViews(screens.get(screens.size() - 1).getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            printViews(dialog.getWindow().getDecorView());
            if (items(dialog) != null) {
                System.out.println("    items: " + Arrays.toString(items(dialog)));
            }
        }
        // Only the text of the latest toast is printed, even if several were shown since the last
        // print.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printViews(View view) {
        // An invisible or gone view hides its whole subtree, so nothing under it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String id = idName(view);
            String text = ((TextView) view).getText().toString();
            // TextViews with neither id nor text are skipped; an EditText's text is bracketed, so
            // gh_account holding tester prints gh_account: [tester].
            if (id != null || !text.isEmpty()) {
                System.out.println("    " + (id == null ? "" : id + ": ") + (view instanceof EditText ? "[" + text + "]" : text));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printViews(((ViewGroup) view).getChildAt(i));
        }
    }
}
