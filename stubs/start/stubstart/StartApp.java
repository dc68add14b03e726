// The start: does the host's part (stand-in server, the app's test mode, the device) and starts the app
// from its launcher as a person would, printing what each screen shows until the bookshelf is up.
package stubstart;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		new AppHost().install().launchToShelf(true);
	}
}
