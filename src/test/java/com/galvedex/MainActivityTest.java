/*
 * Launches MainActivity repeatedly under Robolectric and counts the toasts left behind. No toast
 * should appear on the first two launches, then one on each launch from the third on. The text
 * must change when the default locale's region changes.
 */
package com.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The default locale is process-wide, so it is captured here and restored after each test.
     */
    private final Locale originalLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(originalLocale);
    }

    private void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void toastShowsFromTheThirdLaunchWithTextByRegion() {
        Locale.setDefault(Locale.US);
        launch();
        launch();
        // Two launches must not show anything yet.
        assertEquals(0, ShadowToast.shownToastCount());

        launch();
        assertEquals(1, ShadowToast.shownToastCount());
        launch();
        assertEquals(2, ShadowToast.shownToastCount());
        String otherRegionText = ShadowToast.getTextOfLatestToast();
        assertNotNull(otherRegionText);

        // The fifth launch, under a Russian region, must show text different from the US launch
        // before it.
        Locale.setDefault(new Locale("ru", "RU"));
        launch();
        assertEquals(3, ShadowToast.shownToastCount());
        assertNotEquals(otherRegionText, ShadowToast.getTextOfLatestToast());
    }
}
