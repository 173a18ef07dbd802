// Stand-in for play-services-auth's com.google.android.gms.auth.api.Auth (the Google sign-in library
// is not rebuilt here): only the members SocialNetworkService calls. The sign-in screen is reached
// through the intent getSignInIntent gives; its answer (an account, or none) is read back from the
// result intent's extras. No Google sign-in service is behind it: the API's client never connects.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class Auth {
    private Auth() { }

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<Api.Client, GoogleSignInOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                    return new UnconnectedClient();
                }
            }, new Api.ClientKey<>());

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    /** The sign-in API's client: there is no service to connect to, so it stays unconnected. */
    private static final class UnconnectedClient implements Api.Client {
        @Override public void connect(com.google.android.gms.common.internal.BaseGmsClient.ConnectionProgressReportCallbacks callbacks) { }
        @Override public void disconnect() { }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(com.google.android.gms.common.internal.IAccountAccessor accessor, java.util.Set<com.google.android.gms.common.api.Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(com.google.android.gms.common.internal.BaseGmsClient.SignOutCallbacks callbacks) { }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public android.content.Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, java.io.FileDescriptor fd, java.io.PrintWriter writer, String[] args) { }
        @Override public android.os.IBinder getServiceBrokerBinder() { return null; }
        @Override public com.google.android.gms.common.Feature[] getRequiredFeatures() { return new com.google.android.gms.common.Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public com.google.android.gms.common.Feature[] getAvailableFeatures() { return new com.google.android.gms.common.Feature[0]; }
    }
}
