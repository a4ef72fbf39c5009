// Stand-in for the IronSource SDK's IntegrationHelper: checks the integration and logs the result.
// There are no adapters here, so it has nothing to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
    }
}
