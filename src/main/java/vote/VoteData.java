/*
 * Holds the vote and share bonus settings as five public final fields. The constructor sets each
 * of them once, and callers read them directly with no getters or checks.
 */
package vote;

/** Vote / share bonus settings from the server's vote_info_data. */
public class VoteData {
    public final boolean needGoogleVote;
    public final boolean needMetaShare;
    public final int bonusVoteDays;
    public final int bonusShareDays;
    public final int minTimeStore;

    public VoteData(boolean needGoogleVote, boolean needMetaShare, int bonusVoteDays, int bonusShareDays, int minTimeStore) {
        this.needGoogleVote = needGoogleVote;
        this.needMetaShare = needMetaShare;
        this.bonusVoteDays = bonusVoteDays;
        this.bonusShareDays = bonusShareDays;
        this.minTimeStore = minTimeStore;
    }
}
