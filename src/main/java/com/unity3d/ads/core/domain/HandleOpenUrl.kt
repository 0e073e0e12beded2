/*
 * Contract for a suspending call that takes an ad, a URL, a target and an intent action, and
 * returns a Boolean.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject

interface HandleOpenUrl {
	suspend fun invoke(adObject: AdObject, url: String, target: String, action: String = "android.intent.action.VIEW", extras: Map<String, Any>? = null, flag: Boolean = false): Boolean
}
