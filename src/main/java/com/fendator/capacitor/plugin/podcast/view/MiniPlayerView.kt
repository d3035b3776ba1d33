package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The podcast mini player; MainActivity sizes it above the bottom inset. */
class MiniPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
