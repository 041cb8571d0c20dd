// Stand-in for Health Connect: its client (the device's health service), read request and response, time range,
// records and units. The served androidx.health.connect keeps private the raw value and unit that kind 3 reads.
package unnamed

import kotlin.coroutines.Continuation
import java.time.Instant
import kotlin.reflect.KClass

/** The health service: holds the [records] it is given. */
class wb0(private val records: List<HealthRecord>) {
    /** The records of the request's type inside its time range, newest first. */
    fun s(request: p01, cont: Continuation<Any?>): Any = q01(
        records.filter { request.recordType.java.isInstance(it) && request.timeRange.contains(it.a) }.sortedByDescending { it.a }
    )
}

class p01(val recordType: KClass<*>, val timeRange: qg1, dataOriginFilter: Any?, flags: Int)

class q01(val a: List<HealthRecord>)

/** A time range from [start] up to [end]; a null bound is open. */
class qg1(private val start: Instant?, private val end: Instant?) {
    fun contains(time: Instant) = (start == null || time >= start) && (end == null || time < end)
}

class DataOrigin(val a: String)

class Metadata(val c: DataOrigin)

/** A record taken at time [a]. */
open class HealthRecord(val a: Instant, val d: Metadata)

class gn1(a: Instant, val c: Mass, d: Metadata) : HealthRecord(a, d)

class fc(a: Instant, val c: Percentage, d: Metadata) : HealthRecord(a, d)

class ab(a: Instant, val c: Power, d: Metadata) : HealthRecord(a, d)

class m31(a: Instant, val c: Long, d: Metadata) : HealthRecord(a, d)

enum class ko0(val grams: Double) { KILOGRAMS(1000.0), GRAMS(1.0) }

class Mass(val a: Double, val b: ko0) {
    fun a() = a * b.grams
}

class Percentage(val a: Double)

enum class xw0(val watts: Double) { KILOCALORIES_PER_DAY(0.0484259259), WATTS(1.0) }

class Power(val a: Double, val b: xw0) {
    fun a() = a * b.watts
}
