package it.taldalor.edicola.edicola.arretrati;

import it.taldalor.hydra.newsstand.Issue;

/**
 * Eventi di interazione su una copertina della modalità arretrati
 */
public interface IArchiveEvents {
    /**
     * The position may be -1 if the row was being removed.
     */
    public void issueClick(int position, Issue issue);
    public void deleteClick(int position, Issue issue);
}
