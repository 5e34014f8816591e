/*
 * Writes two values into the plain goFun preferences, starts SplashActivity and reads the same
 * keys back through the splash's own preference getters. It then expects PreferenceReader to find
 * the old store empty, which proves the values were moved rather than copied.
 */
package app.shared.config.model

import android.content.Context
import android.os.Looper
import com.dalverix.prec.AppTest
import com.dalverix.prec.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The old plain "goFun" preferences: PreferenceReader reads them, SplashActivity moves them into the encrypted ones. */
class PreferenceMoveTest : AppTest() {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun writeOldPreferences() {
        // commit writes synchronously, so the values are stored before the splash reads them.
        context.getSharedPreferences("goFun", Context.MODE_PRIVATE).edit()
            .putString("userAccount", "0912345678")
            .putLong("checkInTime", 1234567L)
            .commit()
    }

    @Test
    fun splashMovesThemIntoTheEncryptedPreferences() {
        writeOldPreferences()
        val splash = launch(SplashActivity::class.java)
        // This advances the main looper's virtual clock by 1100 ms, so work the splash posted with
        // a delay up to that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals("0912345678", splash.getPref("userAccount", ""))
        assertEquals(1234567L, splash.getPrefLong("checkInTime"))
        // An empty load shows the old entries were removed once they had been moved.
        assertTrue(PreferenceReader(context).load().isEmpty())
    }
}
