/*
 * Holds the id resource used as the view tag key for the reporter owner.
 */
package app.activity

import com.grace.gforce.android.dlp.R

/** View tag keys (a tag key must be an id resource). */
object TagKeys {
    val fullyDrawnReporterOwner = R.id.fully_drawn_reporter_owner
}
