/*
 * Callback for deleting issues: a given list of them, or all.
 */
package it.taldalor.edicola.edicola;

import it.taldalor.hydra.newsstand.Issue;

import java.util.LinkedList;

public interface DeleteEvent {

	public void deleteIssues(LinkedList<Issue> issues);

	public void deleteAll();

}
