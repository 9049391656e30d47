// Stand-in for the Facebook Audience Network SDK: an ad unit. Ad services are not rebuilt here.
package com.facebook.ads;

public interface Ad {
}
