package com.telvevia.bluetoothle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothleModuleTest {

    @Test
    public void startBindsScanServiceAndQueuesModuleReadyForTheFirstListener() throws Exception {
        TestApp t = TestApp.start();

        t.listen(t.module, "moduleReady");

        assertEquals(List.of("moduleReady"), t.names());
        assertNotNull(t.module.getMonitoredRegions());
    }
}
