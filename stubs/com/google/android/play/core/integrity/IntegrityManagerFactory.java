// Stand-in for Play Integrity's IntegrityManagerFactory (com.google.android.play:integrity), not
// served here. Without the Play Store no integrity token can be had: preparing the token provider
// fails, so no token request is ever answered.
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager() {
            @Override
            public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
                return Task.failed(new IllegalStateException(
                        "Play Integrity is not available (cloud project " + request.getCloudProjectNumber() + ")"));
            }
        };
    }
}
