/*
 * Builds a JSON catalog of launchable apps other than the host app, and renders any installed
 * app's icon as a PNG data URL. listLaunchableApps queries launcher activities, keeps one entry
 * per package and tags it with orientation hints from the companion's pure helpers.
 * getAppIconDataUrl works on its own and accepts a package name such as a catalog entry's
 * packageName.
 */
package org.miritix.apps

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

class AppCatalogManager(private val context: Context) {
    /**
     * Entries follow queryIntentActivities order, and for a package with several launcher
     * activities only the first one is used.
     */
    fun listLaunchableApps(): JSONArray {
        val packageManager = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activities = packageManager.queryIntentActivities(launcherIntent, 0)
        val seen = HashSet<String>()
        val result = JSONArray()

        for (activity in activities) {
            val info = activity.activityInfo ?: continue
            val packageName = info.packageName ?: continue
            // Leaves the host app itself out of the catalog.
            if (packageName == context.packageName) continue
            // HashSet.add returns false for a package already seen, so later launcher activities
            // of that package are skipped.
            if (!seen.add(packageName)) continue

            val label = activity.loadLabel(packageManager)?.toString() ?: packageName
            val item = JSONObject().apply {
                put("name", label)
                put("packageName", packageName)
                // Only the launcher activity's own orientation counts here; SENSOR_LANDSCAPE gives
                // true and UNSPECIFIED gives false.
                put("defaultLandscape", isExplicitLandscapeOrientation(info.screenOrientation))
                if (isPortraitOnly(listOf(info.screenOrientation))) {
                    // The launcher activity is portrait-only; confirm against every
                    // enabled activity declared by the package.
                    val orientations = try {
                        // A failed lookup yields an empty list, which isPortraitOnly treats as
                        // false, so the key is left out.
                        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                            .activities
                            ?.filter { it.enabled }
                            ?.map { it.screenOrientation }
                            .orEmpty()
                    } catch (ignored: PackageManager.NameNotFoundException) {
                        emptyList()
                    } catch (ignored: SecurityException) {
                        emptyList()
                    }
                    // The key is only ever written as true, so its absence means not portrait-only
                    // or unknown.
                    if (isPortraitOnly(orientations)) put("portraitOnly", true)
                }
            }
            result.put(item)
        }
        return result
    }

    /**
     * Scales any icon to 64x64 and returns null on any failure, including an unknown package.
     */
    fun getAppIconDataUrl(packageName: String): String? {
        return try {
            val icon = context.packageManager.getApplicationIcon(packageName)
            val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            icon.setBounds(0, 0, 64, 64)
            icon.draw(canvas)
            val output = ByteArrayOutputStream()
            // PNG is lossless, so compress ignores the quality value 85.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, output)
            bitmap.recycle()
            "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        } catch (ignored: Throwable) {
            null
        }
    }

    companion object {
        // A package is portrait-only only when every given orientation
        // is explicitly restricted to portrait.
        internal fun isPortraitOnly(orientations: List<Int>): Boolean {
            // Without this check an empty list would return true, because all() on an empty list
            // is true.
            if (orientations.isEmpty()) return false
            return orientations.all {
                it == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    it == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                    it == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                    it == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            }
        }

        internal fun isExplicitLandscapeOrientation(screenOrientation: Int): Boolean =
            screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    }
}
