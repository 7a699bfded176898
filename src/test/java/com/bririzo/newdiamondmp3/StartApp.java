package com.bririzo.newdiamondmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and prints its screen (README: mvn -q test -Dtest=StartApp). Not one of the
 * suite's tests: its name is outside surefire's default patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // print adds no line break, so the output ends exactly as describe's text does.
        System.out.print(ScreenHost.describe(new ScreenHost().launch()));
    }
}
