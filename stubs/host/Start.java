package host;

import android.content.Context;

import com.talderia.pmsys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the program on the Robolectric host: the board, upload server and broker
 * stand-ins come up, MainActivity is launched with the shipped settings, the main looper turns for
 * -Dstart.seconds, and what the screen shows is printed (and drawn to target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new UsbBoard().plugIn(context);
		UploadServer upload = new UploadServer("127.0.0.1", 80);
		upload.start();
		CloudBroker cloud = new CloudBroker().start("127.0.0.1", 1883);
		Screens screens = new Screens();
		screens.start(MainActivity.class);
		long seconds = Long.getLong("start.seconds", 30);
		for (long s = 0; s < seconds; s += 5) {
			screens.run(Math.min(5, seconds - s) * 1000);
			System.out.println("[screen] " + screens.screen());
		}
		screens.png("target/screen.png");
		System.out.println("[screen] drawn to target/screen.png");
		upload.stop();
		cloud.stop();
	}
}
