// Stand-in for Google Mobile Ads' MediationAdapter: the type of the adapter classes named in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
