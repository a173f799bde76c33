/*
 * Callbacks that ArticleWebview raises for page commands and page loading.
 */
package it.taldalor.flipper.article;

public interface ArticleWebviewEvents {
  void openSettings(int y);

  void startLoading();

  void completedLoading();

  void speak();

  void fullscreen();

  void delete();

  void shareEmail();
}
