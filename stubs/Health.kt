// Stand-in for Health Connect: its client (the device's health service), read request and response, time range,
// records and units. The served androidx.health.connect keeps private the raw value and unit that kind 3 reads.
package unnamed

import kotlin.coroutines.Continuation
import java.time.Instant
import kotlin.reflect.KClass

/** The health service: holds the [records] it is given. */
class HealthConnectClient(private val records: List<HealthRecord>) {
    /** The records of the request's type inside its time range, newest first. */
    fun readRecords(request: ReadRecordsRequest, cont: Continuation<Any?>): Any = ReadRecordsResponse(
        records.filter { request.recordType.java.isInstance(it) && request.timeRangeFilter.contains(it.time) }
            .sortedByDescending { it.time }
    )
}

/**
 * This stub ignores [dataOriginFilter] and [flags] and answers newest first, unpaged. Health
 * Connect sorts ascending by default and pages its records.
 */
class ReadRecordsRequest(val recordType: KClass<*>, val timeRangeFilter: TimeRangeFilter, dataOriginFilter: Any?, flags: Int)

class ReadRecordsResponse(val records: List<HealthRecord>)

/** A time range from [start] up to [end]; a null bound is open. */
class TimeRangeFilter(private val start: Instant?, private val end: Instant?) {
    fun contains(time: Instant) = (start == null || time >= start) && (end == null || time < end)
}

class DataOrigin(val packageName: String)

class Metadata(val dataOrigin: DataOrigin)

/** A record taken at [time]. */
open class HealthRecord(val time: Instant, val metadata: Metadata)

class WeightRecord(time: Instant, val weight: Mass, metadata: Metadata) : HealthRecord(time, metadata)

class BodyFatRecord(time: Instant, val percentage: Percentage, metadata: Metadata) : HealthRecord(time, metadata)

class BasalMetabolicRateRecord(time: Instant, val basalMetabolicRate: Power, metadata: Metadata) : HealthRecord(time, metadata)

class RestingHeartRateRecord(time: Instant, val beatsPerMinute: Long, metadata: Metadata) : HealthRecord(time, metadata)

enum class MassUnit(val grams: Double) { KILOGRAMS(1000.0), GRAMS(1.0) }

class Mass(val value: Double, val type: MassUnit) {
    val inGrams get() = value * type.grams
}

class Percentage(val value: Double)

enum class PowerUnit(val watts: Double) { KILOCALORIES_PER_DAY(0.0484259259), WATTS(1.0) }

class Power(val value: Double, val type: PowerUnit) {
    val inWatts get() = value * type.watts
}
