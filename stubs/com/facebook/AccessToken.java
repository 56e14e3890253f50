// Stand-in for the Facebook SDK's AccessToken. The login stand-in signs nobody in, so no token is
// ever issued.
package com.facebook;

public final class AccessToken {
}
