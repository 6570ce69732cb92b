/*
 * Decides, per session, how long to wait before the next upload, based on three maps: the state
 * last acknowledged, the time a pending batch becomes due, and the last health snapshot sent.
 * Callers ask healthDue whether a health report is needed and pass that answer into delay. They
 * report each server acknowledgement through acknowledged, which drives later decisions, and reset
 * forgets every session.
 */
package expo.modules.creweldble

internal class FieldBleUploadPolicy {
    private data class Health(
        val at: Double,
        val state: String,
        val signature: String,
        val pending: Boolean
    )

    private val states = LinkedHashMap<String, String>()
    private val due = LinkedHashMap<String, Double>()
    private val health = LinkedHashMap<String, Health>()

    fun queued(session: String, now: Double) {
        /**
         * Only the first queue call sets the deadline: queued at 10 gives due 15, and queuing
         * again at 12 keeps 15, so steady traffic cannot postpone a batch.
         */
        if (!due.containsKey(session)) due[session] = now + BATCH_SECONDS
    }

    /**
     * Due when nothing is cached, state or signature changed, pending went from true to false, or
     * 30 s passed; cached at 100 and asked at 130 gives true.
     */
    fun healthDue(
        session: String,
        state: String,
        signature: String,
        pending: Boolean,
        now: Double
    ) = health[session].let { cached ->
        cached == null ||
            cached.state != state ||
            cached.signature != signature ||
            cached.pending && !pending ||
            now - cached.at >= HEALTH_SECONDS
    }

    fun delay(
        session: String,
        state: String,
        rows: Boolean,
        healthDue: Boolean,
        force: Boolean,
        now: Double
    ): Double {
        // A forced send, or any state other than the last acknowledged one (including a
        // never-acknowledged session), sends immediately.
        if (force || states[session] != state) return 0.0
        if (rows) {
            queued(session, now)
            // Remaining batch time is clamped at zero: due 15 with now 12 waits 3, with now 17
            // waits 0.
            return maxOf(0.0, (due[session] ?: now) - now)
        }
        // Infinity means nothing needs sending until something changes.
        return if (healthDue) 0.0 else Double.POSITIVE_INFINITY
    }

    fun acknowledged(
        session: String,
        state: String,
        pendingRows: Boolean,
        signature: String?,
        pending: Boolean,
        now: Double
    ) {
        states[session] = state
        // Rows still pending after an acknowledgement restart the batch window from the
        // acknowledgement time.
        if (pendingRows) due[session] = now + BATCH_SECONDS else due.remove(session)
        // A null signature leaves the previous health snapshot in place.
        if (signature != null) health[session] = Health(now, state, signature, pending)
    }

    fun reset() {
        states.clear()
        due.clear()
        health.clear()
    }

    companion object {
        const val BATCH_SECONDS = 5.0
        const val HEALTH_SECONDS = 30.0
    }
}
