// Stand-in for the Unity Ads SDK's ad object, the type HandleOpenUrl's parameter names.
package com.unity3d.ads.core.data.model;

public class AdObject {
}
