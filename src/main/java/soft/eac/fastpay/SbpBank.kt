/*
 * Parcelable bank entry for display, with title, optional icon bitmap or URL, and availability.
 */
package soft.eac.fastpay

import android.graphics.Bitmap
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SbpBank(var title: String, var icon: Bitmap?, var packageName: String, val isAvailable: Boolean, val iconUrl: String? = null) : Parcelable
