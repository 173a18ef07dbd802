package com.talrato.placey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.account.AccountLoginPage;
import com.talrato.placey.ui.account.LandingPage;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ways in from the start on a 360 x 740 dp phone, by touch: the share sheet that the Dart side opens,
 * and the sign-in pages opened from the root page. Each control on the way has a size, lies on the
 * screen and takes the touch aimed at its middle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkFromStartTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    @Test
    public void theShareSheetAndTheSignInPagesAreReachedByTouch() throws Exception {
        PageHost host = PageHost.main();
        MainActivity activity = (MainActivity) host.activity;
        DartSide dart = new DartSide(activity.getFlutterEngine().getDartExecutor());

        Map<String, String> share = new HashMap<>();
        share.put("shareTitle", "Share to");
        share.put("cancelText", "Cancel");
        dart.call("com.talrato.placey/share", "showShareDialog", share);
        DialogFragment sheet = PageHost.waitFor(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareBottomSheetDialogFragment"));
        View sheetView = PageHost.waitFor(sheet::getView);
        settle();
        shows(sheetView.findViewById(R.id.popUpTitle));
        touch(PageHost.text(sheetView, "More"));
        touch(sheetView.findViewById(R.id.ivShowLess));
        shows(sheetView.findViewById(R.id.popUpTitle));
        touch(sheetView.findViewById(R.id.buttonBottom));
        PageHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareBottomSheetDialogFragment") == null);

        host.host.startFragment(new LandingPage());
        View landing = host.page(LandingPage.class).requireView();
        shows(landing.findViewById(R.id.startButton));
        shows(landing.findViewById(R.id.connectFacebookButton));
        shows(landing.findViewById(R.id.connectGoogleButton));
        touch(landing.findViewById(R.id.logInButton));
        View login = host.page(AccountLoginPage.class).requireView();
        shows(login.findViewById(R.id.accountEditText));
        shows(login.findViewById(R.id.passwordEditText));
        shows(login.findViewById(R.id.forgetPasswordTextView));
        touch(login.findViewById(R.id.loginButton));
        touch(login.findViewById(R.id.backTextView));
        PageHost.waitUntil(() -> PageHost.find(activity.getSupportFragmentManager(), AccountLoginPage.class) == null);
    }

    /** The control is shown, has a size, and lies whole on its window. */
    private static void shows(View control) {
        assertNotNull(control);
        String name = name(control);
        assertTrue(name + " is not shown", control.isShown());
        assertTrue(name + " is " + control.getWidth() + " x " + control.getHeight() + " px", control.getWidth() > 0 && control.getHeight() > 0);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        View window = control.getRootView();
        assertFalse(name + " lies off the screen at " + at[0] + "," + at[1],
                at[0] < 0 || at[1] < 0 || at[0] + control.getWidth() > window.getWidth() || at[1] + control.getHeight() > window.getHeight());
    }

    /** The control's id name, for the failure messages (text1 for a control without an id). */
    private static String name(View control) {
        return control.getResources().getResourceEntryName(control.getId() > 0 ? control.getId() : android.R.id.text1);
    }

    /** Touches the middle of the control on its window, and checks the touch reached it. */
    private static void touch(View control) throws Exception {
        shows(control);
        boolean[] reached = new boolean[1];
        java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(control);
        View.OnTouchListener own = null;
        if (listeners != null) {
            java.lang.reflect.Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            own = (View.OnTouchListener) touch.get(listeners);
        }
        View.OnTouchListener app = own;
        control.setOnTouchListener((v, e) -> { reached[0] = true; return app != null && app.onTouch(v, e); });
        int[] at = new int[2];
        control.getLocationInWindow(at);
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = control.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        control.setOnTouchListener(app);
        assertTrue(name(control) + " did not get the touch aimed at it", reached[0]);
        settle();
    }

    /** Lets the main looper run (lists are diffed off the main thread) until what the touch started is laid out. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            PageHost.idle(50);
            Thread.sleep(20);
        }
    }
}
