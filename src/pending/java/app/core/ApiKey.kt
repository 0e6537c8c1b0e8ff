/*
 * Wraps an API key string so it writes into JSON as the bare string and compares by value;
 * toString also returns the raw key, and equal keys give equal hashes.
 */
package app.core

import com.braze.models.IPutIntoJson

/**
 * A simple string wrapper for the API key.
 */
internal class ApiKey internal constructor(private val apiKey: String) : IPutIntoJson<String> {

  override fun toString(): String {
    return apiKey
  }

  override fun forJsonPut(): String {
    return apiKey
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is ApiKey) {
      return false
    }
    if (apiKey != other.apiKey) {
      return false
    }
    return true
  }

  override fun hashCode(): Int {
    return apiKey.hashCode()
  }
}
