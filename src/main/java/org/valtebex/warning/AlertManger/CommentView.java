/*
 * Contract between the reply screen and ContentPresenter: the getters supply the reply's inputs,
 * and the other methods receive the submission outcome.
 */
package org.valtebex.warning.AlertManger;

import java.io.File;
import java.util.ArrayList;

public interface CommentView {
  String getWid();

  String getContent();

  ArrayList<File> getPhotos();

  String getRid();

  void SendClueSucceed();

  void SendClueFaild(String message);

  void ShowErrorMessage(int message);

  void StrarProgress();

  void StopProgress();
}
