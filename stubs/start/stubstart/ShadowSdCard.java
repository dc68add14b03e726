// Stands in for the device's SD card slot: once a card is inserted, the app's external files directories
// list the card's after the built-in storage (Robolectric's own context lists only the built-in one).
package stubstart;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(className = "android.app.ContextImpl")
public class ShadowSdCard extends ShadowContextImpl {
	private static File card;

	/** An empty removable card is inserted and mounted; returns the app's files directory on it. */
	public static File insert(Context context) throws IOException {
		File root = ShadowEnvironment.addExternalDir("sdcard1");
		try (Stream<Path> old = Files.walk(root.toPath())) {
			old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete());
		}
		card = new File(root, "Android/data/" + context.getPackageName() + "/files");
		card.mkdirs();
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		return card;
	}

	@Implementation
	protected File[] getExternalFilesDirs(String type) {
		File[] dirs = super.getExternalFilesDirs(type);
		if (card == null) {
			return dirs;
		}
		return new File[] { dirs[0], type == null ? card : new File(card, type) };
	}

	@Resetter
	public static void reset() {
		card = null;
		ShadowContextImpl.reset();
	}
}
