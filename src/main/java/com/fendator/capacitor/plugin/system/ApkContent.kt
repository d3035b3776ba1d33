/*
 * Reads the app's own signing certificate from the package manager, and AppIdentity hashes the
 * result. Instances are built only through create, which keeps the given context for each lookup.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

/**
 * The installed app's own package data.
 */
class ApkContent private constructor(private val context: Context) {

    companion object {
        fun create(context: Context): ApkContent = ApkContent(context)
    }

    /** The certificate the app is signed with; throws when the package has none. */
    fun signature(): Signature {
        val info = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // When the package lists several signers, the first one is used; missing signing info or
        // an empty signer list ends in the exception below.
        return info.signingInfo?.apkContentsSigners?.firstOrNull()
            ?: throw IllegalStateException("No signing certificate")
    }
}
