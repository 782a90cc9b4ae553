/*
 * Part of the fingerprint module's stand-in: has Robolectric call ShadowDeviceAPI's @Resetter after
 * each test, as it does for the shadows it provides itself. Registered in
 * src/test/resources/META-INF/services; the shadow itself is registered in robolectric.properties.
 */
package com.rscja.deviceapi;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DeviceAPIShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker tracker) {
        ShadowDeviceAPI.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
