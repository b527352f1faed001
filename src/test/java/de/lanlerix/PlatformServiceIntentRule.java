package de.lanlerix;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform's rule for implicit service intents (NoAdsActivity binds the store that way), for
 * tests that open NoAdsActivity (@Config(shadows = PlatformServiceIntentRule.class)): refused only for
 * apps that target SDK 21 or later; Robolectric refuses them always.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PlatformServiceIntentRule extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
