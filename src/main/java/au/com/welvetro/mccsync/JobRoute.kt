package au.com.welvetro.mccsync

/** A route attached to a job: its id, name and route type. */
data class JobRoute(val id: String, val name: String, val type: String)
