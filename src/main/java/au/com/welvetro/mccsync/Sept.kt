/*
 * Holds a labelled integer setting with its step, bounds and setter callback.
 */
package au.com.welvetro.mccsync

private data class Sept(val label: String, val now: Int?, val unit: String,
                        val step: Int, val lo: Int, val hi: Int, val set: (Int) -> Unit)
