package com.facebook.ads;

// Stand-in for Facebook Audience Network's Ad: any ad that is loaded.
public interface Ad {
}
