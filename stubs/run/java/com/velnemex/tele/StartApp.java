/*
 * Drives the app under Robolectric from the manifest's launcher activity: start() brings the stub
 * servers up, opens the launcher, then idles the main looper in steps, clicking the consent
 * notice's positive button once and opening each started intent through open(), which keeps
 * mScreens as the back stack. Polling ends when a screen other than the launcher shows no running
 * RotateLoading, or after 60 seconds without a new screen; the visible texts are then printed and
 * the decor view is drawn to a PNG.
 */
package com.velnemex.tele;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.victor.loading.rotate.RotateLoading;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: runs the app in Robolectric as Android would. The stub server is
 * up; the manifest's launcher activity is resolved through the package manager and started; the
 * consent notice is accepted; every screen a screen starts is started in turn, until the screen
 * on top has finished loading. Then the visible texts of that screen are printed and a PNG of it
 * is written to target/screen-&lt;mode&gt;.png.
 *
 * <pre>mvn -B -q test -Dtest=StartApp -Dstart.mode=phone|tablet|tv -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * Not a test: surefire runs it only when named.
 */
@RunWith(StartApp.ModeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The device configurations: one method a mode, named as -Dstart.mode names it, with the
     * qualifiers the device would have.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
    public void tablet() throws Exception {
        start("tablet");
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public void tv() throws Exception {
        start("tv");
    }

    /** Runs only the method of the mode asked for (-Dstart.mode, phone by default). */
    public static class ModeRunner extends RobolectricTestRunner {
        public ModeRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> getChildren() {
            String mode = System.getProperty("start.mode", "phone").trim();
            List<FrameworkMethod> methods = new ArrayList<>();
            for (FrameworkMethod method : super.getChildren()) {
                if (method.getMethod().getName().equals(mode)) {
                    methods.add(method);
                }
            }
            if (methods.isEmpty()) {
                throw new IllegalArgumentException("unknown start.mode " + mode);
            }
            return methods;
        }
    }

    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @After
    public void tearDown() {
        StubServers.down();
    }

    private void start(String mode) throws Exception {
        StubServers.up();
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        if (info == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity top = open(launcher);
        System.out.println("[start] " + mode + " (" + RuntimeEnvironment.getQualifiers() + "): " + top.getClass().getSimpleName());

        long end = System.currentTimeMillis() + 60000;
        boolean noticeAccepted = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            if (!noticeAccepted && notice != null && notice.isShowing()) {
                System.out.println("[start] consent notice: " + texts(notice.getWindow().getDecorView()));
                notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                noticeAccepted = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                top = open(next);
                System.out.println("[start] -> " + top.getClass().getSimpleName());
                // Each new screen restarts the 60-second budget, so it bounds the wait for one
                // screen, not the whole chain.
                end = System.currentTimeMillis() + 60000;
            } else if (!top.getClass().getName().equals(info.activityInfo.name)
                    && !isLoading(top.getWindow().getDecorView())) {
                break;
            }
            Thread.sleep(50);
        }
        // Images (Picasso) complete through delayed messages.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        View decor = top.getWindow().getDecorView();
        System.out.println("[start] screen " + top.getClass().getSimpleName() + ":");
        for (String text : texts(decor)) {
            System.out.println("  " + text);
        }
        File png = new File(System.getProperty("user.dir"), "target/screen-" + mode + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + png + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }


    /** Starts the screen an intent names; the screens below stop, or go when the task is cleared. */
    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> screen : new ArrayList<>(mScreens)) {
            if (screen.get().isFinishing() || clearTask) {
                screen.pause().stop().destroy();
                mScreens.remove(screen);
            } else {
                screen.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    private static boolean isLoading(View view) {
        if (view instanceof RotateLoading && view.isShown() && ((RotateLoading) view).isStart()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (isLoading(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, 0, 0, new Rect(0, 0, view.getWidth(), view.getHeight()), texts);
        return texts;
    }

    /** Visible: shown, and inside the part of every parent that shows (scrolled lists, pagers). */
    private static void collect(View view, int x, int y, Rect clip, List<String> texts) {
        Rect bounds = new Rect(x, y, x + view.getWidth(), y + view.getHeight());
        if (view.getVisibility() != View.VISIBLE || !bounds.intersect(clip)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Offsets subtract the parent's scroll, and bounds.intersect has already narrowed
                // bounds to the visible part, so a child at top 400 in a list scrolled by 300 is
                // tested at y 100 against the list's visible area.
                collect(child, x - view.getScrollX() + child.getLeft() + (int) child.getTranslationX(),
                        y - view.getScrollY() + child.getTop() + (int) child.getTranslationY(), bounds, texts);
            }
        }
    }
}
