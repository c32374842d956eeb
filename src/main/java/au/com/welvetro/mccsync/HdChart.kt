package au.com.welvetro.mccsync

import kotlin.ranges.IntRange

/**
 * Points pair frequency with power; offsets and the quality fields default to null when absent.
 */
data class HdChart(
  /** frequency, power pairs */
  val points: List<Pair<Double, Int>>,
  val ranges: List<Interference>,
  /** the selected channel point */
  val point: Int?,
  /** selected frequency range */
  val pointRange: IntRange?,
  val avgPower: Int?,
  val band: String?,
  val bandwidth: String?,
  val channelMode: String?,
  val raw: String, /* the raw source line */
  /** channel offsets */
  val offsets: List<Int>? = null,
  val linkQ: Int? = null, /* link quality */
  /** downlink quality */
  val downQ: Int? = null,
  val upQ: Int? = null, /* uplink quality */
)
