/*
 * The start command (mvn -q test -Dtest=Start): does the host's part under Robolectric. It launches
 * MainActivity from the launcher intent, prints the screen's texts and saves target/screen.png.
 * -Dholiday.source sets the "holidaySource" setting first. Not a test of a job.
 */
package com.garletor.calendar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("holiday.source")?.let { Scheduler.prefs(app).edit().putString("holidaySource", it).apply() }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val root = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().window.decorView
        fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
            else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
        println(texts(root).joinToString("\n"))
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream("target/screen.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
