// Stand-in for the Intune App SDK's MAMTextView: the plain Android TextView.
package com.microsoft.intune.mam.client.widget

import android.content.Context
import android.widget.TextView

class MAMTextView(context: Context) : TextView(context)
