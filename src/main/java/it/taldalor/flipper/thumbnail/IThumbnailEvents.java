/*
 * Callbacks fired when a section label or a page thumbnail is tapped, with its position.
 */
package it.taldalor.flipper.thumbnail;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Section;

public interface IThumbnailEvents
{
    void onSectionClick(Section section, int section_position);
    void onThumbnailClick(Page page, int position);
}
