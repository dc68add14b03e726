package jp.zensatec.ebireader;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubstart.HostRunner;

import id.brivavel.ebireader.R;

@RunWith(HostRunner.class)
public class SplashTest {
    @Test
    public void launcherShowsSplash() {
        ebiReaderActivity a = Robolectric.buildActivity(ebiReaderActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.logoimage));
    }
}
