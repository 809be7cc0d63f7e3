package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for Android's activity manager on the Robolectric host (the host program is not
 * rebuilt): keeps the stack of screens, shows each activity that the top one starts, hands a
 * finished one's result to the screen below, and keeps the main looper turning in step with the
 * clock. It also presses views as a finger does and reads the screen as a person does.
 */
public class Screens {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Deque<Intent> requests = new ArrayDeque<Intent>();

	public <T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent());
	}

	public <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Show(activity, intent, null);
	}

	private <T extends Activity> T Show(Class<T> activity, Intent intent, Intent request) {
		if (!stack.isEmpty()) {
			stack.peek().pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		stack.push(controller);
		requests.push(request == null ? intent : request);
		return controller.get();
	}

	public Activity top() {
		return stack.peek().get();
	}

	/** Turns the main looper for ms milliseconds, following the screens opened and closed. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (int i = 0; i < 10 && Follow(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private boolean Follow() {
		Activity top = top();
		if (top.isFinishing() && stack.size() > 1) {
			ShadowActivity finished = shadowOf(top);
			stack.pop().destroy();
			Intent request = requests.pop();
			stack.peek().resume();
			try {
				shadowOf(top()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
			} catch (RuntimeException notForResult) {
				// started without a request code: no result to hand back
			}
			return true;
		}
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				Show((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next, next);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			return true;
		}
		return next != null;
	}

	/** A finger pressing the view for pressMs and lifting it, then the looper turning briefly. */
	public void press(View view, long pressMs) {
		press(view, view.getWidth() / 2f, view.getHeight() / 2f, pressMs);
	}

	/** The same at (dx, dy) inside the view. */
	public void press(View view, float dx, float dy, long pressMs) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + dx, y = at[1] + dy;
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		run(pressMs);
		root.dispatchTouchEvent(MotionEvent.obtain(0, pressMs, MotionEvent.ACTION_UP, x, y, 0));
		run(100);
	}

	public void press(int id) {
		press(top().findViewById(id), 100);
	}

	/** Presses the shown view of the top screen whose text is text. */
	public void press(String text) {
		press(Find(top().getWindow().getDecorView(), text), 100);
	}

	private static View Find(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts a person sees: the top screen's visible texts, a dialog on it, the last toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
		Texts(top().getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append(" [dialog]");
			Texts(dialog.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append(" [toast] ").append(ShadowToast.getTextOfLatestToast());
		}
		return sb.toString();
	}

	public AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void Texts(View view, StringBuilder sb) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Draws the top screen's window into a PNG file. */
	public void png(String path) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
