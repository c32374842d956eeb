package au.com.welvetro.mccsync

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Routes kept on this controller: each entry holds its row for the
 *  Flights list and, once one has been stored, its flight payload. */
class LocalRoutes(private val file: File) {

  /**
   * A missing or unreadable file, or text that is not valid JSON, loads as an empty list rather
   * than failing.
   */
  @Synchronized private fun load(): MutableList<JSONObject> {
    val text = try {
      if (file.isFile) file.readText() else ""
    } catch (_: Exception) {
      ""
    }
    val arr = try {
      JSONObject(text).optJSONArray("routes")
    } catch (_: Exception) {
      null
    } ?: JSONArray()
    // Entries without a "row" object are dropped here, so every later getJSONObject("row") on a
    // loaded entry cannot throw.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
      .filter { it.optJSONObject("row") != null }.toMutableList()
  }

  @Synchronized private fun store(list: List<JSONObject>) {
    file.parentFile?.mkdirs()
    // The list is written to a side file and then renamed over the real one, so a failed write
    // leaves the previous list in place.
    val tmp = File(file.path + ".tmp")
    val out = JSONObject().put("routes", JSONArray(list)).toString()
    tmp.writeText(out)
    // If the rename fails while the target still exists, the old file is deleted and the rename is
    // tried once more.
    if (!tmp.renameTo(file)) {
      file.delete()
      tmp.renameTo(file)
    }
  }

  /** Every saved route row, newest saved first. */
  @Synchronized fun rows(): JSONArray =
    JSONArray(load().map { it.getJSONObject("row") })

  @Synchronized fun row(id: String): JSONObject? =
    load().firstOrNull { it.getJSONObject("row").optString("id") == id }?.getJSONObject("row")

  /** Save a route from the mobile builder. A new route is checked against
   *  the per-controller cap; re-saving an existing one never is. */
  @Synchronized fun save(routeJson: String, now: Long = System.currentTimeMillis()): JSONObject {
    val row = LocalRouteRules.cleanRow(routeJson, now)
      ?: return err("The route could not be saved - draw it first.")
    val list = load()
    val at = list.indexOfFirst { it.getJSONObject("row").optString("id") == row.getString("id") }
    // The cap only blocks new ids, so a re-save still succeeds when the list is already at
    // MAX_ROUTES.
    if (at < 0 && list.size >= MAX_ROUTES)
      return err("This controller has $MAX_ROUTES routes. Delete one first.")
    // The existing entry is reused, so fields not reset below stay with it.
    val entry = if (at >= 0) list.removeAt(at) else JSONObject()
    val created = LocalRouteRules.created(entry, now)
    entry.put("created", created)
    row.put("created_at", LocalRouteRules.iso(created))
    // A re-save clears the sync flag and drops the stored payload; the
    // created date has just been carried over.
    entry.put("row", row).put("saved", now).put("synced", 0L).remove("cockpit")
    // The entry goes to the front, which keeps the list ordered newest saved first.
    list.add(0, entry)
    store(list)
    return JSONObject().put("ok", true).put("id", row.getString("id"))
      .put("routes", JSONArray(list.map { it.getJSONObject("row") }))
  }

  /** Store the flight payload for a saved route. */
  @Synchronized fun put(id: String, payloadJson: String): JSONObject {
    val list = load()
    val entry = list.firstOrNull { it.getJSONObject("row").optString("id") == id }
      ?: return err("Save the route first.")
    val cloud = LocalRouteRules.cleanPoints(payloadJson)
      ?: return err("That route could not be read. Open it and save again.")
    entry.put("cockpit", cloud).put("synced", 0L)
    store(list)
    return JSONObject().put("ok", true)
  }

  /** Copy a saved route under a new id and name. Only the route name, id
   *  and dates change; the rest is carried over unchanged. */
  @Synchronized fun copy(id: String, name: String, newId: String, now: Long = System.currentTimeMillis()): JSONObject {
    val list = load()
    val entry = list.firstOrNull { it.getJSONObject("row").optString("id") == id }
      ?: return err("It is not here any more.")
    // A copy always adds an entry, so the cap applies even though the source already exists.
    if (list.size >= MAX_ROUTES)
      return err("This controller has $MAX_ROUTES routes. Delete one first.")
    // The duplicate is stored unsynced so it is sent under its own id.
    val copy = JSONObject(entry.toString())
    copy.getJSONObject("row").put("id", newId).put("name", name)
      .put("created_at", LocalRouteRules.iso(now))
    copy.put("saved", now).put("created", now).put("synced", 0L)
    list.add(0, copy)
    store(list)
    return JSONObject().put("ok", true).put("id", newId)
  }

  @Synchronized fun remove(id: String): JSONObject {
    val list = load()
    // This removes every entry with this id. It returns false only when none matched.
    if (!list.removeAll { it.getJSONObject("row").optString("id") == id })
      return err("It is not here any more.")
    store(list)
    return JSONObject().put("ok", true).put("id", "")
      .put("routes", JSONArray(list.map { it.getJSONObject("row") }))
  }

  /** Summaries of the routes that have a stored payload with points. */
  @Synchronized fun summaries(): List<CockpitRouteSummary> = load().mapNotNull { entry ->
    val row = entry.getJSONObject("row")
    val cloud = entry.optJSONObject("cockpit") ?: return@mapNotNull null
    val pts = cloud.optJSONArray("points") ?: return@mapNotNull null
    CockpitRouteSummary(
      id = row.getString("id"),
      name = row.optString("name", "Flight route"),
      type = row.optString("type"),
      points = pts.length(),
      photos = cloud.optInt("photos"),
      minutes = cloud.optDouble("minutes", 0.0),
      lengthM = cloud.optDouble("length_m", 0.0),
      maxH = cloud.optDouble("max_h", 0.0),
      // The stored save time, in seconds.
      at = entry.optLong("saved") / 1000,
      by = "this controller",
      createdMs = entry.optLong("created"),
    )
  }

  /** The planned route for the saved route `id`. Null until the route has
   *  a stored payload. */
  @Synchronized fun route(id: String): CockpitRoute? {
    val entry = load().firstOrNull { it.getJSONObject("row").optString("id") == id }
      ?: return null
    val cloud = entry.optJSONObject("cockpit") ?: return null
    val row = entry.getJSONObject("row")
    // Payload plus the row's name and type. If the payload carries no area,
    // take the one saved with the row.
    val merged = JSONObject(cloud.toString()).put("id", id)
      .put("name", row.optString("name", "Flight route"))
      .put("type", row.optString("type"))
    // An area in the payload takes precedence over the one saved with the row.
    if (!merged.has("area"))
      row.optJSONArray("area")?.let { merged.put("area", it) }
    return CockpitJson.route(JSONObject().put("route", merged))
  }

  /** The routes to send up: stored with a payload but not yet synced, as
   *  (row, payload). */
  @Synchronized fun unsynced(): List<Pair<JSONObject, JSONObject>> =
    load().filter { it.optLong("synced") == 0L && it.optJSONObject("cockpit") != null }
      .map { it.getJSONObject("row") to it.getJSONObject("cockpit") }

  /** Mark a route as synced - but only if its row is still the one that
   *  was sent, so a re-save made meanwhile stays pending. A new server id
   *  is adopted unless another route already has it. */
  @Synchronized fun markSynced(id: String, savedRow: JSONObject, serverId: String = id, now: Long = System.currentTimeMillis()) {
    val list = load()
    val entry = list.firstOrNull { it.getJSONObject("row").optString("id") == id } ?: return
    // The rows are compared as serialized text, so any change to the row since it was sent leaves
    // the route pending.
    if (entry.getJSONObject("row").toString() != savedRow.toString()) return
    // A server id is only taken when it differs and is exactly 16 lowercase hex characters.
    if (serverId != id && serverId.matches(Regex("^[a-f0-9]{16}$"))) {
      // If another entry already uses that id, the local id is kept so that two entries never
      // share an id.
      if (list.any { it.getJSONObject("row").optString("id") == serverId }) {
        entry.put("synced", now)
        store(list)
        return
      }
      entry.getJSONObject("row").put("id", serverId)
    }
    entry.put("synced", now)
    store(list)
  }

  @Synchronized fun has(id: String): Boolean =
    load().any { it.getJSONObject("row").optString("id") == id }

  private fun err(t: String) = JSONObject().put("ok", false).put("error", t)

  companion object {
    // Most routes kept on this controller.
    const val MAX_ROUTES = 300
  }
}
