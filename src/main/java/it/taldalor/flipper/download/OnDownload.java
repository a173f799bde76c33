/*
 * Step callbacks that Downloader raises during a run. Progress counts finished steps out of pages
 * times three plus three.
 */
package it.taldalor.flipper.download;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;

public interface OnDownload {

  void started(int progress, int maxProgress);

  void completed(Timone timone);

  void pageCompleted(int progress, int maxProgress, Page page);

  void sqlCompleted(int progress, int maxProgress);

  void coverCompleted(int progress, int maxProgress);

  void thumbCompleted(int progress, int maxProgress, Page page);

  void pdfCompleted(int progress, int maxProgress, Page page);

}
