/*
 * Gives the shared Pictures directory name as the relative path for saved images.
 */
package util

import android.os.Environment

object RelativePaths {
    /** The shared folder that saved images go to. */
    fun relativePath(): String = Environment.DIRECTORY_PICTURES
}
