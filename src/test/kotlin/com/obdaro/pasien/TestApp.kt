package com.obdaro.pasien

import android.app.Activity
import android.content.Intent
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does: the manifest's FirebaseInitProvider, then the activity that the intent resolves to. */
fun launchApp(intent: Intent? = null): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.obdaro.pasien.firebaseinitprovider")
    val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activity = context.packageManager.resolveActivity(start, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(activity.name) as Class<Activity>
    return Robolectric.buildActivity(cls, start).setup()
}
