package com.talretor.onyxcamera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.talretor.onyxcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnyxSetupTest {

    @Test
    public void startWithoutLicenseKeyThrowsWithItsString() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnyxConfigurationBuilder builder = new OnyxConfigurationBuilder()
                .setActivity(activity)
                .setSuccessCallback(result -> { })
                .setErrorCallback(error -> { })
                .setOnyxCallback(onyx -> { });

        RuntimeException thrown = assertThrows(RuntimeException.class, builder::buildOnyxConfiguration);

        assertEquals(activity.getString(R.string.license_key_not_set), thrown.getMessage());
    }
}
