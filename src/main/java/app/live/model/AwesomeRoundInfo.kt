/*
 * Holds one round's data as immutable values: command, optional round id, duration, status, score
 * and the gap before the next round.
 */
package app.live.model

data class AwesomeRoundInfo(
        val cmd: String,
        val roundId: String?,
        val durationSeconds: Int,
        val roundStatus: Int,
        val score: Int,
        val nextGapTimeSeconds: Int
) {
    override fun toString(): String {
        return "AwesomeTestBean(cmd=$cmd, roundId=$roundId, durationSeconds=$durationSeconds, roundStatus=$roundStatus" +
                ", score=$score, nextGapTimeSeconds=$nextGapTimeSeconds)"
    }
}
