/*
 * Extension that relaunches the app in a fresh task, then ends the current process.
 */
package com.garrorel.app.utils

import android.content.Context
import android.content.Intent
import android.os.Process

import kotlin.system.exitProcess

fun Context.restartApp() {
    val intent = packageManager.getLaunchIntentForPackage(packageName)!!
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // The launch intent is started before the process is killed.
    startActivity(intent)
    Process.killProcess(Process.myPid())
    exitProcess(0)
}
