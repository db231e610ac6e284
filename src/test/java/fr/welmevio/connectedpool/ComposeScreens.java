package fr.welmevio.connectedpool;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Taps and typing on the Compose screens of the app, as a finger would: a node is found by the
 * text or the description it shows, in every window of the app (bottom sheets have their own).
 */
public final class ComposeScreens {

    private ComposeScreens() {
    }

    /** The texts of every window of the app, a line each. */
    public static String texts() {
        StringBuilder texts = new StringBuilder();
        for (View window : windows()) {
            texts.append(StartApp.texts(window));
        }
        return texts.toString();
    }

    /** Taps the node showing this text (or description): its own click action, else a touch at its centre. */
    public static void tap(String text) {
        Found found = find(text);
        for (SemanticsNode node = found.node; node != null; node = node.getParent()) {
            AccessibilityAction<Function0<Boolean>> click = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick());
            if (click != null && click.getAction() != null) {
                click.getAction().invoke();
                settle();
                return;
            }
        }
        Rect bounds = found.node.getBoundsInRoot();
        float x = (bounds.getLeft() + bounds.getRight()) / 2, y = (bounds.getTop() + bounds.getBottom()) / 2;
        long down = SystemClock.uptimeMillis();
        found.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        found.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Holds a finger a second on the node showing this text (or description). */
    public static void longPress(String text) {
        Found found = find(text);
        Rect bounds = found.node.getBoundsInRoot();
        float x = (bounds.getLeft() + bounds.getRight()) / 2, y = (bounds.getTop() + bounds.getBottom()) / 2;
        long down = SystemClock.uptimeMillis();
        found.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // the long-press timeout runs on a real-time clock
        for (long until = System.currentTimeMillis() + 1000; System.currentTimeMillis() < until; ) {
            settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        found.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Runs the main looper's tasks a while: an open popup asks for a frame after each frame, so
     * the looper never goes idle while one is shown.
     */
    public static void settle() {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !main.isIdle(); i++) {
            main.runOneTask();
        }
    }

    /** Types into the first text field of the windows, as the keyboard would. */
    public static void type(String text) {
        for (View window : windows()) {
            for (RootForTest root : roots(window, new ArrayList<>())) {
                SemanticsNode field = field(root.getSemanticsOwner().getUnmergedRootSemanticsNode());
                if (field != null) {
                    Function1<AnnotatedString, Boolean> setText = SemanticsConfigurationKt.getOrNull(field.getConfig(), SemanticsActions.INSTANCE.getSetText()).getAction();
                    setText.invoke(new AnnotatedString(text, new ArrayList<>(), new ArrayList<>()));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no text field in\n" + texts());
    }

    /** Types one key into the first text field of the windows: its text goes in at the cursor, as the keyboard's does. */
    public static void typeKey(String key) {
        for (View window : windows()) {
            for (RootForTest root : roots(window, new ArrayList<>())) {
                SemanticsNode field = field(root.getSemanticsOwner().getUnmergedRootSemanticsNode());
                if (field != null) {
                    SemanticsConfigurationKt.getOrNull(field.getConfig(), SemanticsActions.INSTANCE.getInsertTextAtCursor())
                            .getAction().invoke(new AnnotatedString(key, new ArrayList<>(), new ArrayList<>()));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no text field in\n" + texts());
    }

    private static SemanticsNode field(SemanticsNode node) {
        if (SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getSetText()) != null) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = field(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static final class Found {
        final View view;
        final SemanticsNode node;

        Found(View view, SemanticsNode node) {
            this.view = view;
            this.node = node;
        }
    }

    private static Found find(String text) {
        // the last window opened is on top
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (RootForTest root : roots(windows.get(i), new ArrayList<>())) {
                SemanticsNode node = find(root.getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
                if (node != null) {
                    return new Found((View) root, node);
                }
            }
        }
        throw new AssertionError("no \"" + text + "\" in\n" + texts());
    }

    private static SemanticsNode find(SemanticsNode node, String text) {
        List<AnnotatedString> shown = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        List<String> description = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getContentDescription());
        if (shown != null) {
            for (AnnotatedString line : shown) {
                if (line.getText().equals(text)) {
                    return node;
                }
            }
        }
        if (description != null && description.contains(text)) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<RootForTest> roots(View view, List<RootForTest> roots) {
        if (view.getVisibility() != View.VISIBLE) {
            return roots;
        }
        if (view instanceof RootForTest) {
            roots.add((RootForTest) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                roots(((ViewGroup) view).getChildAt(i), roots);
            }
        }
        return roots;
    }

    /** The root views of the app's windows (activities, dialogs, bottom sheets, popups), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Method instance = global.getMethod("getInstance");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance.invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
