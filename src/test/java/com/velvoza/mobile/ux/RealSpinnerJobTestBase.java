/*
 * Sets a Robolectric system property before the first test of each subclass and clears it after
 * the last, so spinners behave as on a device only within those classes.
 */
package com.velvoza.mobile.ux;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The job tests whose screens select in spinners: the spinners are real, so that they report a selection only when
 * it changes, and with its view, as on a device.
 */
public abstract class RealSpinnerJobTestBase extends JobTestBase {

    @BeforeClass
    public static void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }
}
