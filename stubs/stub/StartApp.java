package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norbetia.cn.MainActivity;
import com.norbetia.cn.PebbleService;
import com.norbetia.cn.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the stand-in for Android, as the README says:
 * mvn -q test -Dtest=StartApp. The Pebble and update-server stand-ins are attached; it prints the
 * main screen's texts and what the watch received, and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		UpdateServer server = new UpdateServer(2, "1.1", "修复来电显示的问题", "apk".getBytes(),
				"2", "新增来电接听", "pbw".getBytes());
		System.setProperty("api.url", server.url + "/api.php");
		PebbleWatch watch = PebbleWatch.attach(RuntimeEnvironment.getApplication());
		watch.version = 2;
		startService();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(2000);
		activity.testSms(null);
		run(500);
		for (int id : new int[] { R.id.txt_service_status, R.id.txt_pebble_status, R.id.txt_watchapp_version, R.id.txt_packages }) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		System.out.println("The watch received " + watch.received.size() + " messages and shows:\n" + watch.art());

		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}

	/** Creates PebbleService and hands its binder to bindService, as Android does. */
	public static PebbleService startService() {
		Application app = RuntimeEnvironment.getApplication();
		PebbleService service = Robolectric.setupService(PebbleService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PebbleService.class),
				service.onBind(null));
		return service;
	}

	/** Lets the main looper and the app's background threads run for the given time. */
	public static void run(long millis) throws InterruptedException {
		// Each step sleeps 20 ms of real time but moves the main looper's clock 50 ms, so the
		// app's timers run faster than on Android.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
