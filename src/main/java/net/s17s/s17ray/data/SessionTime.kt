package net.s17s.s17ray.data

/** The span the account may connect in: from [startTime] (ms) for [durationMinutes]. */
class SessionTime(val startTime: Long, val durationMinutes: Int)
