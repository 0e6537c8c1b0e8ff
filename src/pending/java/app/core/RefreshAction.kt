/*
 * Declares typed refresh actions: create returns a content card refresh when the JSON type matches
 * that code and an unknown action otherwise. It throws JSONException if the type key is missing.
 */
package app.core

import com.braze.support.BrazeLogger.brazelog
import org.json.JSONException
import org.json.JSONObject

interface RefreshAction {
  enum class ActionType(val value: String) {
    UNKNOWN(""),
    CONTENT_CARD_REFRESH("ccr");
  }

  val type: ActionType

  companion object Factory {
    @Throws(JSONException::class)
    fun create(json: JSONObject): RefreshAction {
      return if (json.getString("type") == ActionType.CONTENT_CARD_REFRESH.value) {
        ContentCardRefresh()
      } else {
        brazelog { "Failed to parse json. Returning unknown.\n$json" }
        UnknownRefresh()
      }
    }
  }
}
