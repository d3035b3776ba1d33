// Stand-in for the Intune App SDK's MAMAlertDialogBuilder: the plain Android AlertDialog.Builder.
package com.microsoft.intune.mam.client.app

import android.app.AlertDialog
import android.content.Context

class MAMAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
