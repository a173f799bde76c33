/*
 * Tests the edition list and newsstand answers fetched through CallHandler from the local server.
 * It also checks how the chosen edition is saved and looked up, and how callRetry falls back to a
 * cached answer once the server stops.
 */
package it.taldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import it.taldalor.downloader.call.CallHandler;
import it.taldalor.hydra.EditionList;
import it.taldalor.hydra.HydraParams;
import it.taldalor.hydra.newsstand.Edition;
import it.taldalor.hydra.newsstand.NewsstandContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsstandTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void editionsAndNewsstandFromServer_chosenEditionSavedAndFound() {
        // Every call posts its parameters to the same hydra URL; the HydraParams builder decides
        // which answer comes back.
        String url = Params.getUrlHydra(context);
        EditionList editions = CallHandler.call(context, url, HydraParams.getEditionList(context), EditionList.class);
        assertEquals("giornale", editions.getTestataPrincipale(context).getNewspaper());
        assertEquals(2, editions.getSize());

        NewsstandContainer newsstand = CallHandler.call(context, url, HydraParams.getNewsstand(context), NewsstandContainer.class);
        Edition first = newsstand.getCurrentEdition(context);
        assertNotNull(first);
        // This is the last edition of the first listed newspaper.
        String other = editions.getItems().getFirst().getEditionItems().getLast().getEdition();
        newsstand.saveCurrentEdition(context, other);
        assertEquals(other, newsstand.getCurrentEdition(context).getEdition());
        // A saved name that matches no newsstand entry gives null rather than a fallback to
        // another edition.
        newsstand.saveCurrentEdition(context, "nessuna");
        assertNull(newsstand.getCurrentEdition(context));
    }

    @Test
    public void noNewsstandGivesNoCurrentEdition() throws Exception {
        // Both an unparsed container and an empty newsstand array give null, never an exception.
        assertNull(new NewsstandContainer().getCurrentEdition(context));
        assertNull(new NewsstandContainer().parseJson("{\"newsstand\":[]}").getCurrentEdition(context));
    }

    @Test
    public void cachedCallAnswersFromCacheWhenServerIsDown() {
        String url = Params.getUrlHydra(context);
        // This online callRetry is what leaves a cached answer for the offline call below.
        NewsstandContainer online = CallHandler.callRetry(context, url, HydraParams.getNewsstand(context), NewsstandContainer.class);
        server.stop();
        // With the server stopped, call returns null instead of using that cache.
        assertNull(CallHandler.call(context, url, HydraParams.getNewsstand(context), NewsstandContainer.class));
        NewsstandContainer offline = CallHandler.callRetry(context, url, HydraParams.getNewsstand(context), NewsstandContainer.class);
        assertEquals(online.getCurrentEdition(context).getEdition(), offline.getCurrentEdition(context).getEdition());
    }
}
