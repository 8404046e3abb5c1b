/*
 * Starts MainActivity under Robolectric and checks two things: that the register map was loaded so
 * ids index it, and that all five pages were created with views.
 */
package com.example.monitor_ursv_311.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import utils.HashHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsRegisterMapAndInflatesEveryScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each expected address is one that LoRaWriteTest also checks. For example, id 9's first
        // 32-bit register is 433015, where the device address is written, and id 14 is 433041, the
        // interval and flags word.
        assertEquals(433015, HashHelper.getContainerByID(9).getRegisterU32_1().getRegAddress());
        assertEquals(433019, HashHelper.getContainerByID(10).getRegisterU32_2().getRegAddress());
        assertEquals(433027, HashHelper.getContainerByID(11).getRegisterU32_4().getRegAddress());
        assertEquals(433035, HashHelper.getContainerByID(12).getRegisterU32_4().getRegAddress());
        assertEquals(433039, HashHelper.getContainerByID(13).getRegisterU32_2().getRegAddress());
        assertEquals(433041, HashHelper.getRegisterByID(14).getRegAddress());
        assertEquals(400040, HashHelper.getRegisterByID(18).getRegAddress());

        // All five pages appear because the pager's offscreen limit keeps every page alive.
        // Checking for a view on each shows that none was left without one.
        List<Fragment> screens = activity.getSupportFragmentManager().getFragments();
        assertEquals(5, screens.size());
        for (Fragment screen : screens) assertNotNull(screen.getClass().getSimpleName(), screen.getView());
    }
}
