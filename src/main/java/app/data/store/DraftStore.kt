/*
 * Keeps per-conversation message drafts as one JSON object, mapping conversation id to text, under
 * a single key in private SharedPreferences. Each operation reads and parses the whole map.
 * saveDraft and deleteDraft change it and serialize it all back.
 */
package app.data.store

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DraftStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun readDrafts(): MutableMap<String, String> {
        val json = prefs.getStringOrEmpty(KEY_DRAFTS)
        // No stored entry means there are no drafts yet, so an empty map is returned.
        return if (json.isEmpty()) {
            mutableMapOf()
        } else {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java
            )
            Moshi.Builder().build().adapter<MutableMap<String, String>>(type).fromJson(json)!!
        }
    }

    private fun writeDrafts(drafts: Map<String, String>) {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            String::class.java
        )
        val json = Moshi.Builder().build().adapter<Map<String, String>>(type).toJson(drafts)
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // the next readDrafts sees the change.
        prefs.edit().putString(KEY_DRAFTS, json).apply()
    }

    fun getDraft(conversationId: String): String {
        val drafts = readDrafts()
        // A conversation with no draft yields "", the same as one saved with empty text.
        return if (drafts.containsKey(conversationId)) drafts[conversationId]!! else ""
    }

    fun saveDraft(conversationId: String, draft: String) {
        val drafts = readDrafts()
        drafts[conversationId] = draft
        writeDrafts(drafts)
    }

    fun hasDraft(conversationId: String): Boolean {
        val drafts = readDrafts()
        // A saved empty string counts as no draft.
        return drafts.containsKey(conversationId) && drafts[conversationId]!!.isNotEmpty()
    }

    fun deleteDraft(conversationId: String) {
        val drafts = readDrafts()
        drafts.remove(conversationId)
        // The map is rewritten even when the id was absent.
        writeDrafts(drafts)
    }

    companion object {
        private const val PREFS_NAME = "com.melvinia.beacon.prefs.draft"
        private const val KEY_DRAFTS = "com.melvinia.beacon.prefs.draft"
    }
}
