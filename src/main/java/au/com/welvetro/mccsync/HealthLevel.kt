package au.com.welvetro.mccsync

/** Severity of an aircraft health warning; OTHER covers names that are not known. */
enum class HealthLevel { NOTICE, CAUTION, WARNING, SERIOUS, OTHER }
