// Stand-in for the ad SDK's AdRequest: carries nothing; no ad service is reached.
package com.google.ads;

public class AdRequest {
}
