package it.taldalor.flipper.download;

import it.taldalor.flipper.models.Page;

/**
 * Told by a RendererThread when the low-res render of a page is saved.
 */
public interface IRendererEvents {
    void PDFCompleted(Page page);
}
