// Stand-in for the MoPub ad SDK's error codes: the one reason the stand-in banner gives.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
