package au.com.welvetro.mccsync

/** One calibration reading: the four stick axes and two dials (null = absent). */
data class RcCalReading(val leftV: Int?, val leftH: Int?, val rightV: Int?, val rightH: Int?,
    val leftDial: Int?, val rightDial: Int?)
