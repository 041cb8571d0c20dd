/*
 * Checks latestReading. Each test builds an AppPlatform over the application context and a health
 * client holding given records. It then waits on a HostResult for a map of value, unit, time and
 * source, or for null.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    /**
     * A minute old, so the records fall before the request's end bound of now, which excludes now
     * itself.
     */
    private val taken = Instant.now().minusSeconds(60)

    private fun latest(type: String, vararg records: HealthRecord): Any? {
        val result = HostResult()
        AppPlatform(RuntimeEnvironment.getApplication(), HealthConnectClient(records.toList())).latestReading(type, result)
        // The platform's scope runs on the main executor, so await must idle the main looper for
        // the answer to arrive.
        return result.await()
    }

    private fun reading(value: Any, unit: String, source: String) =
        mapOf("value" to value, "unit" to unit, "time" to taken.toEpochMilli(), "source" to source)

    private fun origin(source: String) = Metadata(DataOrigin(source))

    @Test
    fun answersTheNewestReadingOfEachType() {
        val records = arrayOf(
            WeightRecord(taken.minusSeconds(600), Mass(80.0, MassUnit.KILOGRAMS), origin("old.scale")),
            WeightRecord(taken, Mass(72.5, MassUnit.KILOGRAMS), origin("scale")),
            BodyFatRecord(taken, Percentage(18.5), origin("scale")),
            BasalMetabolicRateRecord(taken, Power(1600.0, PowerUnit.KILOCALORIES_PER_DAY), origin("tracker")),
            RestingHeartRateRecord(taken, 58L, origin("watch")),
        )
        // The newer 72.5 kg weight wins over the 80 kg one, since the client sorts its records
        // newest first.
        assertEquals(reading(72.5, "kg", "scale"), latest("weight", *records))
        assertEquals(reading(18.5, "%", "scale"), latest("bodyFat", *records))
        assertEquals(reading(1600.0, "kcal/day", "tracker"), latest("bmr", *records))
        assertEquals(reading(58L, "bpm", "watch"), latest("restingHeartRate", *records))
    }

    @Test
    fun convertsOtherUnitsAndAnswersNullWithoutAReading() {
        // 72500 g is expected as 72.5 kg, and 80 W divided by 0.0484259259 W per kcal/day gives
        // about 1652.
        assertEquals(reading(72.5, "kg", "scale"), latest("weight", WeightRecord(taken, Mass(72500.0, MassUnit.GRAMS), origin("scale"))))
        val bmr = latest("bmr", BasalMetabolicRateRecord(taken, Power(80.0, PowerUnit.WATTS), origin("tracker"))) as Map<*, *>
        assertEquals(1652.0, bmr["value"] as Double, 0.1)
        // An unknown type, or a type with no record, answers null.
        assertNull(latest("steps", RestingHeartRateRecord(taken, 58L, origin("watch"))))
        assertNull(latest("restingHeartRate", WeightRecord(taken, Mass(72.5, MassUnit.KILOGRAMS), origin("scale"))))
    }

    @Test
    fun answersFailuresWithTheirCodes() {
        fun answer(failure: Exception): Any? {
            val result = HostResult()
            // Runs the kind-4 task directly with a throwing block. The answer is read right after
            // runBlocking, so the error must be given within the call. The IOException's message
            // is expected to be its class name, not its own text.
            runBlocking { (CoroutineTask(result, suspend { throw failure }, null, 4) as suspend (Any?) -> Any?)(null) }
            return result.answer
        }
        assertEquals(listOf("permissionDenied", "no permission", null), answer(SecurityException("no permission")))
        assertEquals(listOf("unavailable", "not installed", null), answer(IllegalStateException("not installed")))
        assertEquals(listOf("temporarilyUnavailable", "IOException", null), answer(java.io.IOException("busy")))
    }
}
