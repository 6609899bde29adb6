/*
 * Checks DeviceBuildInfo under Robolectric's default SDK, expected to be 35, and the codename it
 * maps to.
 */
package co.ixbenia.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceBuildInfoTest {
    @Test
    public void codeNameIsTheVersionCodeOfTheSdk() {
        assertEquals(35, DeviceBuildInfo.sdkInt);
        assertEquals("VANILLA_ICE_CREAM", DeviceBuildInfo.osCodeName);
    }
}
