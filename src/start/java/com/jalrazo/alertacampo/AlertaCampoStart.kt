package com.jalrazo.alertacampo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.os.bundleOf
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrazo.alertacampo.service.ActiveShiftService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.SupabaseDataApiStub

/**
 * Starts the app in its host, Robolectric, as Android would, with the Data API stand-in running:
 * `mvn -q -Pstart test [-Dodk="estado=1;usuario=ana;..."]`. With -Dodk it first sends ODK Collect's
 * intent to OdkEntryActivity and prints the answer; then it opens MainActivity, prints the texts
 * on the screen and writes target/alertacampo-screen.png. Not a test: only the start profile
 * compiles it, with the test sources whose TestApp.setOnline it uses.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
class AlertaCampoStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start(): Unit = SupabaseDataApiStub("SUPABASE_PUBLISHABLE_KEY", setOf("demo-org")).use {
        // Robolectric has created AlertaCampoApp from the manifest; the host's part follows: the
        // androidx.startup provider (WorkManager) and a validated Wi-Fi network.
        val app = ApplicationProvider.getApplicationContext<AlertaCampoApp>()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalrazo.alertacampo.androidx-startup")
        TestApp.setOnline(true)

        System.getProperty("odk")?.takeIf { it.isNotBlank() }?.let { raw ->
            val extras = raw.split(';').map { it.substringBefore('=').trim() to it.substringAfter('=', "") }
            val odk = Robolectric.buildActivity(OdkEntryActivity::class.java, Intent(OdkEntryActivity.ACTION_SESSION).putExtras(bundleOf(*extras.toTypedArray()))).create()
            println("ODK -> ${shadowOf(odk.get()).resultIntent.getStringExtra("value")}")
            odk.destroy()
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(ActiveShiftService::class.java, it).create().startCommand(0, 1) }
            val end = System.currentTimeMillis() + 5_000
            while (AppGraph.store.snapshot.value.pendingCount > 0 && System.currentTimeMillis() < end) Thread.sleep(50)
        }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/alertacampo-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Pantalla: ${file.absolutePath}")
            }
        }
    }
}
